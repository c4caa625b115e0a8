/*
 * Sets up the activity editor screen on top of TopicEditorActivity2 through AndroidAnnotations: it
 * creates the two preference objects, registers for view changes and calls prepare, all before the
 * parent onCreate runs with this notifier installed. Once the old notifier is restored, setting
 * activity_topic_activity_editor fires onViewChanged, which binds nine view fields, wires the two
 * add-image buttons to the album pickers and calls setupViews. Image picks returning with request
 * code 1 go to onImagesPicked.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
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

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

public final class CommonActivityEditorActivity_ extends TopicEditorActivity2 implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewChangedNotifier);
        initPresenters(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_topic_activity_editor);
    }

    private void initPresenters(Bundle savedInstanceState) {
        tutorialPref = new SettingsPrefs(this);
        // Both preference fields are set before prepare and before super.onCreate.
        draftPref = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // prepare runs before any layout is set, so no view field has been bound by onViewChanged
        // yet.
        prepare();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong view type fails at the caller's cast, and a missing id returns
        // null.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot);
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarActivityEditor);
        titleEdit = (EditText) hasViews.internalFindViewById(R.id.etTitle);
        contentScroll = (ScrollView) hasViews.internalFindViewById(R.id.svContent);
        contentStub = (ViewStub) hasViews.internalFindViewById(R.id.vsContent);
        editContainer = (FrameLayout) hasViews.internalFindViewById(R.id.flEdit);
        introEditor = (IllustratedEditor) hasViews.internalFindViewById(R.id.illustratedEditorIntroduction);
        tutorialLayout = (FrameLayout) hasViews.internalFindViewById(R.id.flTutorial);
        fragmentContainer = (FrameLayout) hasViews.internalFindViewById(R.id.flContainer);
        {
            // tvAddImage and tvAddImageTutorialButton open the album through different methods,
            // and each is wired only if present.
            View view = hasViews.internalFindViewById(R.id.tvAddImage);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonActivityEditorActivity_.this.openAlbum();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.tvAddImageTutorialButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonActivityEditorActivity_.this.openAlbumFromTutorial();
                    }
                });
            }
        }
        // setupViews runs after all nine fields and both click handlers are set.
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // With no data or extras an empty Bundle is used, so onImagesPicked gets the
                // resultCode and a null array.
                Bundle bundle_ = (data != null && data.getExtras() != null)? data.getExtras() : new Bundle();
                onImagesPicked(resultCode, bundle_.getStringArray("path"));
                break;
        }
    }
}
