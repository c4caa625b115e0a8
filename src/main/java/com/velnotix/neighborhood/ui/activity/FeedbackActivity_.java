/*
 * Binds the feedback screen's views and wires its commit button. onCreate builds prefs and
 * registers this activity with its own notifier before super.onCreate, then setContentView
 * inflates the layout and triggers onViewChanged. That callback looks up the root layout, toolbar
 * and input field, attaches a click listener that forwards to submitFeedback, and finally calls
 * setupViews.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class FeedbackActivity_ extends FeedbackActivity implements HasViews, OnViewChangedListener {
  private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    initPresenter(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Inflating here is what assigns rootLayout, toolbar and feedbackInput, so none of them is set
    // while super.onCreate runs unless it sets content itself.
    setContentView(R.layout.activity_feedback);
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

  public<T extends View> T internalFindViewById(int id) {

  
  // Returns null for an id absent from the current content; a mismatched type fails with
  // ClassCastException at the caller's cast.
  return ((T) this.findViewById(id));

  }


  @Override
  public void onViewChanged(HasViews hasViews) {
    rootLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot);
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarFeedback);
    feedbackInput = (EditText) hasViews.internalFindViewById(R.id.etFeedback);
    View view_btnCommit = hasViews.internalFindViewById(R.id.btnFeedbackCommit);
    // The null check lets a layout without the commit button still bind the rest; the screen then
    // simply has no submit action.
    if (view_btnCommit!= null) {
      view_btnCommit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The clicked view is passed on, so submitFeedback receives the button itself.
          FeedbackActivity_.this.submitFeedback(view);
        }
      });
    }
    // Called after the listener is attached, so setupViews sees every field already assigned.
    setupViews();
  }
}
