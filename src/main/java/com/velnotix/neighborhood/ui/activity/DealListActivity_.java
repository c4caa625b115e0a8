/*
 * Concrete subclass of DealListActivity that reads the intent before creation, sets the deal list
 * layout, binds the toolbar and the RecyclerView, and then runs initViews. It also forwards
 * results for request code 1 to onDealResult. The layout call fires the notifier, and the notifier
 * drives onViewChanged.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DealListActivity_ extends DealListActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DealListActivity_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        this.setContentView(R.layout.activity_deal_list);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // readIntent runs before super.onCreate and before any view exists.
        this.readIntent();
    }

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view) {
        super.setContentView(view);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public <T extends View> T internalFindViewById(int id) {
        return (T)this.findViewById(id);
    }

    public void onViewChanged(HasViews hasViews) {
        this.toolbar = (Toolbar)hasViews.internalFindViewById(R.id.toolbarDealList);
        this.dealList = (RecyclerView)hasViews.internalFindViewById(R.id.rvDeal);
        // Both fields are assigned before initViews runs.
        this.initViews();
    }

    /**
     * super runs first. Request code 1 passes only the result code to onDealResult, and the
     * returned Intent is ignored. Any other code gets only the superclass handling.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case 1:
            this.onDealResult(resultCode);
        default:
        }
    }
}
