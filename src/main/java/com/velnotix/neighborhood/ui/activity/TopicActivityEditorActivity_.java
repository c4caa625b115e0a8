/*
 * Binds the topic activity editor to BaseEditorActivity and delivers picked images back to it.
 * onCreate makes this instance's notifier current, runs init_ (two preference stores, listener
 * registration, prepare), runs the base onCreate, restores the earlier notifier and sets
 * activity_topic_activity_editor. That fires onViewChanged, which binds nine views, wires the
 * normal and tutorial add-image buttons and calls setupViews. Image results for request code 1
 * reach onImagesPicked.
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

public final class TopicActivityEditorActivity_
    extends BaseEditorActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to this instance's notifier because it is current there.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_topic_activity_editor);
    }

    private void init_(Bundle savedInstanceState) {
        // tutorialPref is a SettingsPrefs and draftPref a UserPrefs.
        tutorialPref = new SettingsPrefs(this);
        draftPref = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Prefs are set before prepare starts. prepare runs before the layout exists, so every
        // view field is still null then.
        prepare();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; an id absent from the layout yields null.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarActivityEditor));
        titleEdit = ((EditText) hasViews.internalFindViewById(R.id.etTitle));
        contentScroll = ((ScrollView) hasViews.internalFindViewById(R.id.svContent));
        // Holds the ViewStub as found; until it is inflated, the stub and not its content is what
        // findViewById returns.
        contentStub = ((ViewStub) hasViews.internalFindViewById(R.id.vsContent));
        editContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.flEdit));
        introEditor = ((IllustratedEditor) hasViews.internalFindViewById(R.id.illustratedEditorIntroduction));
        tutorialLayout = ((FrameLayout) hasViews.internalFindViewById(R.id.flTutorial));
        fragmentContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.flContainer));
        // The add-image view sits under the tvAddImage id and the tutorial button under
        // tvAddImageTutorialButton; each gets its handler only if present.
        View view_ibAddImage = hasViews.internalFindViewById(R.id.tvAddImage);
        View view_btnTutorialAddImage = hasViews.internalFindViewById(R.id.tvAddImageTutorialButton);
        if (view_ibAddImage!= null) {
            view_ibAddImage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TopicActivityEditorActivity_.this.openAlbum();
                }

            }
            );
        }
        // The tutorial button opens the album through openAlbumFromTutorial rather than openAlbum.
        if (view_btnTutorialAddImage!= null) {
            view_btnTutorialAddImage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TopicActivityEditorActivity_.this.openAlbumFromTutorial();
                }

            }
            );
        }
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super sees every result first; only request code 1 is handled here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                Bundle data1;
                // A null intent or missing extras becomes an empty Bundle, so the path array
                // passed on is null instead of a NullPointerException being thrown here.
                if ((data!= null)&&(data.getExtras()!= null)) {
                    data1 = data.getExtras();
                } else {
                    data1 = new Bundle();
                }
                // resultCode goes through unchanged, together with the path array read from path.
                onImagesPicked(resultCode, data1.getStringArray("path"));
                break;
            default:
                break;
        }
    }

}
