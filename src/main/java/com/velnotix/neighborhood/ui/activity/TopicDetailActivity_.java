/*
 * Sets up the topic detail screen. Before the base onCreate it builds the preferences, registers
 * for view binding and reads the topic from the intent; after it, it inflates
 * activity_topic_detail. The layout call fires viewChangedNotifier_, whose callback onViewChanged
 * copies each view from the layout into an inherited field, attaches nine click listeners to
 * handlers in the base class and finally calls initViews. Results of child activities are
 * dispatched by request code in onActivityResult, and showCachedTopic is moved onto the main
 * thread before the base version runs.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.AspectRatioFixImageView;
import com.velnotix.neighborhood.ui.view.GroupBuyingProductPanel;
import com.velnotix.neighborhood.ui.view.IllustratedContentView;
import com.velnotix.neighborhood.ui.view.PictureViewer;
import com.velnotix.neighborhood.ui.view.RoundedNetworkImageView;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;
import com.velnotix.neighborhood.ui.view.TopicRebateView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

/**
 * Topic detail screen. The preferences are created before super.onCreate, and views are bound once
 * the layout is set.
 */
public final class TopicDetailActivity_ extends TopicDetailBaseActivity implements HasViews, OnViewChangedListener {

    /**
     * This is a per-instance notifier. Only listeners registered while it is the current static
     * notifier, inside onCreate, receive its notifyViewChanged calls.
     */
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before initPresenter, because registerOnViewChangedListener adds to
        // whichever notifier is current. Registering earlier would attach this activity to the
        // previous notifier, and onViewChanged would never fire for this layout.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        // Runs before super.onCreate, so the preferences and the topic exist by the time the base
        // class creates itself.
        initPresenter(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restored right after the base onCreate, so the static notifier is not left pointing at
        // this activity's instance.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This call triggers onViewChanged synchronously through the overridden setContentView, so
        // every bound field and initViews are ready when onCreate returns.
        setContentView(R.layout.activity_topic_detail);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the base class has installed the content, so findViewById
        // in onViewChanged sees the new hierarchy. Replacing the content again rebinds every field
        // and reattaches the listeners.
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
        // The cast is unchecked. A view whose class does not match the field's type fails with
        // ClassCastException at the cast in onViewChanged, and an id absent from the layout yields
        // null.
        return ((T) findViewById(id));
    }

