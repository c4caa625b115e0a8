/*
 * Lists chat conversations of type ChatTypes with an avatar, unread badge, name and last content,
 * and routes taps and long presses. A tap opens the system message screen, the collection screen
 * or a chat screen, depending on chatType. A long press on a friend conversation vibrates and
 * offers deletion. After confirmation it hands the row delete to the ChatDbHelper executor and
 * removes the entry from the shared list. Both listeners are attached once per holder and read the
 * holder's item field, which onBindViewHolder replaces on every bind.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.ChatActivity_;
import com.velnotix.neighborhood.ui.activity.CollectionActivity;
import com.velnotix.neighborhood.ui.activity.SystemMessageActivity_;

import java.util.List;
import java.util.Locale;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

	private List<ChatTypes> messages;

	public MessageListAdapter(List<ChatTypes> messages) {
		this.messages = messages;
	}

	@Override
	public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_list, parent, false);
		return new MessageViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(MessageViewHolder holder, int position) {
		Context context = holder.avatar.getContext();
		holder.item = messages.get(position);

		holder.avatar.setImageUrl(holder.item.avatarUrl, VolleyManager.getInstance(context).getImageLoader());
		// Counts above zero show the badge; for example, 7 renders as "7", and Locale.US keeps the
		// digits ASCII whatever the device locale. Zero or negative counts hide the badge.
		if(holder.item.unreadCount > 0) {
			holder.unreadBadge.setText(String.format(Locale.US, "%d", holder.item.unreadCount));
			holder.unreadBadge.setVisibility(View.VISIBLE);
		} else {
			holder.unreadBadge.setVisibility(View.GONE);
		}
		holder.nameView.setText(holder.item.name);
		holder.contentView.setText(holder.item.content);
	}

	@Override
	public int getItemCount() {
		return messages.size();
	}

	class MessageViewHolder extends RecyclerView.ViewHolder {

		public ChatTypes item;
		public NetworkImageView avatar;
		public TextView unreadBadge;
		public TextView nameView;
		public TextView contentView;

		public MessageViewHolder(View itemView) {
			super(itemView);
			avatar = (NetworkImageView) itemView.findViewById(R.id.nivAvatar);
			// The default and error images are the same personal avatar, so a row shows it while
			// loading and when the URL fails.
			avatar.setDefaultImageResId(R.drawable.ic_personal_avatar);
			avatar.setErrorImageResId(R.drawable.ic_personal_avatar);
			unreadBadge = (TextView) itemView.findViewById(R.id.tvMessageQuantity);
			nameView = (TextView) itemView.findViewById(R.id.tvName);
			contentView = (TextView) itemView.findViewById(R.id.tvContent);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Ignores a tap that arrives before any bind has set item.
					if(item != null) {
						Context context = view.getContext();
						if(item.chatType == ChatTypes.ChatType.SYSTEM) {
							context.startActivity(new Intent(context, SystemMessageActivity_.class));
						} else if(item.chatType == ChatTypes.ChatType.COLLECTION) {
							context.startActivity(new Intent(context, CollectionActivity.class));
						} else {
							Intent intent = new Intent(context, ChatActivity_.class);
							intent.putExtra("friend", item.name);
							intent.putExtra("friend_id", item.friendId);
							// FRIEND and CHAT_ROOM set the chat_room flag; any other type that
							// reaches here starts the chat without that extra.
							switch (item.chatType) {
								case FRIEND:
									intent.putExtra("chat_room", false);
									break;
								case CHAT_ROOM:
									intent.putExtra("chat_room", true);
									break;
							}
							context.startActivity(intent);
						}
					}
				}
			});
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Only friend conversations offer deletion, yet the method returns true for
					// every type, so the long press is always consumed and no click follows it.
					if(item.chatType == ChatTypes.ChatType.FRIEND) {
						final Context context = view.getContext();
						Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(150);
						final AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setItems(new String[]{context.getString(R.string.message_context_menu_delete_chat)}
								, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Index 0 is the only menu entry (delete chat). It reuses
										// the same builder to show a second, confirming dialog
										// with a message, OK and cancel.
										switch(which) {
											case 0:
												builder.setMessage(R.string.message_delete_chat_hint);
												builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// friendId is copied before the task is queued, so
														// the delete uses this id even if the holder is
														// later rebound to another conversation.
														final String friendId = item.friendId;
														// The delete is handed to the executor from
														// ChatDbHelper rather than run inline, while the
														// list update below happens right away in this
														// callback.
														ChatDbHelper.getExecutor().execute(new Runnable() {
															@Override
															public void run() {
																ChatDbHelper helper = new ChatDbHelper(context);
																SQLiteDatabase database = helper.getReadableDatabase();
																database.delete("friend", "fui=?"
																		, new String[]{friendId});
																database.close();
															}
														});
														// indexOf returns -1 once the item is no longer in
														// the list, so the bounds check skips both removal
														// and notification in that case. notifyItemRemoved
														// keeps the row animation in step with the list.
														int index = messages.indexOf(item);
														if(index >= 0 && index < messages.size()) {
															messages.remove(index);
															notifyItemRemoved(index);
														}
													}
												});
												builder.setNegativeButton(android.R.string.cancel, null);
												builder.show();
												break;
										}
									}
								});
						builder.show();
					}
					return true;
				}
			});
		}
	}
}
