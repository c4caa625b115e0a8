/*
 * Builds the expert account screen on top of ExpertAccountFragment by supplying its views, click
 * handling and threading. During onCreate it creates userPrefs and registers itself with its own
 * OnViewChangedNotifier. After the view is created, that notifier calls onViewChanged, which looks
 * up every widget, attaches click listeners and then calls initAccount. Avatar and background
 * display are queued on the main thread, and blurred-avatar loading runs on a background executor.
 * The base view is preferred, with the layout inflated only as a fallback, and onDestroyView drops
 * all view references.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.RoundedNetworkImageView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class ExpertAccountFragment2 extends ExpertAccountFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Private notifier for this fragment, so view lookups run only for its own view hierarchy.
     */
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();
    private View rootView;

    public ExpertAccountFragment2()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // replaceNotifier installs this fragment's notifier and returns the previous one, so the
        // registration inside initPresenter reaches viewChangedNotifier. The old notifier is put
        // back at the end of onCreate.
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        // Runs before super.onCreate, so userPrefs exists and the listener is registered before
        // the base class's onCreate executes.
        initPresenter(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int i)
    {
        // Null before onCreateView and after onDestroyView, so lookups made then find nothing
        // instead of failing.
        if(rootView == null)
            return null;
        else
            return rootView.findViewById(i);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // The view from the base class wins, and fragment_expert_account is inflated only when it
        // returns null. attachToRoot is false because the fragment manager adds the returned view
        // to the container.
        rootView = super.onCreateView(layoutinflater, viewgroup, bundle);
        if(rootView == null)
            rootView = layoutinflater.inflate(R.layout.fragment_expert_account, viewgroup, false);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Dropping these references lets the destroyed hierarchy be collected, and onViewChanged
        // fills them again when a new view is created.
        rootView = null;
        avatarView = null;
        identityBadge = null;
        backgroundView = null;
        nicknameView = null;
        titleView = null;
        followerCountView = null;
        likeCountView = null;
        followCountView = null;
        topicCountView = null;
        heartCountView = null;
        levelView = null;
    }

    private void initPresenter(Bundle savedInstanceState)
    {
        // getActivity is called in onCreate, which runs after the fragment is attached, so it
        // supplies the context for the preferences.
        userPrefs = new UserPrefs(getActivity());
        // Registers with whichever notifier is current, which onCreate has set to
        // viewChangedNotifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        // Must follow super.onViewCreated, and rootView is already set by then. Lookups in
        // onViewChanged therefore go through internalFindViewById on this fragment's view.
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasviews)
    {
        // A missing id leaves the field null, but a view of a different class under the id would
        // throw ClassCastException.
        avatarView = (RoundedNetworkImageView)hasviews.internalFindViewById(R.id.nivAvatar);
        identityBadge = (ImageView)hasviews.internalFindViewById(R.id.ivUserIdentity);
        backgroundView = (ImageView)hasviews.internalFindViewById(R.id.ivBackground);
        nicknameView = (TextView)hasviews.internalFindViewById(R.id.tvNickname);
        titleView = (TextView)hasviews.internalFindViewById(R.id.tvTitle);
        followerCountView = (TextView)hasviews.internalFindViewById(R.id.tvFollowerQuantity);
        likeCountView = (TextView)hasviews.internalFindViewById(R.id.tvLikeQuantity);
        followCountView = (TextView)hasviews.internalFindViewById(R.id.tvFollowQuantity);
        topicCountView = (TextView)hasviews.internalFindViewById(R.id.tvTopicQuantity);
        heartCountView = (TextView)hasviews.internalFindViewById(R.id.tvHeartQuantity);
        levelView = (TextView)hasviews.internalFindViewById(R.id.tvLevel);
        // These views only receive click listeners and are not kept in fields.
        View view = hasviews.internalFindViewById(R.id.tvEditInfo);
        View viewFans = hasviews.internalFindViewById(R.id.flFans);
        View viewLikes = hasviews.internalFindViewById(R.id.flLikes);
        View viewFollows = hasviews.internalFindViewById(R.id.flFollows);
        View view1 = hasviews.internalFindViewById(R.id.rlParticipatedTopic);
        View view2 = hasviews.internalFindViewById(R.id.rlMyTopic);
        View view3 = hasviews.internalFindViewById(R.id.rlHeartStore);
        View view4 = hasviews.internalFindViewById(R.id.ivTotalIncome);
        View view5 = hasviews.internalFindViewById(R.id.ivCheckTalent);
        View view6 = hasviews.internalFindViewById(R.id.tvSettings);
        // Each listener is attached only when its view exists in the layout, so layouts without
        // some of these ids still work.
        if(view != null)
            view.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view7)
                {
                    openParentSettings();
                }
            }
);
        if(viewFans != null)
            viewFans.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view7)
                {
                    openFansList();
                }
            }
);
        if(viewLikes != null)
            viewLikes.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view7)
                {
                    openLikeList();
                }
            }
);
        if(viewFollows != null)
            viewFollows.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view7)
                {
                    openFollowList();
                }
            }
);
        if(view1 != null)
            view1.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view7)
                {
                    openParticipatedTopics();
                }
            }
);
        if(view2 != null)
            view2.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view7)
                {
                    openMyTopics();
                }
            }
);
        if(view3 != null)
            view3.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view7)
                {
                    openHeartStore();
                }
            }
);
        if(view4 != null)
            view4.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view7)
                {
                    openAccountDetail();
                }
            }
);
        if(view5 != null)
            view5.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view7)
                {
                    openTalentAgreement();
                }
            }
);
        if(view6 != null)
            view6.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view7)
                {
                    openParentAlternate();
                }
            }
);
        // Called last, once every field and listener is in place, so initAccount can use all the
        // views.
        initAccount();
    }

    @Override
    protected void cacheAndShowAvatar(final String avatarUrl, final Bitmap avatarBitmap)
    {
        // Queues the base implementation on the main thread with no delay and an empty id, so
        // callers on any thread can update the views.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                // The qualified super call runs ExpertAccountFragment's version, not this
                // override, which would otherwise recurse forever.
                ExpertAccountFragment2.super.cacheAndShowAvatar(avatarUrl, avatarBitmap);
            }
        }
, 0L);
    }

    @Override
    protected void showBackground(final Bitmap bitmap)
    {
        // Same main-thread hand-off as the avatar, for the background image.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                ExpertAccountFragment2.super.showBackground(bitmap);
            }
        }
, 0L);
    }

    @Override
    protected void loadBlurredAvatar(final String avatarUrl)
    {
        // Runs the base loading with no delay on a background executor thread, keeping that work
        // off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute()
            {
                try
                {
                    ExpertAccountFragment2.super.loadBlurredAvatar(avatarUrl);
                }
                catch(Throwable throwable)
                {
                    // Errors thrown during loading are passed to the default uncaught-exception
                    // handler rather than being dropped by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }
}
