/*
 * Binds the chat screen's views, clicks and text changes onto ChatActivity through the
 * AndroidAnnotations view-change callback, and moves three list updates onto the main thread.
 * onCreate installs this instance's notifier while init_ builds the preferences, registers the
 * activity and the parent onCreate runs, then restores the previous notifier and sets the layout.
 * The setContentView override fires onViewChanged, which assigns the fields, attaches listeners
 * and only then calls initViews.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.PictureViewer;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.ChatMessage;
import unnamed.UserPrefs;

public final class ChatActivity_ extends ChatActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this notifier the current static one and returns the old one, so
        // the registration inside init_ lands on this activity's own notifier; the swap ends right
        // after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewChangedNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the old notifier is restored, but onViewChanged still runs
        // because the override below notifies this instance's notifier directly.
        setContentView(R.layout.activity_chat);
    }

    private void init_(Bundle savedInstanceState) {
        preferences = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the parent inflates lets onViewChanged look up the new views; all three
        // overloads do this.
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
        // Unchecked cast: a wrong view type shows up as a ClassCastException at the caller's cast,
        // and a missing id returns null.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarChat);
        messageList = (RecyclerView) hasViews.internalFindViewById(R.id.rvChat);
        messageInput = (EditText) hasViews.internalFindViewById(R.id.etMessage);
        sendButton = (Button) hasViews.internalFindViewById(R.id.btnSend);
        sendImageButton = (ImageButton) hasViews.internalFindViewById(R.id.ibSendImage);
        pictureViewer = (PictureViewer) hasViews.internalFindViewById(R.id.pictureViewerChat);
        // Listeners are attached only when the view exists, so a layout without btnSend or
        // ibSendImage leaves that click path off.
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatActivity_.this.onSendClick();
                }
            });
        }
        if (sendImageButton != null) {
            sendImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatActivity_.this.onSendImageClick();
                }
            });
        }
        {
            // etMessage is looked up again as a TextView only to attach the watcher;
            // afterTextChanged is the one callback passed on, with the final text.
            TextView textView = (TextView) hasViews.internalFindViewById(R.id.etMessage);
            if (textView != null) {
                textView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ChatActivity_.this.onMessageTextChanged(s);
                    }
                });
            }
        }
        // initViews runs last, after every field is assigned and every listener attached.
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // With no intent or no extras an empty Bundle is used, so onImagesPicked gets the
                // resultCode and a null array instead of the call failing; other request codes get
                // only the parent handling.
                Bundle bundle_ = (data != null && data.getExtras() != null)? data.getExtras() : new Bundle();
                onImagesPicked(resultCode, bundle_.getStringArray("path"));
                break;
        }
    }

    @Override
    protected void addMessage(final ChatMessage message) {
        // The parent call goes through UiThreadExecutor, so the list is changed on the main thread
        // even when addMessage is called from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChatActivity_.super.addMessage(message);
            }
        }, 0);
    }

    @Override
    protected void addMessages(final ChatMessage[] messages) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChatActivity_.super.addMessages(messages);
            }
        }, 0);
    }

    @Override
    protected void refreshList() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChatActivity_.super.refreshList();
            }
        }, 0);
    }
}
