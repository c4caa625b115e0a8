/*
 * Binds the settings screen to its base activity. onCreate makes this instance's notifier current
 * while init_ creates both preference stores and registers the listener, runs the base onCreate,
 * restores the earlier notifier, then sets activity_settings. Setting the layout calls
 * onViewChanged, which looks up the root, toolbar, switch, two texts and the update mark, attaches
 * six click handlers and ends with initViews. Views are looked up again on each setContentView
 * call, so the fields refer to the content view set last.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

public final class SettingsActivity_
    extends SettingsBaseActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration made in init_ goes to the notifier current at that moment, which is
        // this instance's one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_settings);
    }

    private void init_(Bundle savedInstanceState) {
        // updateMarkPref holds a SettingsPrefs and settingsPref a UserPrefs; both exist before the
        // base onCreate runs, so base code called from there can read them.
        updateMarkPref = new SettingsPrefs(this);
        settingsPref = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant rebinds all views and listeners and reruns initViews.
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

    /**
     * Unchecked cast to the caller's type; an id missing from the layout yields null.
     */
    @Override

    public<T extends View> T internalFindViewById(int id) {

    
    return ((T) this.findViewById(id));

    }


    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast expects the layout's view type; a mismatch throws ClassCastException here,
        // while a missing id leaves the field null.
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarSettings));
        collectionAgentSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.switchCollectionAgent));
        permissionHint = ((TextView) hasViews.internalFindViewById(R.id.tvPermissionHint));
        versionText = ((TextView) hasViews.internalFindViewById(R.id.tvVersion));
        updateMarkView = ((ImageView) hasViews.internalFindViewById(R.id.ivUpdateMark));
        // The clickable rows are kept only as locals, since they are needed just to attach the
        // handlers below.
        View view_llAllowPermission = hasViews.internalFindViewById(R.id.llAllowPermission);
        View view_tvFeedback = hasViews.internalFindViewById(R.id.llFeedback);
        View view_tvModifyPassword = hasViews.internalFindViewById(R.id.llModifyPassword);
        View view_rlUpdate = hasViews.internalFindViewById(R.id.llCheckUpdate);
        // The ivActionDone view is held as view_tvLogout, and its clicks go to onDoneClick.
        View view_tvLogout = hasViews.internalFindViewById(R.id.ivActionDone);
        // Each listener is attached only when its view exists, so a layout lacking one of these
        // ids skips that handler instead of failing.
        if (collectionAgentSwitch!= null) {
            // Each anonymous listener forwards its click to one base-activity method with no
            // arguments; the clicked view is not passed on.
            collectionAgentSwitch.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.onCollectionAgentClick();
                }

            }
            );
        }
        if (view_llAllowPermission!= null) {
            view_llAllowPermission.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.onPermissionClick();
                }

            }
            );
        }
        if (view_tvFeedback!= null) {
            view_tvFeedback.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.onFeedbackClick();
                }

            }
            );
        }
        if (view_tvModifyPassword!= null) {
            view_tvModifyPassword.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.onModifyPasswordClick();
                }

            }
            );
        }
        if (view_rlUpdate!= null) {
            view_rlUpdate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.onCheckUpdateClick();
                }

            }
            );
        }
        if (view_tvLogout!= null) {
            view_tvLogout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.onDoneClick();
                }

            }
            );
        }
        // Runs last, so initViews sees every view field and click listener already bound.
        initViews();
    }

}
