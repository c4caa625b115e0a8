/*
 * Final registration step: it shows the telephone number from formData and requests an SMS captcha
 * for it as soon as the view exists. The user can resend after a countdown. CaptchaVerifier drives
 * the work through three callbacks set in onCreate: a failed request re-enables the resend button,
 * an intercepted SMS fills the code field, and countdown ticks relabel the button. Its SMS
 * receiver is registered in onStart and unregistered in onStop, and the verifier is released in
 * onDestroy. Submitting adds the captcha, an optional invitation code and fixed from/type values
 * to formData, then forwards the map through the callback.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.BrowserActivity;

import unnamed.CaptchaVerifier;

public class RegisterCaptchaFragment extends RegisterBaseFragment {
    private EditText captchaInput;
    private Button captchaButton;
    private EditText invitationInput;
    private String telephone;

    private CaptchaVerifier captchaTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These callbacks touch captchaButton and captchaInput, which exist only after
        // onViewCreated; the first captcha request is also sent from there.
        captchaTimer = new CaptchaVerifier(getActivity());
        captchaTimer.setCaptchaCallback(new CaptchaVerifier.CaptchaCallback() {
            @Override
            public void onResult(boolean success, String message) {
                // A successful result leaves the button disabled; only a failure here or the
                // countdown's final tick enables it again.
                if (!success) {
                    captchaButton.setEnabled(true);
                    if (!TextUtils.isEmpty(message)) {
                        Snackbar.make(captchaButton, message, Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
        captchaTimer.setSmsCodeCallback(new CaptchaVerifier.SmsCodeCallback() {
            @Override
            public void onCodeReceived(String code) {
                captchaInput.setText(code);
            }
        });
        captchaTimer.setCountdownCallback(new CaptchaVerifier.CountdownCallback() {
            @Override
            public void onCountdownTick(boolean over, int seconds) {
                if (over) {
                    captchaButton.setEnabled(true);
                    captchaButton.setText(R.string.capture_button);
                } else {
                    // While counting down, the label shows the remaining seconds through the
                    // cooldown format string, and the button stays disabled from sendCaptcha.
                    captchaButton.setText(getString(R.string.capture_cooldown, seconds));
                }
            }
        });

        // Permission is requested only when it is denied. Request code 0 is not checked in
        // onRequestPermissionsResult, which reacts to any result.
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.RECEIVE_SMS")
                == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{"android.permission.RECEIVE_SMS"}, 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentStub.setLayoutResource(R.layout.view_register_info_c);
        contentStub.inflate();
        confirmButton.setText(R.string.register_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCaptcha();
            }
        });

        // An earlier step must already have put "telephone" into formData, as
        // RegisterAccountFragment does on success.
        telephone = formData.get("telephone");
        TextView telView = (TextView) view.findViewById(R.id.tvTel);
        telView.setText(telephone);

        captchaInput = (EditText) view.findViewById(R.id.etCapture);
        // Focus and the soft keyboard go to the code field right away because it is the next input
        // the user needs.
        captchaInput.requestFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(captchaInput, 0);
        captchaButton = (Button) view.findViewById(R.id.btnCapture);
        captchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCaptcha();
            }
        });
        invitationInput = (EditText) view.findViewById(R.id.etInvitationCode);

        TextView textView = (TextView) view.findViewById(R.id.tvAgreement);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), BrowserActivity.class)
                        .putExtra("url",
                                "http://app.example/wechat/agreement?source=1"));
            }
        });

        // The first captcha is sent automatically when the view is created; later button clicks
        // resend it.
        sendCaptcha();
    }

    @Override
    public void onStart() {
        super.onStart();
        captchaTimer.registerSmsReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        captchaTimer.unregisterSmsReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captchaTimer.release();
    }

    /**
     * After any permission result the keyboard is shown again, but only once the view exists;
     * captchaInput is null before onViewCreated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (captchaInput != null) {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(captchaInput, 0);
        }
    }

    protected void sendCaptcha() {
        // The button is disabled before the request, so repeated taps send nothing during the
        // request or the countdown.
        captchaButton.setEnabled(false);
        captchaTimer.requestCaptcha(telephone, "user", "register");
    }

    /**
     * Only emptiness is checked here; whether the code is correct is left to whoever handles the
     * callback. The "invite_code" key is written only when the field is non-empty.
     */
    private void submitCaptcha() {
        String captcha = captchaInput.getText().toString();
        if (TextUtils.isEmpty(captcha)) {
            Snackbar.make(captchaInput, R.string.capture_hint, Snackbar.LENGTH_SHORT).show();
        } else {
            formData.put("captcha", captcha);
            String invitation = invitationInput.getText().toString();
            if (!TextUtils.isEmpty(invitation)) {
                formData.put("invite_code", invitation);
            }

            formData.put("from", "2");
            formData.put("type", "user");

            if (listener != null) {
                listener.onResponse(this, fromType, formData);
            }
        }
    }

    @Override
    public String getFragmentName() {
        return this.getClass().getName();
    }
}
