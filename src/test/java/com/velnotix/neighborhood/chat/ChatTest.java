/*
 * Drives the chat feature end to end under Robolectric. Each test signs Ann in through the app
 * against a local ApiServer and ChatServer, and connects Bob as a raw socket.io client that logs
 * in with his own token. It then checks what reaches the other side, what the screens list, what
 * ChatDbHelper's chat table stores, and which notifications and badges appear. setUp must finish
 * before a test body runs, and most tests call bothSignedIn first because both logins complete
 * asynchronously. tearDown disconnects Bob before stopping the chat server and then the API
 * server.
 */
package com.velnotix.neighborhood.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnotix.neighborhood.Alarm;
import com.velnotix.neighborhood.Idle;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.Screen;
import com.velnotix.neighborhood.SignedIn;
import com.velnotix.neighborhood.broadcast.DaemonAlarmBroadcastReceiver;
import com.velnotix.neighborhood.service.ChatService;
import com.velnotix.neighborhood.service.HomeVerificationService;
import com.velnotix.neighborhood.ui.activity.ChatActivity_;
import com.velnotix.neighborhood.ui.activity.HeartStoreActivity_;
import com.velnotix.neighborhood.ui.activity.MainActivity_;
import com.velnotix.neighborhood.ui.activity.SystemMessageActivity_;
import com.velnotix.neighborhood.ui.fragment.AccountFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;
import standin.ApiServer;
import standin.ChatServer;
import unnamed.ChatDbHelper;
import unnamed.HeartbeatPrefs;
import unnamed.PasswordHasher;
import unnamed.UserPrefs;

