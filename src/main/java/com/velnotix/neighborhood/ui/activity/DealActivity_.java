/*
 * Concrete subclass of DealActivity that reads the intent, sets the deal layout, and binds its
 * views. init_ runs readIntent before super.onCreate, so intent data is ready before any view
 * exists. Setting the layout fires the notifier, and onViewChanged then assigns every view field
 * and attaches the topic click handler. It calls initViews only after all of that, so initViews
 * can rely on both the intent data and the views.
 */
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
        // The notifier is swapped in only around init and super.onCreate. setContentView is called
        // after the restore but still fires, because it uses this instance's own notifier field
        // directly.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        this.setContentView(R.layout.activity_deal);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before the layout is set, so readIntent cannot touch any view field yet.
        this.readIntent();
    }

    /**
     * All three overloads notify. Whichever one is called rebinds every field and runs initViews
     * again.
     */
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

    /**
     * The cast is unchecked. A view of the wrong type throws ClassCastException at the assignment
     * in onViewChanged, not here.
     */
    public <T extends View> T internalFindViewById(int id) {
        return (T)this.findViewById(id);
    }

    /**
     * An id missing from the layout leaves its field null. Only llTopic is checked before use.
     */
    public void onViewChanged(HasViews hasViews) {
        this.toolbar = (Toolbar)hasViews.internalFindViewById(R.id.toolbarDeal);
        this.successText = (TextView)hasViews.internalFindViewById(R.id.tvSuccess);
        this.rebateView = (TopicRebateView)hasViews.internalFindViewById(R.id.topicRebateView);
        this.pictureView = (NetworkImageView)hasViews.internalFindViewById(R.id.nivPicture);
        this.titleText = (TextView)hasViews.internalFindViewById(R.id.tvTitle);
        this.timeText = (TextView)hasViews.internalFindViewById(R.id.tvTime);
        this.locationText = (TextView)hasViews.internalFindViewById(R.id.tvLocation);
        this.topicParticipantQuantityText = (TextView)hasViews.internalFindViewById(R.id.tvTopicParticipantQuantity);
        this.participationLabel = (TextView)hasViews.internalFindViewById(R.id.tvParticipationLabel);
        this.feeText = (TextView)hasViews.internalFindViewById(R.id.tvFee);
        this.specialPriceLabel = (TextView)hasViews.internalFindViewById(R.id.tvSpecialPriceLabel);
        this.specialPriceText = (TextView)hasViews.internalFindViewById(R.id.tvSpecialPrice);
        this.originalPriceText = (TextView)hasViews.internalFindViewById(R.id.tvOriginalPrice);
        this.priceText = (TextView)hasViews.internalFindViewById(R.id.tvPrice);
        this.participantQuantityLabel = (TextView)hasViews.internalFindViewById(R.id.tvParticipantQuantityLabel);
        this.participantQuantityText = (TextView)hasViews.internalFindViewById(R.id.tvParticipantQuantity);
        this.unitPriceText = (TextView)hasViews.internalFindViewById(R.id.tvUnitPrice);
        this.productLabel = (TextView)hasViews.internalFindViewById(R.id.tvProductLabel);
        this.productLayout = (LinearLayout)hasViews.internalFindViewById(R.id.llProduct);
        this.participantLayout = (LinearLayout)hasViews.internalFindViewById(R.id.llParticipant);
        this.followLayout = (RelativeLayout)hasViews.internalFindViewById(R.id.rlFollow);
        this.avatarView = (RoundedNetworkImageView)hasViews.internalFindViewById(R.id.nivAvatar);
        this.followText = (TextView)hasViews.internalFindViewById(R.id.tvFollow);
        this.followCheckBox = (CheckBox)hasViews.internalFindViewById(R.id.cbFollow);
        View view_llTopic = hasViews.internalFindViewById(R.id.llTopic);
        // Without this check, a layout that lacks llTopic would throw. With it, the layout simply
        // gets no topic click.
        if (view_llTopic != null) {
            view_llTopic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Routed through the outer instance so that the onTopicClick override on
                    // DealActivity handles the click.
                    DealActivity_.this.onTopicClick();
                }
            });
        }

        // Called last so that every field above is already assigned.
        this.initViews();
    }
}
