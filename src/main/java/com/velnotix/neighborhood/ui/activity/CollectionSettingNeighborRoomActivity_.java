/*
 * Binds the neighbor-room setting screen through the AndroidAnnotations view-change callback.
 * onCreate swaps in this instance's notifier while init_ registers the activity and the parent
 * onCreate runs, restores the previous notifier, then sets the layout, whose setContentView
 * override calls onViewChanged to bind the fields, wire tvAdd and run setupViews.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Uses the same layout as the free time screen but binds only toolbar and contentLayout. Here
 * tvAdd adds a room from input.
 */
public final class CollectionSettingNeighborRoomActivity_ extends CollectionSettingNeighborRoomActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The old notifier returns after super.onCreate, so the swap lasts only through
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
        // All three overloads notify, so any way of setting content binds the fields.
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
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarCollectionDetailSetting);
        contentLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llContent);
        {
            View view = hasViews.internalFindViewById(R.id.tvAdd);
            // If tvAdd is missing, no handler is attached.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CollectionSettingNeighborRoomActivity_.this.addRoomFromInput();
                    }
                });
            }
        }
        // setupViews runs after both fields are assigned and the tvAdd handler attached.
        setupViews();
    }
}
