/*
 * Shows one community topic in full: banner, body sections, status panel, lottery card, rebate,
 * vote entry, participation buttons, and a paged comment thread with a reply input. The topic
 * arrives from the intent or from saved state. refreshAll paints that topic first, then a cached
 * JSON copy read on a background executor races a fresh server copy. fillTopic writes whichever
 * arrives into the shared topic model and the views, and detailLoaded keeps a late cache read from
 * overwriting a fill that has already begun. Comments come from a separate comment service twenty
 * at a time, keyed by the last seen id. Edit, deal, participation and lottery screens are opened
 * for results, and those results trigger a server reload.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.NewTopicReceiver;
import com.velnotix.neighborhood.ui.view.ActivityInfoPanel;
import com.velnotix.neighborhood.ui.view.AspectRatioFixImageView;
import com.velnotix.neighborhood.ui.view.CountdownInfoPanel;
import com.velnotix.neighborhood.ui.view.GroupBuyingProductPanel;
import com.velnotix.neighborhood.ui.view.IllustratedContentView;
import com.velnotix.neighborhood.ui.view.LoadingDialog;
import com.velnotix.neighborhood.ui.view.MemberCountInfoPanel;
import com.velnotix.neighborhood.ui.view.PictureViewer;
import com.velnotix.neighborhood.ui.view.RoundedNetworkImageView;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;
import com.velnotix.neighborhood.ui.view.TopicInfoPanel;
import com.velnotix.neighborhood.ui.view.TopicRebateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.CustomerServiceDialog;
import unnamed.EventRecord;
import unnamed.EventTracker;
import unnamed.Goods;
import unnamed.ImageSource;
import unnamed.ModuleInfo;
import unnamed.NavItemStore;
import unnamed.NeighborHomeOpener;
import unnamed.NetworkImageManager;
import unnamed.ResponseRequestBuilder;
import unnamed.Topic;
import unnamed.TopicCacheDbHelper;
import unnamed.UserPrefs;
import unnamed.VolleyManager;
import unnamed.WeChatShareHelper;

/**
 * 详情页（活动，大转盘，帮帮）
 */
@EActivity(R.layout.activity_topic_detail)
public class TopicDetailBaseActivity extends BaseActivity2 {

    /**
     * Spacer above the info panel. fillTopic shows it only for type-1 topics whose displayType is
     * not 1, and hides it for every other type.
     */
    @ViewById(R.id.spaceTopic)
    protected Space spaceTopic;
    /**
     * Introduction block of the single-section layout, used when display_type is not 'c'. Its
     * refund title and text appear only when cash_back_rule is present and non-empty.
     */
    @ViewById(R.id.llIntroduction)
    protected LinearLayout llIntroduction;
    @ViewById(R.id.tvIntroductionTitle)
    protected TextView tvIntroductionTitle;
    @ViewById(R.id.illustratedContentViewIntroduction)
    protected IllustratedContentView illustratedContentViewIntroduction;
    @ViewById(R.id.tvIntroductionRefundTitle)
    protected TextView tvIntroductionRefundTitle;
    @ViewById(R.id.tvIntroductionRefund)
    protected TextView tvIntroductionRefund;
    /**
     * Lottery card. It is shown only when server data carries a non-null sharing_lottery object,
     * and bindLottery fills it according to the lottery status.
     */
    @ViewById(R.id.rlTopicLottery)
    protected RelativeLayout rlTopicLottery;
    @ViewById(R.id.ivTopicLottery)
    protected ImageView ivTopicLottery;
    @ViewById(R.id.spaceTopicLotteryPrize)
    protected Space spaceTopicLotteryPrize;
    @ViewById(R.id.tvLotteryPrize)
    protected TextView tvLotteryPrize;
    @ViewById(R.id.nivLotteryWinnerAvatar)
    protected RoundedNetworkImageView nivLotteryWinnerAvatar;
    @ViewById(R.id.tvLotteryWinnerName)
    protected TextView tvLotteryWinnerName;
    @ViewById(R.id.tvLotteryWinnerInfo)
    protected TextView tvLotteryWinnerInfo;
    @ViewById(R.id.tvLotteryParticipantQuantity)
    protected TextView tvLotteryParticipantQuantity;
    @ViewById(R.id.btnLottery)
    protected Button btnLottery;

    /**
     * Vote entry. fillTopic shows it only for type-1 topics with a non-zero voting_id, and hides
     * it for every other topic type.
     */
    @ViewById(R.id.llVote)
    protected LinearLayout llVote;
    /**
     * Kept after the options menu is built so fillTopic can update visibility later. It is null
     * until onCreateOptionsMenu runs, which is why fillTopic checks it before use.
     */
    private MenuItem editMenuItem;
    private MenuItem deleteMenuItem;
    @ViewById(R.id.topicRebateView)
    protected TopicRebateView topicRebateView;
    /**
     * Inline slot that hosts tlTopicContent while the page is scrolled above it. Its top edge is
     * where the tab strip moves to the pinned flTopContentTab container, and its height is the
     * offset subtracted when scrolling to a section.
     */
    @ViewById(R.id.flContentTab)
    protected FrameLayout contentTabContainer;
    @ViewById(R.id.tlTopicContent)
    protected TabLayout tlTopicContent;

    /**
     * Top of the tabbed layout's first section. Clicking tab 0 scrolls here.
     */
    @ViewById(R.id.llFullIntroduction)
    protected LinearLayout llFullIntroduction;
    @ViewById(R.id.illustratedContentViewContent)
    protected IllustratedContentView illustratedContentViewContent;
    @ViewById(R.id.tvLocationTitle)
    protected TextView tvLocationTitle;
    @ViewById(R.id.illustratedContentViewLocation)
    protected IllustratedContentView illustratedContentViewLocation;
    @ViewById(R.id.tvRulesTitle)
    protected TextView tvRulesTitle;
    @ViewById(R.id.illustratedContentViewRules)
    protected IllustratedContentView illustratedContentViewRules;
    /**
     * Its top ends the first tab's scroll range and starts the second. Clicking tab 1 scrolls
     * here.
     */
    @ViewById(R.id.llFeeExplanation)
    protected LinearLayout llFeeExplanation;

    @ViewById(R.id.tvFeeExplanationTitle)
    protected TextView tvFeeExplanationTitle;
    @ViewById(R.id.tvFeeExplanation)
    protected TextView tvFeeExplanation;
    @ViewById(R.id.tvRefundTitle)
    protected TextView tvRefundTitle;
    @ViewById(R.id.tvRefund)
    protected TextView tvRefund;

    //region 评论
    @ViewById(R.id.tvCommentLabel)
    protected TextView tvCommentLabel;
    /**
     * Container for comment rows. Its top starts the third tab's scroll range, and onNewIntent
     * empties it before reloading another topic.
     */
    @ViewById(R.id.llComment)
    protected LinearLayout llComment;
    @ViewById(R.id.tvEmptyCommentHint)
    protected TextView tvEmptyCommentHint;
    @ViewById(R.id.tvCommentReachEndHint)
    protected TextView tvCommentReachEndHint;
    /**
     * Shown whenever a page returns fewer than 20 comments. Tapping it clears commentsEnded so
     * loadComments can ask again.
     */
    @ViewById(R.id.btnLoadMore)
    protected Button btnLoadMore;
    @ViewById(R.id.pbLoading)
    protected ProgressBar pbLoading;
    //endregion
    //region 参与
    @ViewById(R.id.rlAction)
    protected RelativeLayout rlAction;
    /**
     * Shown only when a non-owner of a type-1 topic receives a non-empty repeat_participate label.
     * Its visibility decides how the product panel listener resizes the participate buttons.
     */
    @ViewById(R.id.btnReParticipate)
    protected Button btnReParticipate;
    @ViewById(R.id.groupBuyingProductPanel)
    protected GroupBuyingProductPanel groupBuyingProductPanel;
    @ViewById(R.id.btnComment)
    protected Button btnComment;
    //endregion

    private LoadingDialog loadingDialog;
    /**
     * Share model built from the share object in fillTopic and reused across reloads. It stays
     * null until detail data has been filled, so shareTopic shows a loading toast until then.
     */
    private ImageSource shareInfo;
    private InputMethodManager inputMethodManager;
    /**
     * Timer handed over by CountdownInfoPanel. It is kept only so onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Raw display_type character from the server. 'c' selects the tabbed layout with a pinned tab
     * strip; anything else selects the single introduction layout. It is zero until fillTopic
     * runs, so the scroll listener skips tab handling before detail arrives.
     */
    private char displayType;
    /**
     * Set at the start of fillTopic. It is read on the cache executor thread and again on the UI
     * thread, so a cached copy is not shown once any fill has begun. Nothing resets it, so after
     * onNewIntent only the server copy fills the page.
     */
    private volatile boolean detailLoaded;

    @ViewById(R.id.btnParticipate)
    protected Button btnParticipate;
    /**
     * Dimming layer behind the comment input. A touch on it hides the soft input, and a click on
     * it hides the layer itself.
     */
    @ViewById(R.id.ivDim)
    protected ImageView ivDim;
    @ViewById(R.id.rlComment)
    protected RelativeLayout rlComment;
    @ViewById(R.id.etComment)
    protected EditText etComment;
    @ViewById(R.id.btnSend)
    protected Button btnSend;
    /**
     * Quote strip above the comment input showing the comment being replied to. It is separate
     * from the rlQuotation inside each comment row, which appendComments fills.
     */
    @ViewById(R.id.rlQuotation)
    protected RelativeLayout rlQuotation;
    @ViewById(R.id.nivQuotationAvatar)
    protected NetworkImageView nivQuotationAvatar;
    @ViewById(R.id.tvQuotation)
    protected TextView tvQuotation;

