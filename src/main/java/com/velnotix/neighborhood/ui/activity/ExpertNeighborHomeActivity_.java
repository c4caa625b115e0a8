/*
 * Binds the expert neighbor home screen to its layout and offers a builder for launching it.
 * onCreate swaps in this instance's notifier, builds the prefs, registers itself as a view
 * listener and reads the intent extras, all before super.onCreate runs. After the previous
 * notifier is restored, setContentView inflates the layout and fires onViewChanged, which looks up
 * the toolbar and filter container and then calls setupViews. Callers start the screen through
 * intentBuilder, whose startForResult picks where the result goes.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.support.v4.app.ActivityCompat;
import unnamed.UserPrefs;

public final class ExpertNeighborHomeActivity_ extends ExpertNeighborHomeActivity implements HasViews, OnViewChangedListener {
  private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The returned notifier is put back after super.onCreate, so the registration in initPresenter
    // lands on this instance's notifier and the old one is current again afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    initPresenter(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // View fields are assigned only when a setContentView override runs, so code inside
    // super.onCreate cannot rely on toolbar or topTopicFilterContainer unless it sets content
    // itself.
    setContentView(R.layout.activity_expert_neighbor_home);
  }

  private void initPresenter(Bundle savedInstanceState) {
    prefs = new UserPrefs(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Extras are read here, ahead of super.onCreate and of view binding, so both the parent's
    // onCreate and setupViews can use them.
    readIntentExtras();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each overload re-runs binding after the content changes, so replacing the content view looks
    // up every field again and calls setupViews again.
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

  /**
   * The builder targets this subclass, so the launched screen runs the binding code here; starting
   * the parent class directly would leave its view fields unset.
   */
  public static ExpertNeighborHomeActivity_.ExpertNeighborHomeIntentBuilder intentBuilder(Context context) {
    return new ExpertNeighborHomeActivity_.ExpertNeighborHomeIntentBuilder(context);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked: a view of the wrong type surfaces as ClassCastException at the
    // assignment in onViewChanged, while an id absent from the layout yields null.
    return ((T) findViewById(id));
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarExpert);
    topTopicFilterContainer = (FrameLayout) hasViews.internalFindViewById(R.id.flTopTopicFilterContainer);
    // setupViews runs after both fields are assigned; either may be null if its id is missing from
    // the layout.
    setupViews();
  }

  public static class ExpertNeighborHomeIntentBuilder extends ActivityIntentBuilder<ExpertNeighborHomeActivity_.ExpertNeighborHomeIntentBuilder> {
    private Fragment fragment;

    private android.support.v4.app.Fragment activityResultHost;

    public ExpertNeighborHomeIntentBuilder(Context context) {
      super(context, ExpertNeighborHomeActivity_.class);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The first available target wins: a Fragment host, then a platform Fragment, then an
      // Activity context. A bare Context cannot receive results, so there requestCode is dropped
      // and the activity is only started.
      if (activityResultHost != null) {
        activityResultHost.startActivityForResult(intent, requestCode);
      } else if (fragment != null) {
        // The options Bundle overload of Fragment.startActivityForResult exists from API 16, so
        // lastOptions is dropped on older platforms.
        if (Build.VERSION.SDK_INT >= 16) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          fragment.startActivityForResult(intent, requestCode);
        }
      } else if (context instanceof Activity) {
        // ActivityCompat does its own version check, so this branch needs no SDK test.
        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
      } else {
        if (Build.VERSION.SDK_INT >= 16) {
          context.startActivity(intent, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
      // Returned whichever branch ran, so the caller can chain follow-up calls on the launching
      // context.
      return new PostActivityStarter(context);
    }
  }
}
