/*
 * A received message from a fixed system sender that also records a numeric system type and an
 * optional JSON extra in its own system_message table.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velnotix.neighborhood.R;

public class SystemChatMessage extends ReceivedChatMessage {
    /**
     * Volatile because saveToDatabase reads these on the executor thread while callers set them on
     * their own thread.
     */
    protected volatile int systemMessageType;
    protected volatile JsonObject extra;

    public SystemChatMessage(Context context, String messageId, MessageStatus status) {
        super(context, messageId, "system77777", status);
        setSenderName(context.getString(R.string.push_message_system_name));
        setAvatarUrl("/avatar/system_avatar.png");
    }

    @Override
    protected Friend.ChatType resolveType(ContentValues values) {
        // Tags the conversation row SYSTEM.
        return Friend.ChatType.SYSTEM;
    }

    public void setSystemMessageType(int systemMessageType) {
        this.systemMessageType = systemMessageType;
    }

    public int getSystemMessageType() {
        return systemMessageType;
    }

    public void setExtra(JsonObject extra) {
        this.extra = extra;
    }

    @Override
    @Deprecated
    public String getAvatarUrl() {
        return super.getAvatarUrl();
    }

    @Override
    public void setStatus(MessageStatus status) {
        // Status is kept in memory only; unlike the base class, no row update is scheduled.
        this.status = status;
    }

    public JsonObject getExtra() {
        return extra;
    }

    @Override
    protected void writeToDatabase(SQLiteDatabase db, ContentValues values) {
        super.writeToDatabase(db, values);

        ContentValues systemValues = new ContentValues();
        systemValues.put("mi", messageId);
        // Keyed by message id like the chat row; each save rewrites the type and time.
        systemValues.put("smt", systemMessageType);
        systemValues.put("t", timestamp);
        // With no extra the ec column is left out, so an existing value survives an update.
        if (extra != null) {
            systemValues.put("ec", extra.toString());
        }
        if (db.update("system_message", systemValues, "mi=?", new String[]{messageId}) == 0) {
            db.insert("system_message", null, systemValues);
        }
    }
}