/** Chat between the device's user Ann and her neighbour Bob, whose phone is a plain socket.io client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The Robolectric application context, shared by the prefs, the chat database, the system
     * services and the queue of started services that the tests read.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private ChatServer chat;
    /**
     * Ann's user record as SignedIn.as returns it; its user_id, estate_id and community_name feed
     * the assertions.
     */
    private JsonObject ann;
    private String annId;
    private String bobId;
    /**
     * The estate's room id, built as "room" plus Ann's estate id, so estate 1 gives "room1"; Bob's
     * room messages target it and received room messages are compared with it.
     */
    private String room;
    private Socket bobPhone;
    /**
     * Volatile because socket.io's callback thread sets it while the test thread polls it in
     * bothSignedIn.
     */
    private volatile boolean bobIn;
    /**
     * Payloads of the three receive events in arrival order; a copy-on-write list because socket
     * threads append while the test thread reads.
     */
    private final List<JSONObject> bobReceived = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The API server is started and the app's HTTP traffic is routed to it first, because the
        // chat server is built on top of it on the next line.
        server = new ApiServer().start().routeAppTraffic();
        chat = new ChatServer(server).start();
        // Bob exists only as a server-side user with a hashed password; the app under test never
        // signs him in, and his phone is the socket below.
        JsonObject bob = server.users.add("13800000002", PasswordHasher.hash("secret1".getBytes()), "Bob", 1,
                server.addresses.firstHome(1));
        bobId = bob.get("user_id").getAsString();
        // Ann is signed in through the app, so her chat service connects on its own; her id and
        // estate come from the returned record.
        ann = SignedIn.as(server, "13800000001", "Ann");
        annId = ann.get("user_id").getAsString();
        room = "room" + ann.get("estate_id").getAsInt();
        // The socket targets the chat server's host and port but does not connect until connect()
        // below.
        bobPhone = IO.socket("http://im.app.example:8146");
        // Listeners are attached before connecting so that no message arriving right after login
        // is missed.
        for (String event : new String[]{"private_receive", "room_receive", "private_image_receive"}) {
            bobPhone.on(event, args -> bobReceived.add((JSONObject) args[0]));
        }
        // Bob's login carries the token the server issued for him and his user id.
        JSONObject login = new JSONObject().put("token", server.users.signIn(bob)).put("user_id", bobId);
        // On connect Bob emits login; the acknowledgement callback sets bobIn, which is the signal
        // bothSignedIn waits for.
        bobPhone.on(Socket.EVENT_CONNECT, args -> bobPhone.emit("login", new Object[]{login}, answer -> bobIn = true));
        bobPhone.connect();
    }

    @After
    public void tearDown() {
        // Bob disconnects first so his socket is closed before the chat server it talks to stops.
        bobPhone.disconnect();
        chat.stop();
        server.stop();
    }

    /** Both phones are signed in to the chat server (Ann's chat service records its login as a heartbeat). */
    private void bothSignedIn() throws InterruptedException {
        // Waits for both logins: Bob's acknowledged login and a positive heartbeat time for Ann.
        // The assertion repeats the condition so that a timeout fails here with a named reason.
        Idle.untilLong(() -> bobIn && new HeartbeatPrefs(app).lastHeartbeat().get() > 0);
        assertTrue("both signed in to the chat server", bobIn && new HeartbeatPrefs(app).lastHeartbeat().get() > 0);
    }

    private void bobSends(String event, String toKey, String to, String text) throws Exception {
        // Private sends put the recipient under "to" and room sends under "to_room"; img is always
        // empty, so Bob only sends text.
        bobPhone.emit(event, new JSONObject().put(toKey, to).put("msg", text).put("img", ""));
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts a view shows, each followed by '|'. */
    private static String texts(View view) {
        // A RecyclerView binds and places its rows only after measure and layout, so it is laid
        // out at a fixed 480 by 4000 size, tall enough for several rows. Some callers invoke texts
        // only for this side effect.
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 4000);
        }
        StringBuilder shown = new StringBuilder();
        // Only visible TextViews count, so a row showing "Bob" and "Hi Ann" yields "Bob|Hi Ann|"
        // and hidden labels add nothing.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            shown.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return shown.toString();
    }

    /** The message tab's unread badge, "" when hidden. */
    private static String badge(Activity main) {
        // Every view with the badge id anywhere in the window is gathered, and their visible texts
        // are joined: one shown badge reading 1 gives "1|", and a hidden one gives "".
        List<View> badges = new ArrayList<>();
        collect(main.getWindow().getDecorView(), R.id.tvMessageQuantity, badges);
        StringBuilder shown = new StringBuilder();
        for (View badge : badges) {
            shown.append(texts(badge));
        }
        return shown.toString();
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        // RecyclerViews are not entered, so views with the same id inside list rows are never
        // mistaken for the tab badge.
        if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private List<Notification> notifications() {
        // All notifications the shadowed NotificationManager currently holds; cancelled ones are
        // gone from this list.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The stored status of the conversation's messages (chat.fui), oldest first. */
    private String statuses(String friendId) {
        SQLiteDatabase db = new ChatDbHelper(app).getReadableDatabase();
        // Rows are ordered by t, so statuses for Ann's message and then Bob's reply read "SENT
        // READ"; no rows gives "".
        Cursor cursor = db.rawQuery("select ms from chat where fui=? order by t", new String[]{friendId});
        StringBuilder statuses = new StringBuilder();
        while (cursor.moveToNext()) {
            statuses.append(cursor.getString(0)).append(' ');
        }
        cursor.close();
        return statuses.toString().trim();
    }

    /** The stored status of each message, by id. */
    private String statusesOf(JsonObject... messages) {
        StringBuilder statuses = new StringBuilder();
        SQLiteDatabase db = new ChatDbHelper(app).getReadableDatabase();
        for (JsonObject message : messages) {
            // Each message is looked up by its _id in mi; a message with no stored row contributes
            // "none", so the output always has one word per argument.
            Cursor cursor = db.rawQuery("select ms from chat where mi=?", new String[]{message.get("_id").getAsString()});
            statuses.append(cursor.moveToFirst() ? cursor.getString(0) : "none").append(' ');
            cursor.close();
        }
        return statuses.toString().trim();
    }

    private Intent nextStarted(Activity from) {
        // Taking the next started activity removes it from the shadow's queue, so each intent is
        // checked once; null fails at once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen was started", next);
        return next;
    }

    /** Opens the screen that the app started, as the manifest resolves it. */
    private static Activity follow(Intent started) throws Exception {
        // Screen.of picks the activity class that the started intent resolves to, and open runs it
        // through setup.
        return open(Screen.of(started), started);
    }

    private static List<String> classes(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void privateChatReachesTheOtherUserBothWays() throws Exception {
        // The chat screen is opened straight on Bob's private conversation through the friend_id,
        // friend and avatar extras.
        Activity screen = open(ChatActivity_.class, new Intent().putExtra("friend_id", bobId).putExtra("friend", "Bob")
                .putExtra("avatar", ""));
        bothSignedIn();
        EditText input = screen.findViewById(R.id.etMessage);
        input.setText("Hello Bob");
        screen.findViewById(R.id.btnSend).performClick();
        // Delivery to Bob and the change of Ann's stored row to SENT happen on different threads,
        // so the wait covers both.
        Idle.untilLong(() -> !bobReceived.isEmpty() && statuses(bobId).equals("SENT"));
        assertEquals("Hello Bob", bobReceived.get(0).getString("msg"));
        assertEquals(annId, bobReceived.get(0).getString("from"));
        assertEquals("SENT", statuses(bobId));

        bobSends("private_send", "to", annId, "Hi Ann");
        RecyclerView list = screen.findViewById(R.id.rvChat);
        Idle.untilLong(() -> texts(list).contains("Hi Ann|"));
        assertTrue(texts(list), texts(list).contains("Hi Ann|") && texts(list).contains("Hello Bob|"));
        // Adapter position 0 lies lower on screen than position 1, so the list draws its first
        // adapter item at the bottom.
        assertTrue("the newest message is shown below the older", list.findViewHolderForAdapterPosition(0).itemView.getTop()
                > list.findViewHolderForAdapterPosition(1).itemView.getTop());
        assertEquals("the open conversation reads it at once", "SENT READ", statuses(bobId));
    }

    @Test
    public void pictureIsUploadedSentAndOpensInTheViewer() throws Exception {
        Activity screen = open(ChatActivity_.class, new Intent().putExtra("friend_id", bobId).putExtra("friend", "Bob"));
        bothSignedIn();
        // A real 64 by 48 JPEG is written to the cache directory so that the upload has a readable
        // image file.
        java.io.File picture = new java.io.File(app.getCacheDir(), "garden.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The image button starts the album for a result; the test answers with a "path" array
        // holding the file, the shape the chat screen reads.
        screen.findViewById(R.id.ibSendImage).performClick();
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("path",
                new String[]{picture.getAbsolutePath()}));
        Idle.untilLong(() -> !bobReceived.isEmpty());
        // Exactly one upload reached the chat server.
        assertEquals(1, chat.images.size());
        // For an image the msg field is itself a JSON string; its "original" URL must point at the
        // chat server's chat_image path.
        JSONObject file = new JSONObject(bobReceived.get(0).getString("msg"));
        assertTrue(file.getString("original"), file.getString("original").startsWith("http://im.app.example:8146/chat_image/"));

        // The list is laid out first so the image row exists, and then the whole window at 480 by
        // 800 so the click lands on a placed view.
        texts(screen.findViewById(R.id.rvChat));
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        // flContent is looked up inside the list, so the click reaches the image row's content
        // rather than another view with that id.
        window.findViewById(R.id.rvChat).findViewById(R.id.flContent).performClick();
        View viewer = screen.findViewById(R.id.pictureViewerChat);
        Idle.untilLong(() -> viewer.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, viewer.getVisibility());
    }

    @Test
    public void roomChatReachesTheNeighboursOfTheEstate() throws Exception {
        // The room row that sign-in wrote (UserSessionHelper.updateChatRoom) on the messages tab.
        Activity main = open(MainActivity_.class, new Intent());
        ((TabHost) main.findViewById(R.id.tabBarHostMain)).setCurrentTabByTag("2");
        // Gives the messages tab time to load its conversation list before the logins are checked.
        Idle.forMillis(1500);
        bothSignedIn();
        RecyclerView friends = main.findViewById(R.id.rvFriends);
        // The room row is recognised by Ann's estate name as a whole text, for example "Garden
        // Estate|".
        String estate = ann.get("community_name").getAsString() + "|";
        Idle.untilLong(() -> texts(friends).contains(estate));
        // Every row whose text holds the estate name is clicked; the started intent is then
        // followed to the room chat screen.
        for (int i = 0; i < friends.getChildCount(); i++) {
            if (texts(friends.getChildAt(i)).contains(estate)) {
                friends.getChildAt(i).performClick();
            }
        }
        Activity screen = follow(nextStarted(main));
        ((EditText) screen.findViewById(R.id.etMessage)).setText("Party at six");
        screen.findViewById(R.id.btnSend).performClick();
        Idle.untilLong(() -> !bobReceived.isEmpty());
        assertEquals("Party at six", bobReceived.get(0).getString("msg"));
        // The room message carries the room id, so Bob, as a member, receives it as a room message
        // rather than a private one.
        assertEquals(room, bobReceived.get(0).getString("room"));

        bobSends("room_send", "to_room", room, "I bring cake");
        RecyclerView list = screen.findViewById(R.id.rvChat);
        Idle.untilLong(() -> texts(list).contains("I bring cake|"));
        assertTrue(texts(list), texts(list).contains("Party at six|"));
        // Bob's own room_send comes back to the app only, so Bob's list still holds only Ann's
        // message.
        assertEquals("one message each way, nothing echoed to the sender", 1, bobReceived.size());
    }

    @Test
    public void failedMessageIsResentFromItsMark() throws Exception {
        Activity screen = open(ChatActivity_.class, new Intent().putExtra("friend_id", bobId).putExtra("friend", "Bob"));
        bothSignedIn();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The active network is removed so that the app fails the send; the old network info is
        // kept to restore it later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) screen.findViewById(R.id.etMessage)).setText("Are you home?");
        screen.findViewById(R.id.btnSend).performClick();
        RecyclerView list = screen.findViewById(R.id.rvChat);
        // The failed message is still stored, marked SEND_FAILED, and nothing reached Bob.
        Idle.untilLong(() -> statuses(bobId).equals("SEND_FAILED"));
        assertEquals("SEND_FAILED", statuses(bobId));
        assertTrue(bobReceived.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Each check lays out the list again, so the mark reflects the latest adapter state rather
        // than a stale layout.
        BooleanSupplier markShown = () -> {
            texts(list);
            View mark = list.findViewById(R.id.ivSendFailed);
            return mark != null && mark.getVisibility() == View.VISIBLE;
        };
        Idle.untilLong(markShown);
        assertTrue("the failed mark is shown", markShown.getAsBoolean());
        View failed = list.findViewById(R.id.ivSendFailed);
        failed.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.untilLong(() -> !bobReceived.isEmpty() && statuses(bobId).equals("SENT"));
        assertEquals("Are you home?", bobReceived.get(0).getString("msg"));
        // The resend updates the one stored row instead of adding a second, so a single SENT
        // remains.
        assertEquals("one stored message, now sent", "SENT", statuses(bobId));
    }

    @Test
    public void messageWhileAwayIsNotifiedCountedAndListedUntilRead() throws Exception {
        // Fragment index 2 opens the messages tab; with no conversation open, Bob's message counts
        // as unread.
        Activity main = open(MainActivity_.class, new Intent().putExtra("main_activity_fragment_index", 2));
        bothSignedIn();
        bobSends("private_send", "to", annId, "Hi Ann");
        // One unread private message shows as the badge text 1, read as "1|".
        Idle.untilLong(() -> badge(main).equals("1|"));
        assertEquals("1|", badge(main));
        assertEquals(1, notifications().size());
        assertEquals("Bob", shadowOf(notifications().get(0)).getContentTitle().toString());
        RecyclerView friends = main.findViewById(R.id.rvFriends);
        Idle.untilLong(() -> texts(friends).contains("Hi Ann|"));
        String listed = texts(friends);
        assertTrue(listed, listed.contains("Bob|Hi Ann|"));

        // A tap on the notification opens the conversation over the main screen, its parent.
        List<Intent> started = Screen.tapped(notifications().get(0));
        assertEquals(Arrays.asList(MainActivity_.class.getName(), ChatActivity_.class.getName()), classes(started));
        Activity screen = follow(started.get(1));
        // Opening the conversation marks its messages read, so the badge empties and the stored
        // status becomes READ.
        Idle.untilLong(() -> badge(main).isEmpty());
        assertEquals("", badge(main));
        assertEquals("READ", statuses(bobId));
        assertTrue("opening the chat takes its notification away", notifications().isEmpty());
        assertTrue(texts(screen.findViewById(R.id.rvChat)).contains("Hi Ann|"));
    }

    @Test
    public void systemMessagesAreNotifiedOpenedListedAndReadOnLeaving() throws Exception {
        Activity main = open(MainActivity_.class, new Intent().putExtra("main_activity_fragment_index", 2));
        bothSignedIn();
        JsonObject hearts = new JsonObject();
        hearts.addProperty("type", 18);
        hearts.addProperty("text", "You got 5 hearts");
        // pushSystem returns the message as stored, whose _id lets statusesOf find the app's row
        // for it.
        JsonObject heartsSent = chat.pushSystem(Integer.parseInt(annId), hearts);
        Thread.sleep(20); // the newer message has the later time
        JsonObject welcome = new JsonObject();
        welcome.addProperty("type", 6);
        welcome.addProperty("text", "Welcome to the estate");
        JsonObject welcomeSent = chat.pushSystem(Integer.parseInt(annId), welcome);
        // Each system message raises its own notification, and both count in the badge, so "2|".
        Idle.untilLong(() -> notifications().size() == 2 && badge(main).equals("2|"));
        assertEquals("2|", badge(main));

        // Tapping the hearts notification opens the heart store and reads that message.
        Notification tapped = null;
        // Notifications are told apart by content text; if several matched, the last one would be
        // kept.
        for (Notification notification : notifications()) {
            if (shadowOf(notification).getContentText().toString().equals("You got 5 hearts")) {
                tapped = notification;
            }
        }
        // The tap's broadcast reaches the receiver that the manifest registers, which opens the screen.
        List<Intent> started = Screen.tapped(tapped);
        // The tap marks only the hearts message read, and its intent opens the heart store.
        Idle.untilLong(() -> statusesOf(heartsSent).equals("READ"));
        assertEquals(Arrays.asList(HeartStoreActivity_.class.getName()), classes(started));
        assertTrue(follow(started.get(0)) instanceof HeartStoreActivity_);
        assertEquals("READ UNREAD", statusesOf(heartsSent, welcomeSent));
        // One system message is still unread, so the badge drops from 2 to 1.
        Idle.untilLong(() -> badge(main).equals("1|"));
        assertEquals("1|", badge(main));

        // The system row of the conversation list opens the system messages, newest first.
        RecyclerView friends = main.findViewById(R.id.rvFriends);
        // Lays the list out so its rows are bound before they are searched.
        texts(friends);
        View row = null;
        for (int i = 0; i < friends.getChildCount(); i++) {
            if (texts(friends.getChildAt(i)).contains("Welcome to the estate|")) {
                row = friends.getChildAt(i);
            }
        }
        row.performClick();
        Intent systemIntent = nextStarted(main);
        // The controller is kept so that the test can later finish, pause, stop and destroy the
        // screen by hand.
        ActivityController<? extends Activity> system =
                Robolectric.buildActivity(Screen.of(systemIntent), systemIntent).setup();
        assertTrue(system.get() instanceof SystemMessageActivity_);
        RecyclerView messages = system.get().findViewById(R.id.rvSystemMessage);
        Idle.untilLong(() -> texts(messages).contains("You got 5 hearts|"));
        String shown = texts(messages);
        // The welcome message was pushed later, so showing it first proves the newest-first order.
        assertTrue(shown, shown.indexOf("Welcome to the estate|") < shown.indexOf("You got 5 hearts|"));
        assertEquals("still unread while the list stays open", "READ UNREAD", statusesOf(heartsSent, welcomeSent));

        // Finishing and then destroying the list is the leaving that marks the remaining messages
        // read.
        system.get().finish();
        system.pause().stop().destroy();
        Idle.untilLong(() -> badge(main).isEmpty());
        assertEquals("READ READ", statusesOf(heartsSent, welcomeSent));
        assertEquals("", badge(main));
        // Every notification left must belong to a message other than the welcome one.
        for (Notification left : notifications()) {
            assertFalse("leaving the list took the unread one's notification away",
                    shadowOf(left).getContentText().toString().contains("Welcome"));
        }
    }

    @Test
    public void expertApprovalIsNotifiedAndItsTapOpensTheMeTab() throws Exception {
        open(MainActivity_.class, new Intent());
        bothSignedIn();
        JsonObject approved = new JsonObject();
        // A system push of this type is the one after which the expert value in UserPrefs reads 3,
        // as asserted next.
        approved.addProperty("type", 25);
        chat.pushSystem(Integer.parseInt(annId), approved);
        Idle.untilLong(() -> notifications().size() == 1);
        assertEquals(1, notifications().size());
        assertEquals(3, (int) new UserPrefs(app).expert().get());
        List<Intent> started = Screen.tapped(notifications().get(0));
        assertEquals(Arrays.asList(MainActivity_.class.getName()), classes(started));
        AppCompatActivity me = (AppCompatActivity) follow(started.get(0));
        // Following the tap lands on the Me tab, whose title is "Me" and whose tab content is an
        // AccountFragment.
        assertEquals("Me", String.valueOf(me.getSupportActionBar().getTitle()));
        assertTrue(me.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof AccountFragment);
    }

    @Test
    public void daemonAlarmPingsOnWifiAndHeartbeatsHourly() throws Exception {
        // The main screen, as a login leaves it, sets the alarm.
        open(MainActivity_.class, new Intent());
        bothSignedIn();
        // Each call removes one queued service start, so the empty loop drains those from sign-in
        // and later reads see only what the alarm starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // only the services that the alarm starts are looked at
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, under which the alarm pings.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The last heartbeat is set 61 minutes ago, which is 3,660,000 ms, more than an hour, so
        // the alarm also starts a heartbeat.
        new HeartbeatPrefs(app).lastHeartbeat().put(System.currentTimeMillis() - 61 * 60 * 1000);
        Alarm.fire(DaemonAlarmBroadcastReceiver.class);
        // Starts are read in queue order: the verification service first, then the chat service's
        // heartbeat action.
        Intent verification = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent heartbeat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HomeVerificationService.class.getName(), verification.getComponent().getClassName());
        assertEquals(ChatService.ACTION_HEARTBEAT, heartbeat.getAction());

        // Robolectric records started services without running them, so each one is built and its
        // onStartCommand called by hand.
        HomeVerificationService verifier = Robolectric.buildService(HomeVerificationService.class, verification).create().get();
        verifier.onStartCommand(verification, 0, 1);
        ChatService chatService = Robolectric.buildService(ChatService.class, heartbeat).create().get();
        long before = new HeartbeatPrefs(app).lastHeartbeat().get();
        chatService.onStartCommand(heartbeat, 0, 1);
        // Waits until the server recorded a ping and the heartbeat time moved past its earlier
        // value.
        Idle.untilLong(() -> !server.pings.pings.isEmpty() && new HeartbeatPrefs(app).lastHeartbeat().get() > before);
        // The ping carries Ann's phone number, taken from her stored account.
        assertEquals("13800000001", server.pings.pings.get(0).get("telephone").getAsString());
        assertTrue("the heartbeat was answered", new HeartbeatPrefs(app).lastHeartbeat().get() > before);

        // Within the hour the alarm starts only the verification service.
        Alarm.fire(DaemonAlarmBroadcastReceiver.class);
        assertEquals(HomeVerificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The verifier is started once more with the network dropped, and the chat service is
        // destroyed; nothing is asserted on either.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        verifier.onStartCommand(verification, 0, 2);
        chatService.onDestroy();
    }

}
