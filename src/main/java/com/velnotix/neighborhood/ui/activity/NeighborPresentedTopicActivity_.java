/*
 * Wraps the screen listing topics a neighbor presented. Before the base onCreate, it registers for
 * view changes and calls readIntent. Setting the layout afterwards fires the notifier, so
 * onViewChanged binds the toolbar and calls initViews. The nested builder chooses how to launch
 * the screen: from a support fragment, a platform fragment, an activity or a plain context.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.support.v4.app.ActivityCompat;

public final class NeighborPresentedTopicActivity_
    extends NeighborPresentedTopicActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier in the static slot so the registration in init_
        // attaches here. The prior notifier is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier_);
        // readIntent runs before the base onCreate, so its values exist when base class code
        // starts.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here is what fires onViewChanged and binds the toolbar.
        setContentView(R.layout.activity_neighbor_presented_topic);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntent();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload notifies after the content is replaced, so the toolbar field and initViews
        // always follow the current layout.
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

    public static NeighborPresentedTopicActivity_.NeighborPresentedTopicIntentBuilder intentFor(Context context) {
        return new NeighborPresentedTopicActivity_.NeighborPresentedTopicIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // This screen binds only the toolbar, under the toolbarTopic id, before calling initViews.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarTopic));
        initViews();
    }

    public static class NeighborPresentedTopicIntentBuilder
        extends ActivityIntentBuilder<NeighborPresentedTopicActivity_.NeighborPresentedTopicIntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public NeighborPresentedTopicIntentBuilder(Context context) {
            super(context, NeighborPresentedTopicActivity_.class);
        }

        /**
         * The support fragment wins, then the platform fragment, then an Activity context, then a
         * plain context. Launch options apply only from API 16 upward. The plain-context path
         * drops the request code and uses startActivity, so no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
