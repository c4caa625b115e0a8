/*
 * Base of conversation rows; it declares only the ChatType enum of the four conversation kinds.
 */
package unnamed;

/**
 * A conversation row of the "friend" table; its kind is stored by name in the "ft" column.
 */
public class Friend {
    public enum ChatType {
        FRIEND, CHAT_ROOM, SYSTEM, COLLECTION
    }
}
