/*
 * Binds the like-list screen's toolbar, swipe-refresh view, recycler view and indicator onto
 * LikeListActivity fields. onCreate swaps in this instance's OnViewChangedNotifier while
 * registerViewListener adds the activity as its listener. It restores the previous notifier after
 * super.onCreate and then sets activity_like_list. Setting content through any overload fires the
 * notifier, so onViewChanged looks up the four views and calls initViews.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;
import com.velnotix.neighborhood.ui.view.SwipeRefreshView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LikeListActivity_ extends LikeListActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap routes the static registration to viewChangedNotifier_; the old notifier is put
        // back afterwards so the enclosing notifier stays as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        registerViewListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_like_list);
    }

    private void registerViewListener(Bundle savedInstanceState) {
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
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarLikeList));
        swipeRefresh = ((SwipeRefreshView) hasViews.internalFindViewById(R.id.srvLike));
        likeRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.rvLike));
        specialIndicator = ((SpecialIndicator) hasViews.internalFindViewById(R.id.specialIndicator));
        // initViews runs after all four fields are set. Any id missing from the layout leaves its
        // field null here, with no check.
        initViews();
    }

}
