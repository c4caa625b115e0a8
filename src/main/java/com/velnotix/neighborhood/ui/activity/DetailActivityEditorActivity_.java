/*
 * Concrete subclass of TopicActivityEditor that creates its two preference stores, runs prepare,
 * and then sets the editor layout. The view change binds the editor's views, attaches the two
 * add-image click handlers, and calls setupViews. A result for request code 1 delivers the "path"
 * string array to onImagesPicked together with the result code.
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

public final class DetailActivityEditorActivity_ extends TopicActivityEditor implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DetailActivityEditorActivity_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.initHelpers_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        this.setContentView(R.layout.activity_topic_activity_editor);
    }

    private void initHelpers_(Bundle savedInstanceState) {
        // tutorialPref comes from SettingsPrefs and draftPref comes from UserPrefs. Both exist
        // before prepare and setupViews run.
        this.tutorialPref = new SettingsPrefs(this);
        this.draftPref = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before super.onCreate and before the layout is set, so prepare cannot touch view
        // fields.
        this.prepare();
    }

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view) {
        super.setContentView(view);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public void onViewChanged(HasViews hasViews) {
        this.rootLayout = (CoordinatorLayout)hasViews.internalFindViewById(R.id.clRoot);
        this.toolbar = (Toolbar)hasViews.internalFindViewById(R.id.toolbarActivityEditor);
        this.titleEdit = (EditText)hasViews.internalFindViewById(R.id.etTitle);
        this.contentScroll = (ScrollView)hasViews.internalFindViewById(R.id.svContent);
        this.contentStub = (ViewStub)hasViews.internalFindViewById(R.id.vsContent);
        this.editContainer = (FrameLayout)hasViews.internalFindViewById(R.id.flEdit);
        this.introEditor = (IllustratedEditor)hasViews.internalFindViewById(R.id.illustratedEditorIntroduction);
        this.tutorialLayout = (FrameLayout)hasViews.internalFindViewById(R.id.flTutorial);
        this.fragmentContainer = (FrameLayout)hasViews.internalFindViewById(R.id.flContainer);
        // The variable name differs from the id it looks up, tvAddImage, which is the view that
        // gets the click.
        View view_ibAddImage = hasViews.internalFindViewById(R.id.tvAddImage);
        View view_btnTutorialAddImage = hasViews.internalFindViewById(R.id.tvAddImageTutorialButton);
        // Each click target is null-checked, so a layout without it gets no handler instead of a
        // crash.
        if (view_ibAddImage != null) {
            view_ibAddImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DetailActivityEditorActivity_.this.openAlbum();
                }
            });
        }

        if (view_btnTutorialAddImage != null) {
            view_btnTutorialAddImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The tutorial button has its own handler, openAlbumFromTutorial, kept
                    // separate from openAlbum.
                    DetailActivityEditorActivity_.this.openAlbumFromTutorial();
                }
            });
        }

        // setupViews runs only after every field above is assigned.
        this.setupViews();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case 1:
            // A missing Intent or missing extras become an empty Bundle, so a cancelled pick
            // passes null paths rather than throwing. For example, data == null with
            // RESULT_CANCELED gives onImagesPicked(RESULT_CANCELED, null).
            Bundle extras_ = (data == null || data.getExtras() == null)? new Bundle(): data.getExtras();
            this.onImagesPicked(resultCode, extras_.getStringArray("path"));
        default:
        }
    }
}
