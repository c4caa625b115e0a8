/*
 * Sends a follow or unfollow request for one user and reports the outcome through an optional
 * callback. Success, server status errors and network errors each call the callback once. Every
 * call passes back the same focus flag that was requested, so the caller knows which action the
 * result belongs to.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class FocusUserManager {
    String addFocusPath = "community/user/addFocusUser";
    String deleteFocusPath = "community/user/deleteFocusUser";

    public void setFocus(Context context, final boolean focus, int userId, final FocusCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));
        new ApiRequest(context) {
            @Override
            protected void handleStatusError(int statusCode, JsonObject data, String message) {
                // The inherited status-error handling runs first, then a server status error is
                // reported to the callback as a failure.
                super.handleStatusError(statusCode, data, message);
                if (callback != null) {
                    callback.onResult(false, focus);
                }
            }
        }.setParams(params).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JsonObject data) {
                if (callback != null) {
                    callback.onResult(true, focus);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (callback != null) {
                    callback.onResult(false, focus);
                }
            }
        }).request(Request.Method.POST, focus ? addFocusPath : deleteFocusPath);
    }

    public interface FocusCallback {
        void onResult(boolean success, boolean focus);
    }
}
