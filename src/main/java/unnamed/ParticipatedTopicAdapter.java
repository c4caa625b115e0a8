/*
 * Fills each row of a list of joined topics from a ParticipateActivity: image, title, time and
 * place, participant count, fee with its unit and a total, and, for subdivision type 5, a list of
 * product rows that can be expanded and collapsed. onBindViewHolder picks labels and units by
 * subdivisionType and builds product rows through createProductView. createProductView draws from
 * recycledViews, a pool shared by every row that recycleChildViews and the collapse handler
 * refill. The joined flag on the model holds a row's expanded state, so a row rebinds as it was
 * left. Binding near the end calls the load-more listener, and a row tap goes to the topic click
 * listener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

/**
 * 已参与的活动列表项适配器
 */
public class ParticipatedTopicAdapter extends RecyclerView.Adapter<ParticipatedTopicAdapter.ParticipatedTopicViewHolder> {
    /**
     * Backing list, held by reference; items are read on each bind, and the product switch writes
     * their joined flag, so the caller's list sees that change.
     */
    private List<ParticipateActivity> topics;
    /**
     * Product row views not attached to any container, reused by createProductView before it
     * inflates new ones; shared by all rows, so a view collapsed in one row can reappear in
     * another.
     */
    private LinkedList<View> recycledViews = new LinkedList<>();

    private OnTopicClickListener topicClickListener;
    private OnLoadMoreListener loadMoreListener;

    public ParticipatedTopicAdapter(List<ParticipateActivity> topics) {
        this.topics = topics;
    }

