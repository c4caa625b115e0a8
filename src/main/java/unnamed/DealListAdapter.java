/*
 * Lists a user's deal participations from a fixed array, one card per entry. Binding picks the
 * time label and quantity text from the deal's subdivision type, then rebuilds two nested lists of
 * inflated rows: one per product and one per participant. Tapping a card passes that card's deal
 * to the click listener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

public class DealListAdapter extends RecyclerView.Adapter<DealListAdapter.DealViewHolder> {
    /**
     * May be null, which yields an empty list.
     */
    private ParticipateDetail[] deals;
    private OnDealClickListener listener;

    public DealListAdapter(ParticipateDetail[] deals) {
        this.deals = deals;
    }

    public DealViewHolder createDealViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_deal_list, parent, false);
        return new DealViewHolder(view);
    }

    public void bindDealViewHolder(DealViewHolder holder, int position) {
        holder.deal = deals[position];
        Context context = holder.itemView.getContext();
        // Types 1 and 2 use activity wording, 3 uses lightning-deal wording, and 4 and 5 use
        // group-buying wording; each branch formats memberCount into the quantity text. Types
        // outside 1 to 5 set neither view.
        switch (holder.deal.subdivisionType) {
            case 1:
            case 2:
                holder.participationTimeLabel.setText(R.string.deal_list_item_activity_participation_time_label);
                holder.quantity.setText(context.getString(R.string.deal_list_item_activity_participant_quantity, holder.deal.memberCount));
                break;
            case 3:
                holder.participationTimeLabel.setText(R.string.deal_list_item_lightning_deal_participation_time_label);
                holder.quantity.setText(context.getString(R.string.deal_list_item_lightning_deal_product_quantity, holder.deal.memberCount));
                break;
            case 4:
            case 5:
                holder.participationTimeLabel.setText(R.string.deal_list_item_group_buying_participation_time_label);
                holder.quantity.setText(context.getString(R.string.deal_list_item_group_buying_product_quantity, holder.deal.memberCount));
                break;
        }
        holder.participationTime.setText(holder.deal.participateTime);
        // Cleared before refilling because holders are recycled; without this, rows from the
        // previous deal would stay and new ones would be appended after them.
        holder.productContainer.removeAllViews();
        // A null goods list leaves the product container empty; members are handled the same way
        // below.
        if (holder.deal.goods != null) {
            for (Goods goods : holder.deal.goods) {
                // Inflated against the container only to get its layout params; the row is
                // attached by the addView call below.
                View view = LayoutInflater.from(context).inflate(R.layout.item_deal_list_group_buying_product, holder.productContainer, false);
                ((TextView) view.findViewById(R.id.tvProduct)).setText(goods.name);
                ((TextView) view.findViewById(R.id.tvProductQuantity)).setText(context.getString(R.string.deal_list_item_product_quantity, goods.quantity));
                holder.productContainer.addView(view);
            }
        }

        holder.participantContainer.removeAllViews();
        if (holder.deal.members != null) {
            for (BaseModel member : holder.deal.members) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_deal_list_participant_fellow, holder.participantContainer, false);
                TextView tvName = (TextView) view.findViewById(R.id.tvName);
                TextView tvTel = (TextView) view.findViewById(R.id.tvTel);
                TextView tvIdentityCard = (TextView) view.findViewById(R.id.tvIdentityCard);
                TextView tvAddress = (TextView) view.findViewById(R.id.tvAddress);
                // Each participant row is freshly inflated, so a field is made visible only when
                // its value is non-empty and otherwise keeps the layout's default visibility.
                if (!TextUtils.isEmpty(member.name)) {
                    tvName.setText(member.name);
                    // With a name present the phone number is pushed to the end, across from the
                    // name; without one it sits at the start.
                    tvTel.setGravity(Gravity.END);
                    tvName.setVisibility(View.VISIBLE);
                } else {
                    tvTel.setGravity(Gravity.START);
                }
                if (!TextUtils.isEmpty(member.tel)) {
                    tvTel.setText(member.tel);
                    tvTel.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(member.identityCard)) {
                    tvIdentityCard.setText(member.identityCard);
                    tvIdentityCard.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(member.address)) {
                    tvAddress.setText(member.address);
                    tvAddress.setVisibility(View.VISIBLE);
                }
                holder.participantContainer.addView(view);
            }
        }
    }

    @Override
    public DealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDealViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DealViewHolder holder, int position) {
        bindDealViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return deals == null ? 0 : deals.length;
    }

    public void setOnDealClickListener(OnDealClickListener listener) {
        this.listener = listener;
    }

    public interface OnDealClickListener {
        void onDealClick(ParticipateDetail deal);
    }

    class DealViewHolder extends RecyclerView.ViewHolder {
        public TextView participationTimeLabel;
        public TextView participationTime;
        public TextView quantity;
        public LinearLayout productContainer;
        public LinearLayout participantContainer;

        /**
         * The deal last bound, read at click time, so the listener always gets the entry the card
         * currently shows.
         */
        public ParticipateDetail deal;

        public DealViewHolder(View itemView) {
            super(itemView);

            participationTimeLabel = (TextView) itemView.findViewById(R.id.tvParticipationTimeLabel);
            participationTime = (TextView) itemView.findViewById(R.id.tvParticipationTime);
            quantity = (TextView) itemView.findViewById(R.id.tvQuantity);
            productContainer = (LinearLayout) itemView.findViewById(R.id.llProduct);
            participantContainer = (LinearLayout) itemView.findViewById(R.id.llParticipant);

            // Set once per holder; it stays correct across rebinds because it reads the deal field
            // rather than a captured value.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDealClick(deal);
                    }
                }
            });
        }
    }
}
