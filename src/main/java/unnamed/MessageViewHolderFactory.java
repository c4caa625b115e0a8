/*
 * Packs a message's direction and content kind into one RecyclerView view type, then unpacks it to
 * build the matching holder with its content factory.
 */
package unnamed;

import android.view.ViewGroup;

public class MessageViewHolderFactory {
    private static final int MESSAGE_TYPE_SENT = 1;
    private static final int MESSAGE_TYPE_RECEIVED = 2;
    private static final int MESSAGE_TYPE_NOTIFICATION = 4;

    // High 16 bits hold the message direction, low 16 bits the content kind
    public static int encodeType(ChatMessage message) {
        // Direction bits are 1, 2 or 4; for example, a sent image becomes 1 shifted to 65536, and
        // kind 2 then gives 65538.
        int buffer = 0;
        switch (message.getType()) {
            case SEND:
                buffer |= MESSAGE_TYPE_SENT;
                break;
            case RECEIVE:
                buffer |= MESSAGE_TYPE_RECEIVED;
                break;
            case TIME:
                buffer |= MESSAGE_TYPE_NOTIFICATION;
                break;
        }
        buffer <<= 16;
        // Only kinds 1 and 2 set low bits, so any other kind, including 0 for no sender, leaves
        // them 0.
        switch (message.getMessageType()) {
            case 1:
                buffer |= 1;
                break;
            case 2:
                buffer |= 2;
                break;
        }
        return buffer;
    }

    public static ChatMessageViewHolder createViewHolder(int viewType, ViewGroup parent) {
        ChatMessageViewHolder viewHolder = null;
        // The unsigned shift recovers the direction: 65538 gives 1 and so a SentMessageViewHolder,
        // and an unknown value returns null.
        switch (viewType >>> 16) {
            case MESSAGE_TYPE_SENT:
                viewHolder = new SentMessageViewHolder(parent);
                break;
            case MESSAGE_TYPE_RECEIVED:
                viewHolder = new ReceivedMessageViewHolder(parent);
                break;
            case MESSAGE_TYPE_NOTIFICATION:
                viewHolder = new NotificationMessageViewHolder(parent);
                break;
        }
        if (viewHolder != null) {
            // A low half of 2 picks the image content, and 0 leaves the holder without a content
            // factory.
            switch (viewType & 0xFFFF) {
                case 1:
                    viewHolder.setContentFactory(new TextMessageContent());
                    break;
                case 2:
                    viewHolder.setContentFactory(new ChatImageViewHolder());
                    break;
            }
        }
        return viewHolder;
    }
}