    /**
     * Keeps loadComments from sending overlapping requests. It is set just before the request goes
     * out and cleared in the listener's onStart.
     */
    private boolean commentLoading;
    /**
     * True after a page shorter than 20 comments. Scroll-driven loads stop until the load-more
     * button or a successful send clears it.
     */
    private boolean commentsEnded;
    /**
     * Paging cursor sent as last_id. It starts at "0" and becomes the _id of the last appended
     * comment. If it is still "0" when a short page arrives, no comment was ever loaded and the
     * empty hint is shown.
     */
    private String lastCommentId = "0";
    @ViewById(R.id.pictureViewerTopic)
    protected PictureViewer pictureViewerTopic;
    @ViewById(R.id.specialIndicatorState)
    protected SpecialIndicator specialIndicatorState;
    /**
     * Ordered image URLs the picture viewer pages through: the banner image first, then images
     * from the description, location and rules sections. showImageAt looks a clicked URL up here,
     * so the viewer adapter must be reset after every change to this list.
     */
    private ArrayList<String> pictureUrls = new ArrayList<>();
    /**
     * One listener shared by every illustrated section. Only type 2 entries open the viewer, and
     * type 2 is also the type whose URLs each section adds to pictureUrls.
     */
    private IllustratedContentView.OnContentClickListener contentClickListener = new IllustratedContentView.OnContentClickListener() {
        @Override
        public void onContentClick(int type, View innerView, String info) {
            if (type == 2) {
                showImageAt(info);
            }
        }
    };
    /**
     * Taken from can_edit. When false, edit and delete show a customer-service dialog with the
     * forbidden messages instead of acting. A delete rejected with status 9 also clears it.
     */
    private boolean canEdit;
    /**
     * True when forbidden.reason is 1. It is passed to CustomerServiceDialog for both edit and
     * delete refusals.
     */
    private boolean editForbiddenByReason;
    private String editForbiddenMessage;
    private String deleteForbiddenMessage;
    /**
     * Largest bottom edge the root layout has reported. A drop below it is read as the window
     * shrinking under the comment input, and a return to it as the window growing back.
     */
    private int maxLayoutBottom;
    /**
     * Zero means the topic has no vote. onVoteClick then does nothing, and llVote stays hidden.
     */
    private int votingId;
    private String voteShareText;
    /**
     * Goods for subdivision types 4 to 6. With more than one entry, reportClickEvent requires a
     * selection in the product panel for subdivisions 5 and 6 before it continues.
     */
    private Goods[] products;
    /**
     * The comment being answered, or null for a plain comment. It holds reply_id, msg, name, type
     * and from. buildCommentParams sends it as the reply object and puts from into the at array.
     */
    private JsonObject replyTarget;
    /**
     * participate_id from the server. It is passed to DealActivity_ when the user has participated
     * at most once; an absent or empty field keeps the earlier value.
     */
    private int participationId;
    /**
     * More than one earlier participation makes the participate button open the deal list instead
     * of a single deal.
     */
    private int participatedTimes;

    /**
     * Source of the nickname, avatar and token sent inside every comment message.
     */
    @Pref
    protected UserPrefs preferences;
    /**
     * Info panel created once by setupStatusView, its class chosen by typeId and subdivisionType.
     * It stays null for type-1 subdivisions that match no panel, so each use checks for null
     * first.
     */
    private TopicInfoPanel statusView;
    /**
     * Model shared by every part of the screen. fillTopic overwrites its fields from server or
     * cached data, and it is saved to and restored from instance state under "topic".
     */
    private Topic topic;

    @ViewById(R.id.clRoot)
    protected CoordinatorLayout clRoot;

    @ViewById(R.id.toolbarTopicDetail)
    protected Toolbar toolbarTopicDetail;

    @ViewById(R.id.cbLike)
    protected CheckBox cbLike;

    @ViewById(R.id.tvLikeQuantity)
    protected TextView tvLikeQuantity;

    @ViewById(R.id.flTopContentTab)
    protected FrameLayout flTopContentTab;

    @ViewById(R.id.svTopic)
    protected ScrollView svTopic;

    @ViewById(R.id.llTopic)
    protected LinearLayout llTopic;

    @ViewById(R.id.rlStateBar)
    protected RelativeLayout rlStateBar;

    @ViewById(R.id.tvStateMessage)
    protected TextView tvStateMessage;

    @ViewById(R.id.btnFunction)
    protected Button btnFunction;

    @ViewById(R.id.nivBanner)
    protected AspectRatioFixImageView nivBanner;

    @ViewById(R.id.tvTopicTitle)
    protected TextView tvTopicTitle;

    @ViewById(R.id.vsTopicInfoPanel)
    protected ViewStub vsTopicInfoPanel;

    @AfterInject
    protected void initFromIntent() {
        // The caller's topic may be missing; initViews then substitutes an empty Topic.
        topic = getIntent().getParcelableExtra("topic");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a saved topic exists it replaces the intent's, so state from before recreation is
        // kept.
        if (savedInstanceState != null) {
            topic = savedInstanceState.getParcelable("topic");
        }
    }

