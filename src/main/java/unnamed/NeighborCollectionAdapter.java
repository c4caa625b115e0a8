/*
 * Shows neighbours' collection cards with avatar, status, level title, counts, address and time,
 * each with a chat button and a take button. Chat starts a chat screen directly from the card's
 * data. Take is handed to an OnTakeListener that the owner sets through setListener, so the
 * adapter itself decides nothing about taking. Both button listeners are built once per holder and
 * act on the item stored by the latest bind. The item list is the caller's own, read on every bind
 * and count.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.ChatActivity_;

import java.util.List;

public class NeighborCollectionAdapter extends RecyclerView.Adapter<NeighborCollectionAdapter.CollectionViewHolder> {

	/**
	 * Callback for the take button, receiving the pressed view and the bound item.
	 */
	public interface OnTakeListener {

		void onTake(View view, CollectionItem item);
	}

	class CollectionViewHolder extends RecyclerView.ViewHolder {

		public CollectionItem item;
		public NetworkImageView avatar;
		public TextView nameView;
		public TextView collectQuantityView;
		public TextView titleView;
		public TextView historyQuantityView;
		public ImageView statusIcon;
		public TextView addressView;
		public TextView timeView;
		public Button chatButton;
		public Button takeButton;

		public CollectionViewHolder(View itemView) {
			super(itemView);
			avatar = (NetworkImageView) itemView.findViewById(R.id.nivAvatar);
			nameView = (TextView) itemView.findViewById(R.id.tvName);
			collectQuantityView = (TextView) itemView.findViewById(R.id.tvCollectQuantity);
			titleView = (TextView) itemView.findViewById(R.id.tvTitle);
			historyQuantityView = (TextView) itemView.findViewById(R.id.tvHistoryCollectionQuantity);
			statusIcon = (ImageView) itemView.findViewById(R.id.ivStatus);
			addressView = (TextView) itemView.findViewById(R.id.tvAddress);
			timeView = (TextView) itemView.findViewById(R.id.tvTime);

			chatButton = (Button) itemView.findViewById(R.id.btnChat);
			chatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// No chat starts until a bind has set item.
					if(CollectionViewHolder.this.item != null) {
						Context context = view.getContext();
						Intent intent = new Intent(context, ChatActivity_.class);
						intent.putExtra("friend", CollectionViewHolder.this.item.name);
						// userId is converted with String.valueOf, so the friend_id extra is
						// always a string.
						intent.putExtra("friend_id", String.valueOf(CollectionViewHolder.this.item.userId));
						intent.putExtra("avatar", CollectionViewHolder.this.item.avatarUrl);
						context.startActivity(intent);
					}
				}
			});

			takeButton = (Button) itemView.findViewById(R.id.btnTake);
			takeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With no listener set, or before any bind, the tap does nothing.
					if(listener != null && CollectionViewHolder.this.item != null) {
						listener.onTake(view, CollectionViewHolder.this.item);
					}
				}
			});
		}
	}

	private List<CollectionItem> items;

	private OnTakeListener listener;

	public NeighborCollectionAdapter(List<CollectionItem> items) {
		this.items = items;
	}

	@Override
	public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_neighbor_collection, parent, false);
		return new CollectionViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(CollectionViewHolder holder, int position) {
		Context context = holder.avatar.getContext();
		holder.item = items.get(position);

		holder.avatar.setImageUrl(holder.item.avatarUrl, VolleyManager.getInstance(context).getImageLoader());
		holder.nameView.setText(holder.item.name);
		// The status icon is enabled only when status equals 1; any other status disables it.
		holder.statusIcon.setEnabled(holder.item.status == 1);
		holder.collectQuantityView.setText(context.getString(R.string.collection_collect_quantity, holder.item.collectQuantity));
		holder.titleView.setText(holder.item.title);
		holder.titleView.setCompoundDrawablesWithIntrinsicBounds(ExperienceLevels.getExperienceLevelIcon(holder.item.level), 0, 0, 0);
		holder.titleView.setTextColor(ExperienceLevels.getExperienceLevelColor(context, holder.item.level));
		holder.historyQuantityView.setText(context.getString(R.string.collection_history_collect_quantity, holder.item.historyCollectQuantity));
		holder.addressView.setText(holder.item.address);
		// The single time field shows the collected time.
		holder.timeView.setText(holder.item.collectedTime);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Can be called before or after cards exist, because the button listener reads this field at
	 * tap time; passing null turns take taps off.
	 */
	public void setListener(OnTakeListener listener) {
		this.listener = listener;
	}
}
