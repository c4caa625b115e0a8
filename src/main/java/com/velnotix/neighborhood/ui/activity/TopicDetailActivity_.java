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

import unnamed.TopicDetailData;
import unnamed.UserPrefs;

/**
 * Topic detail screen. The presenter is created before super.onCreate, and views are bound once
 * the layout is set.
 */
public final class TopicDetailActivity_ extends TopicDetailBaseActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        // Runs before super.onCreate, so the presenter exists and initViews has already run by the
        // time the base class creates itself.
        initPresenter(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_topic_detail);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    private void initPresenter(Bundle savedInstanceState) {
        // The presenter is a UserPrefs built on this activity, and is assigned before any view
        // work.
        this.presenter = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before any content view is set, so the view fields bound in onViewChanged are still
        // null here.
        initViews();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is null if the id is missing from the layout. Listeners below are attached
        // only to views that were found.
        root = (CoordinatorLayout) hasViews.findViewById(R.id.clRoot);
        toolbar = (Toolbar) hasViews.findViewById(R.id.toolbarTopicDetail);
        likeCheckBox = (CheckBox) hasViews.findViewById(R.id.cbLike);
        likeQuantityText = (TextView) hasViews.findViewById(R.id.tvLikeQuantity);
        contentTabBackground = (FrameLayout) hasViews.findViewById(R.id.flTopContentTab);
        scrollView = (ScrollView) hasViews.findViewById(R.id.svTopic);
        topicLayout = (LinearLayout) hasViews.findViewById(R.id.llTopic);
        stateBar = (RelativeLayout) hasViews.findViewById(R.id.rlStateBar);
        stateMessageText = (TextView) hasViews.findViewById(R.id.tvStateMessage);
        stateButton = (Button) hasViews.findViewById(R.id.btnFunction);
        // The banner is clickable, unlike lotteryBanner below, which gets no listener here.
        banner = (AspectRatioFixImageView) hasViews.findViewById(R.id.nivBanner);
        topicTitleText = (TextView) hasViews.findViewById(R.id.tvTopicTitle);
        topicInfoPanelStub = (ViewStub) hasViews.findViewById(R.id.vsTopicInfoPanel);
        topicSpace = (Space) hasViews.findViewById(R.id.spaceTopic);
        introductionLayout = (LinearLayout) hasViews.findViewById(R.id.llIntroduction);
        introductionTitleText = (TextView) hasViews.findViewById(R.id.tvIntroductionTitle);
        introductionContent = (IllustratedContentView) hasViews.findViewById(R.id.illustratedContentViewIntroduction);
        introductionRefundTitleText = (TextView) hasViews.findViewById(R.id.tvIntroductionRefundTitle);
        introductionRefundText = (TextView) hasViews.findViewById(R.id.tvIntroductionRefund);
        lotteryLayout = (RelativeLayout) hasViews.findViewById(R.id.rlTopicLottery);
        lotteryBanner = (ImageView) hasViews.findViewById(R.id.ivTopicLottery);
        lotteryPrizeInfoTable = (Space) hasViews.findViewById(R.id.spaceTopicLotteryPrize);
        lotteryPrizeText = (TextView) hasViews.findViewById(R.id.tvLotteryPrize);
        winnerAvatar = (RoundedNetworkImageView) hasViews.findViewById(R.id.nivLotteryWinnerAvatar);
        winnerNicknameText = (TextView) hasViews.findViewById(R.id.tvLotteryWinnerName);
        winnerInfo = (TextView) hasViews.findViewById(R.id.tvLotteryWinnerInfo);
        participatorCountText = (TextView) hasViews.findViewById(R.id.tvLotteryParticipantQuantity);
        chooseLotteryButton = (Button) hasViews.findViewById(R.id.btnLottery);
        voteLayout = (LinearLayout) hasViews.findViewById(R.id.llVote);
        rebateLayout = (TopicRebateView) hasViews.findViewById(R.id.topicRebateView);
        tabTopContentLayout = (FrameLayout) hasViews.findViewById(R.id.flContentTab);
        tabLayout = (TabLayout) hasViews.findViewById(R.id.tlTopicContent);
        contentLayout = (LinearLayout) hasViews.findViewById(R.id.llFullIntroduction);
        fullIntroduction = (IllustratedContentView) hasViews.findViewById(R.id.illustratedContentViewContent);
        locationTitleText = (TextView) hasViews.findViewById(R.id.tvLocationTitle);
        locationContentView = (IllustratedContentView) hasViews.findViewById(R.id.illustratedContentViewLocation);
        rulesTitleText = (TextView) hasViews.findViewById(R.id.tvRulesTitle);
        rulesContentView = (IllustratedContentView) hasViews.findViewById(R.id.illustratedContentViewRules);
        feeExplanationLayout = (LinearLayout) hasViews.findViewById(R.id.llFeeExplanation);
        feeExplanationTitleText = (TextView) hasViews.findViewById(R.id.tvFeeExplanationTitle);
        feeExplanationText = (TextView) hasViews.findViewById(R.id.tvFeeExplanation);
        refundTitleText = (TextView) hasViews.findViewById(R.id.tvRefundTitle);
        refundText = (TextView) hasViews.findViewById(R.id.tvRefund);
        commentLabelText = (TextView) hasViews.findViewById(R.id.tvCommentLabel);
        commentsLayout = (LinearLayout) hasViews.findViewById(R.id.llComment);
        emptyCommentContent = (TextView) hasViews.findViewById(R.id.tvEmptyCommentHint);
        showEndHint = (TextView) hasViews.findViewById(R.id.tvCommentReachEndHint);
        showMoreButton = (Button) hasViews.findViewById(R.id.btnLoadMore);
        loadingBar = (ProgressBar) hasViews.findViewById(R.id.pbLoading);
        stateMachineLayout = (RelativeLayout) hasViews.findViewById(R.id.rlAction);
        restartButton = (Button) hasViews.findViewById(R.id.btnReParticipate);
        groupBuyingProductPanel = (GroupBuyingProductPanel) hasViews.findViewById(R.id.groupBuyingProductPanel);
        commentButton = (Button) hasViews.findViewById(R.id.btnComment);
        participateButton = (Button) hasViews.findViewById(R.id.btnParticipate);
        maskImageView = (ImageView) hasViews.findViewById(R.id.ivDim);
        inputPanel = (RelativeLayout) hasViews.findViewById(R.id.rlComment);
        commentEditText = (EditText) hasViews.findViewById(R.id.etComment);
        // btnSend is a separate view from commentButton (btnComment). The two lead to different
        // handlers, onSendClick and onCommentClick.
        commentButton_ = (Button) hasViews.findViewById(R.id.btnSend);
        replyLayout = (RelativeLayout) hasViews.findViewById(R.id.rlQuotation);
        replierAvatar = (NetworkImageView) hasViews.findViewById(R.id.nivQuotationAvatar);
        replierContent = (TextView) hasViews.findViewById(R.id.tvQuotation);
        pictureViewer = (PictureViewer) hasViews.findViewById(R.id.pictureViewerTopic);
        specialIndicator = (SpecialIndicator) hasViews.findViewById(R.id.specialIndicatorState);
        // These two views are looked up only to attach click handlers and are not kept in fields.
        View lotteryRulesResumeButton = hasViews.findViewById(R.id.btnLotteryRules);
        View voteTransitionButton = hasViews.findViewById(R.id.btnVote);
        if (banner != null) {
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBannerClick();
                }
            });
        }
        if (pictureViewer != null) {
            pictureViewer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the clicked view through, unlike most handlers here, which take no
                    // argument.
                    onPictureClick(view);
                }
            });
        }
        if (lotteryRulesResumeButton != null) {
            lotteryRulesResumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLotteryRulesClick();
                }
            });
        }
        if (voteTransitionButton != null) {
            voteTransitionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onVoteClick();
                }
            });
        }
        if (showMoreButton != null) {
            showMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLoadMoreClick();
                }
            });
        }
        if (commentButton != null) {
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Like onPictureClick, this handler receives the clicked view.
                    onCommentClick(view);
                }
            });
        }
        if (participateButton != null) {
            participateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onParticipateClick();
                }
            });
        }
        if (restartButton != null) {
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onReParticipateClick();
                }
            });
        }
        if (commentButton_ != null) {
            commentButton_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSendClick();
                }
            });
        }
        // Must stay last. It relies on every field and listener above being in place, and calling
        // it earlier would see null views.
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1, 2 and 3 route to the payment, comment and edit handlers. Any other code
        // is handled only by super. The codes must match those used when the activities are
        // started.
        switch (requestCode) {
            case 1:
                // Only the result code is forwarded; the returned Intent is dropped for all three
                // codes.
                onPaymentResult(resultCode);
                break;
            case 2:
                onCommentResult(resultCode);
                break;
            case 3:
                onEditResult(resultCode);
                break;
        }
    }

    // Runs the base implementation on the UI thread.
    @Override
    protected void loadOnUiThread(final TopicDetailData data) {
        // The base call is deferred into the Runnable, so this method may return before the base
        // implementation has run.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super targets TopicDetailBaseActivity from inside the anonymous
                // Runnable. A plain super here would refer to Object.
                TopicDetailActivity_.super.loadOnUiThread(data);
            }
        }, 0L);
    }

}
