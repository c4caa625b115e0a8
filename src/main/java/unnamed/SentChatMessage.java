package unnamed;

import android.content.Context;

/**
 * Outgoing message; all storage and sending behaviour comes from ChatMessage.
 */
public class SentChatMessage extends ChatMessage {
    public SentChatMessage(Context context, String messageId, String friendId, MessageStatus status) {
        super(context, messageId, friendId, status);
    }

    @Override
    public MessageType getType() {
        return MessageType.SEND;
    }
}