    @AfterViews
    protected void initViews() {
        // An empty Topic keeps later field reads from failing. Its typeId then decides whether
        // setupStatusView can create a panel yet.
        if (topic == null) {
            topic = new Topic();
        }
        setSupportActionBar(toolbarTopicDetail);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingDialog = new LoadingDialog(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The first call uses the topic as passed in. If its typeId is -1, no panel is made here,
        // and fillTopic calls again once server data sets the type.
        setupStatusView();

        // Watches root layout height changes to show or hide the comment overlay as the window
        // shrinks and grows around the input.
        clRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // Tracks the tallest layout seen, so each change can be compared with the full
                // height.
                if (maxLayoutBottom < bottom) {
                    maxLayoutBottom = bottom;
                }

                // Growing back to the full height from a non-zero previous size hides the overlay,
                // and shrinking away from the full height shows it. Example: with a full bottom of
                // 1800, a resize to 1100 shows the overlay and the return to 1800 hides it. The
                // oldBottom > 0 test skips the first layout, where all old bounds are zero.
                if (bottom > oldBottom && oldBottom > 0 && bottom == maxLayoutBottom) {
                    setOverlayVisible(false);
                } else if (bottom < oldBottom && oldBottom == maxLayoutBottom) {
                    setOverlayVisible(true);
                }
            }
        });

        cbLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The like is sent and the count changed locally without waiting for the server.
                // Checking adds one, unchecking removes one, and the label is redrawn from
                // topic.likeCount.
                boolean checked = cbLike.isChecked();
                sendLike(checked);
                topic.likeCount += checked ? 1 : -1;
                tvLikeQuantity.setText(String.valueOf(topic.likeCount));
            }
        });

        svTopic.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            // Previous scroll offset. It is compared with the slot's top so the tab strip moves
            // only when a scroll crosses that edge, not on every scroll event.
            private int lastScrollY;

            @Override
            public void onScrollChanged() {
                int scrollY = svTopic.getScrollY();

                // Only the tabbed layout has a tab strip to pin and keep in sync.
                if (displayType == 'c') {
                    int tabHeight = contentTabContainer.getHeight();
                    // Scrolling down past the slot's top moves tlTopicContent into the pinned
                    // container, and scrolling back above it returns the strip inline. A view can
                    // have only one parent, so it is detached before each addView.
                    if (scrollY >= contentTabContainer.getTop()) {
                        if (lastScrollY < contentTabContainer.getTop()) {
                            flTopContentTab.setVisibility(View.VISIBLE);
                            detachView(tlTopicContent);
                            flTopContentTab.addView(tlTopicContent);
                        }
                    } else {
                        if (lastScrollY >= contentTabContainer.getTop()) {
                            flTopContentTab.setVisibility(View.GONE);
                            detachView(tlTopicContent);
                            contentTabContainer.addView(tlTopicContent);
                        }
                    }

                    // The content line just below the pinned strip. Example: scrollY 1900 with a
                    // 120 px strip gives 2020. With the fee section at 2000 and comments at 3500,
                    // that falls in [2000, 3500), so tab 1 is selected.
                    int wallLine = scrollY + tabHeight;
                    int feeLine = llFeeExplanation.getTop();
                    int commentLine = llComment.getTop();
                    // Ranges are half-open, so a line exactly on a section top belongs to that
                    // section. A tab is selected only when the selection differs, so the same tab
                    // is not reselected on every scroll event.
                    if (isWithin(wallLine, 0, feeLine)) {
                        if (tlTopicContent.getSelectedTabPosition() != 0) {
                            TabLayout.Tab tabAt = tlTopicContent.getTabAt(0);
                            if (tabAt != null) {
                                tabAt.select();
                            }
                        }
                    } else if (isWithin(wallLine, feeLine, commentLine)) {
                        if (tlTopicContent.getSelectedTabPosition() != 1) {
                            TabLayout.Tab tabAt = tlTopicContent.getTabAt(1);
                            if (tabAt != null) {
                                tabAt.select();
                            }
                        }
                    } else if (isWithin(wallLine, commentLine, Integer.MAX_VALUE)) {
                        if (tlTopicContent.getSelectedTabPosition() != 2) {
                            TabLayout.Tab tabAt = tlTopicContent.getTabAt(2);
                            if (tabAt != null) {
                                tabAt.select();
                            }
                        }
                    }

                    // Updated only in the tabbed layout, because only the crossing checks above
                    // use it.
                    lastScrollY = scrollY;
                }

                // llTopic's bottom minus 1.5 times its height equals its top minus half its
                // height. Example: with llTopic at top 0 and height 4000 the threshold is -2000,
                // so every scroll calls loadComments, and that method's own loading and ended
                // flags decide whether a request goes out.
                if (scrollY >= llTopic.getBottom() - 1.5 * llTopic.getHeight()) {
                    loadComments();
                }
            }

            // True when lowerBound <= value < upperBound.
            private boolean isWithin(int value, int lowerBound, int upperBound) {
                return value >= lowerBound && value < upperBound;
            }

            // Removes the view from its current parent, if it has one, so it can be added to
            // another container.
            private void detachView(View view) {
                ViewParent parent = view.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) parent;
                    viewGroup.removeView(view);
                }
            }
        });

        // The TabLayout's first child holds one view per tab, and each gets a click listener that
        // scrolls to its section. Tab clicks drive scrolling here, while the scroll listener above
        // drives tab selection.
        if (tlTopicContent.getChildCount() > 0) {
            if (tlTopicContent.getChildAt(0) instanceof ViewGroup) {
                ViewGroup tabLayout = (ViewGroup) tlTopicContent.getChildAt(0);
                int tabCount = tabLayout.getChildCount();
                for (int i = 0; i < tabCount; i++) {
                    final int index = i;
                    tabLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each section is placed just under the pinned strip by subtracting
                            // the strip's height. Example: a fee section top of 2000 and a 120 px
                            // strip scroll to 1880. Indexes above 2 do nothing.
                            int wallLine = contentTabContainer.getHeight();
                            switch (index) {
                                case 0:
                                    svTopic.smoothScrollTo(0, llFullIntroduction.getTop() - wallLine);
                                    break;
                                case 1:
                                    svTopic.smoothScrollTo(0, llFeeExplanation.getTop() - wallLine);
                                    break;
                                case 2:
                                    svTopic.smoothScrollTo(0, llComment.getTop() - wallLine);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            }
        }

        topicRebateView.setOnRebateClickListener(new TopicRebateView.RebateClickListener() {
            @Override
            public void onRebateClick(TopicRebateView v, JsonObject rebate, int topicId) {
                // A rebate click is only reported to the event tracker here, with this page as
                // source and the clicked topic id as content id.
                EventRecord record = new EventRecord();
                record.currentPage = getPageId();
                record.nextPage = "10011";
                record.eventItem = 106;
                record.eventCode = "001";
                record.contentId = String.valueOf(topicId);
                EventTracker.getInstance().reportCommon(TopicDetailBaseActivity.this, record);
            }
        });

        ivDim.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the touch continue to the view's own handling, so the same
                // tap still reaches the click handler in dismissView.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideSoftInput(etComment);
                }
                return false;
            }
        });

        groupBuyingProductPanel.setOnVisibilityChangedListener(new GroupBuyingProductPanel.OnVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(boolean shown) {
                // With a re-participate button present, an open product panel widens that button
                // to full width and hides the participate button; closing the panel restores the
                // fixed width and brings the participate button back. Without it, the participate
                // button itself switches between full and fixed width.
                if (btnReParticipate.getVisibility() == View.VISIBLE) {
                    btnReParticipate.getLayoutParams().width = shown ? ViewGroup.LayoutParams.MATCH_PARENT
                            : getResources().getDimensionPixelSize(R.dimen.topic_detail_participate_button_width);
                    btnParticipate.setVisibility(shown ? View.GONE : View.VISIBLE);
                } else {
                    btnParticipate.getLayoutParams().width = shown ? ViewGroup.LayoutParams.MATCH_PARENT
                            : getResources().getDimensionPixelSize(R.dimen.topic_detail_participate_button_width);
                    btnParticipate.requestLayout();
                }
            }
        });

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only while the input holds text. setStateBarVisible can also
                // change this.
                btnSend.setEnabled(s.length() > 0);
            }
        });

        // Serves the viewer from pictureUrls, so the adapter must be reset whenever that list
        // changes. No thumbnails are supplied; full images come from NetworkImageManager, fitted
        // to the view.
        pictureViewerTopic.setPictureProvider(new PictureViewer.PictureProvider() {
            @Override
            public int getCount() {
                return pictureUrls.size();
            }

            @Override
            public String getPath(int index) {
                return pictureUrls.get(index);
            }

            @Override
            public Bitmap loadThumbnail(int index, String path) {
                return null;
            }

            @Override
            public Bitmap loadFullImage(int index, String path) {
                return NetworkImageManager.getInstance().getBitmap(TopicDetailBaseActivity.this, path, ImageView.ScaleType.FIT_CENTER);
            }
        });

        // A long press on the viewer opens the save-picture context menu handled in
        // onContextItemSelected.
        registerForContextMenu(pictureViewerTopic);

        // Starts the first render, both detail loads and the first comment page once views and
        // listeners are in place.
        refreshAll();
    }

    private void setupStatusView() {
        // Creates the panel once, and only after typeId is known, meaning not -1. Type 1 maps
        // subdivisions 1 and 2 to ActivityInfoPanel, 3 to 5 to CountdownInfoPanel, and 6 to
        // MemberCountInfoPanel; every other type gets a plain TopicInfoPanel.
        if (statusView == null && topic.typeId != -1) {
            if (topic.typeId != 1) {
                statusView = new TopicInfoPanel(topic, vsTopicInfoPanel);
            } else {
                if (topic.subdivisionType == 1 || topic.subdivisionType == 2) {
                    statusView = new ActivityInfoPanel(topic, vsTopicInfoPanel);
                } else if (topic.subdivisionType == 3 || topic.subdivisionType == 4 || topic.subdivisionType == 5) {
                    statusView = new CountdownInfoPanel(topic, vsTopicInfoPanel);
                    ((CountdownInfoPanel) statusView).setCountdownListener(new CountdownInfoPanel.CountdownListener() {
                        @Override
                        public void onCountdownChanged(CountDownTimer countDownTimer, boolean started, long millisUntilFinished) {
                            // Stores the timer for onDestroy. When the countdown has started, the
                            // sign-up period becomes 2 and the button is redrawn. Example:
                            // subdivision 3 at level 1 moves from a disabled prepare label to an
                            // enabled participate label. The empty text is never applied, because
                            // countdown panels exist only for subdivisions 3 to 5, below the 6 at
                            // which server text is used.
                            TopicDetailBaseActivity.this.countDownTimer = countDownTimer;
                            if (started) {
                                topic.signUpPeriod = 2;
                                updateParticipateButton(topic.ownerLevel, "");
                            }
                        }
                    });
                } else if (topic.subdivisionType == 6) {
                    statusView = new MemberCountInfoPanel(topic, vsTopicInfoPanel);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new topic replaces the current one, old comment rows are removed, and everything
        // reloads. An intent without a topic is ignored.
        Topic parcelableExtra = intent.getParcelableExtra("topic");
        if (parcelableExtra != null) {
            topic = parcelableExtra;
            llComment.removeAllViews();
            refreshAll();
        }
    }

    /**
     * Fills the reusable share model: title as key, desc as label, url as tag, and the thumbnail
     * as the image source. A JSON null desc leaves the earlier label in place.
     */
    private void buildShareInfo(JsonObject share) {
        if (shareInfo == null) {
            shareInfo = new ImageSource();
        }
        this.shareInfo.setKey(share.get("title").getAsString());
        if (!share.get("desc").isJsonNull()) {
            // TODO 是否能用标题作为分享的描述
            this.shareInfo.setLabel(share.get("desc").getAsString());
        }
        this.shareInfo.setTag(share.get("url").getAsString());

        String thumbnailUrl = share.get("thumbnail").getAsString();
        // An empty thumbnail falls back to a bundled icon chosen by typeId. Types other than 1 to
        // 4 leave the resource id at 0.
        if (!thumbnailUrl.isEmpty()) {
            this.shareInfo.setSource(new ImageSource.UrlImageSource(thumbnailUrl));
        } else {
            int drawable = 0;
            switch (topic.typeId) {
                case 1:
                    drawable = R.drawable.ic_share_activity;
                    break;
                case 2:
                    drawable = R.drawable.ic_share_assistance;
                    break;
                case 3:
                    drawable = R.drawable.ic_share_discount;
                    break;
                case 4:
                    drawable = R.drawable.ic_share_headline;
                    break;
                default:
                    break;
            }
            this.shareInfo.setSource(new ImageSource.ResourceImageSource(drawable));
        }
    }

    /**
     * Order matters. The passed-in topic is painted first so the page is not blank. The cache read
     * then shows the last stored detail unless a fill has already begun. The server request fills
     * fresh data, and the first comment page is requested alongside.
     */
    private void refreshAll() {
        updateTopicViews(topic);
        loadTopicFromCache();
        loadTopicFromServer();
        loadComments();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown timer is cancelled so it stops when the screen is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The topic is stored so onCreate can restore it after recreation.
        outState.putParcelable("topic", topic);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_topic_detail, menu);
        // Edit and delete are shown only when topic.allowComment is true. The items are kept so
        // fillTopic can update them after later loads.
        editMenuItem = menu.findItem(R.id.actionEdit);
        deleteMenuItem = menu.findItem(R.id.actionDelete);
        editMenuItem.setVisible(topic.allowComment);
        deleteMenuItem.setVisible(topic.allowComment);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionEdit:
                editTopic();
                break;

            case R.id.actionDelete:
                deleteTopic();
                break;

            case R.id.actionShare:
                shareTopic();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_menu_picture_viewer, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionSave:
                // Saving needs write access to external storage. Without it, a request is made
                // with code 32, and onRequestPermissionsResult retries the save once it is
                // granted.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    pictureViewerTopic.savePicture();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 32);
                }
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 32:
                // Only the first permission and its result are checked, which matches the single
                // permission requested under code 32.
                if (permissions.length > 0 && "android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[0])
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pictureViewerTopic.savePicture();
                } else {
                    Toast.makeText(this, R.string.permission_external_storage_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private void editTopic() {
        // An editor opens only when canEdit is true and NavItemStore knows the topic type. Type 1
        // picks an editor by subdivision: 1 common, 2 detailed, 3 lightning deal, 4 and 5 group
        // buying. Type 5 goes to the skill editor, and all others go to the generic editor with
        // the category. Every editor uses request code 2, which onEditResult handles.
        if (!canEdit) {
            CustomerServiceDialog.createDialog(this, editForbiddenMessage, editForbiddenByReason).show();
        } else {
            ModuleInfo parentInfo = NavItemStore.getInstance(this).findById(topic.typeId);
            if (parentInfo != null) {
                if (topic.typeId == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("category_id", parentInfo.id);
                    intent.putExtra("topic_id", topic.topicId);
                    switch (topic.subdivisionType) {
                        case 1:
                            intent.setClass(this, CommonActivityEditorActivity_.class);
                            break;
                        case 2:
                            intent.setClass(this, DetailActivityEditorActivity_.class);
                            break;
                        case 3:
                            intent.setClass(this, LightningDealEditorActivity_.class);
                            break;
                        case 4:
                        case 5:
                            intent.setClass(this, GroupBuyingEditorActivity_.class);
                            break;
                        default:
                            break;
                    }
                    startActivityForResult(intent, 2);
                } else if (topic.typeId == 5) {
                    SkillShowEditorActivity_.intentBuilder(this)
                            .extra("category_id", parentInfo.id)
                            .extra("topic_id", topic.topicId)
                            .startForResult(2);
                } else {
                    TopicEditorActivity_.intentBuilder(this)
                            .extra("category", topic.typeId)
                            .extra("category_id", parentInfo.id)
                            .extra("topic_id", topic.topicId)
                            .startForResult(2);
                }
            }
        }
    }

    private void deleteTopic() {
        // A refused delete shows the delete message. Otherwise a confirmation dialog sends the
        // delete request, with the loading dialog shown while it runs.
        if (!canEdit) {
            CustomerServiceDialog.createDialog(this, deleteForbiddenMessage, editForbiddenByReason).show();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.topic_delete_dialog_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("topic_id", String.valueOf(topic.topicId));
                    loadingDialog.show();
                    new ApiRequest(TopicDetailBaseActivity.this) {
                        @Override
                        protected void handleStatusError(int status, JsonObject response, String message) {
                            super.handleStatusError(status, response, message);
                            // On status 9, canEdit is cleared and the server message is shown.
                            // Later edit and delete taps then go straight to the customer-service
                            // dialog without a request.
                            if (status == 9) {
                                canEdit = false;
                                CustomerServiceDialog.createDialog(TopicDetailBaseActivity.this, message, true).show();
                            }
                        }
                    }.setParams(params)
                            .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                                @Override
                                public void onStart() {
                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void onSuccess(JsonObject response) {
                                    // A successful delete sends a NewTopicReceiver broadcast
                                    // carrying the topic type, then closes the screen.
                                    Toast.makeText(TopicDetailBaseActivity.this, R.string.topic_detail_delete_success_hint, Toast.LENGTH_SHORT).show();
                                    NewTopicReceiver.sendNewTopic(TopicDetailBaseActivity.this, topic.typeId);
                                    finish();
                                }
                            })
                            .request(Request.Method.POST, "community/topic/delete");
                }
            });

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    private void shareTopic() {
        // Sharing works only for status 1, and only once shareInfo has been built. Statuses 3 and
        // 4 show why sharing is blocked, and any other status does nothing.
        switch (topic.status) {
            case 1:
                if (shareInfo == null) {
                    Toast.makeText(this, R.string.topic_share_loading, Toast.LENGTH_SHORT).show();
                    break;
                }
                WeChatShareHelper.getInstance().showShareDialog(this, shareInfo);
                break;

            case 3:
                showMessageDialog(R.string.topic_share_prevented_reason_approving_dialog_message);
                break;

            case 4:
                showMessageDialog(R.string.topic_share_prevented_reason_rejected_dialog_message);
                break;

            default:
                break;
        }
    }

    private void showMessageDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Back closes the picture viewer first, then the product panel, and only then deals with
        // the reply state.
        if (pictureViewerTopic.getVisibility() == View.VISIBLE) {
            pictureViewerTopic.animateOut();
        } else if (groupBuyingProductPanel.isShowing()) {
            groupBuyingProductPanel.hide();
        } else {
            // && binds tighter than ||, so the screen closes when the topic is type 1 with
            // allowComment false, or when no reply is in progress. Otherwise the quote, text and
            // hint are cleared and the screen stays.
            if (topic.typeId == 1 && !topic.allowComment || replyTarget == null) {
                super.onBackPressed();
            } else {
                rlQuotation.setVisibility(View.GONE);
                etComment.setText("");
                etComment.setHint(null);
                replyTarget = null;
            }
        }
    }

    /**
     * 激活评论输入遮罩
     */
    private void setOverlayVisible(boolean visible) {
        // Showing reveals the dim layer and the input bar. Hiding drops focus. For a type-1 topic
        // whose allowComment is false, it also removes the input bar, quote and hint, because
        // fillTopic shows the action bar for that case instead.
        if (visible) {
            ivDim.setVisibility(View.VISIBLE);
            rlComment.setVisibility(View.VISIBLE);
        } else {
            ivDim.setVisibility(View.GONE);
            etComment.clearFocus();
            if (topic.typeId == 1 && !topic.allowComment) {
                rlComment.setVisibility(View.GONE);
                rlQuotation.setVisibility(View.GONE);
                etComment.setHint(null);
            }
        }
    }

    private void loadTopicFromCache() {
        // Runs on the cache executor. It reads column c of the TopicDetail row for the topic id.
        // If that holds JSON and no fill has begun, it hands the data to showCachedTopic, which
        // runs on the UI thread. The cursor and database are then closed.
        TopicCacheDbHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                TopicCacheDbHelper dbHelper = new TopicCacheDbHelper(TopicDetailBaseActivity.this);
                final SQLiteDatabase database = dbHelper.getReadableDatabase();
                String sql = "select c from TopicDetail where id=" + topic.topicId;
                Cursor cursor = database.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("c");
                    String json = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(json)) {
                        final JsonObject data = new JsonParser().parse(json).getAsJsonObject();
                        if (data != null && !detailLoaded) {
                            showCachedTopic(data);
                        }
                    }
                }
                cursor.close();
                database.close();
            }
        });
    }

    private void loadTopicFromServer() {
        // Requests the topic with sections separated and structured text. On success the raw data
        // is written to the cache on the executor and then filled into the page, so a later visit
        // can show it before the server answers.
        HashMap<String, String> params = new HashMap<>();
        params.put("topic_id", String.valueOf(topic.topicId));
        params.put("separate_sections", String.valueOf(1));
        params.put("structured_text", String.valueOf(1));

        new ApiRequest(this) {
            @Override
            protected void handleStatusError(int status, JsonObject response, String message) {
                // Status 11 carries the topic's current status in data instead of its detail.
                // Statuses 0, 3 and 4 each set their own hint on the state indicator, which is
                // then made visible. Every other error status goes to the default handling.
                if (status == 11) {
                    topic.status = response.getAsJsonObject("data").get("status").getAsInt();
                    switch (topic.status) {
                        case 0:
                            specialIndicatorState.setViceIndicatorHint(R.string.topic_state_deleted_indicator_hint);
                            break;

                        case 3:
                            specialIndicatorState.setViceIndicatorHint(R.string.topic_state_approving_indicator_hint);
                            break;

                        case 4:
                            specialIndicatorState.setViceIndicatorHint(R.string.topic_state_rejected_indicator_hint);
                            break;

                        default:
                            break;
                    }

                    specialIndicatorState.setVisibility(View.VISIBLE);
                } else {
                    super.handleStatusError(status, response, message);
                }
            }
        }.setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        // Dismisses the loading dialog that onDealResult shows before reloading,
                        // if it is up.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        final JsonObject data = response.getAsJsonObject("data");
                        TopicCacheDbHelper.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                TopicCacheDbHelper dbHelper = new TopicCacheDbHelper(TopicDetailBaseActivity.this);
                                final SQLiteDatabase database = dbHelper.getReadableDatabase();
                                ContentValues values = new ContentValues();
                                values.put("id", topic.topicId);
                                values.put("c", data.toString());
                                // Stored with replace, so a row that conflicts on its key is
                                // overwritten instead of the insert failing.
                                database.replace("TopicDetail", null, values);
                                database.close();
                            }
                        });

                        fillTopic(data, false);
                    }
                })
                .request(Request.Method.POST, "community/topic/id");
    }

    @UiThread
    protected void showCachedTopic(JsonObject data) {
        // Runs on the UI thread and checks detailLoaded again, because the server copy may have
        // filled the page while the cache was being read. Runtime errors from cached JSON are
        // printed and dropped so an unreadable cache entry cannot crash the screen.
        try {
            if (!detailLoaded) fillTopic(data, true);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies detail JSON into topic and then drives every section. With fromCache true, like
     * count, like state, lottery and rebate are left alone, so only the server copy sets them.
     */
    private void fillTopic(JsonObject data, boolean fromCache) {
        JsonElement images;
        // Set first, so a cache read that finishes later sees that a fill has begun.
        detailLoaded = true;
        // allowComment holds has_ownership. It controls edit and delete menu visibility, the state
        // bar, and, for type-1 topics, whether the comment bar or the action bar is shown.
        topic.allowComment = data.get("has_ownership").getAsBoolean();   // 是否是活动的发起者
        // The section bindings below collect images again, so the list and the viewer adapter are
        // cleared first.
        pictureUrls.clear();
        pictureViewerTopic.resetAdapter();

        topic.typeId = data.get("type_id").getAsInt();
        if (topic.typeId == 1) {
            topic.subdivisionType = data.get("subdivision_type").getAsInt();
        }
        topic.status = data.get("status").getAsInt();
        topic.title = data.get("name").getAsString();
        topic.updateTime = data.get("time_passed").getAsString();

        if (!fromCache) {
            topic.likeCount = data.get("like_count").getAsInt();
        }

        JsonObject owner = data.getAsJsonObject("owner");
        topic.nickname = owner.get("nickname").getAsString();
        topic.ownerId = owner.get("user_id").getAsInt();
        topic.headPic = owner.get("head_pic").getAsString();
        topic.address = owner.get("address").getAsString();
        // An expert flag sets status 3. Losing the flag moves a status of 3 down to 2, and any
        // other status is kept.
        if (owner.get("is_tatsujin").getAsBoolean()) {
            topic.ownerTatsujinStatus = 3;
        } else if (topic.ownerTatsujinStatus == 3) {
            topic.ownerTatsujinStatus = 2;
        }
        topic.ownerMultiStore = owner.get("multi_store_user").getAsBoolean();

        topic.fromTime = data.get("from_time").getAsString();
        topic.toTime = data.get("to_time").getAsString();
        topic.fee = data.get("fee").getAsString();
        topic.location = data.get("location").getAsString();
        topic.signUpCount = data.get("count_sign_up").getAsInt();
        images = data.getAsJsonArray("images");
        // Images are replaced only when an array is present; otherwise the topic's earlier images
        // stay.
        if (images != null && images.isJsonArray()) {
            topic.images = new Gson().fromJson(images, String[].class);
        }

        // 'c' becomes displayType 1 and anything else becomes 0. The rest of the code tests the
        // stored number.
        displayType = data.get("display_type").getAsCharacter();
        topic.displayType = (displayType == 'c') ? 1 : 0;

        // Called again because typeId may only now be known.
        setupStatusView();

        // Repaints title, likes, banner and state bar from the updated topic before the
        // section-specific work below.
        updateTopicViews(topic);

        if (!fromCache) {
            cbLike.setChecked(data.get("liked").getAsBoolean());
            cbLike.setEnabled(topic.status == 1);
            // 读取大转盘
            if (data.get("sharing_lottery").isJsonNull()) {
                // A JSON null sharing_lottery hides the card. Otherwise the card is rebound and
                // shown.
                rlTopicLottery.setVisibility(View.GONE);
            } else {
                bindLottery(data.getAsJsonObject("sharing_lottery"));
                rlTopicLottery.setVisibility(View.VISIBLE);
            }

            // The rebate view is bound only when the detail contains a cashback field.
            if (data.has("cashback")) {
                topicRebateView.bindRebate(data.get("cashback"), topic.topicId);
            }
        }

        // For type-1 topics, the owner gets the comment bar and everyone else gets the action bar
        // with the participate button and an optional re-participate button.
        if (topic.typeId == 1) {
            if (topic.allowComment) {
                rlComment.setVisibility(View.VISIBLE);
            } else {
                // 有再参与按钮，把按钮显示出来；
                if (data.has("repeat_participate") && !data.get("repeat_participate").getAsString().isEmpty()) {
                    btnReParticipate.setText(data.get("repeat_participate").getAsString());
                    btnReParticipate.setVisibility(View.VISIBLE);
                } else {
                    btnReParticipate.setVisibility(View.GONE);
                }

                if (data.has("participate_id") && !data.get("participate_id").getAsString().isEmpty()) {
                    participationId = data.get("participate_id").getAsInt();
                }

                participatedTimes = data.get("participated_times").getAsInt();
                rlAction.setVisibility(View.VISIBLE);
            }

            topic.signUpPeriod = data.get("sign_up_period").getAsInt();
            if (topic.subdivisionType == 3) {
                // Subdivision 3 receives its offset in seconds and stores milliseconds, so 90
                // becomes 90000. Subdivisions 4 to 6 receive a member requirement and the goods
                // list for the product panel.
                topic.offsetFromTime = data.get("offset_from_time").getAsInt() * 1000L;
            } else if (topic.subdivisionType == 4 || topic.subdivisionType == 5 || topic.subdivisionType == 6) {
                topic.memberCountRequirement = data.get("member_count_requirement").getAsInt();

                JsonArray goodsJsonNode = data.getAsJsonArray("goods");
                products = new Gson().fromJson(goodsJsonNode, Goods[].class);
                groupBuyingProductPanel.setProducts(products);
            }

            if (topic.displayType == 1) {
                spaceTopic.setVisibility(View.GONE);
            } else {
                spaceTopic.setVisibility(View.VISIBLE);
            }

            votingId = data.get("voting_id").getAsInt();
            llVote.setVisibility(votingId == 0 ? View.GONE : View.VISIBLE);
            // The vote share text is read only when a vote exists and the field is not JSON null.
            if (votingId != 0 && !data.get("volt_share").isJsonNull()) {
                voteShareText = data.get("volt_share").getAsString();
            }

        } else {
            spaceTopic.setVisibility(View.GONE);
            llVote.setVisibility(View.GONE);
        }

        // sign_up equal to 1 sets allowJoin. sign_up_status is the level that
        // updateParticipateButton switches on.
        topic.allowJoin = data.get("sign_up").getAsInt() == 1;
        topic.ownerLevel = data.get("sign_up_status").getAsInt();

        String participateText = null;
        // Subdivision 6 and above take their button text from status_text; lower subdivisions pass
        // null and rely on default labels.
        if (topic.subdivisionType >= 6) {
            participateText = data.getAsJsonObject("status_text").get("sign_up").getAsString();
        }
        updateParticipateButton(topic.ownerLevel, participateText);

        canEdit = data.get("can_edit").getAsBoolean();
        // Forbidden messages are read only when editing is refused. Once canEdit is true again
        // they are not used.
        if (!canEdit) {
            JsonObject jsonObject = data.getAsJsonObject("forbidden");
            editForbiddenByReason = jsonObject.get("reason").getAsInt() == 1;
            editForbiddenMessage = jsonObject.get("edit_msg").getAsString();
            deleteForbiddenMessage = jsonObject.get("del_msg").getAsString();
        }
        // Menu visibility follows the refreshed allowComment once the menu exists.
        if (editMenuItem != null) editMenuItem.setVisible(topic.allowComment);
        if (deleteMenuItem != null) deleteMenuItem.setVisible(topic.allowComment);

        // Tabbed layout: the banner and tab slot are shown and the introduction is hidden.
        // Content, location and rules are filled in that order, each adding its images to
        // pictureUrls and resetting the viewer. Location and rules appear only when present as
        // non-empty arrays.
        if (displayType == 'c') {
            nivBanner.setVisibility(View.VISIBLE);
            llIntroduction.setVisibility(View.GONE);
            tvIntroductionTitle.setVisibility(View.GONE);
            illustratedContentViewIntroduction.setVisibility(View.GONE);
            tvIntroductionRefundTitle.setVisibility(View.GONE);
            tvIntroductionRefund.setVisibility(View.GONE);

            contentTabContainer.setVisibility(View.VISIBLE);

            illustratedContentViewContent.setVisibility(View.VISIBLE);
            illustratedContentViewContent.setContent(data.getAsJsonArray("description"));
            pictureUrls.addAll(illustratedContentViewContent.getContentList(2));
            pictureViewerTopic.resetAdapter();
            illustratedContentViewContent.setOnContentClickListener(contentClickListener);
            JsonArray locationDetails = null;
            if (data.has("location_details")) {
                JsonElement locationDetailsNode = data.get("location_details");
                if (locationDetailsNode.isJsonArray()) {
                    locationDetails = locationDetailsNode.getAsJsonArray();
                }
            }
            if (locationDetails != null && locationDetails.size() > 0) {
                tvLocationTitle.setVisibility(View.VISIBLE);
                illustratedContentViewLocation.setVisibility(View.VISIBLE);
                illustratedContentViewLocation.setContent(locationDetails);
                pictureUrls.addAll(illustratedContentViewLocation.getContentList(2));
                pictureViewerTopic.resetAdapter();
                illustratedContentViewLocation.setOnContentClickListener(contentClickListener);
            } else {
                tvLocationTitle.setVisibility(View.GONE);
                illustratedContentViewLocation.setVisibility(View.GONE);
            }

            JsonArray activityRule = null;
            if (data.has("activity_rule")) {
                JsonElement activityRuleNode = data.get("activity_rule");
                if (activityRuleNode.isJsonArray()) {
                    activityRule = activityRuleNode.getAsJsonArray();
                }
            }
            if (activityRule != null && activityRule.size() > 0) {
                tvRulesTitle.setVisibility(View.VISIBLE);
                illustratedContentViewRules.setVisibility(View.VISIBLE);
                illustratedContentViewRules.setContent(activityRule);
                pictureUrls.addAll(illustratedContentViewRules.getContentList(2));
                pictureViewerTopic.resetAdapter();
                illustratedContentViewRules.setOnContentClickListener(contentClickListener);
            } else {
                tvRulesTitle.setVisibility(View.GONE);
                illustratedContentViewRules.setVisibility(View.GONE);
            }

            tvFeeExplanationTitle.setVisibility(View.VISIBLE);
            tvFeeExplanation.setVisibility(View.VISIBLE);

            // Fee explanation and refund rules are always shown in the tabbed layout, so both
            // fields are read unconditionally.
            tvFeeExplanation.setText(data.get("cost_details").getAsString());   // 费用说明

            tvRefundTitle.setVisibility(View.VISIBLE);
            tvRefund.setVisibility(View.VISIBLE);

            tvRefund.setText(data.get("cash_back_rule").getAsString()); // 返现规则

        } else {
            // Single layout: the banner shows only for subdivision 6 and above. The introduction
            // title shows only when statusView exists and canShowFollow() is true.
            nivBanner.setVisibility((topic.subdivisionType >= 6) ? View.VISIBLE : View.GONE);

            llIntroduction.setVisibility(View.VISIBLE);
            if (statusView != null && statusView.canShowFollow()) {
                tvIntroductionTitle.setVisibility(View.VISIBLE);
            } else {
                tvIntroductionTitle.setVisibility(View.GONE);
            }

            illustratedContentViewIntroduction.setVisibility(View.VISIBLE);
            illustratedContentViewIntroduction.setContent(data.getAsJsonArray("description"));
            pictureUrls.addAll(illustratedContentViewIntroduction.getContentList(2));
            pictureViewerTopic.resetAdapter();
            illustratedContentViewIntroduction.setOnContentClickListener(contentClickListener);

            contentTabContainer.setVisibility(View.GONE);

            tvCommentLabel.setVisibility(View.GONE);

            illustratedContentViewContent.setVisibility(View.GONE);
            tvLocationTitle.setVisibility(View.GONE);
            illustratedContentViewLocation.setVisibility(View.GONE);
            tvRulesTitle.setVisibility(View.GONE);
            illustratedContentViewRules.setVisibility(View.GONE);
            tvFeeExplanationTitle.setVisibility(View.GONE);
            tvFeeExplanation.setVisibility(View.GONE);
            tvRefundTitle.setVisibility(View.GONE);
            tvRefund.setVisibility(View.GONE);

            // Refund text is optional here. A missing or empty cash_back_rule hides both refund
            // views.
            String refundText = data.has("cash_back_rule") ? data.get("cash_back_rule").getAsString() : null;
            if (TextUtils.isEmpty(refundText)) {
                tvIntroductionRefundTitle.setVisibility(View.GONE);
                tvIntroductionRefund.setVisibility(View.GONE);
            } else {
                tvIntroductionRefundTitle.setVisibility(View.VISIBLE);
                tvIntroductionRefund.setVisibility(View.VISIBLE);

                tvIntroductionRefund.setText(refundText);
            }
        }

        if (statusView != null) {
            // The panel receives the raw data with the cache flag, so it can tell cached data from
            // fresh data.
            statusView.bindOwner(data, fromCache);
        }

        // A share object is read from every detail. When app_only is true, the share title is
        // replaced by a formatted title built from topic.title.
        JsonObject share = data.getAsJsonObject("share");
        buildShareInfo(share);

        if (data.has("app_only") && data.get("app_only").getAsBoolean()) {
            shareInfo.setKey(getString(R.string.topic_detail_app_only_title, topic.title));
        }
    }

    private void updateTopicViews(Topic topic) {
        // For owners the state bar follows status: 1 hides it, 3 shows an approving message with
        // no action, and 4 shows a rejected message whose button reopens the editor. Non-owners
        // never see the bar.
        if (topic.allowComment) {
            switch (topic.status) {
                case 1:
                    setStateBarVisible(true);
                    break;

                case 3:
                    tvStateMessage.setText(R.string.topic_detail_state_bar_approving_message);
                    btnFunction.setVisibility(View.GONE);
                    setStateBarVisible(false);
                    break;

                case 4:
                    tvStateMessage.setText(R.string.topic_detail_state_bar_rejected_message);
                    btnFunction.setVisibility(View.VISIBLE);
                    btnFunction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editTopic();
                        }
                    });
                    setStateBarVisible(false);
                    break;

                default:
                    break;
            }
        } else {
            setStateBarVisible(true);
        }

        // For tabbed or subdivision 6+ topics, the banner shows the first image. That URL is
        // placed at the front of pictureUrls unless already present, so the banner opens the
        // viewer at the start of the list.
        if ((topic.displayType == 1 || topic.subdivisionType >= 6) && topic.images != null && topic.images.length > 0) {
            nivBanner.setImageUrl(topic.images[0], VolleyManager.getInstance(this).getImageLoader());
            if (!pictureUrls.contains(topic.images[0])) {
                pictureUrls.add(0, topic.images[0]);
                pictureViewerTopic.resetAdapter();
            }
        }

        tvLikeQuantity.setText(String.valueOf(topic.likeCount));
        tvTopicTitle.setText(topic.title);

        if (statusView != null) {
            statusView.bindTopic(topic);
        }

        // Non-activity types always get the comment bar. Type 1 decides in fillTopic, and -1 means
        // the type is not yet known.
        if (topic.typeId != 1 && topic.typeId != -1) {
            rlComment.setVisibility(View.VISIBLE);
        }
    }

    private void setStateBarVisible(boolean visible) {
        // Passing true hides the state bar and enables comment input and send. Passing false shows
        // the bar and disables both.
        rlStateBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        etComment.setEnabled(visible);
        btnSend.setEnabled(visible);
    }

    private void sendLike(boolean like) {
        HashMap<String, String> params = new HashMap<>();
        params.put("topic_id", String.valueOf(topic.topicId));
        // No listener is attached. The count was already changed locally by the checkbox handler.
        new ApiRequest(this)
                .setParams(params)
                .request(Request.Method.POST, like ? "community/topic/like" : "community/topic/dislike");
    }

    private void bindLottery(JsonObject lottery) {
        // 重置状态
        spaceTopicLotteryPrize.setVisibility(View.GONE);

        nivLotteryWinnerAvatar.setVisibility(View.GONE);
        tvLotteryWinnerName.setVisibility(View.GONE);
        tvLotteryWinnerInfo.setVisibility(View.GONE);

        tvLotteryParticipantQuantity.setVisibility(View.GONE);
        btnLottery.setVisibility(View.GONE);

        final String url = lottery.get("url").getAsString();
        tvLotteryPrize.setText(lottery.get("award_text").getAsString());

        switch (lottery.get("status").getAsInt()) {
            case 1:
                ivTopicLottery.setImageResource(R.drawable.img_topic_lottery);

                spaceTopicLotteryPrize.setVisibility(View.VISIBLE);

                tvLotteryPrize.setTextColor(ContextCompat.getColor(this, R.color.app_text));

                btnLottery.setVisibility(View.VISIBLE);
                btnLottery.setText(R.string.topic_lottery_participate_button);
                btnLottery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both lottery buttons open the page with request code 3 and action type 1
                        // or 2. onParticipateResult then reloads the topic.
                        Intent intent = new Intent(TopicDetailBaseActivity.this, ShareableBrowserActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("action_type", 1);
                        intent.putExtra("content_id", topic.topicId);
                        startActivityForResult(intent, 3);

                        EventRecord record = new EventRecord();
                        record.currentPage = getPageId();
                        record.nextPage = "10010";
                        record.contentId = String.valueOf(topic.topicId);
                        record.eventItem = 103;
                        record.eventCode = "001";
                        EventTracker.getInstance().reportCommon(TopicDetailBaseActivity.this, record);
                    }
                });
                break;

            case 2:
                ivTopicLottery.setImageResource(R.drawable.img_topic_lottery_ongoing);

                spaceTopicLotteryPrize.setVisibility(View.VISIBLE);

                tvLotteryPrize.setTextColor(ContextCompat.getColor(this, R.color.app_text));

                tvLotteryParticipantQuantity.setVisibility(View.VISIBLE);
                tvLotteryParticipantQuantity.setText(lottery.get("count").getAsString());

                btnLottery.setVisibility(View.VISIBLE);
                btnLottery.setText(R.string.topic_lottery_re_participate_button);
                btnLottery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TopicDetailBaseActivity.this, ShareableBrowserActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("action_type", 2);
                        intent.putExtra("content_id", topic.topicId);
                        startActivityForResult(intent, 3);

                        EventRecord record = new EventRecord();
                        record.currentPage = getPageId();
                        record.nextPage = "10010";
                        record.contentId = String.valueOf(topic.topicId);
                        record.eventItem = 104;
                        record.eventCode = "001";
                        EventTracker.getInstance().reportCommon(TopicDetailBaseActivity.this, record);
                    }
                });
                break;

            case 3:
                ivTopicLottery.setImageResource(R.drawable.img_topic_lottery_result);

                tvLotteryPrize.setTextColor(ContextCompat.getColor(this, R.color.topic_lottery_result_prize_text_color));

                nivLotteryWinnerAvatar.setVisibility(View.VISIBLE);
                nivLotteryWinnerAvatar.setImageUrl(lottery.get("winner_head_pic").getAsString(), VolleyManager.getInstance(this).getImageLoader());

                tvLotteryWinnerName.setVisibility(View.VISIBLE);
                tvLotteryWinnerName.setText(lottery.get("winner_nickname").getAsString());

                tvLotteryWinnerInfo.setVisibility(View.VISIBLE);
                tvLotteryWinnerInfo.setText(getString(R.string.topic_lottery_winner_info,
                        lottery.get("winner_community").getAsString(), lottery.get("winner_telephone").getAsString()));

                break;

            default:
                break;
        }
    }

    // 编辑回传onActivityResult
    @OnActivityResult(2)
    protected void onEditResult(int returnValue) {
        // Only RESULT_OK from an editor reloads the topic.
        if (returnValue == RESULT_OK) {
            loadTopicFromServer();
        }
    }

    // 大转盘页面回传
    @OnActivityResult(3)
    protected void onParticipateResult(int result) {
        // Any lottery result other than RESULT_CANCELED reloads the topic from the server.
        if (result != RESULT_CANCELED) {
            loadTopicFromServer();
        }
    }

    @Click(R.id.nivBanner)
    protected void onBannerClick() {
        // Opens the viewer at the banner's URL, which updateTopicViews placed in pictureUrls.
        if (topic.images != null && topic.images.length > 0) {
            showImageAt(topic.images[0]);
        }
    }

    @Click(R.id.ivDim)
    protected void dismissView(View view) {
        // Hides the dim layer. The touch listener has already started hiding the soft input.
        view.setVisibility(View.GONE);
    }

    @Click(R.id.tvLotteryRule)
    protected void onLotteryRulesClick() {
        startActivity(new Intent(this, BrowserActivity.class)
                .putExtra("url", "http://web.app.example//webView/index/lotteryRules"));
    }

    @Click(R.id.llVote)
    protected void onVoteClick() {
        // Opens the vote screen with the share text read in fillTopic, which may be null.
        if (votingId != 0) {
            VoteActivity_.builder(this)
                    .extra("vote_id", votingId)
                    .extra("share_content", voteShareText)
                    .start();
        }
    }

    @Click(R.id.btnLoadMore)
    protected void onLoadMoreClick() {
        // Clearing the flag lets loadComments ask again from the current cursor, which picks up
        // comments added after the last short page.
        commentsEnded = false;
        loadComments();
    }

    private void loadComments() {
        // Returns early while a request is in flight or after the end is reached, so repeated
        // scroll events send at most one request.
        if (commentLoading || commentsEnded) {
            return;
        }

        // Hints and the load-more button are hidden and the spinner shown while the request runs;
        // the listener hides the spinner again.
        tvEmptyCommentHint.setVisibility(View.GONE);
        tvCommentReachEndHint.setVisibility(View.GONE);
        btnLoadMore.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("pz", String.valueOf(20));
        params.put("last_id", lastCommentId);
        params.put("topic_id", String.valueOf(topic.topicId));
        // Set just before sending, so scroll events during the request are ignored.
        commentLoading = true;
        new ResponseRequestBuilder(this) {
            @Override
            protected String getBaseUrl() {
                return "http://im.app.example:8146";
            }
        }.setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonArray>() {
                    @Override
                    public void onStart() {
                        pbLoading.setVisibility(View.GONE);
                        commentLoading = false;
                    }

                    @Override
                    public void onSuccess(JsonArray response) {
                        appendComments(response);
                    }
                }).request(Request.Method.POST, "/comment_list");
    }

    private void appendComments(JsonArray comments) {
        // Inflates one row per comment, binding author, time, avatar, identity icon, like toggle,
        // optional quote and content. It then sets the end-of-list state from the page size.
        int commentCount = comments.size();

        com.android.volley.toolbox.ImageLoader imageLoader = VolleyManager.getInstance(this).getImageLoader();
        for (int i = 0; i < commentCount; i++) {
            JsonObject comment = comments.get(i).getAsJsonObject();

            // Each row advances the cursor, so after the loop it holds the last row's id for the
            // next request.
            lastCommentId = comment.get("_id").getAsString();
            final String commentId = lastCommentId;
            final String content = comment.get("msg").getAsString();
            final String nickname = comment.get("name").getAsString();
            final int from = comment.get("from").getAsInt();
            final String avatarUrl = comment.get("img").getAsString();
            final int contentType = comment.get("type").getAsInt();
            final int ownerIdentity = comment.get("tatsujin_status").getAsInt() == 3 ? 1 : 0;
            final boolean multiStoreUser = comment.get("multi_store_user").getAsBoolean();
            View item = LayoutInflater.from(this).inflate(R.layout.item_comment, llComment, false);
            ((TextView) item.findViewById(R.id.tvPresenter)).setText(nickname);
            ((TextView) item.findViewById(R.id.tvPresenterAddress)).setText(comment.get("address").getAsString());
            ((TextView) item.findViewById(R.id.tvTime)).setText(comment.get("timestamp").getAsString());
            ((NetworkImageView) item.findViewById(R.id.nivAvatar)).setImageUrl(avatarUrl, VolleyManager.getInstance(this).getImageLoader());
            ImageView ivUserIdentity = (ImageView) item.findViewById(R.id.ivUserIdentity);
            // The icon is hidden only when the author is neither expert (tatsujin_status 3) nor
            // multi-store. The multi-store icon is set after the expert icon, so it wins when both
            // apply.
            ivUserIdentity.setVisibility(ownerIdentity == 0 && !multiStoreUser ? View.GONE : View.VISIBLE);
            if (ownerIdentity != 0) {
                ivUserIdentity.setImageResource(R.drawable.ic_expert);
            }

            if (multiStoreUser) {
                ivUserIdentity.setImageResource(R.drawable.ic_big_shop);
            }

            CheckedTextView ctvLike = (CheckedTextView) item.findViewById(R.id.ctvLike);
            ctvLike.setChecked(comment.get("like_status").getAsInt() == 1);
            ctvLike.setText(comment.get("likes").getAsString());
            ctvLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView checkedTextView = (CheckedTextView) v;
                    boolean checked = !checkedTextView.isChecked();
                    checkedTextView.setChecked(checked);
                    // The count changes locally first. With text 12, checking shows 13 and
                    // unchecking shows 11; text that is not digits counts as 0. The request
                    // follows.
                    int likeCount = TextUtils.isDigitsOnly(checkedTextView.getText()) ? Integer.parseInt(checkedTextView.getText().toString()) : 0;
                    checkedTextView.setText(String.valueOf(checked ? ++likeCount : --likeCount));
                    likeComment(checked, commentId);
                }
            });

            // A reply object turns on the row's quote. Type 1 shows quoted text, type 2 a quoted
            // image, and other types leave the quote views as inflated.
            if (comment.has("reply")) {
                JsonObject reply = comment.getAsJsonObject("reply");
                if (reply != null) {
                    RelativeLayout rlQuotation = (RelativeLayout) item.findViewById(R.id.rlQuotation);
                    TextView tvQuotation = (TextView) rlQuotation.findViewById(R.id.tvQuotation);
                    TextView tvQuotationPresenter = (TextView) rlQuotation.findViewById(R.id.tvQuotationPresenter);
                    NetworkImageView ivQuotation = (NetworkImageView) rlQuotation.findViewById(R.id.ivQuotation);
                    final String rpPresenter = reply.get("name").getAsString();
                    switch (reply.get("type").getAsInt()) {
                        case 1:
                            // The author's name is coloured at the front. Name B with text hi
                            // becomes "B hi", with only "B" coloured.
                            SpannableString questionPresenter = new SpannableString(rpPresenter + ' ' + reply.get("msg").getAsString());
                            questionPresenter.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.app_primary_color)),
                                    0, rpPresenter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tvQuotation.setText(questionPresenter);
                            tvQuotation.setVisibility(View.VISIBLE);
                            tvQuotationPresenter.setVisibility(View.GONE);
                            ivQuotation.setVisibility(View.GONE);
                            break;

                        case 2:
                            // Type 2 holds a JSON string whose original field is the image URL.
                            JsonObject rpImage = new JsonParser().parse(reply.get("msg").getAsString()).getAsJsonObject();
                            tvQuotationPresenter.setText(rpPresenter);
                            ivQuotation.setDefaultImageResId(R.drawable.bg_picture_placeholder);
                            ivQuotation.setImageUrl(rpImage.get("original").getAsString(), imageLoader);
                            tvQuotation.setVisibility(View.GONE);
                            tvQuotationPresenter.setVisibility(View.VISIBLE);
                            ivQuotation.setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                    rlQuotation.setVisibility(View.VISIBLE);
                }
            }

            TextView tvComment = (TextView) item.findViewById(R.id.tvComment);
            NetworkImageView ivComment = (NetworkImageView) item.findViewById(R.id.ivComment);
            // Type 1 comments show text. Type 2 parse the content JSON and show its original image
            // with a placeholder. Other types leave both views as inflated.
            switch (contentType) {
                case 1:
                    tvComment.setText(content);
                    tvComment.setVisibility(View.VISIBLE);
                    ivComment.setVisibility(View.GONE);
                    break;

                case 2:
                    ivComment.setDefaultImageResId(R.drawable.bg_picture_placeholder);
                    ivComment.setImageUrl(new JsonParser().parse(content).getAsJsonObject().get("original").getAsString(), imageLoader);
                    ivComment.setVisibility(View.VISIBLE);
                    tvComment.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row makes it the reply target. Switching to a different comment
                    // clears the half-written text, while tapping the same one keeps it. The quote
                    // strip then shows the avatar and the text, or a fixed image hint for image
                    // comments.
                    if (replyTarget == null || !TextUtils.equals(replyTarget.get("reply_id").getAsString(), commentId)) {
                        replyTarget = null;
                        etComment.setText("");
                    }

                    showCommentInput();
                    replyTarget = new JsonObject();
                    replyTarget.addProperty("reply_id", commentId);
                    replyTarget.addProperty("msg", content);
                    replyTarget.addProperty("name", nickname);
                    replyTarget.addProperty("type", contentType);
                    replyTarget.addProperty("from", from);

                    etComment.setHint(getString(R.string.topic_comment_edit_text_reply_hint, nickname));
                    nivQuotationAvatar.setImageUrl(avatarUrl, VolleyManager.getInstance(TopicDetailBaseActivity.this).getImageLoader());
                    tvQuotation.setText(contentType == 2 ? getString(R.string.topic_comment_quotation_image_hint) : content);
                    rlQuotation.setVisibility(View.VISIBLE);
                }
            });

            // Authors with is_wechat equal to 1 have no neighbour home to open; a toast is shown
            // instead.
            final boolean canOpenHome = comment.get("is_wechat").getAsInt() != 1;

            item.findViewById(R.id.btnPresenter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canOpenHome) {
                        new NeighborHomeOpener().openNeighborHome(TopicDetailBaseActivity.this, from);
                    } else {
                        Toast.makeText(TopicDetailBaseActivity.this, R.string.we_chat_account_hint, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Rows are appended, so each page follows the previous one in the list.
            llComment.addView(item);
        }

        // A page shorter than 20 ends the list. The empty hint shows if no comment was ever loaded
        // (cursor still "0"); otherwise the reached-end hint shows. The load-more button stays
        // available in both cases.
        if (commentCount < 20) {
            commentsEnded = true;
            if ("0".equals(lastCommentId)) {
                tvEmptyCommentHint.setVisibility(View.VISIBLE);
                tvCommentReachEndHint.setVisibility(View.GONE);
                btnLoadMore.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            } else {
                tvEmptyCommentHint.setVisibility(View.GONE);
                tvCommentReachEndHint.setVisibility(View.VISIBLE);
                btnLoadMore.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        } else {
            // A full page keeps paging open; the next scroll-driven call fetches after the new
            // cursor.
            commentsEnded = false;

            tvEmptyCommentHint.setVisibility(View.GONE);
            tvCommentReachEndHint.setVisibility(View.GONE);
            btnLoadMore.setVisibility(View.GONE);
            pbLoading.setVisibility(View.GONE);
        }

        // In the tabbed layout the comment label appears once there is at least one row.
        if (topic.displayType == 1 && llComment.getChildCount() > 0 && tvCommentLabel.getVisibility() != View.VISIBLE) {
            tvCommentLabel.setVisibility(View.VISIBLE);
        }
    }

    private void likeComment(boolean like, String commentId) {
        HashMap<String, String> params = new HashMap<>();
        // Sends only the comment id to the comment service. No listener is attached, so the row
        // keeps its local count.
        params.put("_id", commentId);
        new ApiRequest(this) {
            @Override
            protected String getBaseUrl() {
                return "http://im.app.example:8146";
            }
        }.setParams(params)
                .request(Request.Method.POST, like ? "/like" : "/dislike");
    }

    private void updateParticipateButton(int level, String text) {
        // The background is reset first, because level 2 replaces it with a colour. For
        // subdivision 6 and above the server text is applied and default labels are never used.
        btnParticipate.setBackgroundResource(R.drawable.selector_button_background_right_angle);
        // 服务端给出按钮文字时不再使用默认文字
        boolean useDefaultText;
        if (topic.subdivisionType >= 6) {
            btnParticipate.setText(text);
            useDefaultText = false;
        } else {
            useDefaultText = true;
        }

        // When allowJoin is set below subdivision 6, levels 1 and 2 show a success label chosen by
        // subdivision and stay enabled. onParticipateClick then opens the deal screens.
        if (topic.subdivisionType < 6
                && (level == 1 || level == 2)
                && topic.allowJoin) {
            int labelResId;
            switch (topic.subdivisionType) {
                case 3:
                    labelResId = R.string.topic_lightning_deal_success_button;
                    break;
                case 4:
                case 5:
                    labelResId = R.string.topic_group_buying_success_button;
                    break;
                default:
                    labelResId = R.string.topic_participate_success_button;
                    break;
            }
            if (useDefaultText) {
                btnParticipate.setText(labelResId);
            }
            btnParticipate.setEnabled(true);
        } else {
            // Otherwise the level decides. 1 is open: lightning deals and group buys are disabled
            // in period 1 and enabled in period 2. 2 disables the button with a full label and
            // highlight colour. 3, 4 and 7 disable it with their own labels. Other levels leave
            // the button as it was.
            switch (level) {
                case 1:
                    if (topic.subdivisionType == 3) {
                        if (topic.signUpPeriod == 1) {
                            btnParticipate.setText(R.string.topic_lightning_deal_prepare_button);
                            btnParticipate.setEnabled(false);
                        } else if (topic.signUpPeriod == 2) {
                            btnParticipate.setText(R.string.topic_lightning_deal_participate_button);
                            btnParticipate.setEnabled(true);
                        }
                    } else if (topic.subdivisionType == 4
                            || topic.subdivisionType == 5) {
                        if (topic.signUpPeriod == 1) {
                            btnParticipate.setText(R.string.topic_group_buying_prepare_button);
                            btnParticipate.setEnabled(false);
                        } else if (topic.signUpPeriod == 2) {
                            btnParticipate.setText(R.string.topic_group_buying_participate_button);
                            btnParticipate.setEnabled(true);
                        }
                    } else {
                        if (useDefaultText) {
                            btnParticipate.setText(R.string.topic_participate_button);
                        }
                        btnParticipate.setEnabled(true);
                    }
                    break;

                case 2:
                    int soldOutResId;
                    switch (topic.subdivisionType) {
                        case 3:
                            soldOutResId = R.string.topic_lightning_deal_full_button;
                            break;
                        case 4:
                        case 5:
                            soldOutResId = R.string.topic_group_buying_full_button;
                            break;
                        default:
                            soldOutResId = R.string.topic_participate_full_button;
                            break;
                    }

                    if (useDefaultText) {
                        btnParticipate.setText(soldOutResId);
                    }
                    btnParticipate.setEnabled(false);
                    btnParticipate.setBackgroundColor(ContextCompat.getColor(this, R.color.topic_special_offer_color));
                    break;

                case 3:
                    if (useDefaultText) {
                        btnParticipate.setText(R.string.topic_participate_expired_button);
                    }
                    btnParticipate.setEnabled(false);
                    break;

                case 4:
                case 7:
                    if (useDefaultText) {
                        btnParticipate.setText(R.string.topic_participate_deadline_button);
                    }
                    btnParticipate.setEnabled(false);
                    break;

                default:
                    break;
            }
        }
    }

    private void showImageAt(String clickUrl) {
        // Moves the viewer without animation to the first index of the clicked URL in pictureUrls,
        // then animates the viewer in.
        pictureViewerTopic.setCurrentItem(pictureUrls.indexOf(clickUrl), false);
        pictureViewerTopic.animateIn();
    }

    @Click(R.id.btnComment)
    protected void onCommentButtonClick(View v) {
        // Starting a plain comment drops any reply in progress along with its text.
        if (replyTarget != null) {
            replyTarget = null;
            etComment.setText("");
        }
        showCommentInput();
    }

    private void showCommentInput() {
        // Shows the bar, focuses the input and raises the soft keyboard.
        rlComment.setVisibility(View.VISIBLE);
        etComment.requestFocus();
        showSoftInput(etComment);
    }

    private void showSoftInput(final View view) {
        // Retries every 50 ms until the input method reports the keyboard shown or already shown.
        // The retry is posted through the view, so it runs on the UI thread.
        inputMethodManager.showSoftInput(view, 0, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode != InputMethodManager.RESULT_SHOWN &&
                        resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                    etComment.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showSoftInput(view);
                        }
                    }, 50);
                }
            }
        });
    }

    private void hideSoftInput(final EditText editText) {
        // Retries every 50 ms until the input method reports the keyboard hidden or already
        // hidden. Like showSoftInput, it posts through the view.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode != InputMethodManager.RESULT_HIDDEN && resultCode != InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
                    editText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideSoftInput(editText);
                        }
                    }, 50);
                }
            }
        });
    }

    @Click(R.id.btnParticipate)
    protected void onParticipateClick() {
        // With allowJoin below subdivision 6, the button opens deals with request code 1: the list
        // after more than one participation, otherwise the single deal for participationId. Every
        // other case goes through reportClickEvent.
        if (topic.allowJoin && topic.subdivisionType < 6) {
            if (participatedTimes > 1) {
                startActivityForResult(new Intent(this, DealListActivity_.class)
                        .putExtra("topic", topic), 1);
            } else {
                Intent intent = new Intent(this, DealActivity_.class)
                        .putExtra("history_deal_mark", true)
                        .putExtra("participation_id", participationId)
                        .putExtra("activity_type", topic.subdivisionType);
                startActivityForResult(intent, 1);
            }
        } else {
            EventRecord record = new EventRecord();
            record.eventItem = 101;
            reportClickEvent(record);
        }
    }

    @Click(R.id.btnReParticipate)
    protected void onReParticipateClick() {
        // Re-participation goes through the same path as participation, with its own event item.
        EventRecord record = new EventRecord();
        record.eventItem = 102;
        reportClickEvent(record);
    }

    /**
     * Completes the click event and opens the participation screen with request code 1. The event
     * is reported only when that screen is actually opened.
     */
    private void reportClickEvent(EventRecord report) {
        report.currentPage = getPageId();
        report.nextPage = "10005";
        report.eventCode = "001";
        report.contentId = String.valueOf(topic.topicId);
        // For subdivisions 5 and 6 with several products, the first tap opens the product panel. A
        // later tap with the panel open either asks for a selection or launches with the chosen
        // goods and closes the panel.
        if ((topic.subdivisionType == 5 || topic.subdivisionType == 6)
                && products != null && products.length > 1) { // 如果有多个可选商品则显示选择面板
            if (groupBuyingProductPanel.isShowing()) {
                ArrayList<Goods> selectedProducts = groupBuyingProductPanel.getSelectedProducts();
                if (selectedProducts.isEmpty()) {
                    Toast.makeText(this, R.string.topic_group_buying_no_selected_product_hint, Toast.LENGTH_SHORT).show();
                } else {
                    StatService.onEvent(this, "event_003", btnParticipate.getText().toString());
                    Intent intent = new Intent(this, ParticipationActivity_.class);
                    intent.putExtra("topic", topic);
                    intent.putExtra("products", selectedProducts);
                    startActivityForResult(intent, 1);
                    groupBuyingProductPanel.hide();

                    EventTracker.getInstance().reportCommon(this, report);
                }
            } else {
                groupBuyingProductPanel.show();
            }
        } else {
            Intent intent = new Intent(this, ParticipationActivity_.class).putExtra("topic", topic);
            // With a single product, or none for other subdivisions, the screen opens directly.
            // Selected goods are attached only when a goods list was loaded.
            if (products != null) {
                intent.putExtra("products", groupBuyingProductPanel.getSelectedProducts());
            }
            StatService.onEvent(this, "event_003", btnParticipate.getText().toString());
            startActivityForResult(intent, 1);

            EventTracker.getInstance().reportCommon(this, report);
        }
    }

    @OnActivityResult(1)
    protected void onDealResult(int resultCode) {
        // Any deal or participation result other than RESULT_CANCELED shows the loading dialog and
        // reloads the topic; the request listener dismisses the dialog.
        if (resultCode != RESULT_CANCELED) {
            loadingDialog.show();
            loadTopicFromServer();
        }
    }

    @Click(R.id.btnSend)
    protected void sendComment() {
        final String content = etComment.getText().toString();
        // Empty input sends nothing. The send button is also disabled for empty text.
        if (!TextUtils.isEmpty(content)) {
            final ApiRequest requester = new ApiRequest(this) {
                @Override
                protected String getBaseUrl() {
                    return "http://im.app.example:8146";
                }
            };
            HashMap<String, String> params = buildCommentParams(content);
            // The message reflects whether this is a reply. showDelayed brings the dialog up after
            // a delay. Tapping outside cancels the dialog, and cancelling also cancels the
            // request.
            loadingDialog.showMessage(replyTarget == null ? getString(R.string.topic_comment_sending_hint)
                    : getString(R.string.topic_comment_reply_sending_hint), true);
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    requester.cancel();
                    // Touch-outside cancelling is switched off again once used, so the dialog does
                    // not stay cancellable for later use.
                    loadingDialog.setCanceledOnTouchOutside(false);
                }
            });
            loadingDialog.showDelayed();
            requester.setParams(params)
                    .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                        @Override
                        public void onStart() {
                            // Closes the dialog and restores non-cancellable touch-outside, so a
                            // later showing starts from that state.
                            loadingDialog.dismiss();
                            loadingDialog.setCanceledOnTouchOutside(false);
                        }

                        @Override
                        public void onSuccess(JsonObject response) {
                            // On success the input is cleared and the keyboard hidden.
                            etComment.setText("");
                            hideSoftInput(etComment);

                            Toast.makeText(TopicDetailBaseActivity.this, R.string.topic_comment_success, Toast.LENGTH_SHORT).show();
                            // A list that had reached its end is reopened, so the new comment is
                            // fetched after the current cursor.
                            if (commentsEnded) {
                                commentsEnded = false;
                                loadComments();
                            }

                            // The reply quote and target are dropped, so the next send is a plain
                            // comment.
                            if (replyTarget != null) {
                                rlQuotation.setVisibility(View.GONE);
                                replyTarget = null;
                            }
                        }
                    })
                    .request(Request.Method.POST, "/comment_send");
        }
    }

    private HashMap<String, String> buildCommentParams(String content) {
        // Builds the single msg parameter as JSON. It holds the topic id and title, type 1 for
        // text, the sender's nickname, avatar and token from preferences, the text, and a source
        // of "1".
        HashMap<String, String> params = new HashMap<>();
        JsonObject msg = new JsonObject();
        JsonObject topicJson = new JsonObject();
        topicJson.addProperty("id", topic.topicId);
        topicJson.addProperty("name", topic.title);
        msg.add("topic", topicJson);

        msg.addProperty("type", 1);

        msg.addProperty("name", preferences.nickname().get());
        msg.addProperty("img", preferences.avatar().get());
        msg.addProperty("token", preferences.token().get());
        msg.addProperty("msg", content);

        // A reply adds the target object and an at array holding the replied author's from id.
        // Example: replying to from 57 adds "at":[57].
        if (replyTarget != null) {
            msg.add("reply", replyTarget);

            JsonArray at = new JsonArray();
            at.add(replyTarget.get("from").getAsInt());
            msg.add("at", at);
        }

        msg.addProperty("source", String.valueOf(1));
        params.put("msg", msg.toString());
        return params;
    }

    @Override
    protected String getPageEventName() {
        // Fills moduleName from NavItemStore when it is empty, then formats module, id and title
        // joined by underscores. Example: module A, id 42, title T gives "A_42_T"; an unresolved
        // null module prints as "null". A null topic gives null.
        if (topic != null) {
            if (TextUtils.isEmpty(topic.moduleName)) {
                ModuleInfo moduleInfo = NavItemStore.getInstance(this).findById(topic.typeId);
                if (moduleInfo != null) {
                    topic.moduleName = moduleInfo.name;
                }
            }

            return String.format(Locale.US, "%s_%d_%s", topic.moduleName, topic.topicId, topic.title);
        }
        return null;
    }

    @Override
    public String getPageId() {
        // Fixed id for this page. It is used as currentPage in every event this screen reports.
        return "10002";
    }
}
