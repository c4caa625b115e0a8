/*
 * Logs a user in by posting the telephone number and a hashed password. It then writes the
 * returned profile into user preferences, starts the chat service and replaces the task with the
 * main screen. handleLoginData is public, so login data passed to it from any source goes through
 * the same storing and navigation steps. The optional listener is attached through the chained
 * setListener and must be set before login for its callbacks to fire.
 */
package unnamed;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.service.ChatService;
import com.velnotix.neighborhood.ui.activity.MainActivity_;

import java.util.HashMap;

public class LoginManager {
    private AppCompatActivity activity;
    private UserPrefs settings;
    private LoginListener listener;

    public LoginManager(AppCompatActivity activity) {
        this.activity = activity;
        this.settings = new UserPrefs(activity);
    }

    public void login(String telephone, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", telephone);
        // The password goes out only as PasswordHasher.hash over the string's bytes in the
        // platform default charset.
        params.put("password", PasswordHasher.hash(password.getBytes()));
        params.put("type", "user");
        params.put("from", "2");
        new ApiRequest(activity).setRedirectToLogin(false).setParams(params).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onLoginFailed(LoginManager.this);
                }
            }

            @Override
            public void onSuccess(JsonObject response) {
                JsonObject data = response.getAsJsonObject("data");
                handleLoginData(data);
            }
        }).request(Request.Method.POST, "common/login");
    }

    public void handleLoginData(JsonObject data) {
        // room_number and gender must be in the data, since get returns null for a missing key.
        // last_name is optional and is skipped when absent or JSON null, which leaves any earlier
        // family name in place.
        settings.hasLogin().put(true);
        UserSessionHelper.saveLoginInfo(activity, data, settings);
        settings.room().put(data.get("room_number").getAsString());
        settings.sex().put(data.get("gender").getAsInt());
        if (data.has("last_name") && !data.get("last_name").isJsonNull()) {
            settings.familyName().put(data.get("last_name").getAsString());
        }
        navigateToMain();
    }

    private void navigateToMain() {
        // The chat service gets the connect action with new=true before the main screen opens.
        // NEW_TASK with CLEAR_TASK removes every activity of the current task, including this one,
        // so Back cannot return to the login screen. The listener hears of success only after both
        // starts.
        activity.startService(new Intent(activity, ChatService.class)
                .setAction("com.velnotix.neighborhood.ACTION_CONNECT").putExtra("new", true));
        activity.startActivity(new Intent(activity, MainActivity_.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        if (listener != null) {
            listener.onLoginSucceeded(this);
        }
    }

    public LoginManager setListener(LoginListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Abstract with empty default bodies, so a subclass overrides only the callbacks it needs.
     */
    public static abstract class LoginListener {
        public void onLoginSucceeded(LoginManager manager) {
        }

        public void onLoginFailed(LoginManager manager) {
        }
    }
}
