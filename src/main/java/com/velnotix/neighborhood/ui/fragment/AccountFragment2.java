/*
 * Shows the signed-in user's account page: avatar, nickname, heart count, title with level icon
 * and like count, plus entries that open related screens. After views are bound, initViews fills
 * the avatar and nickname from stored preferences and then registers the fragment as a
 * PersonalDataManager listener. Each onStart asks that manager to fetch fresh data, and the result
 * arrives in onDataLoaded. The listener is removed in onDestroyView, which pairs with the
 * registration in initViews, because onDataLoaded writes into view fields. Changed avatar and
 * nickname values are written back to userPrefs, so the next initViews starts from them.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.ExpertAppliedReceiver;
import com.velnotix.neighborhood.ui.activity.AccountDetailActivity_;
import com.velnotix.neighborhood.ui.activity.ExpertApplyActivity_;
import com.velnotix.neighborhood.ui.activity.HeartStoreActivity_;
import com.velnotix.neighborhood.ui.activity.LikeListActivity_;
import com.velnotix.neighborhood.ui.activity.MyTopicActivity_;
import com.velnotix.neighborhood.ui.activity.ParticipatedTopicActivity_;
import com.velnotix.neighborhood.ui.view.ExperienceHint;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ExperienceLevels;
import unnamed.PersonalDataManager;
import unnamed.UserPrefs;
import unnamed.VolleyManager;

@EFragment(R.layout.fragment_account)
public class AccountFragment2 extends Fragment implements PersonalDataManager.DataListener {
    @ViewById(R.id.nivAvatar)
    protected NetworkImageView avatarView;
    @ViewById(R.id.tvName)
    protected TextView nameView;
    @ViewById(R.id.experienceHint)
    protected ExperienceHint experienceHint;
    @ViewById(R.id.tvHeartQuantity)
    protected TextView heartView;
    @ViewById(R.id.tvTitle)
    protected TextView titleView;
    @ViewById(R.id.tvLikeQuantity)
    protected TextView likeCountView;
    @Pref
    protected UserPrefs userPrefs;
    /**
     * URL read from preferences in initViews; onDataLoaded compares the server value against it to
     * decide whether to reload the image and rewrite the preference.
     */
    private String avatarUrl;

    @AfterViews
    protected void initViews() {
        // Both the default and the error image are the placeholder avatar, so the view shows it
        // while loading, for an empty URL and when loading fails.
        avatarView.setDefaultImageResId(R.drawable.ic_personal_avatar);
        avatarView.setErrorImageResId(R.drawable.ic_personal_avatar);
        avatarUrl = userPrefs.avatar().get();
        avatarView.setImageUrl(avatarUrl, VolleyManager.getInstance(getContext())
                .getImageLoader());

        nameView.setText(userPrefs.nickname().get());

        // Registration comes after the views are bound because onDataLoaded writes straight into
        // them.
        PersonalDataManager.getInstance().addListener(getContext(), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fetch runs on every onStart, so coming back from one of the activities opened below
        // shows refreshed figures.
        PersonalDataManager.getInstance().fetchPersonalData(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PersonalDataManager.getInstance().removeListener(this);
    }

    @Click(R.id.tvParticipatedTopic)
    protected void openMyTopics() {
        startActivity(new Intent(getContext(), MyTopicActivity_.class));
    }

    @Click(R.id.tvMyLike)
    protected void openLikeList() {
        startActivity(new Intent(getContext(), LikeListActivity_.class));
    }

    @Click(R.id.tvParticipatedActivity)
    protected void openParticipatedTopics() {
        startActivity(new Intent(getContext(), ParticipatedTopicActivity_.class));
    }

    @Click(R.id.tvHeartStore)
    protected void openHeartStore() {
        startActivity(new Intent(getContext(), HeartStoreActivity_.class));
    }

    @Click(R.id.tvAccountDetail)
    protected void openAccountDetail() {
        startActivity(new Intent(getContext(), AccountDetailActivity_.class));
    }

    @Click(R.id.tvExpertApply)
    protected void openExpertApply() {
        startActivity(new Intent(getContext(), ExpertApplyActivity_.class));
    }

    /**
     * Settings and personal info are not separate activities: the click is forwarded to the
     * enclosing AccountFragment, and nothing happens when this fragment has any other parent.
     */
    @Click(R.id.tvAppSetting)
    protected void openParentSecondTab() {
        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof AccountFragment) {
            ((AccountFragment) fragment).openSettings();
        }
    }

    @Click(R.id.tvPersonalInfo)
    protected void openParentFirstTab() {
        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof AccountFragment) {
            ((AccountFragment) fragment).openPersonalInfo();
        }
    }

    /**
     * When "is_tatsujin" is true, only the expert broadcast is considered and no field on the page
     * is updated; otherwise every field is copied from the JSON. Each key read here must be
     * present, because a missing key makes data.get return null and the getAs call then throws.
     */
    @Override
    public void onDataLoaded(JsonObject data) {
        if (data.get("is_tatsujin").getAsBoolean()) {
            // The broadcast is skipped when the stored expert value is already 3, and also when
            // the fragment is not attached, since getContext needs an attached host.
            if (userPrefs.expert().get() != 3 && isAdded()) {
                ExpertAppliedReceiver.sendExpertAppliedSuccess(getContext());
            }
        } else {
            // avatar
            String newAvatarUrl = data.get("head_pic").getAsString();
            if (!avatarUrl.equals(newAvatarUrl) && newAvatarUrl != null) {
                // The image reload needs an attached activity for VolleyManager, but the
                // preference is saved either way so the next initViews shows the new URL.
                if (isAdded()) {
                    avatarView.setImageUrl(newAvatarUrl, VolleyManager.getInstance(getActivity())
                            .getImageLoader());
                }
                userPrefs.avatar().put(newAvatarUrl);
            }
            // heart
            heartView.setText(data.get("heart").getAsString());
            // nickname
            String newName = data.get("nickname").getAsString();
            if (!nameView.getText().equals(newName)
                    && newName != null) {
                userPrefs.nickname().put(newName);
                nameView.setText(newName);
            }
            // title and level icon
            titleView.setText(data.get("title").getAsString());
            // The level number is mapped to a drawable resource, which is placed at the left of
            // the title text with its intrinsic size.
            titleView.setCompoundDrawablesWithIntrinsicBounds(ExperienceLevels.getExperienceLevelIcon
                    (data.get("level").getAsInt()), 0, 0, 0);
            int likeCount = data.get("like_count").getAsInt();
            // A count of zero or less clears the text instead of showing a number: 5 shows "5",
            // while 0 shows nothing.
            likeCountView.setText(likeCount > 0 ? String.valueOf(likeCount) : null);
        }
    }
}
