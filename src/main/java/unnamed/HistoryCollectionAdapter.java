/*
 * Binds a list of CollectionItem records into read-only history cards in a RecyclerView.
 * onCreateViewHolder inflates the card, and the holder looks up its child views once.
 * onBindViewHolder then fills those views from the item at the given position and loads the avatar
 * through the image loader from VolleyManager. The adapter keeps the caller's list reference
 * rather than a copy, so the caller must notify the adapter after changing that list. The cards
 * have no click handling.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;

import java.util.List;

public class HistoryCollectionAdapter extends RecyclerView.Adapter<HistoryCollectionAdapter.HistoryCollectionViewHolder> {

	/**
	 * Caches the card's child views so that binding during scrolling does not repeat findViewById;
	 * item holds the record currently shown.
	 */
	class HistoryCollectionViewHolder extends RecyclerView.ViewHolder {

		public CollectionItem item;
		public NetworkImageView avatar;
		public TextView nameView;
		public TextView collectQuantityView;
		public TextView titleView;
		public TextView historyQuantityView;
		public TextView addressView;
		public TextView collectedTimeView;
		public TextView takenTimeView;
		public TextView autoTakeView;

		public HistoryCollectionViewHolder(View itemView) {
			super(itemView);

			avatar = (NetworkImageView) itemView.findViewById(R.id.nivAvatar);
			nameView = (TextView) itemView.findViewById(R.id.tvName);
			collectQuantityView = (TextView) itemView.findViewById(R.id.tvCollectQuantity);
			titleView = (TextView) itemView.findViewById(R.id.tvTitle);
			historyQuantityView = (TextView) itemView.findViewById(R.id.tvHistoryCollectionQuantity);
			addressView = (TextView) itemView.findViewById(R.id.tvAddress);
			collectedTimeView = (TextView) itemView.findViewById(R.id.tvCollectedTime);
			takenTimeView = (TextView) itemView.findViewById(R.id.tvTakenTime);
			autoTakeView = (TextView) itemView.findViewById(R.id.tvAutoTake);
		}
	}

	private List<CollectionItem> items;

	public HistoryCollectionAdapter(List<CollectionItem> items) {
		this.items = items;
	}

	@Override
	public HistoryCollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_history_collection, parent, false);
		return new HistoryCollectionViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(HistoryCollectionViewHolder holder, int position) {
		Context context = holder.nameView.getContext();
		// The bound record is stored on the holder before any view is filled, so the holder always
		// refers to the record at its latest position.
		holder.item = items.get(position);

		holder.avatar.setImageUrl(holder.item.avatarUrl, VolleyManager.getInstance(context).getImageLoader());
		holder.nameView.setText(holder.item.name);
		// The count is inserted into a formatted string resource rather than set directly, so it
		// appears inside that string's wording instead of as a bare number.
		holder.collectQuantityView.setText(context.getString(R.string.collection_collect_quantity, holder.item.collectQuantity));
		holder.titleView.setText(holder.item.title);
		// The title icon and the title colour both come from the item's level, which keeps the two
		// in step on every card.
		holder.titleView.setCompoundDrawablesWithIntrinsicBounds(ExperienceLevels.getExperienceLevelIcon(holder.item.level), 0, 0, 0);
		holder.titleView.setTextColor(ExperienceLevels.getExperienceLevelColor(context, holder.item.level));
		holder.historyQuantityView.setText(context.getString(R.string.collection_history_collect_quantity, holder.item.historyCollectQuantity));
		holder.addressView.setText(holder.item.address);
		holder.collectedTimeView.setText(holder.item.collectedTime);
		holder.takenTimeView.setText(holder.item.takenTime);
		// Only an autoTake of 1 shows the label; 0 or any other value sets GONE, so the label
		// takes no space in the card.
		holder.autoTakeView.setVisibility(holder.item.autoTake == 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
