package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

/**
 * Binds the add-topic panel's buttons, the close click and the editor result onto
 * AddTopicPanelActivity.
 */
public final class AddTopicPanelActivity_ extends AddTopicPanelActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_add_topic_panel);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override

    public<T extends View> T internalFindViewById(int id) {

    
    return ((T) this.findViewById(id));

    }


    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.rlRoot));
        addActivityButton = ((Button) hasViews.internalFindViewById(R.id.btnAddActivity));
        addDiscountButton = ((Button) hasViews.internalFindViewById(R.id.btnAddDiscount));
        addSkillShowButton = ((Button) hasViews.internalFindViewById(R.id.btnAddSkillShow));
        addHeadlineButton = ((Button) hasViews.internalFindViewById(R.id.btnAddHeadline));
        addAssistanceButton = ((Button) hasViews.internalFindViewById(R.id.btnAddAssistance));
        addCommonActivityButton = ((Button) hasViews.internalFindViewById(R.id.btnAddCommonActivity));
        detailActivityLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llAddDetailActivity));
        detailActivityButton = ((Button) hasViews.internalFindViewById(R.id.btnAddDetailActivity));
        detailActivityExpertOnlyText = ((TextView) hasViews.internalFindViewById(R.id.tvAddDetailActivityExpertOnly));
        lightningDealLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llAddLightningDeal));
        lightningDealButton = ((Button) hasViews.internalFindViewById(R.id.btnAddLightningDeal));
        lightningDealExpertOnlyText = ((TextView) hasViews.internalFindViewById(R.id.tvAddLightningDealExpertOnly));
        groupBuyingLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llAddGroupBuying));
        groupBuyingButton = ((Button) hasViews.internalFindViewById(R.id.btnAddGroupBuying));
        groupBuyingExpertOnlyText = ((TextView) hasViews.internalFindViewById(R.id.tvAddGroupBuyingExpertOnly));
        backButton = ((ImageButton) hasViews.internalFindViewById(R.id.ibBack));
        closeButton = ((ImageButton) hasViews.internalFindViewById(R.id.ibClose));
        if (closeButton!= null) {
            closeButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AddTopicPanelActivity_.this.onCloseClicked();
                }

            }
            );
        }
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case  1 :
                AddTopicPanelActivity_.this.onEditorResult(resultCode);
                break;
        }
    }

}
