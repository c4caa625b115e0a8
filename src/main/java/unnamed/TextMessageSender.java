/*
 * Sends text messages by emitting the content over the chat connection as a room or private event.
 * It never calls the timeout listener, so a failure shows only when ChatMessage's 30000 ms timer
 * fires.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.content.Context;

public class TextMessageSender extends MessageSender {
    @Override
    public int getKind() {
        return 1;
    }

    @Override
    public String getPreviewText(ChatMessage context) {
        return context.getContent();
    }

    @Override
    public int getTimeout() {
        return 30 * 1000;
    }

    @Override
    public void onAdded(ChatMessage msg) {
    }

    @Override
    public void send(ChatConnection connection, Context context, ChatMessage msg, final ResponseListener successListener, TimeoutListener timeoutListener) {
        JsonObject params = createParams(msg);
        String type;
        // Private chats address to with private_send, and rooms address to_room with room_send.
        if (msg.getRoomId().isEmpty()) {
            params.addProperty("to", msg.getFriendId());
            type = "private_send";
        } else {
            params.addProperty("to_room", msg.getRoomId());
            type = "room_send";
        }
        params.addProperty("msg", msg.getContent());
        connection.emit(type, params, successListener);
    }
}
