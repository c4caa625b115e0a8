/*
 * Binds the introduction screen's pager, page indicator and start button onto IntroductionActivity
 * fields, and runs the screen full screen. onCreate installs this instance's OnViewChangedNotifier
 * so the static listener registration in setupWindow attaches to it, then restores the previous
 * notifier after super.onCreate. Each setContentView overload fires that notifier, and
 * onViewChanged then looks up the views, attaches the click handler and calls setupViews. The
 * layout is wired only once content is set, which happens after super.onCreate has run.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.PageIndicator;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IntroductionActivity_ extends IntroductionActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current so it can be put back afterwards;
        // without the swap, the registration in setupWindow would not reach viewChangedNotifier_
        // and onViewChanged would never run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        setupWindow(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_introduction);
    }

    private void setupWindow(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The fullscreen flag is set before super.onCreate and before any content view, so the
        // first layout pass already uses the fullscreen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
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
        viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.vpIntroduction));
        pageIndicator = ((PageIndicator) hasViews.internalFindViewById(R.id.pageIndicator));
        startButton = ((Button) hasViews.internalFindViewById(R.id.btnStart));
        // A layout without btnStart leaves startButton null; the listener is then skipped instead
        // of throwing.
        if (startButton!= null) {
            startButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onCloseClick();
                }

            });
        }
        setupViews();
    }

}
