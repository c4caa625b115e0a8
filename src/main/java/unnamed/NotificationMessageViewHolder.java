/*
 * Row holder for time separator messages that shows the raw content in a single text view.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

public class NotificationMessageViewHolder extends ChatMessageViewHolder {
    private TextView contentView;

    public NotificationMessageViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_message, parent, false));
        contentView = (TextView) itemView.findViewById(R.id.tvContent);
    }

    @Deprecated
    @Override
    protected ViewGroup getContentContainer() {
        // No container exists here, so no content factory may be set on this holder;
        // createViewHolder adds none when the low view-type bits are 0.
        return null;
    }

    @Override
    public void bind(ChatMessage message) {
        contentView.setText(message.getContent());
    }
}
