package unnamed;

/**
 * One row of the conversation list, read from the "friend" table.
 */
public class ChatTypes {
    /** Same constants as {@link Friend.ChatType}: the "ft" column holds their names. */
    public enum ChatType {
        FRIEND, CHAT_ROOM, SYSTEM, COLLECTION
    }

    public String friendId;
    public String name;
    public String avatarUrl;
    public String content;
    public int unreadCount;
    public ChatType chatType;
}
