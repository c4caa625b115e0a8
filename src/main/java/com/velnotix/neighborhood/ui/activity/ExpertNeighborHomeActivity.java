/*
 * Shows a neighbor's profile page as a topic list whose header holds the account info, a follow
 * button and a topic filter, with a toolbar that fades in as the list scrolls. The neighbor id is
 * read from the intent before any views exist. setupViews then builds the list fragment. The
 * fragment's header callback binds the header views, wires their clicks, attaches the scroll
 * listener and fills everything from the JSON in the neighbor_info extra. The selected topic in
 * currentTopic is shared between the filter dialog and the fragment's data source, which posts it
 * with the user id on every load and writes the returned total into the filter button.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.TopicFragment_;
import com.velnotix.neighborhood.ui.fragment.TopicListFragment;
import com.velnotix.neighborhood.ui.view.RoundedNetworkImageView;
import com.phillipcalvin.iconbutton.IconButton;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.BlurCache;
import unnamed.FocusUserManager;
import unnamed.NetworkImageManager;
import unnamed.ImageSource;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import unnamed.ModuleInfo;
import unnamed.NavItemStore;
import unnamed.UserPrefs;
import unnamed.WeChatShareHelper;

@EActivity(R.layout.activity_expert_neighbor_home)
public class ExpertNeighborHomeActivity extends BaseActivity2 {

    @ViewById(R.id.toolbarExpert)
    protected Toolbar toolbar;
    /**
     * Slot outside the list where the topic filter row is moved once the row scrolls up to the
     * toolbar.
     */
    @ViewById(R.id.flTopTopicFilterContainer)
    protected FrameLayout topTopicFilterContainer;

    @Pref
    protected UserPrefs prefs;

    private TopicListFragment topicFragment;

    /**
     * Inline slot for the filter row inside the list header; it is null until the header is
     * inflated.
     */
    private FrameLayout topicFilterContainer;
    /**
     * The single filter row that is moved between topicFilterContainer and
     * topTopicFilterContainer.
     */
    private RelativeLayout topicFilterLayout;
    private TextView topicFilterButton;
    /**
     * Index into topics and topicNames; it starts at 0 to match currentTopic = topics.get(0) in
     * setupTopicFragment.
     */
    private int selectedTopicIndex = 0;

    @AfterInject
    protected void readIntentExtras() {
        // Defaults to 0 when the extra is absent. It is read in @AfterInject so it is set before
        // setupViews builds the data source that posts it.
        neighborId = getIntent().getIntExtra("neighbor_id", 0);
    }

    @AfterViews
    protected void setupViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setupTopicFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused the toolbar background is made fully opaque; onResume puts back the
        // scroll-derived titleAlpha.
        toolbar.getBackground().setAlpha(255);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // titleAlpha is 0 until the list scrolls, so on the first resume the toolbar background is
        // transparent.
        toolbar.getBackground().setAlpha(titleAlpha);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.actionShare:
                // shareData is non-null only after bindUserInfo found a "share" object, so before
                // that the share item opens no dialog.
                if (shareData != null) {
                    WeChatShareHelper.getInstance().showShareDialog(this, shareData);
                }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_expert_neighbor_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Header views below stay null until onHeaderInflated runs; updateFollowButton, openChat,
     * applyHeaderBackground and the scroll listener all read them.
     */
    private LinearLayout accountInfoLayout;

    private RoundedNetworkImageView avatarView;
    private TextView nicknameView;
    private TextView levelView;
    private ImageView sexIcon;
    private TextView skillView;
    private TextView followerCountView;
    private TextView likeCountView;
    private TextView followCountView;
    private TextView followButton;
    private TextView addressView;
    private TextView introView;

    private int neighborId;

    /**
     * Total vertical scroll of the list in pixels, summed from each onScrolled dy; resetTitleAlpha
     * sets it back to 0.
     */
    private int scrollOffset = 0;
    /**
     * Toolbar background alpha in the range 0 to 255, derived from scrollOffset in
     * updateTitleAlpha.
     */
    private int titleAlpha;
    /**
     * Display names parallel to topics, index for index, used as the filter dialog's choices.
     */
    private String[] topicNames;

    /**
     * Registers the blank indicator and the header layout on the fragment. The callback runs when
     * the fragment inflates the header, so every header field, click handler and the scroll
     * listener exist only from then on. It returns early if setupTopicFragment has not created the
     * fragment yet.
     */
    private void bindHeaderViews() {
        if (topicFragment == null) {
            return;
        }
        topicFragment.setBlankIndicator(R.layout.view_neighbor_presented_topic_list_blank_indicator);
        topicFragment.setHeaderLayout(R.layout.view_expert_neighbor_home, new TopicListFragment.HeaderInflateCallback() {
            @Override
            public void onHeaderInflated(View view) {
                accountInfoLayout = (LinearLayout) view.findViewById(R.id.llAccountInfo);
                avatarView = (RoundedNetworkImageView) view.findViewById(R.id.nivAvatar);
                nicknameView = (TextView) view.findViewById(R.id.tvNickname);
                levelView = (TextView) view.findViewById(R.id.tvLevel);
                sexIcon = (ImageView) view.findViewById(R.id.ivSex);
                skillView = (TextView) view.findViewById(R.id.tvSkill);
                followerCountView = (TextView) view.findViewById(R.id.tvFollowerQuantity);
                likeCountView = (TextView) view.findViewById(R.id.tvLikeQuantity);
                followCountView = (TextView) view.findViewById(R.id.tvFollowQuantity);
                followButton = (IconButton) view.findViewById(R.id.btnFollow);
                addressView = (TextView) view.findViewById(R.id.tvAddress);
                introView = (TextView) view.findViewById(R.id.tvExpertIntroduction);

                topicFilterContainer = (FrameLayout) view.findViewById(R.id.flTopicFilterContainer);
                topicFilterLayout = (RelativeLayout) view.findViewById(R.id.rlTopicFilter);
                topicFilterButton = (Button) view.findViewById(R.id.btnTopicFilter);

                topicFilterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTopicFilterDialog();
                    }
                });

                followerCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InteractionNeighborActivity_.intentBuilder(ExpertNeighborHomeActivity.this)
                                .extra("interaction_type", "fans").extra("neighbor_id", neighborId).start();
                    }
                });

                likeCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(ExpertNeighborHomeActivity.this, LikeListActivity_.class)
                                .putExtra("use_id", neighborId));
                    }
                });

                followCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InteractionNeighborActivity_.intentBuilder(ExpertNeighborHomeActivity.this)
                                .extra("interaction_type", "focus").extra("neighbor_id", neighborId).start();
                    }
                });

                view.findViewById(R.id.btnChat).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChat();
                    }
                });

                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for the opposite of the current state; followed changes only after
                        // the server confirms, via updateFollowButton.
                        toggleFollow(!followed);
                    }
                });
                // Must come after the findViewById calls above, because the listener reads
                // topicFilterContainer and topicFilterLayout. If the fragment has no RecyclerView
                // yet, no pinning or fading happens.
                attachScrollListener();

                // A missing or malformed neighbor_info extra, or any absent field, throws a
                // RuntimeException that is caught here. Whatever bindUserInfo set before the
                // failure stays in the header.
                try {
                    bindUserInfo(view, new JsonParser().parse(getIntent()
                            .getStringExtra("neighbor_info")).getAsJsonObject());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean followed;
    private ImageSource shareData;
    private String avatarUrl;

    /**
     * Expects the profile under a "data" object. Gson's get returns null for an absent key, so any
     * missing field ends the method with an exception. avatarUrl is assigned first so that
     * openChat has it even if a later field fails.
     */
    private void bindUserInfo(View view, JsonObject root) {
        JsonObject data = root.get("data").getAsJsonObject();
        avatarUrl = data.get("head_pic").getAsString();
        // Only a true multi_store_user swaps the identity icon; otherwise the layout's default
        // stays.
        if (data.get("multi_store_user").getAsBoolean()) {
            ((ImageView) view.findViewById(R.id.ivUserIdentity))
                    .setImageResource(R.drawable.ic_big_shop);
        }
        nicknameView.setText(data.get("nickname").getAsString());
        int level = data.get("level").getAsInt();
        // A level above 0 is shown formatted (level 3 gives expert_account_level with 3); 0 or a
        // negative level hides the view.
        if (level > 0) {
            levelView.setVisibility(View.VISIBLE);
            levelView.setText(getString(R.string.expert_account_level, level));
        } else {
            levelView.setVisibility(View.GONE);
        }
        // The comma-separated labels are shown space-separated, so "a,b,c" becomes "a b c".
        skillView.setText(data.get("label").getAsString().replace(",", " "));
        followerCountView.setText(getString(R.string.expert_account_follower, data.get("fans_count").getAsInt()));
        likeCountView.setText(getString(R.string.expert_account_like, data.get("like_count").getAsInt()));
        followCountView.setText(getString(R.string.expert_account_follow, data.get("focus_count").getAsInt()));
        // Sets both the button look and followed from the server's focused flag.
        updateFollowButton(data.get("focused").getAsBoolean());
        addressView.setText(data.get("address").getAsString());
        introView.setText(data.get("signature").getAsString());
        // With an avatar URL, the image is fetched asynchronously and the same bitmap becomes both
        // the avatar and, through applyBanner, the blurred header background keyed by the request
        // URL. Without one, a bundled banner is used and keyed by its bitmap's toString so
        // BlurCache still gets a key.
        if (!TextUtils.isEmpty(avatarUrl)) {
            NetworkImageManager.getInstance().fetchImage(this, avatarUrl, ImageView.ScaleType.CENTER, new NetworkImageManager.ImageListener() {
                @Override
                public void onImageLoaded(String requestUrl, final Bitmap bitmap) {
                    avatarView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    applyBanner(requestUrl, bitmap);
                }
            });
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_expert_neighbor_home_banner);
            applyBanner(bitmap.toString(), bitmap);
        }
        // A null gender, or any value other than 1, shows the female icon.
        if (!data.get("gender").isJsonNull() && data.get("gender").getAsInt() == 1) {
            sexIcon.setImageResource(R.drawable.ic_neighbor_male);
        } else {
            sexIcon.setImageResource(R.drawable.ic_neighbor_female);
        }
        // Share data is built only when "share" is a JSON object: url goes to the tag, title to
        // the key, desc to the label and thumbnail to a URL image source. Otherwise shareData
        // stays null.
        if (data.has("share") && data.get("share").isJsonObject()) {
            JsonObject temp = data.getAsJsonObject("share");
            shareData = new ImageSource();
            shareData.setTag(temp.get("url").getAsString());
            shareData.setKey(temp.get("title").getAsString());
            shareData.setLabel(temp.get("desc").getAsString());
            shareData.setSource(new ImageSource.UrlImageSource(temp.get("thumbnail").getAsString()));
        }
    }

    /**
     * Starts blurring under requestUrl, then registers a callback under the same key that turns
     * the blurred bitmap into the header background.
     */
    private void applyBanner(String requestUrl, Bitmap bitmap) {
        BlurCache.getInstance().blur(this, requestUrl, bitmap);
        BlurCache.getInstance().addCallback(requestUrl, new BlurCache.BlurCallback() {
            @Override
            public void onBlurred(Bitmap blurredBitmap) {
                applyHeaderBackground(blurredBitmap);
            }
        });
    }

    /**
     * Fits the blurred bitmap to the header by center-cropping. While the header is unmeasured
     * (width or height 0), it retries every 50 ms. Example: a 1080x800 source and a 720x400 header
     * give left = 540 - 360 = 180 and top = 400 - 200 = 200, so the crop is 720x400 from
     * (180,200). A dimension where the source is smaller is kept whole from 0, and the background
     * drawable stretches it to the view bounds.
     */
    private void applyHeaderBackground(Bitmap bitmap) {
        final int maxWidth = accountInfoLayout.getWidth(), maxHeight = accountInfoLayout.getHeight();
        if (maxWidth == 0 || maxHeight == 0) {
            // header not measured yet, try again shortly
            final Bitmap source = bitmap;
            accountInfoLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyHeaderBackground(source);
                }
            }, 50);
            return;
        }
        int sourceWidth = bitmap.getWidth(), sourceHeight = bitmap.getHeight();
        Bitmap background;
        boolean needsClip = false;
        int targetWidth, targetHeight, left, top;
        // crop the center of the bitmap to the header size
        if (maxWidth < sourceWidth) {
            left = sourceWidth / 2 - maxWidth / 2;
            targetWidth = maxWidth;
            needsClip = true;
        } else {
            left = 0;
            targetWidth = sourceWidth;
        }
        if (maxHeight < sourceHeight) {
            top = sourceHeight / 2 - maxHeight / 2;
            targetHeight = maxHeight;
            needsClip = true;
        } else {
            top = 0;
            targetHeight = sourceHeight;
        }
        if (needsClip) {
            background = Bitmap.createBitmap(bitmap, left, top, targetWidth, targetHeight);
        } else {
            background = bitmap;
        }
        Drawable drawable = new BitmapDrawable(getResources(), background);
        drawable.setFilterBitmap(true);
        // SRC_OVER draws the expert_info_area_background colour over the bitmap, so that colour's
        // alpha decides how much of the blurred image shows through.
        drawable.setColorFilter(
                ContextCompat.getColor(this, R.color.expert_info_area_background),
                PorterDuff.Mode.SRC_OVER);
        // setBackground needs API 16; older releases use the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            accountInfoLayout.setBackground(drawable);
        } else {
            accountInfoLayout.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Uses a new FocusUserManager for each click. The button changes only on success, to the state
     * the callback reports; on failure the button and followed stay as they were.
     */
    private void toggleFollow(final boolean newFollowState) {
        FocusUserManager manager = new FocusUserManager();
        manager.setFocus(this, newFollowState, neighborId, new FocusUserManager.FocusCallback() {
            @Override
            public void onResult(boolean success, boolean follow) {
                if (success) {
                    updateFollowButton(follow);
                }
            }
        });
    }

    /**
     * Also records followed, so the next click asks for the opposite state.
     */
    private void updateFollowButton(boolean flag) {
        if (flag) {
            followButton.setText(getString(R.string.neighbor_home_followed));
            followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_followed, 0, 0, 0);
        } else {
            followButton.setText(getString(R.string.neighbor_home_follow));
            followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow, 0, 0, 0);
        }
        this.followed = flag;
    }

    /**
     * The nickname is read from its text view, so it is empty if binding failed before it was set;
     * avatarUrl may be null.
     */
    private void openChat() {
        Intent intent = new Intent(this, ChatActivity_.class);
        intent.putExtra("friend_id", String.valueOf(neighborId));
        intent.putExtra("friend", nicknameView.getText().toString());
        intent.putExtra("avatar", avatarUrl);
        startActivity(intent);
    }

    /**
     * Builds the topic list. topics.get(0) requires NavItemStore to hold at least one item. The
     * data source reads currentTopic each time it prepares params, so after the dialog changes
     * currentTopic, a refresh loads that topic.
     */
    private void setupTopicFragment() {
        topics = NavItemStore.getInstance(this).getItems();
        topicNames = new String[topics.size()];
        for (int i = 0; i < topicNames.length; i++) {
            topicNames[i] = topics.get(i).name;
        }
        currentTopic = topics.get(0);
        topicFragment = new TopicFragment_();
        topicFragment.setRefreshEnabled(false);
        topicFragment.setDataSource(new TopicListFragment.DefaultDataSource() {
            @Override
            public String getKey() {
                return "community/user/getUserTopicListByCardStyle";
            }

            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            public void prepareParams(Map<String, String> params) {
                params.put("type_id", String.valueOf(currentTopic.id));
                params.put("user_id", String.valueOf(neighborId));
            }

            @Override
            public boolean handleResponse(JsonObject response) {
                JsonObject dataObject = response.getAsJsonObject("data");
                // Writes the topic name and data.total into the header's filter button. This
                // relies on the header having been inflated before the first response.
                topicFilterButton.setText(getString(R.string.expert_neighbor_home_topic_filter,
                        currentTopic.name, dataObject.get("total").getAsInt()));
                return false;
            }
        });
        bindHeaderViews();
        getSupportFragmentManager().beginTransaction().add(R.id.flTopicList, topicFragment).commit();
    }

    private List<ModuleInfo> topics;

    private ModuleInfo currentTopic;

    /**
     * Shows a single-choice list preselected at selectedTopicIndex. Choosing another item updates
     * the index and currentTopic, resets the toolbar fade and the filter position, and refreshes
     * the list. Choosing the same item only dismisses the dialog.
     */
    private void showTopicFilterDialog() {
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(topicNames, selectedTopicIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i != selectedTopicIndex) {
                            selectedTopicIndex = i;
                            currentTopic = topics.get(selectedTopicIndex);
                            resetTitleAlpha();
                            topicFragment.refresh();
                        }
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Puts the scroll state back to unscrolled: offset and alpha are set to 0, the toolbar
     * background is made transparent and the filter row returns to the header.
     */
    private void resetTitleAlpha() {
        titleAlpha = 0;
        scrollOffset = 0;
        toolbar.getBackground().setAlpha(titleAlpha);
        showTopicFilterInline();
    }

    private void attachScrollListener() {
        RecyclerView recyclerView = topicFragment.getRecyclerView();
        if (recyclerView == null) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Never changed here, so the fade starts with the first pixel of scroll.
            int baseOffset = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each scroll event adds dy. When the header's filter slot top is at or above
                // scrollOffset plus the toolbar height, the filter row has reached the toolbar's
                // bottom edge and is moved into the pinned slot; otherwise it goes back inline.
                // The move is redone on every event.
                scrollOffset += dy;
                // pin the topic filter below the toolbar once it scrolls up to it
                if (topicFilterContainer.getTop() <= scrollOffset + toolbar.getHeight()) {
                    detachFromParent(topicFilterLayout);
                    topTopicFilterContainer.addView(topicFilterLayout);
                } else {
                    showTopicFilterInline();
                }
                updateTitleAlpha();
            }

            private void updateTitleAlpha() {
                // Fades linearly from start to end. Example: a 600 px header and a 150 px toolbar
                // give end = 450; at scrollOffset 225 the ratio is 0.5 and the alpha is
                // Math.round(127.5) = 128. At an offset of 0 or less the alpha is 0, and at 450 or
                // more it is 255.
                int start = baseOffset, end = accountInfoLayout.getHeight() - toolbar.getHeight();
                if (scrollOffset <= start) {
                    titleAlpha = 0;
                } else if (scrollOffset > start && scrollOffset < end) {
                    float ratio = (float) (scrollOffset - start) / end;
                    titleAlpha = Math.round(255 * ratio);
                } else if (scrollOffset >= end) {
                    titleAlpha = 255;
                }
                toolbar.getBackground().setAlpha(titleAlpha);
            }
        });
    }

    private void showTopicFilterInline() {
        detachFromParent(topicFilterLayout);
        topicFilterContainer.addView(topicFilterLayout);
    }

    /**
     * A View can have only one parent, and addView throws if it already has one, so both move
     * paths detach first. With no parent this does nothing.
     */
    private void detachFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent == null || !(parent instanceof ViewGroup)) {
            return;
        }
        ((ViewGroup) parent).removeView(view);
    }

    @Override
    public String getPageId() {
        return "10006";
    }
}
