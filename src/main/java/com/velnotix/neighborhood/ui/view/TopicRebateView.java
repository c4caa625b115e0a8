/*
 * Card for a rebate offer, inflated from a layout and hidden until bindRebate receives a JSON
 * object. Binding fills the image, title and text from that object. It also sets the button to
 * open ShareableBrowserActivity on the share URL with the content id, then notify an optional
 * listener with the same object and id. A node that is not an object hides the card again.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.ShareableBrowserActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import unnamed.VolleyManager;

public class TopicRebateView extends FrameLayout {
    private NetworkCompatImageView rebateImage;
    private TextView titleView;
    private TextView introView;
    private Button rebateButton;

    private RebateClickListener rebateClickListener;

    public TopicRebateView(Context context) {
        super(context);
        init(context, null);
    }

    public TopicRebateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TopicRebateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public TopicRebateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_topic_rebate, this);

        rebateImage = (NetworkCompatImageView) findViewById(R.id.nivRebate);
        titleView = (TextView) findViewById(R.id.tvRebateTitle);
        introView = (TextView) findViewById(R.id.tvRebateIntroduction);
        rebateButton = (Button) findViewById(R.id.btnRebate);

        // Hidden from the start so the card appears only after a successful bind.
        setVisibility(View.GONE);
    }

    public void bindRebate(JsonElement node, final int contentId) {
        // A JSON null, array or primitive goes to the else branch and hides the card.
        if (node.isJsonObject()) {
            final JsonObject rebate = node.getAsJsonObject();
            setVisibility(View.VISIBLE);

            // Expects the members icon, title, content and share_url, each read as a string.
            rebateImage.setImageUrl(rebate.get("icon").getAsString(),
                    VolleyManager.getInstance(getContext()).getImageLoader());
            titleView.setText(rebate.get("title").getAsString());
            introView.setText(rebate.get("content").getAsString());
            // Read at bind time into a final local so the click handler uses this bind's URL;
            // rebinding replaces the click listener.
            final String shareUrl = rebate.get("share_url").getAsString();
            rebateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ShareableBrowserActivity.class);
                    intent.putExtra("url", shareUrl);
                    // The action type and content id travel as extras for the browser activity to
                    // read.
                    intent.putExtra("action_type", 3);
                    intent.putExtra("content_id", contentId);
                    getContext().startActivity(intent);

                    // The listener runs after the activity is started and receives the content id
                    // as its receiptId argument.
                    if (rebateClickListener != null) {
                        rebateClickListener.onRebateClick(TopicRebateView.this, rebate, contentId);
                    }
                }
            });
        } else {
            setVisibility(View.GONE);
        }
    }

    public void setOnRebateClickListener(RebateClickListener rebateClickListener) {
        this.rebateClickListener = rebateClickListener;
    }

    public interface RebateClickListener {
        void onRebateClick(TopicRebateView view, JsonObject rebate, int receiptId);
    }
}
