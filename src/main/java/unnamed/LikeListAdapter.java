/*
 * Shows a list of LikeItem entries, each with an avatar, an optional identity badge, content text
 * and a time, and opens the liker's home page on tap. The holder attaches one click listener when
 * it is created. That listener reads whatever item the latest bind stored, so a recycled row acts
 * on its current entry. The adapter uses the caller's list directly, so changes to that list need
 * an adapter notification.
 */
package unnamed;

import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;

import java.util.List;

public class LikeListAdapter extends RecyclerView.Adapter<LikeListAdapter.LikeViewHolder> {

	class LikeViewHolder extends RecyclerView.ViewHolder {

		public LikeItem item;
		public NetworkImageView avatar;
		public ImageView identityIcon;
		public TextView contentView;
		public TextView timeView;

		public LikeViewHolder(View itemView) {
			super(itemView);
			avatar = (NetworkImageView) itemView.findViewById(R.id.nivAvatar);
			identityIcon = (ImageView) itemView.findViewById(R.id.ivUserIdentity);
			contentView = (TextView) itemView.findViewById(R.id.tvContent);
			timeView = (TextView) itemView.findViewById(R.id.tvTime);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Accounts of type 1 get a short snackbar hint instead of navigation; every
					// other type opens the neighbour home for userId.
					if(item.accountType == 1) {
						Snackbar.make(view, R.string.we_chat_account_hint, Snackbar.LENGTH_SHORT).show();
					} else {
						(new NeighborHomeOpener()).openNeighborHome(view.getContext(), item.userId);
					}
				}
			});
		}
	}

	private List<LikeItem> items;

	public LikeListAdapter(List<LikeItem> items) {
		this.items = items;
	}

	@Override
	public LikeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_like_list, parent, false);
		return new LikeViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(LikeViewHolder holder, int position) {
		holder.item = items.get(position);
		holder.avatar.setImageUrl(holder.item.avatarUrl, VolleyManager.getInstance(holder.avatar.getContext()).getImageLoader());
		// The badge shows for userType 3 or for a big shop and is hidden otherwise. When both
		// apply, the big shop icon is set second, so it is the one seen.
		holder.identityIcon.setVisibility(holder.item.userType == 3 || holder.item.bigShop ? View.VISIBLE : View.GONE);
		if(holder.item.userType == 3) {
			holder.identityIcon.setImageResource(R.drawable.ic_expert);
		}
		if(holder.item.bigShop) {
			holder.identityIcon.setImageResource(R.drawable.ic_big_shop);
		}
		holder.contentView.setText(holder.item.content);
		holder.timeView.setText(holder.item.time);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
