/*
 * Binds the system message screen to its base activity and moves message list updates onto the
 * main thread. onCreate makes this instance's notifier current while registering the listener,
 * runs the base onCreate, restores the earlier notifier and sets activity_system_message, which
 * fires onViewChanged to bind the toolbar and list and call setupViews. appendMessages and
 * prependMessage wrap the base methods in tasks for the UI thread.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.SystemChatMessage;

public final class SystemMessageActivity_
    extends SystemMessageBaseActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, kept here to be restored after
        // the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_system_message);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a missing id gives null.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarSystemMessage));
        messageList = ((RecyclerView) hasViews.internalFindViewById(R.id.rvSystemMessage));
        setupViews();
    }

    @Override
    protected void appendMessages(final SystemChatMessage[] messages) {
        // The base method runs on the main thread through UiThreadExecutor with no delay and an
        // empty id, so callers on any thread can hand over messages; the array is captured as
        // given.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SystemMessageActivity_.super.appendMessages(messages);
            }

        }
        , 0L);
    }

    @Override
    protected void prependMessage(final SystemChatMessage newMessage) {
        // Same main-thread hand-off for a single message passed to the base prependMessage.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SystemMessageActivity_.super.prependMessage(newMessage);
            }

        }
        , 0L);
    }

}
