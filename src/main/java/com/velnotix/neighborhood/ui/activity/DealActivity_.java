package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.RoundedNetworkImageView;
import com.velnotix.neighborhood.ui.view.TopicRebateView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DealActivity_ extends DealActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DealActivity_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        this.setContentView(R.layout.activity_deal);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.readIntent();
    }

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view) {
        super.setContentView(view);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void onViewChanged(HasViews hasViews) {
        this.toolbar = (Toolbar)hasViews.findViewById(R.id.toolbarDeal);
        this.successText = (TextView)hasViews.findViewById(R.id.tvSuccess);
        this.rebateView = (TopicRebateView)hasViews.findViewById(R.id.topicRebateView);
        this.pictureView = (NetworkImageView)hasViews.findViewById(R.id.nivPicture);
        this.titleText = (TextView)hasViews.findViewById(R.id.tvTitle);
        this.timeText = (TextView)hasViews.findViewById(R.id.tvTime);
        this.locationText = (TextView)hasViews.findViewById(R.id.tvLocation);
        this.topicParticipantQuantityText = (TextView)hasViews.findViewById(R.id.tvTopicParticipantQuantity);
        this.participationLabel = (TextView)hasViews.findViewById(R.id.tvParticipationLabel);
        this.feeText = (TextView)hasViews.findViewById(R.id.tvFee);
        this.specialPriceLabel = (TextView)hasViews.findViewById(R.id.tvSpecialPriceLabel);
        this.specialPriceText = (TextView)hasViews.findViewById(R.id.tvSpecialPrice);
        this.originalPriceText = (TextView)hasViews.findViewById(R.id.tvOriginalPrice);
        this.priceText = (TextView)hasViews.findViewById(R.id.tvPrice);
        this.participantQuantityLabel = (TextView)hasViews.findViewById(R.id.tvParticipantQuantityLabel);
        this.participantQuantityText = (TextView)hasViews.findViewById(R.id.tvParticipantQuantity);
        this.unitPriceText = (TextView)hasViews.findViewById(R.id.tvUnitPrice);
        this.productLabel = (TextView)hasViews.findViewById(R.id.tvProductLabel);
        this.productLayout = (LinearLayout)hasViews.findViewById(R.id.llProduct);
        this.participantLayout = (LinearLayout)hasViews.findViewById(R.id.llParticipant);
        this.followLayout = (RelativeLayout)hasViews.findViewById(R.id.rlFollow);
        this.avatarView = (RoundedNetworkImageView)hasViews.findViewById(R.id.nivAvatar);
        this.followText = (TextView)hasViews.findViewById(R.id.tvFollow);
        this.followCheckBox = (CheckBox)hasViews.findViewById(R.id.cbFollow);
        View view_rlTopic = hasViews.findViewById(R.id.rlTopic);
        if (view_rlTopic != null) {
            view_rlTopic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DealActivity_.this.onTopicClick();
                }
            });
        }

        this.initViews();
    }
}
