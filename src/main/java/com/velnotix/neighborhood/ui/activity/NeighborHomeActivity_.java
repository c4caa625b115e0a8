/*
 * Wraps the neighbor profile screen. Before the base onCreate runs, it creates the preferences
 * object and reads the neighbor id from the launching intent. It then sets the layout, which fires
 * the view-changed notifier, so onViewChanged binds every widget, wires the four button clicks and
 * finally calls loadProfile. The nested builder puts the neighbor id on the intent under the same
 * key that loadExtras reads. It then starts the screen from a support fragment, a platform
 * fragment, an activity or a plain context.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.support.v4.app.ActivityCompat;
import unnamed.UserPrefs;

public final class NeighborHomeActivity_
    extends NeighborHomeActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance. The three setContentView overloads fire it, and init_
     * registers this activity as a listener on it.
     */
    private final OnViewChangedNotifier viewNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is a static slot. Swapping ours in makes the registration in init_,
        // and any made during the base onCreate, attach to this instance. The previous notifier is
        // put back afterwards so later registrations elsewhere are not routed here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier_);
        // init_ runs before the base onCreate, so prefs and userId are already set when the base
        // class code starts.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last triggers onViewChanged, so the widgets exist before they are
        // looked up.
        setContentView(R.layout.activity_neighbor_home);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload notifies only after the content is in place. Replacing the content
        // therefore rebinds every view field and listener and calls loadProfile again.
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

    public static NeighborHomeActivity_.NeighborHomeIntentBuilder intentFor(Context context) {
        return new NeighborHomeActivity_.NeighborHomeIntentBuilder(context);
    }

    /**
     * The cast is unchecked. The element type comes from the caller's own cast, so a widget of a
     * different class fails with ClassCastException at the cast in onViewChanged.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id absent from the layout leaves its field null. Listeners below are attached only to
        // views that were actually found.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarNeighborHome));
        avatarView = ((NetworkImageView) hasViews.internalFindViewById(R.id.nivAvatar));
        nameView = ((TextView) hasViews.internalFindViewById(R.id.tvName));
        titleView = ((TextView) hasViews.internalFindViewById(R.id.tvTitle));
        followButton = ((Button) hasViews.internalFindViewById(R.id.btnFollow));
        addressView = ((TextView) hasViews.internalFindViewById(R.id.tvAddress));
        jobLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.rlJob));
        jobView = ((TextView) hasViews.internalFindViewById(R.id.tvJob));
        skillLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.rlSkill));
        skillView = ((TextView) hasViews.internalFindViewById(R.id.tvSkill));
        introLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.rlSelfIntroduction));
        introView = ((TextView) hasViews.internalFindViewById(R.id.tvSelfIntroduction));
        // These three buttons are needed only for their click handlers, so they stay local instead
        // of becoming fields.
        View view_btnMessage = hasViews.internalFindViewById(R.id.btnMessage);
        View view_btnPresentedTopics = hasViews.internalFindViewById(R.id.btnPresentedTopics);
        View view_btnParticipatedTopics = hasViews.internalFindViewById(R.id.btnParticipatedTopics);
        if (view_btnMessage!= null) {
            view_btnMessage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onMessageClick();
                }

            }
            );
        }
        // followButton is both kept as a field and given a click handler, so later code can change
        // its text or state.
        if (followButton != null) {
            followButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onFollowClick();
                }

            }
            );
        }
        if (view_btnPresentedTopics!= null) {
            view_btnPresentedTopics.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onPresentedTopicsClick();
                }

            }
            );
        }
        if (view_btnParticipatedTopics!= null) {
            view_btnParticipatedTopics.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onParticipatedTopicsClick();
                }

            }
            );
        }
        // Runs after all views and listeners are bound, so loadProfile can fill them in.
        loadProfile();
    }

    /**
     * userId is overwritten only when the key is present. With no extras, or extras without the
     * key, the field keeps whatever value it already had. Example: an intent built with
     * withNeighborId(42) sets userId to 42.
     */
    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("neighborId")) {
                userId = ((int) extras_.getInt("neighborId"));
            }
        }
    }

    /**
     * Re-reading the extras keeps userId in step with a replacement intent. The profile itself is
     * not reloaded here.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        loadExtras();
    }

    public static class NeighborHomeIntentBuilder
        extends ActivityIntentBuilder<NeighborHomeActivity_.NeighborHomeIntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public NeighborHomeIntentBuilder(Context context) {
            super(context, NeighborHomeActivity_.class);
        }

        /**
         * Picks the launcher in priority order: support fragment, then platform fragment, then an
         * Activity context, then any other context. Launch options are passed only on API 16 and
         * later, and never on the support fragment path. With a non-Activity context the request
         * code is dropped and a plain startActivity is used, so no result comes back.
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

        /**
         * Stores the id under neighborId, the key loadExtras reads, and returns this builder so
         * calls can be chained.
         */
        public NeighborHomeActivity_.NeighborHomeIntentBuilder withNeighborId(int neighborId) {
            return ((NeighborHomeActivity_.NeighborHomeIntentBuilder) super.extra("neighborId", neighborId));
        }

    }

}
