/*
 * Shows one conversation, either with a single friend or in a chat room, backed by a local SQLite
 * chat database and a bound ChatService. Opening an intent records the conversation, marks its
 * unread rows as read, and pages stored messages in 20 at a time on the ChatDbHelper executor;
 * results come back through @UiThread methods into one newest-first list that feeds the
 * RecyclerView adapter. Incoming messages arrive through the interceptor registered on the service
 * binder, and outgoing ones are handed to the binder and put into the list at once. Time separator
 * items are put between messages that are more than five minutes apart. Tapping an image opens a
 * full-screen picture viewer over every image in the conversation.
 */
package com.velnotix.neighborhood.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.UnreadQuantityReceiver;
import com.velnotix.neighborhood.service.ChatService;
import com.velnotix.neighborhood.ui.view.PictureViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import android.support.v4.app.ActivityCompat;
import unnamed.ChatDbHelper;
import unnamed.ChatMessage;
import unnamed.ChatMessageViewHolder;
import android.support.v4.app.NotificationManagerCompat;
import unnamed.ChatTypes;
import unnamed.NetworkImageManager;
import unnamed.ImageMessageSender;
import unnamed.ItemAdapter;
import com.google.gson.JsonParser;
import unnamed.MessageSender;
import unnamed.NeighborHomeOpener;
import unnamed.ReceivedChatMessage;
import unnamed.SentChatMessage;
import unnamed.TextMessageSender;
import unnamed.TimeChatMessage;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_chat)
public class ChatActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarChat)
    protected Toolbar toolbar;
    @ViewById(R.id.rvChat)
    protected RecyclerView messageList;
    @ViewById(R.id.etMessage)
    protected EditText messageInput;
    @ViewById(R.id.btnSend)
    protected Button sendButton;
    @ViewById(R.id.ibSendImage)
    protected ImageButton sendImageButton;
    @ViewById(R.id.pictureViewerChat)
    protected PictureViewer pictureViewer;
    /**
     * Supplies the user's own avatar URL for sent messages, both new and loaded from the database.
     */
    @Pref
    protected UserPrefs preferences;

    /**
     * Adapter over the messages list; created in initViews and notified after every change to that
     * list.
     */
    private ItemAdapter adapter;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; sendMessage and the
     * resend dialog do nothing while it is null.
     */
    private ChatService.ChatBinder serviceBinder;
    /**
     * Set when a page query is queued and cleared in addMessages on the UI thread, so the scroll
     * listener does not queue overlapping page loads.
     */
    private boolean isLoading;
    /**
     * Chooses the key column for every query: ri (room id) when true, chat.fui with an empty ri
     * when false.
     */
    private boolean isChatRoom;
    /**
     * Holds the friend's user id for a direct chat, or the room id when isChatRoom is true; used
     * as the bound argument of every query.
     */
    private String friendId;
    /**
     * Used as the toolbar title, and as sender name and room name on messages sent from here.
     */
    private String friendName;
    private String avatarUrl;
    /**
     * Newest first: index 0 is the latest item, and older pages are appended at the end. Holds
     * both chat messages and TimeChatMessage separators.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Registered on the service binder once it is connected. It picks out messages that belong to
     * the open conversation.
     */
    private ChatMessage.MessageInterceptor messageListener = new ChatMessage.MessageInterceptor() {
        @Override
        public boolean accept(ChatMessage message) {
            // A message with an empty room id is a direct message, so its friend id identifies the
            // conversation instead.
            String sendId = message.getRoomId();
            if (sendId.isEmpty())
                sendId = message.getFriendId();

            if (sendId.equals(ChatActivity.this.friendId)) {
                ChatActivity.this.addMessage(message);
                message.setStatus(ChatMessage.MessageStatus.READ);
                // A matching message is always shown and marked read, but the result passed back
                // is the activity's isStarted() value, so a match while stopped yields false.
                return isStarted();
            }
            return false;
        }
    };
    /**
     * Attached to each sent message; whatever the outcome, it just redraws the list so the status
     * change shows.
     */
    private ChatMessage.MessageCallback sendCallback = new ChatMessage.MessageCallback() {
        @Override
        public void onResult(boolean success, final ChatMessage message, Object... params) {
            ChatActivity.this.refreshList();
        }
    };
    /**
     * Row offset of the next page in the newest-first query. Integer.MIN_VALUE means the history
     * is exhausted. It is volatile because the executor thread writes it and the UI thread reads
     * it.
     */
    private volatile int loadOffset = 0;

    @AfterViews
    protected void initViews() {
        setSupportActionBar(toolbar);

        // Set home button to back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Hide keyboard when touching anything but the input
        hookKeyboardDismiss(getWindow().getDecorView());
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Jump to the latest message when the input is touched
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    messageList.scrollToPosition(0);
                return false;   // Don't consume touch event
            }
        });

        // Append messages when scroll to the top of list
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Skipped while a page is in flight or after an empty page has set the
                // end-of-history sentinel.
                if (isLoading || loadOffset == Integer.MIN_VALUE)
                    return;

                int offset = recyclerView.computeVerticalScrollOffset();
                // An offset below 10 pixels means the list is at its scroll edge, so the next page
                // of older messages is requested.
                if (offset < 10)
                    loadMessages();
            }
        });

        adapter = new ItemAdapter(messages);
        adapter.setListener(new ChatMessageViewHolder.ClickListener() {
            @Override
            public void onClick(final View view, final ChatMessage message) {
                switch (view.getId()) {
                    case R.id.nivAvatar:
                        // Only received messages open a profile; the friend id is parsed as an
                        // int, so it must be numeric for those messages.
                        if (message.getType() == ChatMessage.MessageType.RECEIVE) {
                            new NeighborHomeOpener().openNeighborHome(ChatActivity.this,
                                    Integer.parseInt(message.getFriendId()));
                        }
                        break;

                    case R.id.flContent:
                        // Only image messages (message type 2, set by ImageMessageSender when
                        // loading) open the viewer.
                        if (message.getMessageType() != 2)
                            break;

                        ChatDbHelper.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                ChatDbHelper chatDbHelper = new ChatDbHelper(ChatActivity.this);
                                SQLiteDatabase db = chatDbHelper.getReadableDatabase();

                                // Selects the content of every image message in this conversation,
                                // oldest first, so that the viewer pages through them in time
                                // order.
                                String querySql = ChatActivity.this.isChatRoom ? "select c from chat where ri=?" : "select c from chat where ri='' and fui=?";
                                querySql += " and mt=2";
                                Cursor cursor = db.rawQuery(querySql + " order by t asc", new String[]{ChatActivity.this.friendId});
                                final String[] paths = new String[cursor.getCount()];
                                int position = 0;
                                for (int i = 0; i < paths.length; i++) {
                                    cursor.moveToNext();
                                    paths[i] = cursor.getString(cursor.getColumnIndex("c"));
                                    // The viewer starts on the row whose content equals the tapped
                                    // message's content; if none matches, position stays 0 and the
                                    // first image is shown.
                                    if (position == 0 && paths[i].equals(message.getContent()))
                                        position = i;
                                }
                                cursor.close();
                                final int current = position;
                                // The query runs on the executor, so the viewer setup is posted
                                // back to the view's thread.
                                ChatActivity.this.pictureViewer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatActivity.this.pictureViewer.setPictureProvider(new PictureViewer.PictureProvider() {
                                            @Override
                                            public int getCount() {
                                                return paths.length;
                                            }

                                            @Override
                                            public String getPath(int position) {
                                                String imagePath = paths[position];
                                                // Content is either a local file path or, when no
                                                // such file exists, a JSON object; its "original"
                                                // key is used here. If parsing fails, the raw string
                                                // is returned.
                                                if (!new File(imagePath).isFile()) {
                                                    try {
                                                        imagePath = new JsonParser().parse(imagePath).getAsJsonObject().get("original").getAsString();
                                                    } catch (RuntimeException re) {
                                                        re.printStackTrace();
                                                    }
                                                }
                                                return imagePath;
                                            }

                                            @Override
                                            public Bitmap loadThumbnail(int position, String path) {
                                                String imagePath = paths[position];
                                                // Same fallback as getPath but takes the "mini"
                                                // entry, so thumbnails load the small version of a
                                                // remote image.
                                                if (!new File(imagePath).isFile()) {
                                                    try {
                                                        imagePath = new JsonParser().parse(imagePath).getAsJsonObject().get("mini").getAsString();
                                                    } catch (RuntimeException re) {
                                                        re.printStackTrace();
                                                    }
                                                }
                                                return NetworkImageManager.getInstance().getBitmap(ChatActivity.this, imagePath, ImageView.ScaleType.FIT_CENTER);
                                            }

                                            @Override
                                            public Bitmap loadFullImage(int position, String path) {
                                                // Receives the path produced by getPath, so remote
                                                // images load their original version here.
                                                return NetworkImageManager.getInstance().getBitmap(ChatActivity.this, path, ImageView.ScaleType.FIT_CENTER);
                                            }
                                        });
                                        ChatActivity.this.pictureViewer.setCurrentItem(current, false);
                                        ChatActivity.this.pictureViewer.animateFromView(view);
                                    }
                                });
                            }
                        });
                        break;

                    case R.id.ivSendFailed:
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                        builder.setMessage(R.string.chat_resend_dialog_message);
                        builder.setPositiveButton(R.string.chat_resend_dialog_positive_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resending reuses the same message object: its status goes back
                                // to SENDING and it is passed to the service again, and
                                // sendCallback later redraws the outcome.
                                if (serviceBinder != null) {
                                    message.setStatus(ChatMessage.MessageStatus.SENDING);
                                    serviceBinder.setSocketClient(message);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                        break;
                }
            }
        });
        messageList.setAdapter(adapter);

        // The long-press menu on the viewer offers saving the picture; see onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(pictureViewer);
        pictureViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatActivity.this.pictureViewer.animateOut();
            }
        });
        // The status bar is hidden while the full-screen viewer is visible and shown again when it
        // closes.
        pictureViewer.setOnVisibilityChangedListener(new PictureViewer.OnVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                ChatActivity.this.setStatusBarVisible(!isVisible);
            }
        });

        // Runs during view setup, so friendId and the first page load are in place before onStart
        // uses friendId.
        handleIntent(getIntent());
    }

    /**
     * Reads the conversation extras, updates the database for this conversation on the executor,
     * then queues the first page load.
     */
    private void handleIntent(final Intent intent) {
        friendId = intent.getStringExtra("friend_id");
        isChatRoom = intent.getBooleanExtra("chat_room", false);
        friendName = intent.getStringExtra("friend");
        avatarUrl = intent.getStringExtra("avatar");

        // Set activity title to friend name
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(friendName);
        }

        // The database updates run off the UI thread; they are skipped when there is no friend id,
        // but loadMessages below still runs.
        ChatDbHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(ChatActivity.this.friendId)) {
                    // Add new friend if needed
                    ChatDbHelper dbHelper = new ChatDbHelper(ChatActivity.this);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    String sql = "select fui from friend where fui=?";
                    Cursor cursor = db.rawQuery(sql, new String[]{ChatActivity.this.friendId});
                    // The first time a conversation is opened, a friend row is created with empty
                    // content and the current time, typed as CHAT_ROOM or FRIEND.
                    if (!cursor.moveToFirst()) {
                        ContentValues friendValues = new ContentValues();
                        friendValues.put("f", intent.getStringExtra("friend"));
                        friendValues.put("fui", ChatActivity.this.friendId);
                        friendValues.put("c", "");
                        friendValues.put("t", System.currentTimeMillis());
                        friendValues.put("ft", ChatActivity.this.isChatRoom ? ChatTypes.ChatType.CHAT_ROOM.name() : ChatTypes.ChatType.FRIEND.name());
                        db.insert("friend", null, friendValues);

                        // Announce the new conversation
                        LocalBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(new Intent("com.velnotix.neighborhood.NEW_MESSAGE"));
                    }
                    cursor.close();

                    // Hide badge and set all messages to "Read"
                    ContentValues chatValues = new ContentValues(1);
                    chatValues.put("ms", ChatMessage.MessageStatus.READ.name());
                    // Builds, for example, "fui=? and ms=? and ri=''" for a direct chat or "ri=?
                    // and ms=?" for a room, matching only UNREAD rows.
                    sql = ChatActivity.this.isChatRoom ? "ri" : "fui";
                    sql += "=? and ";
                    sql += "ms";
                    sql += "=?";
                    if (!ChatActivity.this.isChatRoom)
                        sql += " and ri=''";
                    // The number of rows switched from UNREAD to READ is broadcast so the unread
                    // badge can drop by that amount.
                    int readCount = db.update("chat", chatValues, sql, new String[]{ChatActivity.this.friendId, ChatMessage.MessageStatus.UNREAD.name()});
                    UnreadQuantityReceiver.sendUnreadQuantityChanged(ChatActivity.this,
                            ChatActivity.this.friendId, false, readCount);

                    // Update avatar URL
                    if (!TextUtils.isEmpty(ChatActivity.this.avatarUrl))
                        dbHelper.upsertAvatar(db, ChatActivity.this.friendId, ChatActivity.this.avatarUrl);
                    db.close();
                }
            }
        });

        // Queued on the same executor after the update runnable above.
        loadMessages();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Cancel current notification
        NotificationManagerCompat.from(this).cancel(friendId, friendId.hashCode());

        // Bind to service
        Intent serviceIntent = new Intent(this, ChatService.class);
        // Paired with unbindService in onStop. The binder only arrives later through
        // serviceConnection, so sending is unavailable until then.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the layout extend under the status bar: window flags before Jelly Bean, system UI
        // flags from then on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // Restores the status bar state after returning, hiding it if the viewer was left open.
        setStatusBarVisible(pictureViewer.getVisibility() != View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches messageListener so the service no longer delivers into this destroyed activity.
        if (serviceBinder != null)
            serviceBinder.setChatListener(null);
    }

    /**
     * Reuses this instance for another conversation: the list and paging offset are reset before
     * the new extras are handled and the first page reloads.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        messages.clear();
        adapter.notifyDataSetChanged();
        // Also clears an end-of-history sentinel left by the previous conversation.
        loadOffset = 0;
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_menu_picture_viewer, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionSave:
                // Check permission in runtime
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 2 is matched in onRequestPermissionsResult, which saves the
                    // picture once the permission is granted.
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 2);
                } else
                    pictureViewer.savePicture();
                break;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (pictureViewer.getVisibility() == View.VISIBLE)
            pictureViewer.animateOut();
        else
            super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // Only the first permission and result are checked, because only one permission
                // was requested.
                if ((permissions.length > 0) &&
                        (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]))
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    pictureViewer.savePicture();
                } else {
                    Snackbar.make(pictureViewer, R.string.permission_external_storage_denied,
                            Snackbar.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Touching any view except the input and the send button dismisses the keyboard
     */
    private void hookKeyboardDismiss(View parent) {
        // Recurse set view's touch event
        if (parent instanceof ViewGroup) {
            // Depth first: every descendant is visited before the view itself gets its listener.
            int count = ((ViewGroup) parent).getChildCount();
            for (int i = 0; i < count; i++) {
                hookKeyboardDismiss(((ViewGroup) parent).getChildAt(i));
            }
        }

        // Any view that is not an EditText and is not the send button gets the listener, so
        // tapping send keeps the keyboard open; setOnTouchListener replaces any touch listener
        // already set.
        if (!(parent instanceof EditText) && !(parent instanceof Button
                && parent.getId() == R.id.btnSend)) {
            parent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                    }
                    return false;   // Don't consume touch event
                }
            });
        }
    }

    /**
     * Hides or shows only the status bar: before Jelly Bean through FLAG_FULLSCREEN on the window,
     * after that by setting or clearing SYSTEM_UI_FLAG_FULLSCREEN while keeping the other
     * visibility bits.
     */
    private void setStatusBarVisible(boolean visible) {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (!visible) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | uiOptions);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~uiOptions);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, the status bar colour is set to the app's dark primary
                    // colour each time the bar is shown.
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.app_primary_color_dark));
                }
            }
        }
    }

    @AfterTextChange(R.id.etMessage)
    protected void onMessageTextChanged(Editable s) {
        // The text send button and the image button share a spot: image when the input is empty,
        // send otherwise.
        if (s.length() == 0) {
            sendButton.setVisibility(View.INVISIBLE);
            sendImageButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            sendImageButton.setVisibility(View.INVISIBLE);
        }
    }

    @Click(R.id.btnSend)
    protected void onSendClick() {
        sendMessage(messageInput.getText().toString(), new TextMessageSender());
    }

    @Click(R.id.ibSendImage)
    protected void onSendImageClick() {
        // Request code 1 routes the album's result to onImagesPicked; multi_choice allows several
        // images at once.
        startActivityForResult(new Intent(this, AlbumActivity_.class)
                .putExtra("multi_choice", true)
                .putExtra("confirm_button", getString(R.string.chat_send_button)),
                1);
    }

    /**
     * @param content should be message text or image path
     */
    private void sendMessage(String content, MessageSender sender) {
        // Blank or whitespace-only content and a missing service binder both cause a silent
        // return; the input is then left unchanged.
        if (serviceBinder == null || content.trim().isEmpty())
            return;

        // Each message gets a random UUID id. Room messages leave the friend id empty and carry
        // the room id instead, matching the ri/fui split used by the queries.
        SentChatMessage message = new SentChatMessage(this, UUID.randomUUID().toString(),
                isChatRoom ? "" : friendId, ChatMessage.MessageStatus.SENDING);
        message.setSender(sender);
        message.setAvatarUrl(preferences.avatar().get());
        message.setSenderName(friendName);
        if (isChatRoom) {
            message.setRoomId(friendId);
            message.setRoomName(friendName);
        }
        message.setContent(content);
        message.setListener(sendCallback);

        // The message goes to the service first and is shown immediately in SENDING state;
        // sendCallback redraws the list when the result comes back.
        serviceBinder.setSocketClient(message);

        addMessage(message);
        // Runs for image sends too, so any typed text is cleared when images are sent.
        messageInput.setText("");
    }

    @OnActivityResult(1)
    protected void onImagesPicked(int resultCode, @OnActivityResult.Extra("path") String[] paths) {
        // Each picked path is sent as its own image message, in the order the album returned them.
        if (resultCode == Activity.RESULT_OK && paths != null && paths.length > 0) {
            for (String path : paths)
                sendMessage(path, new ImageMessageSender());
        }
    }

    /**
     * Loads the next page of up to 20 messages, newest first, starting at loadOffset, and hands it
     * to addMessages on the UI thread.
     */
    private void loadMessages() {
        isLoading = true;
        ChatDbHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Query the next 20 messages from database
                String tableChatWithAvatar = "chat left join avatar";
                String chatWithAvatarKeyEquals = "chat.fui=avatar.fui";
                String sql = "select *, chat.fui as chatfui from " + tableChatWithAvatar + " on " + chatWithAvatarKeyEquals + " where ";
                sql += ChatActivity.this.isChatRoom ? "ri" : "chat.fui";
                sql += "=?";
                if (!ChatActivity.this.isChatRoom)
                    sql += " and ri=''";
                // Example: after two full pages loadOffset is 40, so rows 41 to 60 of the
                // newest-first order are fetched.
                sql += " order by t desc limit 20 offset " + loadOffset;
                ChatDbHelper dbHelper = new ChatDbHelper(ChatActivity.this);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery(sql, new String[]{friendId});
                int count = cursor.getCount();

                // An empty page sets the end-of-history sentinel; addMessages(null) still runs so
                // that isLoading is cleared.
                if (count == 0) {
                    loadOffset = Integer.MIN_VALUE;
                    addMessages(null);
                    cursor.close();
                    db.close();
                    return;
                }

                ChatMessage[] messages = new ChatMessage[count];
                int index = 0;
                while (cursor.moveToNext()) {
                    // Fetch data from query result
                    String messageId = cursor.getString(cursor.getColumnIndex("mi"));
                    String chatFriendId = cursor.getString(cursor.getColumnIndex("chatfui"));
                    String friendName = cursor.getString(cursor.getColumnIndex("f"));
                    String roomId = cursor.getString(cursor.getColumnIndex("ri"));
                    String roomName = cursor.getString(cursor.getColumnIndex("r"));
                    String content = cursor.getString(cursor.getColumnIndex("c"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("t"));
                    ChatMessage.MessageStatus status = ChatMessage.MessageStatus.valueOf(cursor.getString(cursor.getColumnIndex("ms")));

                    // Map to ChatMessage class
                    switch (ChatMessage.MessageType.valueOf(cursor.getString(cursor.getColumnIndex("a")))) {
                        case SEND:
                            messages[index] = new SentChatMessage(ChatActivity.this, messageId, chatFriendId, status);
                            messages[index].setAvatarUrl(preferences.avatar().get());
                            messages[index].setListener(sendCallback);
                            break;

                        case RECEIVE:
                            messages[index] = new ReceivedChatMessage(ChatActivity.this, messageId, chatFriendId, status);
                            messages[index].setAvatarUrl(cursor.getString(cursor.getColumnIndex("av")));
                            break;
                    }

                    // Decode message type and set MessageSender
                    switch (cursor.getInt(cursor.getColumnIndex("mt"))) {
                        case 1:
                            messages[index].setSender(new TextMessageSender());
                            break;

                        case 2:
                            messages[index].setSender(new ImageMessageSender());
                            break;
                    }

                    messages[index].setSenderName(friendName);
                    messages[index].setRoomId(roomId);
                    messages[index].setRoomName(roomName);
                    messages[index].setContent(content);
                    messages[index].setTimestamp(timestamp);
                    ++index;
                }

                // addMessages is posted to the UI thread, while the offset is advanced here on the
                // executor by the number of rows read.
                addMessages(messages);
                ChatActivity.this.loadOffset += count;
                cursor.close();
                db.close();
            }
        });
    }

    /**
     * Puts one new message at the newest end of the list on the UI thread.
     */
    @UiThread
    protected void addMessage(ChatMessage message) {
        // Each message added at the newest end moves every stored row one place further down the
        // newest-first order, so the offset grows by one. Otherwise the next page would repeat a
        // row.
        if (loadOffset != Integer.MIN_VALUE)
            ++loadOffset;

        // Append a TimeChatMessage if time passed enough
        if (!messages.isEmpty()) {
            ChatMessage lastMessage = messages.get(0);
            // A separator is added when the new message is more than 300000 ms after the current
            // newest. Example: newest at 10:00:00 and new at 10:06:00 is a 360000 ms gap, so a
            // separator labelled with the new time is added.
            if (message.getTimestamp() - lastMessage.getTimestamp() > 5 * 60 * 1000) {
                TimeChatMessage time = new TimeChatMessage(ChatActivity.this);
                time.setContent(formatTime(message.getTimestamp()));
                // The separator goes in at index 0 first and the message on top of it, so the
                // separator sits on the older side of the message it labels.
                messages.add(0, time);
            }
        } else {
            TimeChatMessage time = new TimeChatMessage(ChatActivity.this);
            time.setContent(formatTime(message.getTimestamp()));
            messages.add(0, time);
        }

        messages.add(0, message);
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends one newest-first page at the older end of the list, putting in separators, and
     * always clears isLoading, even for a null or empty page.
     */
    @UiThread
    protected void addMessages(ChatMessage[] addedMessages) {
        if (addedMessages != null && addedMessages.length > 0) {
            ChatMessage lastMessage = addedMessages[0];
            messages.add(lastMessage);
            for (int i = 1; i < addedMessages.length; ++i) {
                // When the gap to the next older message is over five minutes, a separator
                // labelled with the newer message's time goes after it. Example: 10:20, 10:18,
                // 10:05 gives 10:20, 10:18, [10:18], 10:05, [10:05].
                if (lastMessage.getTimestamp() - addedMessages[i].getTimestamp() > 5 * 60 * 1000) {
                    TimeChatMessage time = new TimeChatMessage(ChatActivity.this);
                    time.setContent(formatTime(lastMessage.getTimestamp()));
                    messages.add(time);
                }
                lastMessage = addedMessages[i];
                messages.add(lastMessage);
            }
            // Each page ends with a separator labelled with the time of its oldest message, so
            // every page starts with a time header on its older side.
            TimeChatMessage time = new TimeChatMessage(ChatActivity.this);
            time.setContent(formatTime(lastMessage.getTimestamp()));
            messages.add(time);
            adapter.notifyDataSetChanged();
        }
        isLoading = false;
    }

    @UiThread
    protected void refreshList() {
        adapter.notifyDataSetChanged();
    }

    private String formatTime(long milliSeconds) {
        Calendar now = Calendar.getInstance();
        Calendar checkTime = Calendar.getInstance();
        checkTime.setTime(new Date(milliSeconds));
        // Same calendar day as now uses the "today" format with hour and minute.
        if (now.get(Calendar.YEAR) == checkTime.get(Calendar.YEAR) && now.get(Calendar.MONTH) == checkTime.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == checkTime.get(Calendar.DAY_OF_MONTH))
            return getString(R.string.chat_today_time, checkTime.get(Calendar.HOUR_OF_DAY), checkTime.get(Calendar.MINUTE));
        // Moving now back one day lets the same comparison detect yesterday, including across
        // month and year boundaries.
        now.add(Calendar.DAY_OF_MONTH, -1);
        if (now.get(Calendar.YEAR) == checkTime.get(Calendar.YEAR) && now.get(Calendar.MONTH) == checkTime.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == checkTime.get(Calendar.DAY_OF_MONTH))
            return getString(R.string.chat_yesterday_time, checkTime.get(Calendar.HOUR_OF_DAY), checkTime.get(Calendar.MINUTE));
        else
            return getString(R.string.chat_common_time, checkTime.get(Calendar.YEAR), checkTime.get(Calendar.MONTH) + 1, checkTime.get(Calendar.DAY_OF_MONTH), checkTime.get(Calendar.HOUR_OF_DAY), checkTime.get(Calendar.MINUTE));
    }

    /**
     * Stores the binder and registers messageListener on it as soon as the service connects;
     * onServiceDisconnected drops the binder so that sending stops.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceBinder = (ChatService.ChatBinder) binder;
            serviceBinder.setChatListener(messageListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBinder = null;
        }
    };
}
