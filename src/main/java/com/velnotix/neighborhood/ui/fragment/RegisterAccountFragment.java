/*
 * Registration step that collects a telephone number and password, checks them locally, and asks
 * the server through common/checkTelephone whether the number can be used. On success it writes
 * the telephone and the encoded password into the formData map held by RegisterBaseFragment. It
 * then returns control through the callback given to setCallback, and that callback decides the
 * next step.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.ByteEncoder;

public class RegisterAccountFragment extends RegisterBaseFragment {
    private EditText userInput;
    private EditText passwordInput;
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, before any view exists, so the request listener can
        // always dismiss it.
        loadingDialog = new LoadingDialog(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This step's form is inflated into the base layout's ViewStub; the inputs looked up below
        // exist only after inflate.
        contentStub.setLayoutResource(R.layout.view_register_info_b);
        contentStub.inflate();
        confirmButton.setText(R.string.register_account_info_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAccount();
            }
        });

        userInput = (EditText) view.findViewById(R.id.etUser);
        passwordInput = (EditText) view.findViewById(R.id.etPassword);
    }

    private void submitAccount() {
        // The user field is trimmed but the password is not, so spaces in the password count
        // toward the six-character minimum.
        String user = userInput.getText().toString().trim();
        if (TextUtils.isEmpty(user)) {
            Snackbar.make(userInput, R.string.register_user_hint, Snackbar.LENGTH_SHORT).show();
            return;
        }
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Snackbar.make(passwordInput, R.string.register_password_hint, Snackbar.LENGTH_SHORT).show();
            return;
        } else if (password.length() < 6) {
            Snackbar.make(passwordInput, getString(R.string.register_password_length_limit_hint, 6), Snackbar.LENGTH_SHORT).show();
            return;
        }

        verifyTelephone(user, password);
    }

    /**
     * The request goes out without a token because no user is logged in yet. Only the telephone is
     * sent; the password is kept in memory and stored in formData once the number is accepted.
     */
    private void verifyTelephone(final String telephone, final String password) {
        Map<String, String> params = new HashMap<>();
        params.put("telephone", telephone);
        // Paired with the dismiss call in the listener's onStart.
        loadingDialog.showDelayed();
        new ApiRequest(getContext())
                .setWithToken(false)
                .setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        formData.put("telephone", telephone);
                        // Stores the ByteEncoder output of the password's bytes in the platform
                        // default charset, not the plain text.
                        formData.put("password", ByteEncoder.encode(password.getBytes()));
                        if (listener != null) {
                            listener.onResponse(RegisterAccountFragment.this, fromType, formData);
                        }
                    }
                }).request(Request.Method.POST, "common/checkTelephone");
    }

    @Override
    public String getFragmentName() {
        return getClass().getName();
    }
}
