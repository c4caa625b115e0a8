/*
 * A time separator row with a random id, no friend and UNDEFINED status. Sending, saving, writing
 * and intercepting all do nothing here, so none of them sends or stores the message.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

public class TimeChatMessage extends ChatMessage {
    public TimeChatMessage(Context context) {
        super(context, UUID.randomUUID().toString(), "", MessageStatus.UNDEFINED);
    }

    @Override
    public MessageType getType() {
        return MessageType.TIME;
    }

    @Override
    public void sendMessage(ChatConnection connection) {
    }

    @Override
    public boolean intercept() {
        return false;
    }

    @Override
    public void saveToDatabase() {
    }

    @Override
    protected void writeToDatabase(SQLiteDatabase db, ContentValues values) {
    }
}
