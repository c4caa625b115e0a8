/*
 * Builds Volley requests whose replies are JSON objects and checks each reply's status before it
 * counts as a normal response. createRequest hands the base builder an ApiListenerRequest, which
 * decodes the body into a JsonObject and passes it back to this builder, which acts as both
 * listener and error listener. shouldSkipResponse runs checkStatus, which takes the status from
 * one of three key pairs. For anything but 200 it calls handleStatusError and skips the reply. On
 * the invalid-token status it can record crash-report data, log the user out and open the login
 * screen, as the two setter flags allow.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.ui.activity.LoginGuideActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ApiRequest extends BaseRequestBuilder<JsonObject> {
    /**
     * Both default to true and are read only when handleStatusError meets the invalid-token
     * status.
     */
    private boolean clearUserOnInvalid = true;
    private boolean redirectToLogin = true;

    @Override
    protected boolean shouldSkipResponse(JsonObject response) {
        //通过判断返回类型是否是错误来判断返回数据
        return checkStatus((JsonObject) response);
    }

    public ApiRequest(Context context) {
        super(context);
    }

    @Override
    protected BuiltRequest<JsonObject> createRequest(int method, String url) {
        return new ApiListenerRequest(method, url, this, this);
    }

    class ApiListenerRequest extends BuiltRequest<JsonObject> {
        public ApiListenerRequest(int method, String url, Response.Listener<JsonObject> listener,
                                  Response.ErrorListener errorLis) {
            super(method, url, errorLis);
            this.listener = listener;
        }

        private Response.Listener<JsonObject> listener;

        @Override protected Response<JsonObject> parseNetworkResponse(NetworkResponse response) {
            Response<JsonObject> rs;
            try {
                // The charset comes from the Content-Type header and defaults to UTF-8.
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // A body that cannot be decoded or parsed becomes a ParseError; otherwise the
                // cache headers travel with the result.
                rs = Response.success(new JsonParser().parse(jsonString).getAsJsonObject(),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException  | JsonParseException e) {
                rs = Response.error(new ParseError(response));
            }
            return rs;
        }

        protected void onResponse(JsonObject response) {
            if (listener != null) {
                listener.onResponse(response);
            }
        }

        @Override protected void deliverResponse(JsonObject response) {
            onResponse((JsonObject) response);
        }
    }

    protected boolean checkStatus(JsonObject response) {
        // Keys are tried in the order status, err_code, code. For example,
        // {"err_code":401,"err_msg":"x"} gives 401 with message x, {"code":500} gives 500 with no
        // message, and a reply with none of these keys keeps 200.
        int statusCode = 200;
        String msg = null;
        if (response.has("status")) {
            statusCode = response.get("status").getAsInt();
            msg = response.get("msg").getAsString();
        } else if (response.has("err_code")) {
            statusCode = response.get("err_code").getAsInt();
            msg = response.get("err_msg").getAsString();
        } else if (response.has("code")) {
            statusCode = response.get("code").getAsInt();
        }
        boolean shouldSkipResponse;
        if (statusCode != 200) {
            handleStatusError(statusCode, response, msg);
            shouldSkipResponse = true;
        } else {
            // For 200, the base rule still decides whether to skip.
            shouldSkipResponse = super.shouldSkipResponse(response);
        }
        return shouldSkipResponse;
    }

    protected void handleStatusError(int statusCode, JsonObject response, String msg) {
        if (getInvalidTokenCode() == statusCode) {
            if (clearUserOnInvalid) {
                // The request's extras and a tag naming the cause of the logout are attached to
                // crash reports before the session helper runs.
                for (Map.Entry<String, String> extra : extras.entrySet()) {
                    CrashReport.putUserData(getContext(), extra.getKey(), extra.getValue());
                }
                CrashReport.putUserData(getContext(), "LogoutPosition", "Token invalidate in POST request.");
                //清除自己的数据
                UserSessionHelper.validateTokenAndLogout(getContext(), new UserPrefs(getContext()));
            }
            if (redirectToLogin) {
                // FLAG_ACTIVITY_NEW_TASK lets the login screen start from a context that is not an
                // Activity.
                getContext().startActivity(
                        new Intent(getContext(), LoginGuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (showErrorToast) {
            // Other errors only show the server message, and only when the inherited
            // showErrorToast flag is on.
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The status the server answers when the token is missing, expired or replaced.
     */
    protected int getInvalidTokenCode() {
        // Subclasses can override this when their server answers with another code;
        // handleStatusError compares against it.
        return 401;
    }

    /**
     * @param clearUserOnInvalid 如果返回invalid token状态码的话，是否要清除本地的用户信息
     */
    public ApiRequest setClearUserOnInvalid(boolean clearUserOnInvalid) {
        this.clearUserOnInvalid = clearUserOnInvalid;
        return this;
    }

    /**
     * @param redirectToLogin 如果返回invalid token状态码的话，是否要重定向到登录界面
     */
    public ApiRequest setRedirectToLogin(boolean redirectToLogin) {
        this.redirectToLogin = redirectToLogin;
        return this;
    }
}
