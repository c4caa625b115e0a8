/*
 * Binds the skill showcase editor to its base activity, delivers picked images back to it and
 * offers an intent builder that starts it. onCreate makes this instance's notifier current, runs
 * init_ (preferences, listener registration, loadArguments), runs the base onCreate, restores the
 * earlier notifier and sets activity_skill_show_editor. That fires onViewChanged, which binds the
 * title, editor and layouts, wires the add-image button and calls initViews. Results for request
 * code 1 reach onImagesPicked.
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
import android.widget.FrameLayout;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.IllustratedEditor;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;
import android.support.v4.app.ActivityCompat;

public final class SkillShowEditorActivity_
    extends SkillShowEditorBaseActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Returns a new builder targeting SkillShowEditorActivity_.
     */
    public static SkillShowEditorActivity_.SkillShowEditorIntentBuilder intentBuilder(Context context) {
        return new SkillShowEditorActivity_.SkillShowEditorIntentBuilder(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so the registration in init_ goes to it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restored before the layout is set; setContentView notifies through the instance field.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_skill_show_editor);
    }

    private void init_(Bundle savedInstanceState) {
        settingsPref = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // loadArguments starts before super.onCreate and before the layout is set, when the view fields
        // are still null.
        loadArguments();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant rebinds the views and reruns initViews.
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
        // Unchecked cast; a missing id yields null.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // contentEditor is the IllustratedEditor found under etContent; a view of another type
        // throws ClassCastException here.
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarSkillShowEditor));
        titleInput = ((EditText) hasViews.internalFindViewById(R.id.etTitle));
        editLayout = ((FrameLayout) hasViews.internalFindViewById(R.id.flEdit));
        contentEditor = ((IllustratedEditor) hasViews.internalFindViewById(R.id.etContent));
        View view_ibAddImage = hasViews.internalFindViewById(R.id.btnAddImage);
        // The add-image listener is attached only if the layout contains btnAddImage.
        if (view_ibAddImage!= null) {
            view_ibAddImage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SkillShowEditorActivity_.this.onAddImageClick();
                }

            }
            );
        }
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so the base activity sees every result before code 1 is handled here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                Bundle data1;
                // A null intent or one without extras falls back to an empty Bundle, so
                // getStringArray returns null rather than throwing.
                if ((data!= null)&&(data.getExtras()!= null)) {
                    data1 = data.getExtras();
                } else {
                    data1 = new Bundle();
                }
                // resultCode is passed unchanged; the path array may be null, as above, or
                // whatever the picker stored under path.
                onImagesPicked(resultCode, data1.getStringArray("path"));
                break;
            // Other request codes are left to super alone.
            default:
                break;
        }
    }

    /**
     * Builds the launch intent; startForResult picks the support fragment, then the platform
     * fragment, then the context to start it.
     */
    public static class SkillShowEditorIntentBuilder
        extends ActivityIntentBuilder<SkillShowEditorActivity_.SkillShowEditorIntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public SkillShowEditorIntentBuilder(Context context) {
            super(context, SkillShowEditorActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    // Start options go with the fragment call only from API 16 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    // Only an Activity context starts for a result; other contexts call
                    // startActivity and the request code is dropped.
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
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
