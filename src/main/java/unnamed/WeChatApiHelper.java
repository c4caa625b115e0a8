/*
 * Wraps the WeChat SDK API for login and payment. The API object is created once per process with
 * the application context and registered with the app id. The singleton's constructor triggers
 * that creation, so instance methods can use the static api. Login runs in two stages:
 * requestLogin opens the authorization flow, and wechatLogin later sends the returned code to the
 * server, whose reply either completes the login or opens the account-binding screen. Payment
 * keeps one pending callback, which onResp uses once.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.ui.activity.BindAccountInfoActivity_;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class WeChatApiHelper {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private static WeChatApiHelper instance;

    private static IWXAPI api;

    private PayCallback payCallback;

    /**
     * Synchronized lazy creation, so concurrent first calls create and register only one API
     * object. The application context is used so no activity is held.
     */
    public static synchronized IWXAPI getApi(Context context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(),
                    APP_ID);
            api.registerApp(APP_ID);
        }
        return api;
    }

    public static synchronized WeChatApiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatApiHelper(context);
        }
        return instance;
    }

    private WeChatApiHelper(Context context) {
        getApi(context);
    }

    /**
     * Runtime exceptions from the SDK are logged, and the request is dropped without telling the
     * caller.
     */
    public void requestLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "halou_life_wechat_auth_login";
        try {
            api.sendReq(req);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the code without a token. Each outcome reports through the callback: false for a
     * status error, a network error or an unexpected reply shape, and otherwise as bindAccount
     * decides.
     */
    public void wechatLogin(final AppCompatActivity activity, String code,
                            final LoginCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", code);
        new ApiRequest(activity) {

            @Override
            protected void handleStatusError(int status, JsonObject obj, String msgInfo) {
                super.handleStatusError(status, obj, msgInfo);
                callback.onResult(false);
            }

        }.setWithToken(false)
                .setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(JsonObject results) {
                        try {
                            bindAccount(activity, results.getAsJsonObject("data").getAsJsonObject("results"),
                                    callback);
                        } catch (Exception e) {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        callback.onResult(false);
                    }

                })
                .request(Request.Method.GET, "common/wechatLogin");
    }

    private void bindAccount(final AppCompatActivity activity, JsonObject results,
                             final LoginCallback listener) {
        UserPrefs prefs = new UserPrefs(activity);
        JsonObject user = results.getAsJsonObject("user");
        // Save user id anyway!!!
        prefs.userId().put(user.get("user_id").getAsInt());

        HashMap<String, String> info = new HashMap<>();
        final int statusOfNewUser = results.get("login_status").getAsInt();

        // login_status 1 logs in directly and reports success only after LoginManager succeeds. 2,
        // 3 and 4 report success at once and open the binding screen: 2 adds telephone, and 3 adds
        // address_id and falls through to 4. Any other value throws.
        switch (statusOfNewUser) {
            case 1:
                prefs.user().put(user.get("telephone").getAsString());
                new LoginManager(activity).setListener(new LoginManager.LoginListener() {

                    @Override
                    public void onLoginSucceeded(LoginManager manager) {
                        listener.onResult(true);
                    }

                }).handleLoginData(user);
                return;
            case 2:
                info.put("telephone",
                        user.get("telephone").getAsString());
                break;
            case 3:
                info.put("address_id",
                        user.get("address_id").getAsString());
            case 4:
                break;
            default:
                throw new IllegalStateException(
                        "Account info binding status NOT correct!!!");
        }
        // Reported before the binding screen starts. The screen receives temporary_token, user_id
        // and login_status along with the entry for the given status.
        listener.onResult(true);

        info.put("temporary_token", results.get("temporary_token")
                .getAsString());
        info.put("user_id", user.get("user_id").getAsString());
        info.put("login_status", String.valueOf(statusOfNewUser));

        Intent intent = new Intent(activity, BindAccountInfoActivity_.class);
        intent.putExtra("info", info);
        activity.startActivity(intent);
    }

    /**
     * Stores the callback and replaces any earlier one that has not been answered.
     */
    public void pay(PayReq req, PayCallback callback) {
        api.sendReq(req);
        this.payCallback = callback;
    }

    /**
     * Delivers the next SDK response to the stored callback once and then clears it. With no
     * callback pending, the response is ignored.
     */
    public void onResp(BaseResp resp) {
        if (payCallback != null) {
            payCallback.onPayResult(resp);
            payCallback = null;
        }
    }

    public interface LoginCallback {
        void onResult(boolean success);
    }

    public interface PayCallback {
        void onPayResult(BaseResp result);
    }

}
