/*
 * Models one chat message and drives its lifecycle: storing it, sending it through a pluggable
 * MessageSender, and tracking delivery with a main-thread timeout. sendMessage saves the row and
 * fails at once when offline. Otherwise it hands the message to the sender and schedules
 * timeoutTask. A server response cancels that task and marks the message SENT, while a failure
 * reported by the sender runs the task immediately. Database work runs on ChatDbHelper's shared
 * executor, where writeToDatabase upserts both the chat row and the conversation's friend row
 * before a local broadcast announces the change. Subclasses fix the direction through getType and
 * may extend writeToDatabase or resolveType.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

public abstract class ChatMessage {
    public static enum MessageType {
        SEND, RECEIVE, TIME
    }

    public static enum MessageStatus {
        UNREAD, READ, SENDING, SENT, SEND_FAILED, UNDEFINED
    }

    public static interface MessageCallback {
        void onResult(boolean success, ChatMessage message, Object... response);
    }

    public static interface MessageInterceptor {
        boolean accept(ChatMessage message);
    }

    protected Context context;
    /**
     * Key of the chat row in every update below; when it is empty, setStatus skips its database
     * write.
     */
    protected final String messageId;
    protected final String friendId;
    protected String senderName = "";
    protected String avatarUrl;
    /**
     * An empty room id means a private chat, and a non-empty one routes sends, display text,
     * notifications and the friend row to the room. The code calls isEmpty on it, so it must never
     * be null.
     */
    protected String roomId = "";
    protected String roomName = "";
    /**
     * For text this is the message text; for images it starts as a local file path and becomes the
     * server's file JSON after upload.
     */
    protected String content;
    protected long timestamp;
    protected MessageStatus status;
    protected MessageCallback listener;
    protected ChatDbHelper database;
    protected MessageInterceptor interceptor;

    public ChatMessage(Context context, String messageId, String friendId, MessageStatus status) {
        this.context = context;
        this.messageId = messageId;
        this.friendId = friendId;
        timestamp = System.currentTimeMillis();
        this.status = status;
        database = new ChatDbHelper(context);
    }

    public Context getContext() {
        return context;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getFriendId() {
        return friendId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public abstract MessageType getType();

    public MessageStatus getStatus() {
        return status;
    }

    public void setListener(MessageCallback listener) {
        this.listener = listener;
    }

    /**
     * Bound to the main looper, so the posted timeout and the listener calls it makes run on the
     * UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Reports failure with a response array holding a single null element.
            setStatus(MessageStatus.SEND_FAILED);
            if (listener != null) {
                listener.onResult(false, ChatMessage.this, new Object[]{null});
            }
        }
    };

    // Marks the message as failed right away when there is no connection
    protected boolean isNetworkUnavailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing or disconnected active network runs timeoutTask synchronously on the calling
        // thread, so the listener hears of the failure before sendMessage returns.
        if (networkInfo == null || !networkInfo.isConnected()) {
            timeoutTask.run();
            return true;
        }
        return false;
    }

    public void setStatus(final MessageStatus status) {
        // The in-memory status changes at once; the row update follows later on the executor and
        // is stored as the enum's name in column ms.
        this.status = status;
        if (!messageId.isEmpty()) {
            ChatDbHelper.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase db = database.getReadableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("ms", status.name());
                    db.update("chat", values, "mi=?", new String[]{messageId});
                    db.close();
                }
            });
        }
    }

    public void sendMessage(final ChatConnection connection) {
        int timeout;
        // Normalized so the stored c column and the payload's msg field are never null.
        if (content == null) {
            content = "";
        }
        // Queued before the network check, so the insert is submitted ahead of any SEND_FAILED
        // update that timeoutTask triggers.
        saveToDatabase();
        if (isNetworkUnavailable()) {
            return;
        }
        if (sender != null) {
            timeout = sender.getTimeout();
            sender.send(connection, context, this, new ResponseListener() {
                @Override
                public void onResponse(Object... response) {
                    // Cancels the pending timer so it cannot later overwrite SENT with
                    // SEND_FAILED.
                    handler.removeCallbacks(timeoutTask);
                    setStatus(MessageStatus.SENT);
                    if (listener != null) {
                        listener.onResult(true, ChatMessage.this, response);
                    }
                }
            }, new MessageSender.TimeoutListener() {
                @Override
                public void onTimeout() {
                    // Drops the delayed timer and posts the failure right away instead of waiting
                    // out the full timeout.
                    handler.removeCallbacks(timeoutTask);
                    handler.post(timeoutTask);
                }
            });
        } else {
            // With no sender nothing is transmitted, so the message simply fails after 60000 ms.
            timeout = 1000 * 60;
        }
        // Scheduled once sending has started; a text sender gives 30000 ms and an image sender
        // 120000 ms before timeoutTask marks the message failed.
        handler.postDelayed(timeoutTask, timeout);
    }

    public void saveToDatabase() {
        // Values are captured now on the calling thread, so field changes made after this call do
        // not reach this write.
        final ContentValues values = new ContentValues();
        values.put("mi", messageId);
        values.put("fui", friendId);
        values.put("f", senderName);
        values.put("ri", roomId);
        values.put("r", roomName);
        values.put("c", content);
        values.put("t", timestamp);
        values.put("a", getType().name());
        values.put("mt", getMessageType());
        ChatDbHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = database.getReadableDatabase();
                writeToDatabase(db, values);
                db.close();

                // Broadcast only after the write and close, so receivers that query again see the
                // new data.
                Intent intent = new Intent("com.velnotix.neighborhood.NEW_MESSAGE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    protected void writeToDatabase(SQLiteDatabase db, ContentValues values) {
        // Update first and insert only on zero rows, so the status column ms is set only for new
        // rows and saving again keeps the status that setStatus last wrote.
        if (db.update("chat", values, "mi=?", new String[]{messageId}) == 0) {
            values.put("ms", status.name());
            db.insert("chat", null, values);
        }
        // Chat-only columns are stripped so the same values can fill the conversation row in the
        // friend table.
        values.remove("mi");
        values.remove("ms");
        values.remove("a");
        values.remove("mt");

        String roomId = values.getAsString("ri");
        // Room messages key the conversation by room id and title it with the room name; for
        // example, room r1 yields fui r1 and f set to the room name.
        if (!roomId.isEmpty()) {
            values.put("fui", roomId);
            values.put("f", roomName);
        }
        // resolveType reads ri, so it must run before ri is removed below; subclasses override it
        // to tag system and collection rows.
        values.put("ft", resolveType(values).name());
        values.put("c", getDisplayText());
        values.remove("ri");
        values.remove("r");
        // The friend row keeps fui, f, t, c and ft and is upserted by fui.
        if (db.update("friend", values, "fui=?", new String[]{values.getAsString("fui")}) == 0) {
            db.insert("friend", null, values);
        }
    }

    protected Friend.ChatType resolveType(ContentValues values) {
        String roomId = values.getAsString("ri");
        return roomId.isEmpty() ? Friend.ChatType.FRIEND : Friend.ChatType.CHAT_ROOM;
    }

    public boolean intercept() {
        // The sender reacts first, then the interceptor decides; the message is saved whether it
        // is accepted or not, and the result is false when there is no interceptor.
        if (sender != null) {
            sender.onAdded(this);
        }
        boolean interrupt = interceptor != null && interceptor.accept(this);
        saveToDatabase();
        return interrupt;
    }

    public String getDisplayText() {
        final String defaultText = content;
        String displayContent = defaultText;
        if (sender != null) {
            // A sender's preview wins unless it is empty; the image sender always returns a fixed
            // resource string, so images preview as that text rather than their path or JSON.
            displayContent = sender.getPreviewText(this);
            if (TextUtils.isEmpty(displayContent)) {
                displayContent = defaultText;
            }
        }
        // Only received room messages get the prefix; for example, sender Ann with content hi
        // gives Ann: hi.
        if (!roomId.isEmpty() && getType() == MessageType.RECEIVE) {
            displayContent = senderName + ": " + displayContent;
        }
        return displayContent;
    }

    protected MessageSender sender;

    public void setSender(MessageSender sender) {
        this.sender = sender;
    }

    public void setInterceptor(MessageInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public int getMessageType() {
        // Gives 1 for text, 2 for image and 0 with no sender; stored as mt and used to build view
        // types.
        return sender != null ? sender.getKind() : 0;
    }
}
