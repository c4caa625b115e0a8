/*
 * Concrete subclass that performs the wiring declared on CommonParticipantInfoActivity. onCreate
 * creates the UserPrefs, registers this object for view changes, and then sets the layout. Each
 * setContentView overload fires the notifier, which calls onViewChanged to bind the toolbar and
 * the WebView and then run setupWebView.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class CommonParticipantInfoActivity_ extends CommonParticipantInfoActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CommonParticipantInfoActivity_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // This notifier is installed while init and super.onCreate run, so the listener
        // registration lands on it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        this.setContentView(R.layout.activity_common_participant_info);
    }

    private void init_(Bundle savedInstanceState) {
        // prefs must exist before setupWebView, which reads the token during the first view
        // change.
        this.prefs = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    /**
     * Both views are assigned before setupWebView runs, because it uses them straight away.
     */
    public void onViewChanged(HasViews hasViews) {
        this.toolbar = (Toolbar)hasViews.internalFindViewById(R.id.toolbarCommonParticipantInfo);
        this.webView = (WebView)hasViews.internalFindViewById(R.id.wvCommonParticipantInfo);
        this.setupWebView();
    }
}
