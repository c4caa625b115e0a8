/*
 * Connects the login layout to LoginActivity: the view fields, six clickable views and the
 * password field's editor action. onCreate creates userPreference and registers the view listener
 * while this instance's notifier is installed, so the preference exists before super.onCreate and
 * before any view is bound. setContentView then triggers onViewChanged, which assigns the fields,
 * attaches the listeners and ends with initViews.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class LoginActivity_ extends LoginActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier hands back the notifier that was current; restoring it after
        // super.onCreate confines the registration to this activity's own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        setupPresenter(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_login);
    }

    private void setupPresenter(Bundle savedInstanceState) {
        // Created here so it is already set when super.onCreate and later initViews run.
        userPreference = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarLogin));
        logoView = ((ImageView) hasViews.internalFindViewById(R.id.ivLogo));
        regularLoginLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llRegularLogin));
        userInput = ((EditText) hasViews.internalFindViewById(R.id.etUser));
        passwordInput = ((EditText) hasViews.internalFindViewById(R.id.etPassword));
        loginLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llLogin));
        // The clickable views are looked up only to attach listeners and are not kept. Each is
        // null-checked, so a layout variant without one of them still loads.
        View view7 = hasViews.internalFindViewById(R.id.btnLogin);
        View view6 = hasViews.internalFindViewById(R.id.btnRegister);
        View view5 = hasViews.internalFindViewById(R.id.btnRegisterInFull);
        View view4 = hasViews.internalFindViewById(R.id.tvForgetPassword);
        View view3 = hasViews.internalFindViewById(R.id.btnWeChatLogin);
        View view2 = hasViews.internalFindViewById(R.id.tvLoginRegular);
        if (view7 != null) {
            view7.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onLoginClick();
                }

            });
        }
        if (view6 != null) {
            view6.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onRegisterClick();
                }

            });
        }
        // btnRegister and btnRegisterInFull share onRegisterClick, so both register entry points
        // behave the same.
        if (view5 != null) {
            view5.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onRegisterClick();
                }

            });
        }
        if (view4 != null) {
            view4.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onForgetPasswordClick();
                }

            });
        }
        if (view3 != null) {
            view3.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onWeChatLoginClick();
                }

            });
        }
        if (view2 != null) {
            view2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onShowRegularLoginClick();
                }

            });
        }
        // The check is against the field just assigned, so the listener is skipped if etPassword
        // is absent from the layout.
        if (passwordInput!= null) {
            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {


                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    // Any editor action on the password field submits, whatever actionId it
                    // carries. Returning true marks the event handled, so TextView skips its own
                    // default handling, such as moving focus or closing the keyboard.
                    onPasswordEditorAction();
                    return true;
                }

            });
        }
        // initViews runs only after every field and listener is in place.
        initViews();
    }

}
