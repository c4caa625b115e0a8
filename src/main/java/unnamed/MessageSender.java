/*
 * Per-kind strategy that ChatMessage delegates to for the view kind, preview text, timeout and
 * transmission.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.content.Context;

public abstract class MessageSender {
    public abstract int getKind();

    public abstract String getPreviewText(ChatMessage context);
    public abstract int getTimeout();
    public abstract void onAdded(ChatMessage msg);

    public static interface TimeoutListener {
        void onTimeout();
    }

    public abstract void send(ChatConnection connection, Context context, ChatMessage msg, ResponseListener successListener, TimeoutListener timeoutListener);

    /**
     * Every payload starts with the message's avatar URL under img.
     */
    protected JsonObject createParams(ChatMessage msg) {
        JsonObject params = new JsonObject();
        params.addProperty("img", msg.getAvatarUrl());
        return params;
    }
}
