/*
 * Binds the main screen's root layout, toolbar and tab bar host onto MainBaseActivity, and moves
 * tab bar updates onto the UI thread. onCreate builds the settings and user preference objects and
 * registers the view listener while this instance's notifier is installed. It then restores the
 * previous notifier after super.onCreate and sets activity_main. Setting content fires
 * onViewChanged, which assigns the three fields and calls afterViews.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.TabBarHost;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

public final class MainActivity_ extends MainBaseActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        setupPresenters(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_main);
    }

    private void setupPresenters(Bundle savedInstanceState) {
        settingsPrefs = new SettingsPrefs(this);
        userPrefs = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    @Override

    public<T extends View> T internalFindViewById(int id) {

    
    return ((T) this.findViewById(id));

    }


    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarMain));
        tabBarHost = ((TabBarHost) hasViews.internalFindViewById(R.id.tabBarHostMain));
        // afterViews comes after the three lookups, so it sees each field assigned, or null if its
        // id is missing from the layout.
        afterViews();
    }

    /**
     * The parameters are final because the anonymous Runnable captures them.
     */
    @Override
    protected void updateTabBar(final boolean show, final int id) {
        // The call is handed to UiThreadExecutor with an empty id and zero delay, so the base
        // update runs on the main thread whichever thread calls this method.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super is needed inside the Runnable; a plain super would refer to
                // the anonymous class's parent, not MainBaseActivity.
                MainActivity_.super.updateTabBar(show, id);
            }

        }, 0L);
    }

}
