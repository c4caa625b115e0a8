/*
 * Binds the group-buying editor and routes image-picker results back into it. onCreate swaps in
 * this instance's notifier, creates the settings and user prefs, registers for view events and
 * calls prepare, all before super.onCreate. setContentView then inflates the editor layout, which
 * triggers onViewChanged to assign nine view fields, attach two add-image click handlers and call
 * setupViews. onActivityResult hands results for request code 1 to onImagesPicked, and the nested
 * builder launches this class for a result from a fragment or an activity.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.IllustratedEditor;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.support.v4.app.ActivityCompat;
import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

public final class GroupBuyingEditorActivity_ extends GroupBuyingEditorBase implements HasViews, OnViewChangedListener {
  private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Restored after super.onCreate, so the registration in initPresenters lands on this
    // instance's notifier and the previous one is current again afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    // Both prefs objects are built before prepare and before super.onCreate, so both can
    // use them.
    initPresenters(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Only this call binds the view fields, so prepare and super.onCreate both run before any of
    // them is set.
    setContentView(R.layout.activity_topic_activity_editor);
  }

  private void initPresenters(Bundle savedInstanceState) {
    tutorialPref = new SettingsPrefs(this);
    draftPref = new UserPrefs(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    prepare();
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

  /**
   * Entry point for launching this editor; the builder's intent already names this subclass, so
   * callers only add extras and options before starting it.
   */
  public static GroupBuyingEditorActivity_.GroupBuyingEditorIntentBuilder intentBuilder(Context context) {
    return new GroupBuyingEditorActivity_.GroupBuyingEditorIntentBuilder(context);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // A missing id yields null and a mismatched type fails at the cast in onViewChanged.
    return ((T) findViewById(id));
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    rootLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot);
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarActivityEditor);
    titleEdit = (EditText) hasViews.internalFindViewById(R.id.etTitle);
    contentScroll = (ScrollView) hasViews.internalFindViewById(R.id.svContent);
    // This holds the stub itself; once a ViewStub is inflated it leaves the hierarchy, so the
    // inflated content is not reachable through this reference.
    contentStub = (ViewStub) hasViews.internalFindViewById(R.id.vsContent);
    editContainer = (FrameLayout) hasViews.internalFindViewById(R.id.flEdit);
    introEditor = (IllustratedEditor) hasViews.internalFindViewById(R.id.illustratedEditorIntroduction);
    tutorialLayout = (FrameLayout) hasViews.internalFindViewById(R.id.flTutorial);
    fragmentContainer = (FrameLayout) hasViews.internalFindViewById(R.id.flContainer);
    // The two add-image views are not kept in fields; only their listeners refer to them, and each
    // is wired only if its id exists.
    View view_ibAddImage = hasViews.internalFindViewById(R.id.tvAddImage);
    View view_btnTutorialAddImage = hasViews.internalFindViewById(R.id.tvAddImageTutorialButton);
    if (view_ibAddImage!= null) {
      view_ibAddImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          GroupBuyingEditorActivity_.this.openAlbum();
        }
      });
    }
    if (view_btnTutorialAddImage!= null) {
      view_btnTutorialAddImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          GroupBuyingEditorActivity_.this.openAlbumFromTutorial();
        }
      });
    }
    // Runs after all nine fields and both listeners are in place.
    setupViews();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The parent sees every result first, including request codes this switch ignores.
    super.onActivityResult(requestCode, resultCode, data);
    switch(requestCode) {
      // Only request code 1 is handled here; for example, a result whose extras hold a path array
      // of two file paths reaches onImagesPicked as that two-element array together with the
      // result code.
      case 1:
      // Missing data or missing extras fall back to an empty Bundle, so paths becomes null instead
      // of throwing. onImagesPicked must accept a null array and any resultCode, including a
      // cancel.
      Bundle bundle_ = ((data!= null) && (data.getExtras()!= null))?data.getExtras():new Bundle();
      String[] paths = bundle_.getStringArray("path");
      onImagesPicked(resultCode, paths);
      break;
      default:
      break;
    }
  }

  public static class GroupBuyingEditorIntentBuilder extends ActivityIntentBuilder<GroupBuyingEditorActivity_.GroupBuyingEditorIntentBuilder> {
    private Fragment fragment;

    private android.support.v4.app.Fragment activityResultHost;

    public GroupBuyingEditorIntentBuilder(Context context) {
      super(context, GroupBuyingEditorActivity_.class);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Same order as elsewhere: support Fragment host, then Fragment, then Activity. A plain Context
      // only starts the activity and loses the result.
      if (activityResultHost != null) {
        activityResultHost.startActivityForResult(intent, requestCode);
      } else if (fragment != null) {
        // Options are passed only from API 16, where the Bundle overload of
        // Fragment.startActivityForResult appeared; older platforms lose lastOptions.
        if (Build.VERSION.SDK_INT >= 16) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          fragment.startActivityForResult(intent, requestCode);
        }
      } else if (context instanceof Activity) {
        // ActivityCompat handles older platforms itself, so this branch has no version check.
        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
      } else {
        if (Build.VERSION.SDK_INT >= 16) {
          context.startActivity(intent, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
      // The same builder context is wrapped whichever branch ran.
      return new PostActivityStarter(context);
    }
  }
}
