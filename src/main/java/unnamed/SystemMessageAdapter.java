/*
 * Lists system messages, each row showing an icon chosen by message type, the text, a formatted
 * time and an unread mark. Binding reads each SystemChatMessage into its holder. Tapping a row
 * opens that message's screen through SystemMessageNotifier and, if the message was unread, marks
 * it read in the list and redraws so the mark goes away.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SystemMessageAdapter extends RecyclerView.Adapter<SystemMessageAdapter.SystemMessageViewHolder> {
    private ArrayList<SystemChatMessage> messages;
    /**
     * One formatter reused for every bind; Locale.US fixes digits and symbols, while the time zone
     * is the device default, and the message timestamp is read as epoch milliseconds by Date.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    public SystemMessageAdapter(ArrayList<SystemChatMessage> messages) {
        this.messages = messages;
    }

    @Override
    public SystemMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SystemMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_system_message, parent, false));
    }

    @Override
    public void onBindViewHolder(SystemMessageViewHolder holder, int position) {
        holder.message = messages.get(position);
        holder.avatarView.setImageResource(SystemMessageNotifier.getNotificationIcon(holder.message.getSystemMessageType()));
        holder.contentView.setText(holder.message.getContent());
        holder.timeView.setText(dateFormat.format(new Date(holder.message.getTimestamp())));
        // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift when
        // a message turns read.
        holder.unreadMarkView.setVisibility(holder.message.getStatus() == ChatMessage.MessageStatus.UNREAD ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    class SystemMessageViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView contentView;
        public TextView timeView;
        public ImageView unreadMarkView;
        public SystemChatMessage message;

        public SystemMessageViewHolder(View itemView) {
            super(itemView);

            avatarView = (ImageView) itemView.findViewById(R.id.ivAvatar);
            contentView = (TextView) itemView.findViewById(R.id.tvContent);
            timeView = (TextView) itemView.findViewById(R.id.tvTime);
            unreadMarkView = (ImageView) itemView.findViewById(R.id.ivUnreadMark);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message != null) {
                        // Unread status is read before opening so the screen is told whether to
                        // update the message; afterwards the local copy is set to READ and
                        // notifyDataSetChanged redraws the whole list, hiding this row's mark
                        // without reloading messages.
                        boolean shouldUpdate = message.getStatus() == ChatMessage.MessageStatus.UNREAD;

                        SystemMessageNotifier.openMessageScreen(v.getContext(),
                                message.getMessageId(),
                                message.getSystemMessageType(),
                                message.getExtra(),
                                shouldUpdate,
                                false);

                        if (shouldUpdate) {
                            message.setStatus(ChatMessage.MessageStatus.READ);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }
}
