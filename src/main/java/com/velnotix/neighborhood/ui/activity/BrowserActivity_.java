/*
 * Subclass of BaseWebActivity that inflates the browser layout and binds the WebView and toolbar
 * into the parent's fields before setupViews runs. It registers itself on its own
 * OnViewChangedNotifier during onCreate. Because of that, each setContentView overload calls
 * onViewChanged after the content is set. Unlike the agreement screen, this class is not final.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public class BrowserActivity_ extends BaseWebActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public void onCreate(Bundle bundle){
        // The notifier swap around super.onCreate makes the listener registration land on this
        // activity's notifier. The prior notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        registerViewListener(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating here goes through the overridden setContentView, which calls onViewChanged and
        // so setupViews.
        setContentView(R.layout.activity_browser);
    }

    private void registerViewListener(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void setContentView(int layoutResID){
        super.setContentView(layoutResID);
        notifier.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutParams){
        super.setContentView(view, layoutParams);
        notifier.notifyViewChanged(this);
    }

    public void setContentView(View view){
        super.setContentView(view);
        notifier.notifyViewChanged(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
        // Below SDK level 5, a key code 4 press that is not a repeat calls onBackPressed. Every
        // event still goes to super.
        if(Build.VERSION.SDK_INT < 5){
            switch(keyCode){
                case 4:
                    if(keyEvent.getRepeatCount() == 0){
                        onBackPressed();
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; a view of the wrong type surfaces as ClassCastException in
        // onViewChanged.
        return ((T) findViewById(id));
    }

    public void onViewChanged(HasViews hasViews){
        // Views are bound before setupViews, which depends on them; a missing id yields null.
        this.webView = ((WebView)hasViews.internalFindViewById(R.id.wvBrowser));
        this.toolbar = ((Toolbar)hasViews.internalFindViewById(R.id.toolbarBrowser));
        setupViews();
    }
}
