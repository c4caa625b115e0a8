/*
 * Adds to Friend the public fields that one conversation row shows, including its unread count and
 * its ChatType.
 */
package unnamed;

/**
 * One row of the conversation list, read from the "friend" table.
 */
public class ChatTypes extends Friend {
    public String friendId;
    public String name;
    public String avatarUrl;
    public String content;
    public int unreadCount;
    public ChatType chatType;
}
