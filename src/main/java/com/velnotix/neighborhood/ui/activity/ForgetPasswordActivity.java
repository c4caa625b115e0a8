/*
 * Password-reset screen: the user enters a phone number, requests an SMS code, types a new
 * password and submits. CaptchaVerifier requests the code, drives a cooldown countdown on the code
 * button and fills the code field when an SMS arrives. Its receiver is registered in onStart,
 * unregistered in onStop, and the helper is released in onDestroy. Submitting checks the fields,
 * posts the phone, hashed password, code and type to common/forgetPwd, and on success logs in with
 * the new password through LoginManager.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.CaptchaVerifier;
import unnamed.LoginManager;
import unnamed.PasswordHasher;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_forget_password)//忘记密码
public class ForgetPasswordActivity extends BaseActivity2 {

    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;

    @ViewById(R.id.toolbarForgetPassword)
    protected Toolbar toolbar;

    @ViewById(R.id.etUser)
    protected EditText userInput;

    @ViewById(R.id.etPassword)
    protected EditText passwordInput;

    @ViewById(R.id.etCapture)
    protected EditText captchaInput;

    @ViewById(R.id.btnCapture)
    protected Button captchaButton;

    @Pref
    protected UserPrefs prefs;

    private CaptchaVerifier captchaHelper;//验证获取

    private LoginManager passwordResetHelper;//登录管理

    /**
     * Shown before each request; it is dismissed on a status error, a network error or a failed
     * login.
     */
    private LoadingDialog loadingDialog;

    @AfterViews
    protected void setupViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        passwordResetHelper = new LoginManager(this);
        // Only login failure is handled here, by closing the dialog that was opened before login.
        passwordResetHelper.setListener(new LoginManager.LoginListener() {
            @Override
            public void onLoginFailed(LoginManager manager) {
                loadingDialog.dismiss();
            }
        });
        loadingDialog = new LoadingDialog(this);
        captchaHelper = new CaptchaVerifier(this);//将活动传入
        captchaHelper.setCaptchaCallback(new CaptchaVerifier.CaptchaCallback() {
            @Override
            public void onResult(boolean success, String message) {//获取验证码的回调方法
                // On failure the button is enabled again for a retry, and a message is shown only
                // if one came back. On success the button stays disabled while the countdown
                // drives it.
                if(!success) {
                    captchaButton.setEnabled(true);
                    if (!TextUtils.isEmpty(message)) {
                        Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
        captchaHelper.setSmsCodeCallback(new CaptchaVerifier.SmsCodeCallback() {
            @Override
            public void onCodeReceived(String code) {
                // Fills in the received code and ends the cooldown early by restoring the button.
                captchaInput.setText(code);
                captchaButton.setText(R.string.capture_button);
                captchaButton.setEnabled(true);//按钮生效
            }
        });
        captchaHelper.setCountdownCallback(new CaptchaVerifier.CountdownCallback() {
            @Override
            public void onCountdownTick(boolean finished, int seconds) {//计数回调
                // When the countdown is finished the normal label returns; otherwise the remaining
                // seconds are shown (60 gives capture_cooldown with 60).
                if(finished) {
                    captchaButton.setEnabled(true);
                    captchaButton.setText(R.string.capture_button);
                } else {
                    captchaButton.setText(getString(R.string.capture_cooldown, seconds));
                }
            }
        });
        // Prefills the phone number saved in the user preference.
        userInput.setText(prefs.user().get());//电话号码
    }

    @Override
    protected void onStart() {
        super.onStart();//超类启动
        // Registered while visible only; onStop unregisters it, so the two calls stay paired.
        captchaHelper.registerSmsReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        captchaHelper.unregisterSmsReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captchaHelper.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Click(R.id.btnCapture)
    protected void requestCaptcha() {
        String user = userInput.getText().toString();
        if (TextUtils.isEmpty(user)) {
            Snackbar.make(rootLayout, R.string.forget_password_user_hint, Snackbar.LENGTH_SHORT).show();
        } else {
            captchaButton.setEnabled(false);//按钮失效
            captchaHelper.requestCaptcha(user, "user", "forgetPwd");
        }
    }

    @Click(R.id.btnSubmitPassword)//用户点击重新设置密码
    protected void submitPasswordReset(final View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);//收起键盘
        final String telephone = userInput.getText().toString();//用户名
        if (TextUtils.isEmpty(telephone)) {
            Snackbar.make(rootLayout, R.string.forget_password_user_hint, Snackbar.LENGTH_SHORT).show();//提示
        } else {
            final String password = passwordInput.getText().toString();//用户密码
            if (TextUtils.isEmpty(password)) {
                Snackbar.make(rootLayout, R.string.forget_password_password_hint, Snackbar.LENGTH_SHORT).show();
            } else if (password.length() < 6) {
                Snackbar.make(rootLayout, getString(R.string.register_password_length_limit_hint, 6), Snackbar.LENGTH_SHORT).show();
            } else {
                String captcha = captchaInput.getText().toString();
                if (TextUtils.isEmpty(captcha)) {
                    Snackbar.make(rootLayout, R.string.capture_hint, Snackbar.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("telephone", telephone);
                    // Only the hash of the password's default-charset bytes is sent. The plain
                    // password stays in the closure for the login after a successful reset.
                    params.put("password", PasswordHasher.hash(password.getBytes()));
                    params.put("captcha", captcha);
                    params.put("type", "user");
                    loadingDialog.show();//加载标志
                    // Keeps the default status-error handling, then closes the dialog, because the
                    // listener below has no hook for status errors.
                    new ApiRequest(this){
                        @Override
                        protected void handleStatusError(int errorCode, JsonObject data, String message) {
                            super.handleStatusError(errorCode, data, message);
                            loadingDialog.dismiss();
                        }
                    }.setParams(params)
                            .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(JsonObject response) {
                                    // Disables submit, keeps the dialog up, and logs in with the
                                    // phone and new password; LoginManager's listener closes the
                                    // dialog if the login fails.
                                    view.setEnabled(false);//按钮失效
                                    loadingDialog.show();//加载
                                    passwordResetHelper.login(telephone, password);//忘记密码的login
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    loadingDialog.dismiss();
                                }
                            }).request(Request.Method.POST, "common/forgetPwd");
                }
            }
        }
    }
}
