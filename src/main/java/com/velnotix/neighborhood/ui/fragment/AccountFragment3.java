/*
 * Binds the account screen's views and click handlers onto AccountFragment2 by looking them up in
 * the inflated layout. onCreate installs this instance's OnViewChangedNotifier while init_
 * registers the fragment as its listener, then restores the previous notifier. After the view is
 * created, onViewCreated fires the notifier, which calls onViewChanged. That method looks up views
 * through internalFindViewById, attaches eight click handlers and finally calls initViews.
 * onDestroyView clears every field that onViewChanged assigned, so they are non-null only between
 * view creation and view destruction.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.ExperienceHint;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class AccountFragment3
    extends AccountFragment2
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier. Listeners registered while it is the current notifier are held here,
     * and notifyViewChanged on it later reaches onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public AccountFragment3() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current. It is kept so it can be put back
        // after super.onCreate, which stops later registrations elsewhere from landing on this
        // fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so userPrefs is already set while the superclass creates.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null until onCreateView has stored a root view, and again after onDestroyView clears
     * it, so lookups outside that window yield null rather than throwing.
     */
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; the fragment_account layout is inflated only
        // when it returns null. The result is kept so internalFindViewById can search it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_account, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references here keeps the destroyed view hierarchy from being held
        // while the fragment instance lives on. The list matches the fields set in onViewChanged.
        contentView_ = null;
        avatarView = null;
        nameView = null;
        titleView = null;
        heartView = null;
        experienceHint = null;
        likeCountView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // The preferences object is built from getActivity(), so the fragment must already be
        // attached when onCreate runs.
        userPrefs = new UserPrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass has handled the new view. The notifier then calls
        // onViewChanged with this fragment as the HasViews source.
        onViewChangedNotifier_.notifyViewChanged(this);
    }


    public void onViewChanged(HasViews hasViews) {
        avatarView = ((NetworkImageView) hasViews.internalFindViewById(R.id.nivAvatar));
        nameView = ((TextView) hasViews.internalFindViewById(R.id.tvName));
        titleView = ((TextView) hasViews.internalFindViewById(R.id.tvTitle));
        heartView = ((TextView) hasViews.internalFindViewById(R.id.tvHeartQuantity));
        experienceHint = ((ExperienceHint) hasViews.internalFindViewById(R.id.experienceHint));
        likeCountView = ((TextView) hasViews.internalFindViewById(R.id.tvLikeQuantity));
        // These eight views serve only as click targets, so they stay local rather than being
        // stored in fields.
        View view_rlTopice = hasViews.internalFindViewById(R.id.tvParticipatedTopic);
        View view_rlLike = hasViews.internalFindViewById(R.id.tvMyLike);
        View view_rlAccountLevel = hasViews.internalFindViewById(R.id.tvAccountDetail);
        View view_rlPersonalInfo = hasViews.internalFindViewById(R.id.tvPersonalInfo);
        View view_rlParticipatedActivity = hasViews.internalFindViewById(R.id.tvParticipatedActivity);
        View view_rlHeartStore = hasViews.internalFindViewById(R.id.tvHeartStore);
        View view_rlExpertApply = hasViews.internalFindViewById(R.id.tvExpertApply);
        View view_rlSettings = hasViews.internalFindViewById(R.id.tvAppSetting);
        // Each click target is optional: an id absent from the layout yields null, and its handler
        // is simply not attached.
        if (view_rlTopice!= null) {
            view_rlTopice.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    openMyTopics();
                }

            });
        }
        if (view_rlLike!= null) {
            view_rlLike.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    openLikeList();
                }

            });
        }
        if (view_rlAccountLevel!= null) {
            view_rlAccountLevel.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    openAccountDetail();
                }

            });
        }
        if (view_rlPersonalInfo!= null) {
            view_rlPersonalInfo.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    openParentFirstTab();
                }

            });
        }
        if (view_rlParticipatedActivity!= null) {
            view_rlParticipatedActivity.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    openParticipatedTopics();
                }

            });
        }
        if (view_rlHeartStore!= null) {
            view_rlHeartStore.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    openHeartStore();
                }

            });
        }
        if (view_rlExpertApply!= null) {
            view_rlExpertApply.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    openExpertApply();
                }

            });
        }
        if (view_rlSettings!= null) {
            view_rlSettings.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    openParentSecondTab();
                }

            });
        }
        // Called last, once all six fields are assigned, so initViews sees them populated.
        initViews();
    }

}