    @Override
    public ParticipatedTopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ParticipatedTopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_participated_topic_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final ParticipatedTopicViewHolder holder, int position) {
        // The holder keeps the bound item so its click listener reports the topic now shown, not
        // the one the holder was created for.
        holder.topic = topics.get(position);
        final Context context = holder.timeView.getContext();

        // The picture is hidden entirely when there is no image URL; otherwise NetworkImageView
        // loads it through the shared image loader and shows the placeholder set in the holder
        // until it arrives.
        if (TextUtils.isEmpty(holder.topic.image)) {
            holder.pictureView.setVisibility(View.GONE);
        } else {
            holder.pictureView.setVisibility(View.VISIBLE);
            holder.pictureView.setImageUrl(holder.topic.image, VolleyManager.getInstance(context).getImageLoader());
        }

        holder.titleView.setText(holder.topic.title);
        // Only types 1 and 2 show time and place, and each is hidden on its own when missing; the
        // time line needs both ends, so a fromTime with no toTime hides it.
        if (holder.topic.subdivisionType == 2 || holder.topic.subdivisionType == 1) {
            if (TextUtils.isEmpty(holder.topic.fromTime) || TextUtils.isEmpty(holder.topic.toTime)) {
                holder.activityTimeView.setVisibility(View.GONE);
            } else {
                holder.activityTimeView.setVisibility(View.VISIBLE);
                holder.activityTimeView.setText(context.getString(R.string.participated_topic_activity_time, holder.topic.fromTime, holder.topic.toTime));
            }

            if (TextUtils.isEmpty(holder.topic.location)) {
                holder.locationView.setVisibility(View.GONE);
            } else {
                holder.locationView.setVisibility(View.VISIBLE);
                holder.locationView.setText(holder.topic.location);
            }
        } else {
            holder.activityTimeView.setVisibility(View.GONE);
            holder.locationView.setVisibility(View.GONE);
        }

        holder.participantQuantityView.setText(String.valueOf(holder.topic.signUpCount));

        // A fee counts as absent when it is empty or numerically zero, so "0" and "0.00" both hide
        // the fee and its unit, while "12.5" shows both; a string that is not a decimal number
        // makes the BigDecimal constructor throw.
        boolean hideFees = TextUtils.isEmpty(holder.topic.fee) || new BigDecimal(holder.topic.fee).compareTo(BigDecimal.ZERO) == 0;
        holder.feeView.setVisibility(hideFees ? View.GONE : View.VISIBLE);
        holder.feeUnitView.setVisibility(hideFees ? View.GONE : View.VISIBLE);

        if (!hideFees) {
            holder.feeView.setText(holder.topic.fee);
        }

        // Label, time prefix and units follow the type: types 1 and 2 count participants, every
        // other type counts products, and the fee unit is built from that same unit string; a type
        // 3 row, for example, gets the lightning-deal label and product units.
        switch (holder.topic.subdivisionType) {
            case 1:
            case 2:
                holder.participationLabelView.setText(R.string.participated_topic_activity_participation_label);
                holder.timeView.setText(context.getString(R.string.participated_topic_time, context.getString(R.string.participated_topic_activity_participation_label), holder.topic.participateTime));
                holder.participantQuantityUnitView.setText(R.string.participated_topic_participant_quantity_unit);

                if (!hideFees) {
                    holder.feeUnitView.setText(context.getString(R.string.participated_topic_fee_unit, context.getString(R.string.participated_topic_participant_quantity_unit)));
                }

                break;
            case 3:
                holder.participationLabelView.setText(R.string.participated_topic_lightning_deal_participation_label);
                holder.timeView.setText(context.getString(R.string.participated_topic_time, context.getString(R.string.participated_topic_lightning_deal_participation_label), holder.topic.participateTime));
                holder.participantQuantityUnitView.setText(R.string.participated_topic_product_quantity_unit);

                if (!hideFees) {
                    holder.feeUnitView.setText(context.getString(R.string.participated_topic_fee_unit, context.getString(R.string.participated_topic_product_quantity_unit)));
                }

                break;
            case 4:
            case 5:
                holder.participationLabelView.setText(R.string.participated_topic_group_buying_participation_label);
                holder.timeView.setText(context.getString(R.string.participated_topic_time, context.getString(R.string.participated_topic_group_buying_participation_label), holder.topic.participateTime));
                holder.participantQuantityUnitView.setText(R.string.participated_topic_product_quantity_unit);

                if (!hideFees) {
                    holder.feeUnitView.setText(context.getString(R.string.participated_topic_fee_unit, context.getString(R.string.participated_topic_product_quantity_unit)));
                }

                break;
            // Unknown types take their label and time prefix from statusText.successText, so
            // statusText must be non-null for them.
            default:
                holder.participationLabelView.setText(holder.topic.statusText.successText);
                holder.timeView.setText(context.getString(R.string.participated_topic_time, holder.topic.statusText.successText, holder.topic.participateTime));
                holder.participantQuantityUnitView.setText(R.string.participated_topic_product_quantity_unit);

                if (!hideFees) {
                    holder.feeUnitView.setText(context.getString(R.string.participated_topic_fee_unit, context.getString(R.string.participated_topic_product_quantity_unit)));
                }

                break;
        }

        // Same zero test as the fee: an empty or zero total shows the free text; otherwise the
        // total string is placed into the formatted total.
        holder.totalFeeView.setText(TextUtils.isEmpty(holder.topic.totalFee) || new BigDecimal(holder.topic.totalFee).compareTo(BigDecimal.ZERO) == 0 ?
                context.getString(R.string.fee_free) :
                context.getString(R.string.participated_topic_total_fee, holder.topic.totalFee));

        // Only type 5 with a goods array lists products; every other row hides both container and
        // switch without removing children, so views from an earlier bind stay inside the hidden
        // container.
        if (holder.topic.subdivisionType == 5 && holder.topic.goods != null) {
            holder.productContainer.setVisibility(View.VISIBLE);
            // Old children go back to the pool before refilling, since the holder may have been
            // bound to another topic before.
            recycleChildViews(holder.productContainer);

            // Expanded rows (joined true) show every product, collapsed rows the first two; with 5
            // goods that is 5 or 2 views.
            for (int i = 0, length = holder.topic.joined ? holder.topic.goods.length : Math.min(holder.topic.goods.length, 2); i < length; ++i) {
                holder.productContainer.addView(createProductView(context, holder.productContainer, holder.topic.goods[i]));
            }

            // The switch appears only when there is something to hide, that is, more than two
            // products.
            holder.productSwitchButton.setVisibility(holder.topic.goods.length <= 2 ? View.GONE : View.VISIBLE);

            if (holder.productSwitchButton.getVisibility() == View.VISIBLE) {
                holder.productSwitchButton.setImageResource(holder.topic.joined ? R.drawable.ic_participated_topic_product_collapse : R.drawable.ic_participated_topic_product_expand);
                // Flips the stored expanded state and edits the container in place instead of
                // rebinding: expanding appends goods from index 2, and collapsing moves children
                // from the end down to index 2 into the pool. With 5 goods, collapsing removes
                // indices 4, 3 and 2, leaving 2.
                holder.productSwitchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.topic.joined = !holder.topic.joined;
                        holder.productSwitchButton.setImageResource(holder.topic.joined ? R.drawable.ic_participated_topic_product_collapse : R.drawable.ic_participated_topic_product_expand);

                        if (holder.topic.joined) {
                            for (int i = 2; i < holder.topic.goods.length; ++i) {
                                holder.productContainer.addView(createProductView(context, holder.productContainer, holder.topic.goods[i]));
                            }
                        } else {
                            for (int i = holder.productContainer.getChildCount() - 1; i >= 2; --i) {
                                recycledViews.add(holder.productContainer.getChildAt(i));
                                holder.productContainer.removeViewAt(i);
                            }
                        }
                    }
                });
            }
        } else {
            holder.productContainer.setVisibility(View.GONE);
            holder.productSwitchButton.setVisibility(View.GONE);
        }

        // Binding any of the last four positions calls for more data; with 20 items that is
        // positions 16 to 19, and each such bind calls the listener again, so repeated calls reach
        // it.
        if (position >= getItemCount() - 4 && loadMoreListener != null) {
            loadMoreListener.onLoadMore();
        }
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    /**
     * Takes a pooled view when there is one, else inflates a new one, and always rewrites name,
     * fee and quantity so no text from a previous product remains.
     */
    private View createProductView(Context context, ViewGroup parent, Goods product) {
        View productView = recycledViews.pollFirst();

        if (productView == null) {
            productView = LayoutInflater.from(context).inflate(R.layout.item_participated_topic_product, parent, false);
        }

        ((TextView) productView.findViewById(R.id.tvProduct)).setText(product.name);
        ((TextView) productView.findViewById(R.id.tvFee)).setText(product.fee);
        ((TextView) productView.findViewById(R.id.tvQuantity)).setText(context.getString(R.string.participated_topic_product_quantity, product.quantity));

        return productView;
    }

    /**
     * Every child goes into the pool first and is then removed in one step; the count is read
     * once, which holds because nothing is removed inside the loop.
     */
    private void recycleChildViews(ViewGroup viewGroup) {
        for (int i = 0, count = viewGroup.getChildCount(); i < count; ++i) {
            recycledViews.add(viewGroup.getChildAt(i));
        }

        viewGroup.removeAllViews();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setTopicClickListener(OnTopicClickListener topicClickListener) {
        this.topicClickListener = topicClickListener;
    }

    class ParticipatedTopicViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        NetworkImageView pictureView;
        TextView titleView;
        TextView activityTimeView;
        TextView locationView;
        TextView participationLabelView;
        TextView participantQuantityView;
        TextView participantQuantityUnitView;
        TextView feeView;
        TextView feeUnitView;
        TextView totalFeeView;
        LinearLayout productContainer;
        ImageButton productSwitchButton;

        ParticipatedTopicViewHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.tvTime);
            pictureView = (NetworkImageView) itemView.findViewById(R.id.nivPicture);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            activityTimeView = (TextView) itemView.findViewById(R.id.tvActivityTime);
            locationView = (TextView) itemView.findViewById(R.id.tvActivityLocation);
            participationLabelView = (TextView) itemView.findViewById(R.id.tvParticipationLabel);
            participantQuantityView = (TextView) itemView.findViewById(R.id.tvParticipantQuantity);
            participantQuantityUnitView = (TextView) itemView.findViewById(R.id.tvParticipantQuantityUnit);
            feeView = (TextView) itemView.findViewById(R.id.tvFee);
            feeUnitView = (TextView) itemView.findViewById(R.id.tvFeeUnit);
            totalFeeView = (TextView) itemView.findViewById(R.id.tvTotalFee);
            productContainer = (LinearLayout) itemView.findViewById(R.id.llProduct);
            productSwitchButton = (ImageButton) itemView.findViewById(R.id.ibProductSwitch);

            pictureView.setDefaultImageResId(R.drawable.bg_picture_placeholder);

            // A tap reports the bound topic; nothing happens before the first bind, and a topic
            // click listener must be set by then since it is called without a null check.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (topic != null) {
                        topicClickListener.onTopicClick(topic);
                    }
                }
            });
        }

        /**
         * Set on each bind and read by the click handler above.
         */
        ParticipateActivity topic;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnTopicClickListener {
        void onTopicClick(ParticipateActivity topic);
    }
}
