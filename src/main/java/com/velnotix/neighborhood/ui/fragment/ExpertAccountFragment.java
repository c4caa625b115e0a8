/*
 * Shows the signed-in user's expert profile: avatar, a blurred copy of it as the backdrop,
 * nickname, counts and level, plus buttons that open related screens. initAccount fills the views
 * from saved preferences and retained bitmaps, starts the backdrop lookup in the background and
 * registers with the personal data manager. onStart asks that manager for fresh data, which
 * arrives in onDataLoaded to update the views and preferences; onDestroyView unregisters. For the
 * backdrop, a background step checks the image cache under the avatar URL plus "_blur"; on a miss
 * it loads the avatar and passes it to the UI thread to be blurred and saved under that key.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.AccountDetailActivity_;
import com.velnotix.neighborhood.ui.activity.BrowserActivity;
import com.velnotix.neighborhood.ui.activity.HeartStoreActivity_;
import com.velnotix.neighborhood.ui.activity.InteractionNeighborActivity_;
import com.velnotix.neighborhood.ui.activity.LikeListActivity_;
import com.velnotix.neighborhood.ui.activity.MyTopicActivity_;
import com.velnotix.neighborhood.ui.activity.ParticipatedTopicActivity_;
import com.velnotix.neighborhood.ui.view.RoundedNetworkImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.BlurCache;
import unnamed.ExperienceLevels;
import unnamed.NetworkImageManager;
import unnamed.PersonalDataManager;
import unnamed.UserPrefs;
import unnamed.VolleyManager;

@EFragment(R.layout.fragment_expert_account)
public class ExpertAccountFragment extends Fragment implements PersonalDataManager.DataListener {

    @ViewById(R.id.nivAvatar)
    protected RoundedNetworkImageView avatarView;
    @ViewById(R.id.ivUserIdentity)
    protected ImageView identityBadge;
    @ViewById(R.id.ivBackground)
    protected ImageView backgroundView;
    @ViewById(R.id.tvNickname)
    protected TextView nicknameView;
    @ViewById(R.id.tvTitle)
    protected TextView titleView;
    @ViewById(R.id.tvFollowerQuantity)
    protected TextView followerCountView;
    @ViewById(R.id.tvLikeQuantity)
    protected TextView likeCountView;
    @ViewById(R.id.tvFollowQuantity)
    protected TextView followCountView;
    @ViewById(R.id.tvTopicQuantity)
    protected TextView topicCountView;
    @ViewById(R.id.tvHeartQuantity)
    protected TextView heartCountView;
    @ViewById(R.id.tvLevel)
    protected TextView levelView;

    @Pref
    protected UserPrefs userPrefs;

    /**
     * These bitmaps live on the fragment, not the view, so a recreated view can show them at once.
     */
    private Bitmap backgroundBitmap;
    private Bitmap avatarBitmap;
    /**
     * Starts empty so the comparison in onDataLoaded never fails on null; initAccount replaces it
     * with the saved URL.
     */
    private String avatarUrl = "";

    @AfterViews
    protected void initAccount() {
        avatarUrl = userPrefs.avatar().get();
        avatarView.setImageUrl(avatarUrl,
                VolleyManager.getInstance(getContext()).getImageLoader());
        // The colour is drawn over whatever image the backdrop shows.
        backgroundView.setColorFilter(ContextCompat.getColor(getContext(), R.color.expert_info_area_background),
                PorterDuff.Mode.SRC_OVER);

        // Shown cached background first.
        if (backgroundBitmap != null) {
            backgroundView.setImageBitmap(backgroundBitmap);
        }
        if (avatarBitmap != null) {
            avatarView.setLocalImageBitmap(avatarBitmap);
        }
        // Runs on a background thread; the result comes back through UI-thread methods.
        loadBlurredAvatar(avatarUrl);

        nicknameView.setText(userPrefs.nickname().get());

        // Added on each view creation and removed in onDestroyView, so the registration follows
        // the view's lifetime.
        PersonalDataManager.getInstance().addListener(getContext(), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start of the fragment triggers a new fetch.
        PersonalDataManager.getInstance().fetchPersonalData(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PersonalDataManager.getInstance().removeListener(this);
    }

    @Click(R.id.tvEditInfo)
    protected void openParentSettings() {
        Fragment parentFragment = getParentFragment();

        // The edit button only works when this fragment is nested inside an AccountFragment;
        // otherwise the click does nothing.
        if (parentFragment != null && parentFragment instanceof AccountFragment) {
            ((AccountFragment) parentFragment).openPersonalInfo();
        }
    }

    @Click(R.id.flFans)
    protected void openFansList() {
        // The "fans" and "focus" extras choose which neighbour list the shared screen shows.
        InteractionNeighborActivity_.intentBuilder(getContext())
                .extra("interaction_type", "fans")
                .start();
    }

    @Click(R.id.flLikes)
    protected void openLikeList() {
        startActivity(new Intent(getContext(), LikeListActivity_.class));
    }

    @Click(R.id.flFollows)
    protected void openFollowList() {
        InteractionNeighborActivity_.intentBuilder(getContext())
                .extra("interaction_type", "focus")
                .start();
    }

    @Click(R.id.rlParticipatedTopic)
    protected void openParticipatedTopics() {
        startActivity(new Intent(getContext(), ParticipatedTopicActivity_.class));
    }

    @Click(R.id.rlMyTopic)
    protected void openMyTopics() {
        startActivity(new Intent(getContext(), MyTopicActivity_.class));
    }

    @Click(R.id.rlHeartStore)
    protected void openHeartStore() {
        startActivity(new Intent(getContext(), HeartStoreActivity_.class));
    }

    @Click(R.id.ivTotalIncome)
    protected void openAccountDetail() {
        startActivity(new Intent(getContext(), AccountDetailActivity_.class));
    }

    @Click(R.id.ivCheckTalent)
    protected void openTalentAgreement() {
        startActivity(new Intent(getContext(), BrowserActivity.class)
                .putExtra("url", "http://app.example/webView/index/talentAgreement"));
    }

    @Click(R.id.tvSettings)
    protected void openParentAlternate() {
        Fragment parentFragment = getParentFragment();

        if (parentFragment != null && parentFragment instanceof AccountFragment) {
            ((AccountFragment) parentFragment).openSettings();
        }
    }

    @Background
    protected void loadBlurredAvatar(final String avatarUrl) {
        NetworkImageManager imageLoader = NetworkImageManager.getInstance();
        // The blurred copy is cached under the URL plus "_blur", so "a.jpg" is stored as
        // "a.jpg_blur".
        Bitmap cachedBlurredBackground = imageLoader.getCachedBitmap(getContext(), avatarUrl + "_blur");

        if (cachedBlurredBackground == null) {
            Bitmap bitmap = imageLoader.getBitmap(getContext(), avatarUrl, ImageView.ScaleType.FIT_CENTER);

            // If the plain avatar can't be obtained, the backdrop stays as it was.
            if (bitmap != null) {
                cacheAndShowAvatar(avatarUrl, bitmap);
            }
        } else {
            showBackground(cachedBlurredBackground);
        }
    }

    @UiThread
    protected void cacheAndShowAvatar(final String avatarUrl, Bitmap bitmap) {
        BlurCache blurCache = BlurCache.getInstance();
        // Starts the blur for this URL, and the callback registered under the same URL receives
        // the result.
        blurCache.blur(getContext(), avatarUrl, bitmap);
        blurCache.addCallback(avatarUrl, new BlurCache.BlurCallback() {
            @Override
            public void onBlurred(Bitmap bitmap) {
                // The fragment may have been detached before the blur finished; then nothing is
                // saved or shown. A null result is not saved but is still shown, which clears the
                // backdrop.
                if (isAdded()) {
                    if (bitmap != null) {
                        NetworkImageManager.getInstance().saveBitmap(getContext(), avatarUrl + "_blur", bitmap);
                    }
                    showBackground(bitmap);
                }
            }
        });
    }

    @UiThread
    protected void showBackground(Bitmap background) {
        // The bitmap is stored even when the view is gone, so the next initAccount can show it.
        backgroundBitmap = background;

        if (backgroundView != null) {
            backgroundView.setImageBitmap(background);
        }
    }

    @Override
    public void onDataLoaded(JsonObject responseData) {
        // Check avatar
        String avatarUrl = responseData.get("head_pic").getAsString();

        // Only a URL that differs from the saved one is stored and fetched.
        if (!this.avatarUrl.equals(avatarUrl) && avatarUrl != null) {
            userPrefs.avatar().put(avatarUrl);
            NetworkImageManager.getInstance().fetchImage(getContext(), avatarUrl, ImageView.ScaleType.FIT_CENTER,
                    new NetworkImageManager.ImageListener() {
                        @Override
                        public void onImageLoaded(final String url, Bitmap bitmap) {
                            // Kept before the isAdded check so that a later view can still show
                            // the new avatar.
                            avatarBitmap = bitmap;
                            if (isAdded()) {
                                if (avatarView != null) {
                                    avatarView.setLocalImageBitmap(bitmap);
                                }
                                // Also produces a blurred backdrop from the new avatar.
                                cacheAndShowAvatar(url, bitmap);
                            }
                        }
                    });
        }

        // Check user identity
        if (responseData.get("multi_store_user").getAsBoolean()) {
            // Only a true flag changes the badge; false leaves it as it is.
            identityBadge.setImageResource(R.drawable.ic_big_shop);
        }

        // Check nickname
        String nickname = responseData.get("nickname").getAsString();

        // The preference is written only when the nickname actually changed.
        if (!nicknameView.getText().toString().equals(nickname)) {
            userPrefs.nickname().put(nickname);
            nicknameView.setText(nickname);
        }

        // The following is all about data.
        titleView.setText(responseData.get("title").getAsString());
        // The level icon is placed at the start of the title.
        titleView.setCompoundDrawablesWithIntrinsicBounds(
                ExperienceLevels.getExperienceLevelIcon(responseData.get("level").getAsInt()), 0, 0, 0);
        followerCountView.setText(getString(R.string.expert_account_follower,
                responseData.get("fans_count").getAsInt()));
        likeCountView.setText(getString(R.string.expert_account_like,
                responseData.get("like_count").getAsInt()));
        followCountView.setText(getString(R.string.expert_account_follow,
                responseData.get("focus_count").getAsInt()));
        topicCountView.setText(responseData.get("topic_count").getAsString());
        heartCountView.setText(responseData.get("heart").getAsString());

        int level = responseData.get("level").getAsInt();
        // A level of 3 shows the formatted level text, while 0 or below clears the field.
        levelView.setText(level > 0 ? getString(R.string.expert_account_level, level)
                : null);
    }
}
