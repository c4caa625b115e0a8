/*
 * Binds the neighbor interaction screen and offers a builder to launch it. onCreate registers this
 * activity with its own notifier before super.onCreate and restores the previous notifier
 * afterwards. setContentView then inflates the layout, which fires onViewChanged to look up the
 * toolbar and call setupViews. intentBuilder returns a builder whose intent targets this subclass,
 * and its startForResult hands the launch to the first usable host.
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

import com.velnotix.neighborhood.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.support.v4.app.ActivityCompat;

public final class InteractionNeighborActivity_ extends InteractionNeighborActivity implements HasViews, OnViewChangedListener {
  private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping notifiers scopes the registration below to this instance; restoring it afterwards
    // leaves the previous one current again.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    registerListener(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // No view field is set before this call; onViewChanged runs from the setContentView override
    // it reaches.
    setContentView(R.layout.activity_interaction_neighbor);
  }

  private void registerListener(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each overload notifies after the parent has replaced the content, so lookups see the new
    // views.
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
   * Starting this subclass rather than its parent is what makes the binding above run.
   */
  public static InteractionNeighborActivity_.InteractionNeighborIntentBuilder intentBuilder(Context context) {
    return new InteractionNeighborActivity_.InteractionNeighborIntentBuilder(context);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // A missing id gives null; a mismatched type fails at the cast in onViewChanged.
    return ((T) findViewById(id));
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarInteractionNeighbor);
    // toolbar is the only bound field, null if the layout lacks its id.
    setupViews();
  }

  public static class InteractionNeighborIntentBuilder extends ActivityIntentBuilder<InteractionNeighborActivity_.InteractionNeighborIntentBuilder> {
    private Fragment fragment;

    private android.support.v4.app.Fragment activityResultHost;

    public InteractionNeighborIntentBuilder(Context context) {
      super(context, InteractionNeighborActivity_.class);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The first available target wins: Fragment host, then platform Fragment, then Activity
      // context. A plain Context cannot deliver a result, so requestCode is ignored and the
      // activity is only started.
      if (activityResultHost != null) {
        activityResultHost.startActivityForResult(intent, requestCode);
      } else if (fragment != null) {
        if (Build.VERSION.SDK_INT >= 16) {
          // The options Bundle overload of Fragment.startActivityForResult needs API 16, so older
          // platforms lose lastOptions.
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          fragment.startActivityForResult(intent, requestCode);
        }
      } else if (context instanceof Activity) {
        // ActivityCompat does its own version check, so no SDK test is needed here.
        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
      } else {
        if (Build.VERSION.SDK_INT >= 16) {
          // startActivity with an options Bundle also needs API 16; below that the plain overload
          // is used without options.
          context.startActivity(intent, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
      // Returned whichever branch ran, wrapping the builder's context.
      return new PostActivityStarter(context);
    }
  }
}
