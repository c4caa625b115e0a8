/*
 * Binds the password-reset screen: user, password and captcha inputs plus two buttons. onCreate
 * prepares prefs and registers for view events before super.onCreate, then setContentView inflates
 * the layout and onViewChanged assigns the fields. The captcha button is wired to requestCaptcha
 * and the submit button to submitPasswordReset, after which setupViews runs.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class ForgetPasswordActivity_ extends ForgetPasswordActivity implements HasViews, OnViewChangedListener {
  private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    initPresenter(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Only this call binds the six view fields, so super.onCreate runs before any of them is set.
    setContentView(R.layout.activity_forget_password);
  }

  private void initPresenter(Bundle savedInstanceState) {
    prefs = new UserPrefs(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    notifier.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    notifier.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    notifier.notifyViewChanged(this);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null for an id missing from the layout; a type mismatch surfaces as
    // ClassCastException at the cast in onViewChanged.
    return ((T) findViewById(id));
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    rootLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot);
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarForgetPassword);
    userInput = (EditText) hasViews.internalFindViewById(R.id.etUser);
    passwordInput = (EditText) hasViews.internalFindViewById(R.id.etPassword);
    captchaInput = (EditText) hasViews.internalFindViewById(R.id.etCapture);
    // The captcha button is kept in a field, unlike the submit button, which stays a local
    // reachable only through its listener.
    captchaButton = (Button) hasViews.internalFindViewById(R.id.btnCapture);
    View view_btnSubmitPassword = hasViews.internalFindViewById(R.id.btnSubmitPassword);
    // Each button is wired only if its id exists in the layout; a missing one is skipped rather
    // than throwing.
    if (captchaButton!= null) {
      captchaButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // requestCaptcha takes no argument, whereas submitPasswordReset receives the clicked
          // view.
          ForgetPasswordActivity_.this.requestCaptcha();
        }
      });
    }
    if (view_btnSubmitPassword!= null) {
      view_btnSubmitPassword.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ForgetPasswordActivity_.this.submitPasswordReset(view);
        }
      });
    }
    // Runs last, so setupViews can rely on all six fields and both listeners being in place.
    setupViews();
  }
}
