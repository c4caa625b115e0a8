/*
 * Wraps the participant screen, made of a toolbar and tabs over a pager. Before the base onCreate,
 * it creates the preferences object, registers for view changes and calls readTopic. Setting the
 * layout then fires the notifier, so onViewChanged binds the toolbar, tab layout and pager and
 * calls initViews. This screen has no intent builder.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class ParticipantActivity_
    extends ParticipantActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Routes the registration in init_ to this instance's notifier, then restores the previous
        // notifier after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_participant);
    }

    private void init_(Bundle savedInstanceState) {
        // prefs and the topic read by readTopic are both ready before the base onCreate runs.
        prefs = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readTopic();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Any content change rebinds all three view fields and reruns initViews.
        super.setContentView(layoutResID);
        viewNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // initViews is called only after the toolbar, tab layout and pager fields are all
        // assigned.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarParticipant));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tlParticipant));
        viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.vpParticipant));
        initViews();
    }

}
