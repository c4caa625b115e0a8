/*
 * Inflates a ViewStub into the header of a topic's owner: avatar, shop badge, name with an expert
 * tag, address, update time, and a follow button. The constructor calls getLayoutResId and
 * bindViews, which subclasses can override to change the layout and bind more views before the
 * first bindTopic. bindTopic fills the header from a Topic. bindOwner uses the topic detail JSON
 * to show or hide the follow button.
 */
package com.velnotix.neighborhood.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import unnamed.FocusUserManager;
import com.google.gson.JsonObject;
import unnamed.NeighborHomeOpener;
import unnamed.Topic;
import unnamed.VolleyManager;

public class TopicInfoPanel {
    protected View rootView;
    protected Topic topic;
    protected Context context;

    private RoundedNetworkImageView avatar;
    private ImageView shopBadge;
    private Button followButton;
    private TextView presenterName;
    private TextView presenterAddress;
    private TextView timeView;

    public TopicInfoPanel(Topic topic, ViewStub stub) {
        this.topic = topic;
        // The layout must be set before inflate, and a ViewStub inflates only once, so each stub
        // serves one panel.
        stub.setLayoutResource(getLayoutResId());
        this.rootView = stub.inflate();
        this.context = rootView.getContext();
        bindViews(rootView);
    }

    protected int getLayoutResId() {
        return R.layout.view_topic_info_panel;
    }

    protected void bindViews(View root) {
        avatar = (RoundedNetworkImageView) root.findViewById(R.id.nivAvatar);
        shopBadge = (ImageView) root.findViewById(R.id.ivBigShop);
        followButton = (Button) root.findViewById(R.id.btnFollow);
        presenterName = (TextView) root.findViewById(R.id.tvPresenter);
        presenterAddress = (TextView) root.findViewById(R.id.tvPresenterAddress);
        timeView = (TextView) root.findViewById(R.id.tvTime);

        this.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Asks for the opposite of the button's selected state. Only a successful result
                // updates the selected flag and the label, so a failure leaves the button as it
                // was.
                new FocusUserManager().setFocus(context, !v.isSelected(), topic.ownerId, new FocusUserManager.FocusCallback() {
                    @Override
                    public void onResult(boolean success, boolean focused) {
                        if (success) {
                            v.setSelected(focused);
                            ((Button) v).setText(focused ? R.string.topic_detail_followed_button : R.string.topic_detail_follow_button);
                        }
                    }
                });
            }
        });

        root.findViewById(R.id.btnPresenter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topic == null) {
                    return;
                }
                // Uses the ownerId of the current topic at tap time.
                new NeighborHomeOpener().openNeighborHome(context, topic.ownerId);
            }
        });
    }

    public void bindTopic(Topic topic) {
        this.topic = topic;
        avatar.setImageUrl(topic.headPic, VolleyManager.getInstance(context).getImageLoader());
        shopBadge.setVisibility(topic.ownerMultiStore ? View.VISIBLE : View.GONE);
        presenterName.setText(topic.nickname);

        // The expert tag shows only for a status of 3 when the owner is not multi-store; a
        // multi-store owner gets the shop badge instead.
        int drawableId = topic.ownerTatsujinStatus == 3 && !topic.ownerMultiStore ? R.drawable.ic_expert_tag : 0;

        presenterName.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        presenterAddress.setText(topic.address);
        timeView.setText(topic.updateTime);
    }

    public void bindOwner(JsonObject topicDetail, boolean isFullScreen) {
        JsonObject owner = topicDetail.getAsJsonObject("owner");
        // Visibility changes only when all three conditions hold: hidden if the owner is already
        // followed, shown if not. In every other case the button keeps its layout visibility. The
        // owner object must contain is_tatsujin, and focused when the branch runs.
        if (!isFullScreen && !topic.allowComment && owner.get("is_tatsujin").getAsBoolean()) {
            followButton.setVisibility(owner.get("focused").getAsBoolean() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The base panel returns false and ActivityInfoPanel returns true.
     */
    public boolean canShowFollow() {
        return false;
    }
}
