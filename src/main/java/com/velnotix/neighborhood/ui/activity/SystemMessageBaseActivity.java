/*
 * Lists system messages from the local chat database, newest first, 20 rows at a time, and loads
 * the next page when the last row becomes visible. While the activity is started it binds
 * ChatService, and system messages arriving through the service listener are prepended live. When
 * the screen finishes, its unread system messages are marked read in the database, their
 * notifications are cancelled and the unread count change is broadcast. The loading flags and the
 * offset are shared between the database executor thread and the UI thread.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.UnreadQuantityReceiver;
import com.velnotix.neighborhood.service.ChatService;

import java.util.ArrayList;
import java.util.Collections;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import unnamed.ChatDbHelper;
import unnamed.ChatMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import unnamed.SystemChatMessage;
import unnamed.SystemMessageAdapter;
import unnamed.SystemMessageNotifier;

@EActivity(R.layout.activity_system_message)
public class SystemMessageBaseActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarSystemMessage)
    protected Toolbar toolbar;
    @ViewById(R.id.rvSystemMessage)
    protected RecyclerView messageList;

    private SystemMessageAdapter messageAdapter;
    private ChatService.ChatBinder chatBinder;
    /**
     * Set before each query and cleared only in appendMessages. A query that returns no rows
     * leaves it set, but allLoaded is also set then, so loading stops either way.
     */
    private volatile boolean loading;
    private volatile boolean allLoaded;
    /**
     * Number of rows already shown, used as the SQL OFFSET. Each prepended live message adds one,
     * because in newest-first order it pushes every older row down by one position.
     */
    private volatile int loadedOffset;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chatBinder = (ChatService.ChatBinder) service;
            // The service now delivers messages to the interceptor until onDestroy clears it.
            chatBinder.setChatListener(messageListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chatBinder = null;
        }
    };
    private ChatMessage.MessageInterceptor messageListener = new ChatMessage.MessageInterceptor() {
        @Override
        public boolean accept(ChatMessage message) {
            // Takes only SystemChatMessage instances from the "system77777" friend id and reports
            // true once it has shown them; every other message is refused.
            if ("system77777".equals(message.getFriendId()) && message instanceof SystemChatMessage) {
                prependMessage((SystemChatMessage) message);
                return true;
            }
            return false;
        }
    };
    private ArrayList<SystemChatMessage> messages = new ArrayList<>();

    @AfterViews
    protected void setupViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        messageAdapter = new SystemMessageAdapter(messages);
        messageList.setAdapter(messageAdapter);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads more only when the last row is visible and no load is running or finished.
                // For example, with 20 messages, the last visible position must be 19.
                if (!loading && !allLoaded && layoutManager.findLastVisibleItemPosition() + 1 == messages.size()) {
                    loadMessages();
                }
            }
        });

        loadMessages();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The bind here is paired with the unbind in onStop.
        bindService(new Intent(this, ChatService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unbindService(serviceConnection);
        // Marks messages read only when the screen is leaving for good, not when it is just
        // hidden.
        if (isFinishing()) {
            markAllRead();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the listener so the service stops calling into this activity.
        if (chatBinder != null) {
            chatBinder.setChatListener(null);
        }
    }

    private void loadMessages() {
        loading = true;
        ChatDbHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String sql = "select *, chat.mi as chatmi";
                sql += " from chat, system_message";
                sql = sql + " where chat.mi=system_message.mi";
                sql = sql + " and fui=?";
                sql = sql + " order by t desc";
                // The page size 20 and the running offset pick the next page. For example, after
                // two full pages the query reads rows 40 to 59.
                sql = sql + " limit " + 20 + " offset " + loadedOffset;
                SQLiteDatabase db = new ChatDbHelper(SystemMessageBaseActivity.this).getReadableDatabase();
                Cursor cursor = db.rawQuery(sql, new String[]{"system77777"});
                int count = cursor.getCount();
                if (count > 0) {
                    SystemChatMessage[] newMessages = new SystemChatMessage[count];
                    for (int i = 0; cursor.moveToNext(); ++i) {
                        newMessages[i] = new SystemChatMessage(SystemMessageBaseActivity.this
                                , cursor.getString(cursor.getColumnIndex("chatmi"))
                                , ChatMessage.MessageStatus.valueOf(cursor.getString(cursor.getColumnIndex("ms"))));
                        newMessages[i].setContent(cursor.getString(cursor.getColumnIndex("c")));
                        newMessages[i].setTimestamp(cursor.getLong(cursor.getColumnIndex("t")));
                        newMessages[i].setSystemMessageType(cursor.getInt(cursor.getColumnIndex("smt")));
                        String extraStr = cursor.getString(cursor.getColumnIndex("ec"));
                        // An extra that fails to parse is logged, and the message is still shown
                        // without it.
                        if (!TextUtils.isEmpty(extraStr)) {
                            try {
                                JsonObject extra = new JsonParser().parse(extraStr).getAsJsonObject();
                                newMessages[i].setExtra(extra);
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    loadedOffset += count;
                    appendMessages(newMessages);
                }
                // Fewer than 20 rows means this was the last page. For example, 13 rows set
                // allLoaded, so scrolling triggers no more queries.
                if (count < 20) {
                    allLoaded = true;
                }
                cursor.close();
                db.close();
            }
        });
    }

    /**
     * Runs on the UI thread, so the list changes only there; only the UI thread clears loading,
     * after the data is added.
     */
    @UiThread
    protected void appendMessages(SystemChatMessage[] newMessages) {
        Collections.addAll(messages, newMessages);
        messageAdapter.notifyDataSetChanged();
        loading = false;
    }

    @UiThread
    protected void prependMessage(SystemChatMessage message) {
        messages.add(0, message);
        ++loadedOffset;
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * On the executor, it cancels each unread system message's notification with its parsed extra,
     * sets those chat rows to READ and broadcasts how many rows changed. On the calling thread it
     * marks the in-memory messages read straight away.
     */
    private void markAllRead() {
        ChatDbHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = new ChatDbHelper(SystemMessageBaseActivity.this).getReadableDatabase();
                String unreadSql = "select chat.mi as chatmi";
                unreadSql = unreadSql + ", ec";
                unreadSql = unreadSql + " from chat, system_message";
                unreadSql = unreadSql + " where chat.mi=system_message.mi";
                unreadSql = unreadSql + " and fui=?";
                // The same arguments serve the select and the update, so both match the friend id
                // first and the UNREAD status second.
                String unreadArgs[] = new String[]{"system77777", ChatMessage.MessageStatus.UNREAD.name()};
                unreadSql = unreadSql + " and ms=?";
                Cursor cursor = db.rawQuery(unreadSql, unreadArgs);
                JsonParser parser = new JsonParser();
                while (cursor.moveToNext()) {
                    JsonObject extra = null;
                    try {
                        String extraStr = cursor.getString(cursor.getColumnIndex("ec"));
                        if (!TextUtils.isEmpty(extraStr)) {
                            extra = parser.parse(extraStr).getAsJsonObject();
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                    SystemMessageNotifier.cancelNotification(SystemMessageBaseActivity.this
                            , cursor.getString(cursor.getColumnIndex("chatmi")), extra);
                }
                cursor.close();

                ContentValues values = new ContentValues();
                values.put("ms", ChatMessage.MessageStatus.READ.name());
                int updatedCount = db.update("chat", values, "fui=? and ms=?", unreadArgs);
                db.close();
                UnreadQuantityReceiver.sendUnreadQuantityChanged(SystemMessageBaseActivity.this, "system77777", false, updatedCount);
            }
        });
        // This runs without waiting for the database update, so the list shows everything as read
        // at once.
        for (SystemChatMessage message : messages) {
            message.setStatus(ChatMessage.MessageStatus.READ);
        }
        messageAdapter.notifyDataSetChanged();
    }
}
