/*
 * Concrete subclass of ExpertApplyActivity that creates the UserPrefs and sets the expert
 * application layout. The view change binds the root layout, toolbar and WebView, and then calls
 * setupPage. Results for request code 1 have their "skills" array unpacked and passed to
 * pushSkills. newIntentBuilder returns an IntentBuilder that targets this class. Its
 * startForResult launches from a fragment, an activity, or a plain context, whichever is present.
 */
package com.velnotix.neighborhood.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.support.v4.app.ActivityCompat;
import unnamed.UserPrefs;

@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public final class ExpertApplyActivity_ extends ExpertApplyActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ExpertApplyActivity_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // Swapped in only while initPrefs and super.onCreate run, so the listener registration
        // lands on this notifier before the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.initPrefs(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        this.setContentView(R.layout.activity_expert_apply);
    }

    private void initPrefs(Bundle savedInstanceState) {
        // prefs must exist before setupPage reads the token and expert status during the first
        // view change.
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

    // The builder's intent targets ExpertApplyActivity_, so pushSkills result routing is available
    // only when launched through it.
    public static ExpertApplyActivity_.IntentBuilder newIntentBuilder(Context context) {
        return new ExpertApplyActivity_.IntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public void onViewChanged(HasViews hasViews) {
        this.rootLayout = (CoordinatorLayout)hasViews.internalFindViewById(R.id.clRoot);
        this.toolbar = (Toolbar)hasViews.internalFindViewById(R.id.toolbarTatsujinApply);
        this.webView = (WebView)hasViews.internalFindViewById(R.id.wvTatsujinApply);
        // setupPage runs after all three view fields are assigned, because it uses the toolbar and
        // the WebView at once.
        this.setupPage();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case 1:
            // A missing Intent or missing extras become an empty Bundle, so skills is null and
            // pushSkills does nothing. For example, a back press from the picker gives
            // RESULT_CANCELED with null data.
            Bundle extras_ = (data == null || data.getExtras() == null)? new Bundle(): data.getExtras();
            this.pushSkills(resultCode, extras_.getStringArray("skills"));
        default:
        }
    }

    // Builds the Intent for ExpertApplyActivity_. Launch options are taken from the base builder's
    // lastOptions.
    public static class IntentBuilder extends ActivityIntentBuilder<ExpertApplyActivity_.IntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, ExpertApplyActivity_.class);
        }

        /**
         * The launcher is chosen in this order: support fragment, framework fragment, Activity
         * context, and otherwise a plain start. Only the first three deliver a result back for
         * requestCode.
         */
        public PostActivityStarter startForResult(int requestCode) {
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.intent, requestCode);
            } else if (this.fragment != null) {
                // Fragment.startActivityForResult with an options Bundle exists from API 16, so
                // older versions drop the options.
                if (Build.VERSION.SDK_INT >= 16) {
                    this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    this.fragment.startActivityForResult(this.intent, requestCode);
                }
            } else if (this.context instanceof Activity) {
                // ActivityCompat accepts the options Bundle on every API level and passes it on
                // where the platform supports it.
                ActivityCompat.startActivityForResult((Activity)this.context, this.intent, requestCode, this.lastOptions);
            } else if (Build.VERSION.SDK_INT >= 16) {
                // A non-Activity context cannot receive a result, so the request code is not used
                // here. Context.startActivity with options also needs API 16.
                this.context.startActivity(this.intent, this.lastOptions);
            } else {
                this.context.startActivity(this.intent);
            }

            // Returns a PostActivityStarter built on the same context whichever launch path ran.
            return new PostActivityStarter(this.context);
        }
    }
}
