/*
 * Subclass of BaseNeighborActivity that sets up the neighbor screen, which has a tabbed pager.
 * Before the parent's onCreate it creates the ActivityHelper and registers on its own
 * OnViewChangedNotifier. After that, inflating the layout through any setContentView overload
 * calls onViewChanged, which binds the ViewPager, TabLayout and toolbar and then calls setupViews.
 * Unlike the editor screens, it reads no intent extras and handles no activity results.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.ActivityHelper;

public final class NeighborActivity_ extends BaseNeighborActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public void onCreate(Bundle bundle){
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        // Runs before super.onCreate so the helper exists and the listener is registered on this
        // instance's notifier while it is current.
        initialize(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating goes through the overridden setContentView, so view binding and setupViews
        // follow immediately.
        setContentView(R.layout.activity_neighbor);
    }

    private void initialize(Bundle bundle) {
        helper = new ActivityHelper(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
        // Below SDK level 5, key code 4 without repeat calls onBackPressed; super then receives
        // the event anyway.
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

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to the type the caller expects; a wrong type shows up as
        // ClassCastException at the assignment.
        return ((T) this.findViewById(id));
    }

    public void onViewChanged(HasViews hasViews){
        // The pager, tabs and toolbar are bound before setupViews, which runs after all three are
        // set; ids not found leave null fields.
        this.viewPager = ((ViewPager)hasViews.internalFindViewById(R.id.vpNeighbor));
        this.tabLayout = ((TabLayout)hasViews.internalFindViewById(R.id.tlNeighbor));
        this.toolbar = ((Toolbar)hasViews.internalFindViewById(R.id.toolbarNeighbor));
        setupViews();
    }
}
