/*
 * Binds the history and collection screen, a toolbar with tabs over a pager. onCreate only
 * registers this activity with its own notifier before super.onCreate; no prefs are built here.
 * setContentView then inflates the layout, and onViewChanged assigns the toolbar, tab layout and
 * pager before calling setupTabs.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HistoryCollectionActivity_ extends HistoryCollectionBase implements HasViews, OnViewChangedListener {
  private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration happens while this instance's notifier is current; the previous one is restored
    // right after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    registerListener(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Inflation fires onViewChanged, which calls setupTabs once all three views are bound.
    setContentView(R.layout.activity_history_collection);
  }

  private void registerListener(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Any later content change binds all three views again and calls setupTabs again.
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
    return ((T) findViewById(id));
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarHistoryCollection);
    tabLayout = (TabLayout) hasViews.internalFindViewById(R.id.tlHistoryCollection);
    viewPager = (ViewPager) hasViews.internalFindViewById(R.id.vpHistoryCollection);
    // Called in place of setupViews; tabLayout and viewPager are both assigned by now, each null
    // if its id is missing.
    setupTabs();
  }
}
