/*
 * Startup runs in a fixed order. onCreate installs this instance's notifier, and setupPresenters
 * builds the two preference objects, registers the listener and calls prepare. super.onCreate then
 * runs, and the previous notifier is restored. Setting the editor layout triggers onViewChanged,
 * which fills the view fields, hooks the two add-image views and finishes with setupViews. An
 * album pick returns through onActivityResult under request code 1.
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

import com.velnotix.neighborhood.ui.view.IllustratedEditor;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.support.v4.app.ActivityCompat;
import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

/**
 * Wires the editor layout's views, two image buttons and the picked-images result into
 * TopicEditorActivity, and offers a Builder to launch it.
 */
public final class LightningDealEditorActivity_
    extends TopicEditorActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in viewChangedNotifier_ makes the static registerOnViewChangedListener call
        // inside setupPresenters attach this activity to its own notifier; the returned notifier
        // is restored once super.onCreate is done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        setupPresenters(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(com.velnotix.neighborhood.R.layout.activity_topic_activity_editor);
    }

    private void setupPresenters(Bundle savedInstanceState) {
        // Prefs are created before prepare and before super.onCreate, so both already see
        // them set.
        tutorialPref = new SettingsPrefs(this);
        draftPref = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // prepare runs after registration and before super.onCreate, while the view fields bound
        // in this file are still unassigned; they are set only in onViewChanged, after
        // setContentView.
        prepare();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies after super, so the views exist when onViewChanged looks them
        // up. A second setContentView call rebinds all fields, replaces the click listeners and
        // reruns setupViews.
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

    /**
     * Returns a fresh Builder bound to context, whose intent targets LightningDealEditorActivity_.
     */
    public static LightningDealEditorActivity_ .Builder builder(Context context) {
        return new LightningDealEditorActivity_ .Builder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.toolbarActivityEditor));
        titleEdit = ((EditText) hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.etTitle));
        contentScroll = ((ScrollView) hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.svContent));
        contentStub = ((ViewStub) hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.vsContent));
        editContainer = ((FrameLayout) hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.flEdit));
        introEditor = ((IllustratedEditor) hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.illustratedEditorIntroduction));
        tutorialLayout = ((FrameLayout) hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.flTutorial));
        fragmentContainer = ((FrameLayout) hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.flContainer));
        // These two views only receive click handlers and are not stored in fields; a layout
        // missing either id just leaves that action unwired.
        View view1 = hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.tvAddImage);
        View view0 = hasViews.internalFindViewById(com.velnotix.neighborhood.R.id.tvAddImageTutorialButton);
        if (view1 != null) {
            view1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openAlbum();
                }

            });
        }
        if (view0 != null) {
            view0.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openAlbumFromTutorial();
                }

            });
        }
        // setupViews runs last, so every field above is already assigned, or null when its id is
        // absent from the layout.
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the base class still sees every result. Only request code 1 is
        // decoded here; any other code falls to the empty default.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case  1 :
                Bundle extras_ = ((data == null)?null:data.getExtras());
                // A pick can return no Intent or no extras. An empty Bundle makes path null
                // instead of throwing, so onImagesPicked gets a null array alongside
                // resultCode.
                if (extras_ == null) {
                    extras_ = new Bundle();
                }
                String[] path = extras_.getStringArray("path");
                // resultCode is passed through unchanged, so a cancelled pick arrives here as its
                // result code, possibly with a null path.
                onImagesPicked(resultCode, path);
                break;
            default:
                break;
        }
    }

    /**
     * Collects intent extras and options through ActivityIntentBuilder and starts
     * LightningDealEditorActivity_ from whichever launcher is available.
     */
    public static class Builder
        extends ActivityIntentBuilder<LightningDealEditorActivity_ .Builder>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment host;

        public Builder(Context context) {
            super(context, LightningDealEditorActivity_ .class);
        }

        /**
         * Launchers are tried in a fixed order: the support Fragment host, then the framework
         * Fragment, then an Activity context. lastOptions is passed to the framework Fragment only
         * on API 16 and up, and to an Activity through ActivityCompat. A context that is not an
         * Activity falls back to startActivity, which delivers no result, so requestCode is not
         * used in that case.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (host!= null) {
                host.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_ .startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_ .startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
