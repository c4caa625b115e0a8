/*
 * Message list screen showing one row per friend or chat room from the local chat database, with
 * unread counts. loadFriends queries the database on ChatDbHelper's executor and hands the rows to
 * showFriends, which replaces the shared list behind the adapter. Two local broadcast receivers
 * keep the list current: one reloads on new messages and the other adjusts a friend's unread count
 * in place. A page-item lookup in onCreate decides whether the collection entry row is shown,
 * stores that in messagePrefs and reloads when it changes. The inflated view is kept through a
 * weak reference so it can be returned again.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.EmptyBaseReceiver;
import com.velnotix.neighborhood.broadcast.UnreadQuantityReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ChatDbHelper;
import unnamed.ChatMessage;
import unnamed.ChatTypes;
import unnamed.MessageListAdapter;
import unnamed.PageItemLoader;
import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

@EFragment(R.layout.fragment_message)
public class MessageFragment extends Fragment {

    @ViewById(R.id.rvFriends)
    protected RecyclerView friendsList;

    @Pref
    protected UserPrefs userPrefs;

    @Pref
    protected SettingsPrefs messagePrefs;

    /**
     * Lets onCreateView hand back the previous view while it is still reachable, instead of
     * building a new one.
     */
    private WeakReference<View> cachedView;

    private ArrayList<ChatTypes> friends = new ArrayList<>();
    /**
     * The adapter holds this same list, so showFriends and the unread receiver change what it
     * shows by mutating friends and notifying it.
     */
    private MessageListAdapter adapter = new MessageListAdapter(friends);
    private EmptyBaseReceiver newMessageReceiver = new EmptyBaseReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFriends();
        }
    };

    /**
     * Changes only the first row whose friendId matches; a broadcast for an unlisted chat is
     * ignored.
     */
    private UnreadQuantityReceiver unreadCountReceiver = new UnreadQuantityReceiver() {
        @Override
        protected void onUnreadQuantityChanged(Context context, String currentChatId, boolean increase, int delta) {
            for (ChatTypes friend : friends) {
                if (currentChatId.equals(friend.friendId)) {
                    // Example: count 5 with increase=false and delta 2 becomes 3; with
                    // increase=true it becomes 7.
                    friend.unreadCount += !increase ? -delta : delta;
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Visible only when the first item's visible is 1. The pref is written and the list
        // reloaded only when visibility actually changes. A null or empty result leaves the pref
        // untouched.
        new PageItemLoader().loadPageItems(getContext(), "10015", 101, new PageItemLoader.PageItemsCallback() {
            @Override
            public void onLoaded(PageItemLoader.PageData item) {
                boolean entranceVisible = false;
                if (item != null && item.items != null && item.items.length > 0) {
                    if (item.items[0].visible == 1) {
                        entranceVisible = true;
                    }
                    if (entranceVisible != messagePrefs.collectionEntranceVisible().get()) {
                        messagePrefs.collectionEntranceVisible().put(entranceVisible);
                        loadFriends();
                    }
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cleared weak reference yields null here, and a null view is then handled by the
        // subclass, which inflates the layout.
        return cachedView != null ? cachedView.get() : super.onCreateView(inflater, container, savedInstanceState);
    }

    @AfterViews
    protected void setUpViews() {
        // The adapter is attached only when there was no live cached view; a reused view already
        // has it.
        if (cachedView == null || cachedView.get() == null) {
            friendsList.setAdapter(adapter);
        }
        cachedView = new WeakReference<>(getView());
        loadFriends();
        // Registered each time the view is set up and unregistered in onDestroyView, so each
        // registration is paired with one removal.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newMessageReceiver,
                new IntentFilter("com.velnotix.neighborhood.NEW_MESSAGE"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unreadCountReceiver,
                new IntentFilter("com.velnotix.neighborhood.ACTION_UNREAD_MESSAGE_QUANTITY_CHANGED"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unreadCountReceiver);
    }

    private void loadFriends() {
        ChatDbHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; a detached fragment has no context, and in that case
                // nothing is loaded or shown.
                Context context = getContext();
                if (context != null) {
                    ChatDbHelper dbHelper = new ChatDbHelper(context);
                    SQLiteDatabase database = dbHelper.getReadableDatabase();

                    String query = "select *, friend.fui as friendfui from friend left join avatar";
                    query += " on friend.fui=avatar.fui";
                    // When the entry is hidden, the friend row with fui 'collection77777' is
                    // excluded from the query.
                    if (!messagePrefs.collectionEntranceVisible().get()) {
                        query += " where friend.fui!='collection77777'";
                    }
                    query += " order by t desc";

                    Cursor result = database.rawQuery(query, null);
                    // The array is sized from the row count, and each row fills one slot in the
                    // query's order (newest t first).
                    ChatTypes[] types = new ChatTypes[result.getCount()];
                    int i = 0;
                    while (result.moveToNext()) {
                        types[i] = new ChatTypes();
                        types[i].friendId = result.getString(result.getColumnIndex("friendfui"));
                        types[i].name = result.getString(result.getColumnIndex("f"));
                        types[i].avatarUrl = result.getString(result.getColumnIndex("av"));
                        types[i].content = result.getString(result.getColumnIndex("c"));
                        types[i].chatType = ChatTypes.ChatType.valueOf(result.getString(result.getColumnIndex("ft")));

                        if (!"collection77777".equals(types[i].friendId) || messagePrefs.collectionEntranceVisible().get()) {
                            // Chat rooms count unread messages whose ri is the room id. Other
                            // chats count unread messages from that fui with an empty ri.
                            Cursor unreadCount = database.rawQuery((types[i].chatType == ChatTypes.ChatType.CHAT_ROOM) ?
                                    "select count(*) from chat where ms=? and ri=?"
                                    : "select count(*) from chat where ms=? and fui=? and ri=''",
                                    new String[]{ChatMessage.MessageStatus.UNREAD.name(), types[i].friendId});
                            if (unreadCount.moveToFirst()) {
                                types[i].unreadCount = unreadCount.getInt(0);
                            }
                            unreadCount.close();
                        }
                        i++;
                    }
                    result.close();
                    database.close();
                    // Called from the executor thread; the subclass moves the list update onto the
                    // UI thread.
                    showFriends(types);
                }
            }
        });
    }

    @UiThread
    protected void showFriends(ChatTypes[] types) {
        // Replaces the whole list on each load, so rows removed from the database disappear.
        friends.clear();
        Collections.addAll(friends, types);
        adapter.notifyDataSetChanged();
    }
}
