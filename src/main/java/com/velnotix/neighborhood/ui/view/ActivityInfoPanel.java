/*
 * Extends the topic info panel with an activity section: a time range, a location, a fee, and a
 * sign-up count with participant avatars. The superclass constructor inflates the stub with this
 * class's layout and calls bindViews, so the subclass view fields are filled before bindTopic or
 * bindOwner can run. bindTopic fills the time, location and fee rows from the Topic. bindOwner
 * reads the topic detail JSON to decide whether the location can be tapped, and to show the
 * participants.
 */
package com.velnotix.neighborhood.ui.view;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.ParticipantActivity_;
import com.velnotix.neighborhood.ui.activity.TopicActivityLocationActivity_;

import java.math.BigDecimal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import unnamed.Participant;
import unnamed.Topic;

/**
 * The view fields below are assigned in bindViews, which runs inside the superclass constructor. A
 * field initializer here would run after that and overwrite what bindViews set, so these fields
 * must stay without initializers.
 */
public class ActivityInfoPanel extends TopicInfoPanel {
    private LinearLayout activityInfoLayout;

    private RelativeLayout timeLayout;
    private TextView timeView2;

    private RelativeLayout locationLayout;
    private TextView locationView;

    private RelativeLayout feeLayout;
    private TextView feeView;
    private TextView feeUnitView;

    private LinearLayout participantLayout;
    private TextView participantCountView;
    private ParticipantView participantView;

    public ActivityInfoPanel(Topic topic, ViewStub stub) {
        super(topic, stub);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_topic_detail_info_panel;
    }

    @Override
    protected void bindViews(View root) {
        // Calling super first binds the shared avatar, name and follow views as well.
        super.bindViews(root);

        activityInfoLayout = (LinearLayout) root.findViewById(R.id.llActivityInfo);

        timeLayout = (RelativeLayout) root.findViewById(R.id.rlActivityTime);
        timeView2 = (TextView) root.findViewById(R.id.tvActivityTime);

        locationLayout = (RelativeLayout) root.findViewById(R.id.rlActivityLocation);
        locationView = (TextView) root.findViewById(R.id.tvActivityLocation);


        feeLayout = (RelativeLayout) root.findViewById(R.id.rlActivityFee);
        feeView = (TextView) root.findViewById(R.id.tvActivityFee);
        feeUnitView = (TextView) root.findViewById(R.id.tvActivityFeeUnit);

        participantLayout = (LinearLayout) root.findViewById(R.id.llParticipant);
        participantCountView = (TextView) root.findViewById(R.id.tvParticipantQuantity);
        participantView = (ParticipantView) root.findViewById(R.id.participantView);
        participantView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // topic is read at tap time, so the extra carries the topic most recently passed
                // to bindTopic rather than the one given at construction.
                context.startActivity(new Intent(context, ParticipantActivity_.class).putExtra("topic", topic));
            }
        });
    }

    @Override
    public void bindTopic(Topic data) {
        super.bindTopic(data);
        // Time counts only when both ends are present; a start without an end hides the time row.
        boolean hasTime = !TextUtils.isEmpty(data.fromTime) && !TextUtils.isEmpty(data.toTime);
        boolean hasLocation = !TextUtils.isEmpty(data.location);
        boolean hasFee = !TextUtils.isEmpty(data.fee);
        // When all three are missing the whole section is hidden, and the rows inside keep their
        // previous state.
        if (!hasTime && !hasLocation && !hasFee) {
            activityInfoLayout.setVisibility(View.GONE);
        } else {
            activityInfoLayout.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(hasTime ? View.VISIBLE : View.GONE);
            if (hasTime) {
                timeView2.setText(context.getString(R.string.topic_activity_time, data.fromTime, data.toTime));
            }
            locationLayout.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
            if (hasLocation) {
                locationView.setText(data.location);
            }
            feeLayout.setVisibility(hasFee ? View.VISIBLE : View.GONE);
            if (hasFee) {
                try {
                    // compareTo ignores scale, so "0", "0.0" and "0.00" all count as zero: the
                    // free label is shown and the unit is hidden. A fee such as "12.50" is shown
                    // as given, next to the unit.
                    if (new BigDecimal(0).compareTo(new BigDecimal(data.fee)) == 0) {
                        feeUnitView.setVisibility(View.GONE);
                        feeView.setText(R.string.fee_free);

                    } else {
                        feeUnitView.setVisibility(View.VISIBLE);
                        feeView.setText(data.fee);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void bindOwner(JsonObject topicDetail, boolean isFullScreen) {
        super.bindOwner(topicDetail, isFullScreen);
        // Both flags must be true for the location to get a trailing arrow and open the location
        // screen. Otherwise the arrow and the listener are cleared, so rebinding with other detail
        // leaves no old tap target. A missing key makes get return null, and this line then
        // throws.
        if (topicDetail.get("is_multi_community").getAsBoolean() && topicDetail.get("has_ownership").getAsBoolean()) {
            locationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next_dark_grey, 0);
            locationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, TopicActivityLocationActivity_.class).putExtra("topic_id", topic.topicId));
                }
            });
        } else {
            locationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            locationView.setOnClickListener(null);
        }
        bindParticipants(topicDetail);
    }

    @Override
    public boolean canShowFollow() {
        return true;
    }

    private void bindParticipants(JsonObject detail) {
        // The count and limit come from the detail JSON, not from the Topic. members is parsed
        // into Participant objects only when someone has signed up; otherwise the view is given
        // null.
        int participantCount = detail.get("count_sign_up").getAsInt();
        int maxCount = detail.get("max_sign_up").getAsInt();
        bindParticipantCount(participantCount, maxCount);
        if (participantCount > 0) {
            this.participantView.setVisibility(View.VISIBLE);
            this.participantView.setParticipants(new Gson().fromJson(detail.getAsJsonArray("members"), Participant[].class));
        } else {
            this.participantView.setVisibility(View.GONE);
            this.participantView.setParticipants(null);
        }
    }

    private void bindParticipantCount(int count, int maxCount) {
        // A positive maxCount is a limit and caps the shown count, so 12 sign-ups with a limit of
        // 10 show 10 of 10. A limit of 0 or less means no limit, and the count-only text is used.
        if (maxCount > 0 && count > maxCount) {
            count = maxCount;
        }
        // A count of zero or less hides the whole participant row.
        if (count > 0) {
            participantLayout.setVisibility(View.VISIBLE);

            if (maxCount > 0) {
                this.participantCountView.setText(context.getString(R.string.topic_detail_activity_participant_quantity, count, maxCount));
            } else {
                this.participantCountView.setText(context.getString(R.string.topic_detail_activity_participant_quantity_no_limit, count));
            }
        } else {
            participantLayout.setVisibility(View.GONE);
        }
    }
}
