/*
 * Wraps the participation list screen, whose base class is ParticipationListActivity. It registers
 * for view changes before the base onCreate, then sets the layout, so onViewChanged binds the
 * toolbar, list and indicator and calls initViews. Activity results with request code 1 are
 * forwarded to onDealResult.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ParticipatedTopicActivity_
    extends ParticipationListActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this instance's notifier lets the registration in init_ attach here. The
        // previous notifier is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_participated_topic);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifying after each content change keeps the toolbar, list and indicator fields
        // pointing at the current layout.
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
        // initViews runs only after the toolbar, list and indicator fields are assigned.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarTopic));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.rvTopic));
        indicator = ((SpecialIndicator) hasViews.internalFindViewById(R.id.specialIndicator));
        initViews();
    }

    /**
     * The base handler always runs first. Only request code 1 is forwarded, and only with its
     * result code, so the returned intent is not read. Any other code, such as 2, does nothing
     * further here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case  1 :
                onDealResult(resultCode);
                break;
        }
    }

}
