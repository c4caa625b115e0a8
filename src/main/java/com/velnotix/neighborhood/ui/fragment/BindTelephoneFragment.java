/*
 * Collects a telephone number, an SMS captcha and an optional invitation code, and returns them to
 * the caller through ApiResultCallback. CaptchaVerifier requests the code and reports back through
 * three callbacks. These re-enable the captcha button on failure, fill in a received code, or
 * drive the countdown label. Its SMS receiver is registered in onStart and unregistered in onStop,
 * and the helper is released in onDestroy. On confirm, the fields are validated, the number is
 * saved in UserPrefs and the values are written into the params map supplied by setCallback.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.BrowserActivity;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiResultCallback;
import unnamed.ApiResponse;
import unnamed.CaptchaVerifier;
import unnamed.UserPrefs;

@EFragment(R.layout.fragment_bind_telephone)
public class BindTelephoneFragment extends Fragment implements ApiResponse {
    @ViewById(R.id.svContent)
    protected ScrollView scrollView;
    @ViewById(R.id.etUser)
    protected EditText userInput;
    @ViewById(R.id.etCapture)
    protected EditText captchaInput;
    @ViewById(R.id.btnCapture)
    protected Button captchaButton;
    @ViewById(R.id.etInvitationCode)
    protected EditText invitationCodeInput;
    @ViewById(R.id.btnConfirm)
    protected Button confirmButton;

    /**
     * Injected preferences; onConfirmClick stores the entered telephone number here.
     */
    @Pref
    protected UserPrefs prefs;

    private ApiResultCallback callback;
    private int requestCode;
    private Map<String, String> params;

    /**
     * Created in setupViews, so onStart, onStop and onDestroy depend on the views having been set
     * up first.
     */
    private CaptchaVerifier captchaHelper;

    @AfterViews
    protected void setupViews() {
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.bind_telephone_fragment);
        }
        captchaHelper = new CaptchaVerifier(getContext());
        // Only failures are handled. On success the button stays disabled until a code arrives or
        // the countdown ends. A failure with an empty message re-enables the button without
        // showing anything.
        captchaHelper.setCaptchaCallback(new CaptchaVerifier.CaptchaCallback() {
            @Override
            public void onResult(boolean result, String message) {
                if (!result) {
                    captchaButton.setEnabled(true);
                    if (!TextUtils.isEmpty(message)) {
                        Snackbar.make(captchaInput, message, Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
        captchaHelper.setSmsCodeCallback(new CaptchaVerifier.SmsCodeCallback() {
            @Override
            public void onCodeReceived(String captcha) {
                // A received code is written into the input directly, and the button is restored
                // at once without waiting for the countdown to finish.
                captchaInput.setText(captcha);
                captchaButton.setText(R.string.capture_button);
                captchaButton.setEnabled(true);
            }
        });
        captchaHelper.setCountdownCallback(new CaptchaVerifier.CountdownCallback() {
            @Override
            public void onCountdownTick(boolean finished, int seconds) {
                if (finished) {
                    captchaButton.setEnabled(true);
                    captchaButton.setText(R.string.capture_button);
                } else {
                    // While counting down, the label shows the remaining seconds through the
                    // capture_cooldown format.
                    captchaButton.setText(getString(R.string.capture_cooldown, seconds));
                }
            }
        });
        // Shared by the captcha and invitation-code inputs. On gaining focus it waits 200 ms, then
        // scrolls to the y offset of the confirm button's bottom edge.
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, confirmButton.getBottom());
                        }
                    }, 200);
                }
            }
        };
        captchaInput.setOnFocusChangeListener(listener);
        invitationCodeInput.setOnFocusChangeListener(listener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver is active only while the fragment
        // is started.
        captchaHelper.registerSmsReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        captchaHelper.unregisterSmsReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captchaHelper.release();
    }

    @Click(R.id.btnCapture)
    protected void onCaptureClick() {
        String telephone = userInput.getText().toString();
        if (TextUtils.isEmpty(telephone)) {
            Snackbar.make(userInput, R.string.bind_telephone_user_hint, Snackbar.LENGTH_SHORT).show();
        } else {
            // Disabled before the request to block repeat taps; the callbacks in setupViews are
            // the only places that enable it again.
            captchaButton.setEnabled(false);
            // "user" and "bindTel" are passed to the verifier as they stand.
            captchaHelper.requestCaptcha(telephone, "user", "bindTel");
        }
    }

    @Click(R.id.btnConfirm)
    protected void onConfirmClick(View view) {
        String telephone = userInput.getText().toString();
        if (TextUtils.isEmpty(telephone)) {
            Snackbar.make(userInput, R.string.bind_telephone_user_hint, Snackbar.LENGTH_SHORT).show();
            return;
        }
        String captcha = captchaInput.getText().toString();
        // The invitation code is not checked and may be sent as an empty string.
        if (TextUtils.isEmpty(captcha)) {
            Snackbar.make(captchaInput, R.string.capture_hint, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // The number is saved to preferences before the callback runs, whatever the caller later
        // does with the values.
        prefs.user().put(telephone);
        // params is set only by setCallback, so that call must come before the user confirms.
        params.put("telephone", telephone);
        params.put("captcha", captcha);
        params.put("invite_code", invitationCodeInput.getText().toString());
        if (callback != null) {
            callback.onResponse(this, requestCode, params);
        }
    }

    @Click(R.id.tvAgreement)
    protected void onAgreementClick() {
        Intent intent = new Intent(getContext(), BrowserActivity.class);
        intent.putExtra("url", "http://app.example/wechat/agreement?source=1");
        startActivity(intent);
    }

    public void setCallback(ApiResultCallback callback, int code, Map<String, String> params) {
        this.callback = callback;
        this.requestCode = code;
        this.params = params;
    }

    public String getPageName() {
        return getClass().getName();
    }
}