    private void initPresenter(Bundle savedInstanceState) {
        // The preferences are a UserPrefs built on this activity, and are assigned before any view
        // work.
        this.preferences = new UserPrefs(this);
        // Registration has to happen while viewChangedNotifier_ is current, which is why it sits
        // inside initPresenter between the two replaceNotifier calls.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before any content view is set; it only reads the topic from the intent.
        initFromIntent();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every lookup is cast to the field's declared type. The field names do not always follow
        // the ids: for example, contentTabContainer comes from flContentTab and
        // lotteryRulesResumeButton from tvLotteryRule.
        clRoot = (CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot);
        toolbarTopicDetail = (Toolbar) hasViews.internalFindViewById(R.id.toolbarTopicDetail);
        cbLike = (CheckBox) hasViews.internalFindViewById(R.id.cbLike);
        tvLikeQuantity = (TextView) hasViews.internalFindViewById(R.id.tvLikeQuantity);
        flTopContentTab = (FrameLayout) hasViews.internalFindViewById(R.id.flTopContentTab);
        svTopic = (ScrollView) hasViews.internalFindViewById(R.id.svTopic);
        llTopic = (LinearLayout) hasViews.internalFindViewById(R.id.llTopic);
        rlStateBar = (RelativeLayout) hasViews.internalFindViewById(R.id.rlStateBar);
        tvStateMessage = (TextView) hasViews.internalFindViewById(R.id.tvStateMessage);
        btnFunction = (Button) hasViews.internalFindViewById(R.id.btnFunction);
        // The banner is clickable, unlike ivTopicLottery below, which gets no listener here.
        nivBanner = (AspectRatioFixImageView) hasViews.internalFindViewById(R.id.nivBanner);
        tvTopicTitle = (TextView) hasViews.internalFindViewById(R.id.tvTopicTitle);
        // The stub itself is kept here. The panel it stands for exists in the hierarchy only after
        // the stub is inflated.
        vsTopicInfoPanel = (ViewStub) hasViews.internalFindViewById(R.id.vsTopicInfoPanel);
        spaceTopic = (Space) hasViews.internalFindViewById(R.id.spaceTopic);
        llIntroduction = (LinearLayout) hasViews.internalFindViewById(R.id.llIntroduction);
        tvIntroductionTitle = (TextView) hasViews.internalFindViewById(R.id.tvIntroductionTitle);
        illustratedContentViewIntroduction = (IllustratedContentView) hasViews.internalFindViewById(R.id.illustratedContentViewIntroduction);
        tvIntroductionRefundTitle = (TextView) hasViews.internalFindViewById(R.id.tvIntroductionRefundTitle);
        tvIntroductionRefund = (TextView) hasViews.internalFindViewById(R.id.tvIntroductionRefund);
        rlTopicLottery = (RelativeLayout) hasViews.internalFindViewById(R.id.rlTopicLottery);
        ivTopicLottery = (ImageView) hasViews.internalFindViewById(R.id.ivTopicLottery);
        spaceTopicLotteryPrize = (Space) hasViews.internalFindViewById(R.id.spaceTopicLotteryPrize);
        tvLotteryPrize = (TextView) hasViews.internalFindViewById(R.id.tvLotteryPrize);
        nivLotteryWinnerAvatar = (RoundedNetworkImageView) hasViews.internalFindViewById(R.id.nivLotteryWinnerAvatar);
        tvLotteryWinnerName = (TextView) hasViews.internalFindViewById(R.id.tvLotteryWinnerName);
        tvLotteryWinnerInfo = (TextView) hasViews.internalFindViewById(R.id.tvLotteryWinnerInfo);
        tvLotteryParticipantQuantity = (TextView) hasViews.internalFindViewById(R.id.tvLotteryParticipantQuantity);
        // btnLottery is bound here but gets no click listener in this method.
        btnLottery = (Button) hasViews.internalFindViewById(R.id.btnLottery);
        llVote = (LinearLayout) hasViews.internalFindViewById(R.id.llVote);
        topicRebateView = (TopicRebateView) hasViews.internalFindViewById(R.id.topicRebateView);
        contentTabContainer = (FrameLayout) hasViews.internalFindViewById(R.id.flContentTab);
        tlTopicContent = (TabLayout) hasViews.internalFindViewById(R.id.tlTopicContent);
        llFullIntroduction = (LinearLayout) hasViews.internalFindViewById(R.id.llFullIntroduction);
        illustratedContentViewContent = (IllustratedContentView) hasViews.internalFindViewById(R.id.illustratedContentViewContent);
        tvLocationTitle = (TextView) hasViews.internalFindViewById(R.id.tvLocationTitle);
        illustratedContentViewLocation = (IllustratedContentView) hasViews.internalFindViewById(R.id.illustratedContentViewLocation);
        tvRulesTitle = (TextView) hasViews.internalFindViewById(R.id.tvRulesTitle);
        illustratedContentViewRules = (IllustratedContentView) hasViews.internalFindViewById(R.id.illustratedContentViewRules);
        llFeeExplanation = (LinearLayout) hasViews.internalFindViewById(R.id.llFeeExplanation);
        tvFeeExplanationTitle = (TextView) hasViews.internalFindViewById(R.id.tvFeeExplanationTitle);
        tvFeeExplanation = (TextView) hasViews.internalFindViewById(R.id.tvFeeExplanation);
        tvRefundTitle = (TextView) hasViews.internalFindViewById(R.id.tvRefundTitle);
        tvRefund = (TextView) hasViews.internalFindViewById(R.id.tvRefund);
        tvCommentLabel = (TextView) hasViews.internalFindViewById(R.id.tvCommentLabel);
        llComment = (LinearLayout) hasViews.internalFindViewById(R.id.llComment);
        tvEmptyCommentHint = (TextView) hasViews.internalFindViewById(R.id.tvEmptyCommentHint);
        tvCommentReachEndHint = (TextView) hasViews.internalFindViewById(R.id.tvCommentReachEndHint);
        btnLoadMore = (Button) hasViews.internalFindViewById(R.id.btnLoadMore);
        pbLoading = (ProgressBar) hasViews.internalFindViewById(R.id.pbLoading);
        rlAction = (RelativeLayout) hasViews.internalFindViewById(R.id.rlAction);
        // btnReParticipate and btnParticipate are separate buttons, bound below to
        // onReParticipateClick and onParticipateClick respectively.
        btnReParticipate = (Button) hasViews.internalFindViewById(R.id.btnReParticipate);
        groupBuyingProductPanel = (GroupBuyingProductPanel) hasViews.internalFindViewById(R.id.groupBuyingProductPanel);
        btnComment = (Button) hasViews.internalFindViewById(R.id.btnComment);
        btnParticipate = (Button) hasViews.internalFindViewById(R.id.btnParticipate);
        ivDim = (ImageView) hasViews.internalFindViewById(R.id.ivDim);
        rlComment = (RelativeLayout) hasViews.internalFindViewById(R.id.rlComment);
        etComment = (EditText) hasViews.internalFindViewById(R.id.etComment);
        // btnSend is a separate view from btnComment. The two lead to different handlers,
        // sendComment and onCommentButtonClick.
        btnSend = (Button) hasViews.internalFindViewById(R.id.btnSend);
        rlQuotation = (RelativeLayout) hasViews.internalFindViewById(R.id.rlQuotation);
        nivQuotationAvatar = (NetworkImageView) hasViews.internalFindViewById(R.id.nivQuotationAvatar);
        tvQuotation = (TextView) hasViews.internalFindViewById(R.id.tvQuotation);
        pictureViewerTopic = (PictureViewer) hasViews.internalFindViewById(R.id.pictureViewerTopic);
        // specialIndicatorState is the last field bound. Everything after it is listener wiring
        // and the initViews call.
        specialIndicatorState = (SpecialIndicator) hasViews.internalFindViewById(R.id.specialIndicatorState);
        // This view is looked up only to attach a click handler and is not kept in a field.
        View lotteryRulesResumeButton = hasViews.internalFindViewById(R.id.tvLotteryRule);
        // Each listener is attached only when its view was found, so a layout without one of these
        // ids skips that handler instead of failing with NullPointerException.
        if (nivBanner != null) {
            nivBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBannerClick();
                }
            });
        }
        if (ivDim != null) {
            ivDim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dismissView receives ivDim itself as the clicked view.
                    dismissView(view);
                }
            });
        }
        // tvLotteryRule is handled through a plain View reference, so any view type with that id
        // works here.
        if (lotteryRulesResumeButton != null) {
            lotteryRulesResumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLotteryRulesClick();
                }
            });
        }
        // llVote is a layout container rather than a button, so the whole vote row acts as one
        // click target for onVoteClick.
        if (llVote != null) {
            llVote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onVoteClick();
                }
            });
        }
        if (btnLoadMore != null) {
            btnLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLoadMoreClick();
                }
            });
        }
        if (btnComment != null) {
            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Like dismissView, this handler receives the clicked view.
                    onCommentButtonClick(view);
                }
            });
        }
        if (btnParticipate != null) {
            btnParticipate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onParticipateClick();
                }
            });
        }
        if (btnReParticipate != null) {
            btnReParticipate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onReParticipateClick();
                }
            });
        }
        if (btnSend != null) {
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendComment();
                }
            });
        }
        // Called last, after all fields are assigned and every listener is attached, so initViews
        // can use any bound view.
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first; then the code-specific handler runs.
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1, 2 and 3 route to the deal, edit and lottery handlers. Any other code
        // is handled only by super. The codes must match those used when the activities are
        // started.
        switch (requestCode) {
            case 1:
                // Only resultCode is forwarded. The returned Intent data is not passed to any of
                // the three handlers.
                onDealResult(resultCode);
                break;
            case 2:
                onEditResult(resultCode);
                break;
            case 3:
                onParticipateResult(resultCode);
                break;
        }
    }

    // Runs the base implementation on the UI thread.
    @Override
    protected void showCachedTopic(final JsonObject data) {
        // The base method is wrapped in a Runnable and handed to UiThreadExecutor with zero delay,
        // so it runs on the main thread. Callers should not assume the cached topic is shown when
        // this method returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call is needed inside the anonymous Runnable. Calling
                // showCachedTopic unqualified would re-enter this override and post again without
                // end.
                TopicDetailActivity_.super.showCachedTopic(data);
            }
        }, 0L);
    }

}
