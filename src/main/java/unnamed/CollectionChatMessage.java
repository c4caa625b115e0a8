/*
 * A received message from a fixed collection sender, with a name from resources and a fixed avatar
 * path.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import com.velnotix.neighborhood.R;

public class CollectionChatMessage extends ReceivedChatMessage {
    public CollectionChatMessage(Context context, String messageId, MessageStatus status) {
        super(context, messageId, "collection77777", status);
        setSenderName(context.getString(R.string.push_message_collection_name));
        setAvatarUrl("/avatar/collection_avatar.png");
    }

    /**
     * Tags the conversation row COLLECTION whatever the room id.
     */
    @Override
    protected Friend.ChatType resolveType(ContentValues values) {
        return Friend.ChatType.COLLECTION;
    }
}
