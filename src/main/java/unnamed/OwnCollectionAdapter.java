/*
 * Shows the user's own collection cards with avatar, name, count, address and time, plus a chat
 * button on each card. The holder sets up the chat listener once. That listener reads the item
 * stored by the latest bind and starts the chat screen with that item's name, user id and avatar
 * URL. The list is the caller's own and is used for both binding and counting.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.ChatActivity_;

import java.util.List;

public class OwnCollectionAdapter extends RecyclerView.Adapter<OwnCollectionAdapter.OwnCollectionViewHolder> {

	/**
	 * Holds the card's views, found once at creation, and the item currently bound.
	 */
	class OwnCollectionViewHolder extends RecyclerView.ViewHolder {

		public CollectionItem item;
		public NetworkImageView avatar;
		public TextView nameView;
		public TextView collectQuantityView;
		public TextView addressView;
		public TextView timeView;
		public Button chatButton;

		public OwnCollectionViewHolder(View itemView) {
			super(itemView);

			avatar = (NetworkImageView) itemView.findViewById(R.id.nivAvatar);
			nameView = (TextView) itemView.findViewById(R.id.tvName);
			collectQuantityView = (TextView) itemView.findViewById(R.id.tvCollectQuantity);
			addressView = (TextView) itemView.findViewById(R.id.tvAddress);
			timeView = (TextView) itemView.findViewById(R.id.tvTime);

			chatButton = (Button) itemView.findViewById(R.id.btnChat);
			chatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Taps before any bind has set item do nothing.
					if(item != null) {
						Context context = view.getContext();
						Intent intent = new Intent(context, ChatActivity_.class);
						intent.putExtra("friend", item.name);
						// The user id goes through String.valueOf, so the friend_id extra is a
						// string, matching the chat button in the neighbour collection adapter.
						intent.putExtra("friend_id", String.valueOf(item.userId));
						intent.putExtra("avatar", item.avatarUrl);
						context.startActivity(intent);
					}
				}
			});
		}
	}

	private List<CollectionItem> items;

	public OwnCollectionAdapter(List<CollectionItem> items) {
		this.items = items;
	}

	@Override
	public OwnCollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_own_collection, parent, false);
		return new OwnCollectionViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(OwnCollectionViewHolder holder, int position) {
		Context context = holder.avatar.getContext();
		holder.item = items.get(position);

		holder.avatar.setImageUrl(holder.item.avatarUrl, VolleyManager.getInstance(context).getImageLoader());
		holder.nameView.setText(holder.item.name);
		// The count is formatted into a string resource rather than shown as a bare number.
		holder.collectQuantityView.setText(context.getString(R.string.collection_collect_quantity, holder.item.collectQuantity));
		holder.addressView.setText(holder.item.address);
		// The time field shows the collected time.
		holder.timeView.setText(holder.item.collectedTime);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
