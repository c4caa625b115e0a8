/*
 * Splash screen that stays up for at least two seconds and decides where the app goes next.
 * Without a stored token it opens login. With a token it validates it: a status error opens login,
 * while success or a network error opens the main screen. On the first launch for introduction
 * version 2, the window is full screen and the introduction screen is opened on top of the next
 * one.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.PersonalDataManager;
import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

public class WelcomeActivity extends AppCompatActivity {
    private Handler handler = new Handler();
    private boolean firstLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingsPrefs prefs = new SettingsPrefs(this);
        // Versions below 2 mean the introduction has not been shown yet. Storing 2 makes this true
        // only once.
        firstLaunch = prefs.introductionPageVersion().get() < 2;
        if (firstLaunch) {
            // Window flags are set before super.onCreate and setContentView so the first frame is
            // already full screen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            prefs.introductionPageVersion().put(2);  // update introduction page version
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Starts loading personal data while the splash is showing.
        PersonalDataManager.getInstance().fetchPersonalData(this);

        if (new UserPrefs(this).token().get().isEmpty()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openActivity(LoginActivity_.class);
                }
            }, 2000);
        } else {
            checkToken();
        }
    }

    /**
     * Back is ignored so the splash cannot be left before it navigates.
     */
    @Override
    public void onBackPressed() {
        // disable
    }

    private void checkToken() {
        final long startTime = System.currentTimeMillis();
        // The status-error override sends a rejected token to login. The request's own login
        // redirect is turned off so this override alone decides where to go.
        new ApiRequest(this) {
            @Override
            protected void handleStatusError(int status, JsonObject object, String desc) {
                // Keeps the splash up for 2000 ms in total. A reply after 700 ms waits 1300 ms
                // more; one after 2500 ms gives -500, which is clamped to 0.
                final long restTime = 2000 - (System.currentTimeMillis() - startTime);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openActivity(LoginActivity_.class);
                    }
                }, restTime > 0 ? restTime : 0);
            }
        }.setRedirectToLogin(false)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        final long restTime = 2000 - (System.currentTimeMillis() - startTime);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openActivity(MainActivity_.class);
                            }
                        }, restTime > 0 ? restTime : 0);
                        int userId = response.getAsJsonObject("data").get("user_id").getAsInt();
                        UserPrefs userPrefs = new UserPrefs(WelcomeActivity.this);
                        // The user id is written only when it differs from the stored one.
                        if (userPrefs.userId().get() != userId) {
                            userPrefs.userId().put(userId);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A network error still opens the main screen and keeps the stored token.
                        final long restTime = 2000 - (System.currentTimeMillis() - startTime);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openActivity(MainActivity_.class);
                            }
                        }, restTime > 0 ? restTime : 0);
                    }
                }).request(Request.Method.POST, "common/validateToken");
    }

    private void openActivity(Class<?> activity) {
        // NEW_TASK with CLEAR_TASK removes this splash from the task, so back cannot return to it.
        startActivity(new Intent(this, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // On the first launch the introduction is started right after, so it sits on top of the
        // target screen.
        if (firstLaunch) {
            startActivity(new Intent(this, IntroductionActivity_.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
