/*
 * Lets the signed-in user change their password. The confirm button and the IME action of the
 * confirmation field both run submitPasswordChange. It checks the three fields in a fixed order,
 * hashes the old and new passwords with PasswordHasher, and posts them with the stored telephone
 * to user/modifyPwd through ApiRequest. The LoadingDialog made in afterViews is shown before the
 * request and is also the guard against a second submit, so afterViews must run before any submit.
 * On success a toast is shown and the screen closes.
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
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.PasswordHasher;
import unnamed.UserPrefs;

/**
 * Change password: the current password, the new one and its confirmation. The passwords are sent
 * hashed, as in login and the forgotten-password reset.
 */
@EActivity(R.layout.activity_modify_password)
public class ModifyPasswordBaseActivity extends BaseActivity2 {

    /**
     * Validation Snackbars are anchored to this layout.
     */
    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;

    @ViewById(R.id.toolbarModifyPassword)
    protected Toolbar toolbar;

    @ViewById(R.id.etPassword)
    protected EditText passwordInput;

    @ViewById(R.id.etNewPassword)
    protected EditText newPasswordInput;

    @ViewById(R.id.etConfirmPassword)
    protected EditText confirmPasswordInput;

    @ViewById(R.id.btnConfirm)
    protected Button confirmButton;

    /**
     * Source of the telephone value, read from user(), that is sent as the account in the request.
     */
    @Pref
    protected UserPrefs userPrefs;

    /**
     * Created in afterViews; submitPasswordChange calls isShowing on it at once, so it must exist
     * before the first click or IME action.
     */
    private LoadingDialog loadingDialog;

    @AfterViews
    protected void afterViews() {
        // With the toolbar as the action bar, its Up arrow arrives as android.R.id.home in
        // onOptionsItemSelected.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like the back key, so the screen closes without sending anything.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.btnConfirm)
    protected void onConfirmClick(View view) {
        // The keyboard is hidden with the button's window token before validation, so it does not
        // cover a Snackbar hint.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        submitPasswordChange();
    }

    /**
     * Checks the fields in order and shows only the first problem; then sends the change.
     */
    @EditorAction(R.id.etConfirmPassword)
    protected void submitPasswordChange() {
        // Ignores a repeated submit while the request is running.
        if (loadingDialog.isShowing()) {
            return;
        }
        String password = passwordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        // Example: old "" gives the old-password hint; old "a" and new "abc12" give the length
        // hint (5 < 6); new "abc123" with confirmation "abc124" gives the mismatch hint.
        if (TextUtils.isEmpty(password)) {
            Snackbar.make(rootLayout, R.string.modify_password_old_password_hint, Snackbar.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(newPassword)) {
            Snackbar.make(rootLayout, R.string.modify_password_new_password_hint, Snackbar.LENGTH_SHORT).show();
        } else if (newPassword.length() < 6) {
            // 6 is passed as the format argument, so the message states the same limit the check
            // uses.
            Snackbar.make(rootLayout, getString(R.string.register_password_length_limit_hint, 6), Snackbar.LENGTH_SHORT).show();
        } else if (!newPassword.equals(confirmPasswordInput.getText().toString())) {
            Snackbar.make(rootLayout, R.string.modify_password_confirm_mismatch_hint, Snackbar.LENGTH_SHORT).show();
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("telephone", userPrefs.user().get());
            // Both passwords go through the same PasswordHasher call on the platform-default bytes
            // of the text, so old and new are sent in the same form.
            params.put("old_password", PasswordHasher.hash(password.getBytes()));
            params.put("password", PasswordHasher.hash(newPassword.getBytes()));
            // Shown before the request is built and sent.
            loadingDialog.show();
            new ApiRequest(this).setParams(params)
                    .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                        @Override
                        public void onStart() {
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onSuccess(JsonObject response) {
                            Toast.makeText(ModifyPasswordBaseActivity.this,
                                    R.string.modify_password_success, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }).request(Request.Method.POST, "user/modifyPwd");
        }
    }
}
