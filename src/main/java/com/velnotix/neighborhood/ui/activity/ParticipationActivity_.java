/*
 * Wraps the participation form. Before the base onCreate, it creates the preferences object and
 * calls loadTopicFromIntent. It then sets the layout, which fires the notifier, so onViewChanged
 * binds the fee, quantity, participant, payment and total widgets, wires the participate button to
 * onParticipate and calls setupViews. A result for request code 1 carries a ContactAddress back to
 * onParticipantInfoResult.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.QuantityPicker;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.ContactAddress;
import unnamed.UserPrefs;

public final class ParticipationActivity_
    extends ParticipationActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this instance's notifier makes the registration in init_ attach here. The
        // previous notifier is restored once the base onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_participation);
    }

    private void init_(Bundle savedInstanceState) {
        // prefs and the topic are set up before the base onCreate, so base code and setupViews can
        // both use them.
        prefs = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadTopicFromIntent();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each content change rebinds every form field, reattaches the click handler and reruns
        // setupViews.
        super.setContentView(layoutResID);
        viewNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarParticipation));
        contentLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llContent));
        feeLabel = ((TextView) hasViews.internalFindViewById(R.id.tvFeeLabel));
        feeText = ((TextView) hasViews.internalFindViewById(R.id.tvFee));
        quantityLabel = ((TextView) hasViews.internalFindViewById(R.id.tvParticipantQuantityLabel));
        quantityPicker = ((QuantityPicker) hasViews.internalFindViewById(R.id.quantityPickerParticipant));
        fullText = ((TextView) hasViews.internalFindViewById(R.id.tvFull));
        participantLabel = ((TextView) hasViews.internalFindViewById(R.id.tvParticipantLabel));
        participantLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llParticipant));
        paymentLabel = ((TextView) hasViews.internalFindViewById(R.id.tvPaymentLabel));
        paymentGroup = ((RadioGroup) hasViews.internalFindViewById(R.id.rgPayment));
        totalFeeLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llTotalFee));
        totalFeeText = ((TextView) hasViews.internalFindViewById(R.id.tvTotalFee));
        participateButton = ((Button) hasViews.internalFindViewById(R.id.btnParticipate));
        // The click handler is attached only if the button exists in the layout. setupViews still
        // runs either way.
        if (participateButton!= null) {
            participateButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onParticipate();
                }

            }
            );
        }
        // setupViews comes last, after every field and the click handler are in place.
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case  1 :
                // A null result intent, or one without extras, is replaced by an empty Bundle, so
                // the lookup yields null instead of throwing. For example, a null result intent
                // reaches onParticipantInfoResult(resultCode, null).
                Bundle extras_ = ((data!= null)&&(data.getExtras()!= null))?data.getExtras():new Bundle();
                // The value stored under participant_info is cast to ContactAddress. A parcelable
                // of another class under that key would throw ClassCastException here.
                onParticipantInfoResult(resultCode, ((ContactAddress) extras_.getParcelable("participant_info")));
                break;
        }
    }

}
