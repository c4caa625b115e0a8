/*
 * An incoming message that stores the sender's avatar in addition to the base chat and friend
 * rows.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class ReceivedChatMessage extends ChatMessage {
    public ReceivedChatMessage(Context context, String messageId, String friendId, MessageStatus status) {
        super(context, messageId, friendId, status);
    }

    @Override
    public MessageType getType() {
        return MessageType.RECEIVE;
    }

    @Override
    protected void writeToDatabase(SQLiteDatabase db, ContentValues values) {
        super.writeToDatabase(db, values);
        // Runs on the executor using the same open database before saveToDatabase closes it; an
        // empty or null URL leaves the stored avatar unchanged.
        if (!TextUtils.isEmpty(avatarUrl)) {
            database.upsertAvatar(db, friendId, avatarUrl);
        }
    }
}
