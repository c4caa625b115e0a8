/*
 * Sets up the topic editor screen and offers a builder for launching it. Inflating
 * activity_topic_editor fires onViewChanged, which binds the title and introduction inputs, the
 * picture candidate layout and the picture viewer, then calls setupViews. A picture-selection
 * result with request code 1 is unpacked into a string array of paths for onPicturesSelected.
 * TopicEditorIntentBuilder starts this activity for a result from whichever caller it holds.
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
import android.widget.EditText;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.PictureCandidateLayout;
import com.velnotix.neighborhood.ui.view.PictureViewer;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.support.v4.app.ActivityCompat;
import unnamed.UserPrefs;

public final class TopicEditorActivity_ extends TopicEditorBaseActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        // Same order as the other screens: prefs and readIntentExtras first, then the base onCreate,
        // then the layout.
        initPresenter(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_topic_editor);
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

    private void initPresenter(Bundle savedInstanceState) {
        // prefs is assigned before super.onCreate, so it is already set when the base onCreate
        // runs.
        this.prefs = new UserPrefs(this);
        // This runs while viewChangedNotifier_ is the current static notifier, which ties
        // onViewChanged to this activity's setContentView calls.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The field names differ from the ids: rootLayout comes from clRoot, titleEditText from
        // etTitle and introductionEditText from etIntroduction.
        rootLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot);
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarTopicEditor);
        titleEditText = (EditText) hasViews.internalFindViewById(R.id.etTitle);
        introductionEditText = (EditText) hasViews.internalFindViewById(R.id.etIntroduction);
        pictureCandidateLayout = (PictureCandidateLayout) hasViews.internalFindViewById(R.id.pictureCandidateLayout);
        pictureViewer = (PictureViewer) hasViews.internalFindViewById(R.id.pictureViewerTopicEditor);
        setupViews();
    }

    /**
     * Returns a fresh builder on each call; the Intent it carries targets TopicEditorActivity_.
     */
    public static TopicEditorActivity_.TopicEditorIntentBuilder intentBuilder(Context context) {
        return new TopicEditorActivity_.TopicEditorIntentBuilder(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // If there is no data, the paths are null. If the data has no extras, an empty
                // Bundle is used, so getStringArray also returns null. In both cases
                // onPicturesSelected still receives the result code.
                Bundle queryResult = data == null ? null : (data.getExtras() == null ? new Bundle()
                        : data.getExtras());
                // For example, data whose path extra holds two strings passes that two-element
                // array, and data without extras passes null.
                onPicturesSelected(resultCode, queryResult == null ? null : queryResult.getStringArray("path"));
                break;
        }
    }

    public static class TopicEditorIntentBuilder extends ActivityIntentBuilder<TopicEditorIntentBuilder> {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public TopicEditorIntentBuilder(Context context) {
            super(context, TopicEditorActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The starter is chosen in a fixed order: support fragment, then framework fragment,
            // then an Activity context, then any other context. The first match wins, so the
            // result comes back to that fragment's or activity's onActivityResult.
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                // The options overload of Fragment.startActivityForResult exists only from API 16
                // (JELLY_BEAN), so older devices drop lastOptions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            } else if (context instanceof Activity) {
                // ActivityCompat handles lastOptions across API levels, so this branch needs no
                // version check.
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                // A context that is not an Activity cannot receive a result, so requestCode is
                // dropped and the activity is simply started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    context.startActivity(intent, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // A PostActivityStarter on the same context is returned so the caller can chain
            // follow-up calls after the launch.
            return new PostActivityStarter(context);
        }

    }

}
