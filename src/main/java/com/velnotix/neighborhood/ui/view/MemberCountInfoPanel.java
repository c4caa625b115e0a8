/*
 * A TopicInfoPanel whose status line shows the sign-up count against the member count required. It
 * reads both numbers from the topic each time bindOwner runs.
 */
package com.velnotix.neighborhood.ui.view;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import com.google.gson.JsonObject;
import unnamed.Topic;

/**
 * Topic panel of an activity that needs a number of members: shows how many have signed up
 * against that requirement.
 */
public class MemberCountInfoPanel extends TopicInfoPanel {
    private TextView memberCountView;

    public MemberCountInfoPanel(Topic topic, ViewStub stub) {
        super(topic, stub);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_topic_status_info_panel;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        memberCountView = (TextView) root.findViewById(R.id.tvTopicStatus);
    }

    /**
     * Runs after the host has read count_sign_up and member_count_requirement into the topic.
     */
    @Override
    public void bindOwner(JsonObject topicDetail, boolean isFullScreen) {
        super.bindOwner(topicDetail, isFullScreen);
        // Always shown. It uses the same tvTopicStatus view as CountdownInfoPanel, which sometimes
        // hides it.
        memberCountView.setVisibility(View.VISIBLE);
        // Both numbers are passed to the format string in this order; for example, 3 signed up
        // with 10 required are given as 3, then 10.
        memberCountView.setText(context.getString(R.string.topic_detail_member_count,
                topic.signUpCount, topic.memberCountRequirement));
    }
}
