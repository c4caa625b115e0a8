/*
 * Attaches the editor screen for common activities to BaseTopicEditorActivity. Before the parent's
 * onCreate runs, it creates the ActivityHelper, registers itself for view-change notices on its
 * own notifier, and reads topicId and moduleId from the launching intent. Every setContentView
 * overload then calls onViewChanged, which binds the content, time, location, title and scroll
 * views. It also attaches click listeners to the two time rows, the introduction frame and the
 * add-image button, and then calls setupViews. Results for request codes 1 and 2 go to the
 * parent's image-picked and camera handlers.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.ImageInEditText;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.ActivityHelper;

public final class CreateCommonActActivity_ extends BaseTopicEditorActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public void onCreate(Bundle bundle){
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        // initialize runs before super.onCreate, so the helper, the listener registration and the
        // intent extras are all in place when the parent's onCreate runs.
        initialize(bundle);
        super.onCreate(bundle);
        // The previous notifier is restored before inflating; later notices still reach this
        // activity because it registered on its own notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_create_common_act);
    }

    private void initialize(Bundle bundle) {
        helper = new ActivityHelper(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readTopicExtras();
    }

    public void setContentView(int layoutResID){
        super.setContentView(layoutResID);
        notifier.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutParams){
        super.setContentView(view, layoutParams);
        notifier.notifyViewChanged(this);
    }

    public void setContentView(View view){
        super.setContentView(view);
        notifier.notifyViewChanged(this);
    }

    public static CommonActHelper createHelper(Context context){
        // Builds a new CommonActHelper on every call; nothing is cached.
        return ((CommonActHelper)new CommonActHelper(context));
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
        // Below SDK level 5, key code 4 without repeat calls onBackPressed; the event then goes to
        // super as usual.
        if(SdkVersionHelper.getSdkInt() < 5){
            switch(keyCode){
                case 4:
                    if(keyEvent.getRepeatCount() == 0){
                        onBackPressed();
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public void onViewChanged(HasViews hasViews){
        this.contentEditor = ((ImageInEditText)hasViews.internalFindViewById(R.id.etContent));
        this.rootLayout = ((CoordinatorLayout)hasViews.internalFindViewById(R.id.clRoot));
        this.editContainer = ((FrameLayout)hasViews.internalFindViewById(R.id.flEdit));
        this.endTimeView = ((TextView)hasViews.internalFindViewById(R.id.tvEndTime));
        this.toolbar = ((Toolbar)hasViews.internalFindViewById(R.id.toolbarTopicEditor));
        this.startTimeView = ((TextView)hasViews.internalFindViewById(R.id.tvStartTime));
        this.locationEdit = ((EditText)hasViews.internalFindViewById(R.id.etLocation));
        this.scrollView = ((ScrollView)hasViews.internalFindViewById(R.id.svContent));
        this.titleEdit = ((EditText)hasViews.internalFindViewById(R.id.etTitle));
        // Each clickable view is looked up locally and only gets a listener when it exists, so a
        // layout without it simply has no handler.
        View startTimeRow = hasViews.internalFindViewById(R.id.rlStartTime);
        if(startTimeRow != null){
            startTimeRow.setOnClickListener(new StartTimeClickListener(this));
        }
        View endTimeRow = hasViews.internalFindViewById(R.id.rlEndTime);
        if(endTimeRow != null){
            endTimeRow.setOnClickListener(new EndTimeClickListener(this));
        }
        View introductionFrame = hasViews.internalFindViewById(R.id.flIntroduction);
        if(introductionFrame != null){
            introductionFrame.setOnClickListener(new IntroductionClickListener(this));
        }
        View addImageButton = hasViews.internalFindViewById(R.id.ibAddImage);
        if(addImageButton != null){
            addImageButton.setOnClickListener(new AddImageClickListener(this));
        }
        // Runs last, after every field and listener is in place.
        setupViews();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id){
        return ((T) this.findViewById(id));
    }

    private void readTopicExtras(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Each key is read only when present, so a missing extra keeps the field's current
            // value instead of resetting it to 0.
            if(bundle.containsKey("topicId")){
                topicId = bundle.getInt("topicId");
            }
            if(bundle.containsKey("moduleId")){
                moduleId = bundle.getInt("moduleId");
            }
        }
    }

    public void setIntent(Intent intent){
        super.setIntent(intent);
        // Re-reading the extras keeps topicId and moduleId in step with a replacing intent; keys
        // absent from the new intent keep their earlier values.
        readTopicExtras();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode){
            case 1:
                // A missing intent or missing extras fall back to an empty Bundle. In that case
                // paths is null instead of throwing, and handleImagePicked receives resultCode
                // with a null array.
                Bundle bundle = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
                String paths[] = bundle.getStringArray("path");
                handleImagePicked(resultCode, paths);
                break;
            case 2:
                // No data is read for this code; only resultCode is passed on. Other request codes
                // are handled only by super.
                handleCameraResult(resultCode);
                break;
        }
    }
}
