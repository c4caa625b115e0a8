/*
 * Runs the sign-in screen, which switches between a default layout with WeChat and register
 * entries and a form for user name and password. switchLoginMode toggles the two layouts and the
 * Up arrow, and Back from the form returns to the default layout instead of leaving. A password
 * login checks both fields, stores the user name in userPreference, shows loadingDialog and hands
 * the credentials to loginPresenter, whose failure callback dismisses the dialog again. A layout
 * listener on the root hides the logo when the root shrinks sharply from its tallest height, and
 * shows it again once that height returns.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.LoginManager;
import unnamed.UserPrefs;
import unnamed.WeChatApiHelper;
import unnamed.WeChatLoginGate;

@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity2 {
    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarLogin)
    protected Toolbar toolbar;
    @ViewById(R.id.ivLogo)
    protected ImageView logoView;
    @ViewById(R.id.llRegularLogin)
    protected LinearLayout regularLoginLayout;
    @ViewById(R.id.etUser)
    protected EditText userInput;
    @ViewById(R.id.etPassword)
    protected EditText passwordInput;
    @ViewById(R.id.llLogin)
    protected LinearLayout loginLayout;
    @Pref
    protected UserPrefs userPreference;

    /**
     * Whether it is showing doubles as the in-progress marker that onLoginClick checks.
     */
    private LoadingDialog loadingDialog;
    private LoginManager loginPresenter;

    /**
     * Tallest bottom edge seen for the root so far, starting at 0; the layout listener compares
     * each new height against it.
     */
    private int maxRootHeight;

    @AfterViews
    protected void initViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);

        // 记录根布局出现过的最大高度：软键盘弹出使高度明显变小时隐藏logo，恢复到最大高度时再显示
        final int bottomOffset = getResources().getDimensionPixelSize(R.dimen.login_root_view_bottom_offset);
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // Because the maximum is raised first, growing past the old tallest height also
                // satisfies bottom == maxRootHeight below and shows the logo.
                if (bottom > maxRootHeight) {
                    maxRootHeight = bottom;
                }
                // The oldBottom > 0 test skips the first layout, when there is no earlier height.
                if (bottom > oldBottom && oldBottom > 0 && bottom == maxRootHeight) {
                    logoView.setVisibility(View.VISIBLE);
                } else if (bottom < oldBottom && oldBottom == maxRootHeight) {
                    // With a 100 px offset the threshold is 200 px, so a drop from 1800 to 1000
                    // hides the logo, while a drop to 1700 instead lowers maxRootHeight to 1700
                    // and makes that smaller height the new reference.
                    if (oldBottom - bottom > bottomOffset * 2) {
                        logoView.setVisibility(View.GONE);
                        regularLoginLayout.requestLayout();
                    } else {
                        maxRootHeight = bottom;
                    }
                }
            }
        });

        loadingDialog = new LoadingDialog(this);
        loginPresenter = new LoginManager(this);
        loginPresenter.setListener(new LoginManager.LoginListener() {
            @Override
            public void onLoginFailed(LoginManager presenter) {
                // Dismissing here lets the next click pass the isShowing guard in onLoginClick.
                loadingDialog.dismiss();
            }
        });
        userInput.setText(userPreference.user().get());
        // Places the cursor after the prefilled name.
        userInput.setSelection(userInput.getText().length());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back, and Up by way of onOptionsItemSelected, closes the form first, and only from the
        // default layout does the activity handle Back normally.
        if (regularLoginLayout.getVisibility() == View.VISIBLE) {
            switchLoginMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @EditorAction(R.id.etPassword)
    protected void onPasswordEditorAction() {
        // The keyboard action on the password field runs the same checks as the button.
        onLoginClick();
    }

    @Click(R.id.btnLogin)
    protected void onLoginClick() {
        // 正在登录时忽略重复点击
        if (loadingDialog.isShowing()) return;

        String user = userInput.getText().toString();
        // The checks use the raw text without trimming, so only a truly empty field is rejected.
        if (user.isEmpty()) {
            Toast.makeText(this, R.string.login_user_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        String password = passwordInput.getText().toString();
        if (password.isEmpty()) {
            Toast.makeText(this, R.string.login_password_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        // 保存用户名，下次登录时自动填入
        userPreference.user().put(user);
        // The name is stored before the result is known, so it is kept even when the login then
        // fails.
        loadingDialog.show();
        loginPresenter.login(user, password);
    }

    @Click({R.id.btnRegister, R.id.btnRegisterInFull})
    protected void onRegisterClick() {
        startActivity(new Intent(this, RegisterActivity_.class));
    }

    @Click(R.id.tvForgetPassword)
    protected void onForgetPasswordClick() {
        startActivity(new Intent(this, ForgetPasswordActivity_.class));
    }

    @Click(R.id.btnWeChatLogin)
    protected void onWeChatLoginClick() {
        // If the WeChat app is not installed, only a toast appears and no login starts.
        if (WeChatApiHelper.getApi(this).isWXAppInstalled()) {
            WeChatLoginGate.getInstance().startLogin(this);
        } else {
            Toast.makeText(this, R.string.we_chat_installation_hint, Toast.LENGTH_SHORT).show();
        }
    }

    @Click(R.id.tvLoginRegular)
    protected void onShowRegularLoginClick() {
        switchLoginMode(true);
    }

    private void switchLoginMode(boolean showRegular) {
        // After each call exactly one of the two layouts is visible, and the Up arrow appears only
        // with the form.
        loginLayout.setVisibility(showRegular ? View.GONE : View.VISIBLE);
        regularLoginLayout.setVisibility(showRegular ? View.VISIBLE : View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showRegular);
        }
    }
}
