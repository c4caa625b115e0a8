/*
 * Lists NeighborItem entries followed by one footer row holding a loading spinner. getItemCount
 * adds one slot past the data, and getItemViewType marks that last slot as type 2.
 * onCreateViewHolder therefore builds a FooterViewHolder for it and a data holder for every other
 * slot. The footer's visibility lives in footerVisible and is applied when the footer binds, and
 * also at once through the stored footerHolder in setFooterVisible. A DescriptionFormatter
 * supplied by the owner produces the description text.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;

import java.util.List;

public class NeighborListAdapter extends RecyclerView.Adapter<NeighborListAdapter.NeighborViewHolder> {

	/**
	 * Lets the owner decide how an item's description reads; without a formatter, the description
	 * view is left as it was.
	 */
	public interface DescriptionFormatter {

		String formatDescription(NeighborItem item);
	}

	class NeighborViewHolder extends RecyclerView.ViewHolder {

		public NeighborItem item;
		public NetworkImageView avatar;
		public ImageView identityIcon;
		public TextView nameView;
		public TextView titleView;
		public TextView descriptionView;
		public TextView skillView;

		public NeighborViewHolder(View itemView) {
			this(itemView, true);
		}

		/**
		 * When containData is false, all view lookups and the click listener are skipped and those
		 * fields stay null; the footer holder relies on this.
		 */
		public NeighborViewHolder(View itemView, boolean containData) {
			super(itemView);
			if(containData) {
				avatar = (NetworkImageView) itemView.findViewById(R.id.nivAvatar);
				identityIcon = (ImageView) itemView.findViewById(R.id.ivUserIdentity);
				nameView = (TextView) itemView.findViewById(R.id.tvName);
				titleView = (TextView) itemView.findViewById(R.id.tvTitle);
				descriptionView = (TextView) itemView.findViewById(R.id.tvDescription);
				skillView = (TextView) itemView.findViewById(R.id.tvSkill);
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(item != null) {
							// Type 1 accounts get a toast hint; all others open the neighbour home
							// for userId.
							if(item.accountType == 1) {
								Toast.makeText(view.getContext(), R.string.we_chat_account_hint, Toast.LENGTH_SHORT).show();
							} else {
								(new NeighborHomeOpener()).openNeighborHome(view.getContext(), item.userId);
							}
						}
					}
				});
			}
		}
	}

	class FooterViewHolder extends NeighborViewHolder {

		public ProgressBar progressBar;

		public FooterViewHolder(View itemView) {
			super(itemView, false);
			progressBar = (ProgressBar) itemView.findViewById(R.id.pbLoading);
		}
	}

	private List<NeighborItem> items;

	private DescriptionFormatter descriptionFormatter;
	private boolean footerVisible;

	/**
	 * Kept so that setFooterVisible can change the spinner without waiting for a rebind; it refers
	 * to the most recently created footer holder.
	 */
	private FooterViewHolder footerHolder;

	public NeighborListAdapter(List<NeighborItem> items) {
		this.items = items;
	}

	@Override
	public NeighborViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		NeighborViewHolder holder;
		switch(viewType) {
			// Type 2 is the footer; type 1 and any unknown type build a normal row.
			case 2:
				View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_foot, parent, false);
				FooterViewHolder footViewHolder = new FooterViewHolder(footerView);
				footerHolder = footViewHolder;
				holder = footViewHolder;
				break;
			case 1:
			default:
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_neighbor_list, parent, false);
				holder = new NeighborViewHolder(itemView);
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(NeighborViewHolder holder, int position) {
		switch(getItemViewType(position)) {
			case 1:
				holder.item = items.get(position);
				holder.avatar.setImageUrl(holder.item.avatarUrl, VolleyManager.getInstance(holder.avatar.getContext()).getImageLoader());
				// If both expert and bigShop are true, the big shop icon is set last and wins.
				holder.identityIcon.setVisibility(holder.item.expert || holder.item.bigShop ? View.VISIBLE : View.GONE);
				if(holder.item.expert) {
					holder.identityIcon.setImageResource(R.drawable.ic_expert);
				}
				if(holder.item.bigShop) {
					holder.identityIcon.setImageResource(R.drawable.ic_big_shop);
				}
				holder.nameView.setText(holder.item.name);
				holder.titleView.setText(holder.item.title);
				holder.titleView.setTextColor(ExperienceLevels.getExperienceLevelColor(holder.titleView.getContext(), holder.item.level));
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(ExperienceLevels.getExperienceLevelIcon(holder.item.level), 0, 0, 0);

				// With no formatter the text is not reset, so a recycled row keeps the description
				// from its previous item.
				if(descriptionFormatter != null) {
					holder.descriptionView.setText(descriptionFormatter.formatDescription(holder.item));
				}
				// TextUtils.isEmpty treats null and empty alike, hiding the skill line in both
				// cases.
				holder.skillView.setVisibility(TextUtils.isEmpty(holder.item.skill) ? View.GONE : View.VISIBLE);
				holder.skillView.setText(holder.item.skill);
				break;
			case 2:
				// Uses the stored footerHolder rather than the holder argument; these are the same
				// object while only one footer has been created.
				footerHolder.progressBar.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	public int getItemCount() {
		// Adds one slot for the footer; for example, 3 items give 4 rows, and an empty list still
		// shows the footer at position 0.
		return items.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the last position is the footer: with 3 items, position 3 is type 2 and positions 0
		// to 2 are type 1.
		return position == getItemCount() - 1 ? 2 : 1;
	}

	public void setDescriptionFormatter(DescriptionFormatter descriptionFormatter) {
		this.descriptionFormatter = descriptionFormatter;
	}

	/**
	 * Stores the flag for later binds and, if the footer already exists, updates the spinner now.
	 */
	public void setFooterVisible(boolean footerVisible) {
		this.footerVisible = footerVisible;
		if(footerHolder != null) {
			footerHolder.progressBar.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isFooterVisible() {
		return footerVisible;
	}
}
