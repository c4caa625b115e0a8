/*
 * Binds the collection settings screen through AndroidAnnotations: it builds the preferences,
 * binds six view fields, sends three row clicks to the free time, favorite and blacklist screens
 * and unpacks their results. onCreate registers with its own notifier during init_ and the parent
 * setup, restores the old notifier, then sets the layout, and the setContentView override runs
 * onViewChanged, which ends with setupViews. onActivityResult maps request codes 1, 2 and 3 to
 * three result handlers.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class CollectionSettingActivity_ extends CollectionSettingActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewChangedNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_collection_setting);
    }

    private void init_(Bundle savedInstanceState) {
        // preferences is assigned before super.onCreate runs, so it is already set during the
        // parent's setup.
        preferences = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // This notification is what runs onViewChanged, in each of the three overloads.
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
        // Unchecked cast: a wrong view type fails at the caller's cast, and a missing id returns
        // null.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot);
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarCollectionSetting);
        freeTimeText = (TextView) hasViews.internalFindViewById(R.id.tvFreeTime);
        wayContainer = (LinearLayout) hasViews.internalFindViewById(R.id.llCollectionWay);
        favoriteNeighborText = (TextView) hasViews.internalFindViewById(R.id.tvFavoriteNeighbor);
        blacklistText = (TextView) hasViews.internalFindViewById(R.id.tvNeighborBlacklist);
        {
            View view = hasViews.internalFindViewById(R.id.llFreeTime);
            // Each row gets its click handler only if the layout contains it.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CollectionSettingActivity_.this.openFreeTimeSetting();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.llFavoriteNeighbor);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CollectionSettingActivity_.this.openFavoriteSetting();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.llNeighborBlacklist);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CollectionSettingActivity_.this.openBlacklistSetting();
                    }
                });
            }
        }
        // setupViews runs after all six fields are assigned and the three handlers attached.
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // A missing intent or extras gives an empty Bundle, so the handler receives the
                // resultCode and a null array; e.g. a free time screen that finishes without data
                // leads to onFreeTimeResult(resultCode, null).
                Bundle bundle_ = (data != null && data.getExtras() != null)? data.getExtras() : new Bundle();
                onFreeTimeResult(resultCode, bundle_.getStringArray("free_time"));
                break;
            case 2:
                Bundle bundle_2 = (data != null && data.getExtras() != null)? data.getExtras() : new Bundle();
                // Codes 2 and 3 both read room_number; only the request code decides whether the
                // rooms go to favorites or the blacklist.
                onFavoriteResult(resultCode, bundle_2.getStringArray("room_number"));
                break;
            case 3:
                Bundle bundle_3 = (data != null && data.getExtras() != null)? data.getExtras() : new Bundle();
                onBlacklistResult(resultCode, bundle_3.getStringArray("room_number"));
                break;
        }
    }
}
