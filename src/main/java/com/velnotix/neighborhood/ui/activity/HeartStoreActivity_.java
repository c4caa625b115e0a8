/*
 * Binds the heart store screen, a toolbar over a WebView. onCreate builds prefs, registers this
 * activity with its own notifier and reads the url extra before super.onCreate runs.
 * setContentView then inflates the layout, and onViewChanged assigns the root layout, toolbar and
 * web view before calling setupViews.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class HeartStoreActivity_ extends HeartStoreBase implements HasViews, OnViewChangedListener {
  private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    initPresenter(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The url is read before this call but the web view is assigned only by it, so nothing here
    // can load the page before setupViews runs.
    setContentView(R.layout.activity_heart_store);
  }

  private void initPresenter(Bundle savedInstanceState) {
    prefs = new UserPrefs(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // The @AfterInject step: the "url" extra is read before any view exists.
    readIntentUrl();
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
    // Returns null for an id absent from the layout; a type mismatch surfaces as
    // ClassCastException at the cast in onViewChanged.
    return ((T) findViewById(id));
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    rootLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot);
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarHeartStore);
    webView = (WebView) hasViews.internalFindViewById(R.id.wvHeartStore);
    // setupViews runs after all three fields are assigned; any of them is null if its id is
    // missing.
    setupViews();
  }
}
