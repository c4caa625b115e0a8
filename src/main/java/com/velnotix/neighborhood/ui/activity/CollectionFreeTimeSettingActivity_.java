/*
 * Binds the free-time setting screen through the AndroidAnnotations view-change callback. onCreate
 * swaps in this instance's OnViewChangedNotifier while init_ registers the activity and the parent
 * onCreate runs, restores the previous notifier, then sets activity_collection_detail_setting,
 * whose setContentView override fires onViewChanged.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the time setting layout and wires tvAdd to the start time picker. setupViews runs only
 * after all the fields are bound.
 */
public final class CollectionFreeTimeSettingActivity_ extends CollectionFreeTimeSettingActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The returned notifier is put back after super.onCreate, so the swap covers only
        // registration and parent setup.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewChangedNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_collection_detail_setting);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the parent inflates lets onViewChanged find the new views; each overload
        // does the same.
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
        // Unchecked cast: a view of the wrong type fails at the caller's cast, and a missing id
        // returns null.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // clRoot, toolbar and contentLayout are assigned without checks, so they stay null if the
        // layout lacks those ids.
        clRoot = (CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot);
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarCollectionDetailSetting);
        contentLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llContent);
        {
            View view = hasViews.internalFindViewById(R.id.tvAdd);
            // If the layout has no tvAdd, no handler is attached and nothing fails.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CollectionFreeTimeSettingActivity_.this.showStartTimePicker();
                    }
                });
            }
        }
        setupViews();
    }
}
