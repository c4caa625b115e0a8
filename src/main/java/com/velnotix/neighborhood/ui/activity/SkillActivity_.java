/*
 * Binds the skill screen to its base activity and offers an intent builder that starts it.
 * onCreate makes this instance's notifier current, runs init_ (preferences, listener registration,
 * loadInitialSkills), runs the base onCreate, restores the earlier notifier, then sets
 * activity_skill. Setting the layout calls onViewChanged, which binds five views, wires the add
 * and clear buttons and finishes with initViews.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;
import android.support.v4.app.ActivityCompat;

public final class SkillActivity_
    extends SkillBaseActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Returns a fresh builder for SkillActivity_; callers finish it with a start call such as
     * startForResult.
     */
    public static SkillActivity_.SkillIntentBuilder intentBuilder(Context context) {
        return new SkillActivity_.SkillIntentBuilder(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener registered in init_ lands in this instance's notifier because it is current
        // at that point.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Put back before setContentView, which notifies through the instance field directly.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_skill);
    }

    private void init_(Bundle savedInstanceState) {
        settingsPref = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // loadInitialSkills starts before super.onCreate and before any layout is set, when every
        // view field is still null.
        loadInitialSkills();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView variant rebinds the views and reruns initViews.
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
        // Unchecked cast; an id absent from the layout gives null, and a view of another type
        // fails at the caller.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A wrong view type for any id throws ClassCastException here; a missing id leaves that
        // field null.
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarSkill));
        skillList = ((RecyclerView) hasViews.internalFindViewById(R.id.rvSkill));
        addSkillLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.rlAddSkill));
        skillInput = ((EditText) hasViews.internalFindViewById(R.id.etAddSkill));
        View view_btnAddSkill = hasViews.internalFindViewById(R.id.btnAddSkill);
        View view_btnClearSkill = hasViews.internalFindViewById(R.id.btnClearSkill);
        // Buttons are wired only when present, so a layout without one simply has no handler for
        // it.
        if (view_btnAddSkill!= null) {
            view_btnAddSkill.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SkillActivity_.this.addSkill();
                }

            }
            );
        }
        if (view_btnClearSkill!= null) {
            view_btnClearSkill.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SkillActivity_.this.onClearClick();
                }

            }
            );
        }
        initViews();
    }

    /**
     * Builds the launch intent; its fragment fields decide which object starts the activity in
     * startForResult.
     */
    public static class SkillIntentBuilder
        extends ActivityIntentBuilder<SkillActivity_.SkillIntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public SkillIntentBuilder(Context context) {
            super(context, SkillActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of choice: support fragment, then platform fragment, then the context itself.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    // Start options are passed only on API 16 and above; older devices start
                    // without them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    // An Activity context starts with the request code through ActivityCompat; any
                    // other context uses startActivity, so requestCode is dropped and no result
                    // comes back.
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
            // Returned for the same context whichever branch started the activity.
            return new PostActivityStarter(context);
        }

    }

}
