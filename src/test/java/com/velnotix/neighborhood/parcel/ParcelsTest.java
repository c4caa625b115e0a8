/*
 * Robolectric tests that drive the app's parcel collection screens, agent sign-up, account level
 * and web store pages against an in-process API server. Each test seeds users and parcels on the
 * server, opens screens through the main screen's tabs, menu items or notifications, clicks views,
 * and waits with Idle. It then checks both the rendered rows and the server's own records. Setup
 * signs in one user and adds a second before every test, and teardown stops whatever was started.
 * Tests that change the signed-in user's record after setup sign in again, as collectionHub and
 * agentRules do, before opening screens that depend on it.
 */
package com.velnotix.neighborhood.parcel;

import static com.velnotix.neighborhood.Screen.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.EditText;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.Idle;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.Screen;
import com.velnotix.neighborhood.SignedIn;
import com.velnotix.neighborhood.ui.activity.AccountDetailActivity_;
import com.velnotix.neighborhood.ui.activity.CollectionActivity;
import com.velnotix.neighborhood.ui.activity.AccountLevelUpgradeHintActivity_;
import com.velnotix.neighborhood.ui.activity.AccountPrivilegeActivity_;
import com.velnotix.neighborhood.ui.activity.ApplyAgentSuccessActivity_;
import com.velnotix.neighborhood.ui.activity.HeartStoreActivity_;
import com.velnotix.neighborhood.ui.activity.MainActivity_;
import com.velnotix.neighborhood.ui.view.CollectionWayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import standin.ChatServer;
import standin.Parcels;
import unnamed.HeartbeatPrefs;
import unnamed.PasswordHasher;
import unnamed.UserPrefs;

/** Parcel collection (hub, history, settings), collection agents, the account level and the heart store. */
@RunWith(RobolectricTestRunner.class)
public class ParcelsTest {
    /**
     * Rebuilt for every test in signIn, so records and routes overridden with server.on never leak
     * from one test into the next.
     */
    private ApiServer server;
    private JsonObject ann;
    private JsonObject bob;
    private UserPrefs prefs;
    private ChatServer chat;

    @Before
    public void signIn() throws Exception {
        // The server must be running and receiving the app's requests before SignedIn.as, which
        // signs in through it.
        server = new ApiServer().start().routeAppTraffic();
        ann = SignedIn.as(server, "13800000001", "Ann");
        bob = server.users.add("13800000002", PasswordHasher.hash("secret2".getBytes()), "Bob", 1,
                server.addresses.firstHome(1));
        // Status 2 is the value the agent tests wait for after becoming an agent, so bob is set up
        // already in that state.
        bob.addProperty("status", 2);
        // Reads the app's stored preferences (token, account type, level-up flag) that the tests
        // compare against the server's records.
        prefs = new UserPrefs(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        // chat stays null unless a test called chat(), so only those tests have a chat server to
        // stop.
        if (chat != null) {
            chat.stop();
        }
        // Stopped after the chat server, which was created from it.
        server.stop();
    }

    /** Starts the chat stand-in and waits until the signed-in chat service, retrying meanwhile, is in. */
    private ChatServer chat() throws Exception {
        // Kept in the field so stop() can shut it down even if the test fails after this point.
        chat = new ChatServer(server).start();
        HeartbeatPrefs heartbeat = new HeartbeatPrefs(RuntimeEnvironment.getApplication());
        // A heartbeat time above zero is the sign that the app's chat service has signed in; until
        // then, pushes sent through the chat server could not reach the app.
        Idle.untilLong(() -> heartbeat.lastHeartbeat().get() > 0);
        // Repeats the condition as an assertion so that a wait ending without a heartbeat fails
        // with a named message instead of at a later push.
        assertTrue("signed in to the chat server", heartbeat.lastHeartbeat().get() > 0);
        return chat;
    }

    /** The one notification posted, tapped: the screens that the app starts, in order. */
    private static List<Intent> tapTheNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly one posted notification; a test that posts a second would keep this
        // waiting rather than tapping the wrong one.
        Idle.until(() -> shadowOf(notifications).size() == 1);
        // Returns the intents the tap starts, so callers can check both how many screens open and
        // in which order.
        return Screen.tapped(shadowOf(notifications).getAllNotifications().get(0));
    }

    /** The rows a list shows, laid out on a phone-sized screen. */
    static List<View> rows(View root, int listId) {
        RecyclerView list = visible(root, listId);
        // The RecyclerView creates its row views only once measured and laid out; without these
        // two calls getChildCount would be 0. Only rows that fit in the 480 by 800 area are
        // returned, so long lists are cut off here, unlike listed(), which counts adapter items.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The shown view with that id (the hub and the history keep one list per tab). */
    @SuppressWarnings("unchecked")
    static <T extends View> T visible(View root, int id) {
        // Gathers every view with the id in a depth-first walk, then prefers the first one on
        // screen. If none is shown it falls back to the first found, and if none exists get(0)
        // throws IndexOutOfBoundsException. A wrong T shows up as ClassCastException at the
        // caller.
        ArrayList<View> found = new ArrayList<>();
        collect(root, id, found);
        for (View view : found) {
            if (view.isShown()) {
                return (T) view;
            }
        }
        return (T) found.get(0);
    }

    private static void collect(View view, int id, List<View> found) {
        // A view is checked before its children, so a matching parent always comes before matching
        // descendants in found.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    static String text(View row, int id) {
        // Throws NullPointerException if the row holds no view with that id.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The messages tab's parcel row opens the hub. */
    private CollectionActivity hub() throws Exception {
        // setup() runs the activity through create, start and resume, so its tabs exist before one
        // is chosen.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // the messages tab (Robolectric keeps the tab strip's tabs in its TabHost shadow, so it is chosen by tag)
        ((TabHost) main.findViewById(R.id.tabBarHostMain)).setCurrentTabByTag("2");
        // Gives the conversation list time to load from the server before its rows are read.
        Idle.forMillis(1500);
        String name = main.getString(R.string.push_message_collection_name);
        // Every row whose name matches is clicked; the loop does not stop at the first match.
        for (View row : rows(main.getWindow().getDecorView(), R.id.rvFriends)) {
            if (text(row, R.id.tvName).equals(name)) {
                row.performClick();
            }
        }
        // Takes the screen that main started from the row click.
        CollectionActivity hub = next(main);
        Idle.forMillis(1000);
        return hub;
    }

    @Test
    public void collectionHub() throws Exception {
        // A parcel bob holds for ann, which should appear in her waiting list.
        Parcels.Parcel forAnn = server.parcels.collect(bob, ann, 2);
        ann.addProperty("status", 2);
        // Signs in again so the app picks up ann's new status.
        SignedIn.as(server, "13800000001", "Ann");
        JsonObject carol = server.users.add("13800000003", "x", "Carol", 2, server.addresses.firstHome(1));
        // The reverse direction: ann holds a parcel for carol, which belongs on the own tab, not
        // the waiting one.
        server.parcels.collect(ann, carol, 1);
        CollectionActivity hub = hub();
        View root = hub.getWindow().getDecorView();
        List<View> waiting = rows(root, R.id.rvCollection);
        // Only bob's parcel is waiting for ann; carol's parcel is not in this tab.
        assertEquals(1, waiting.size());
        assertEquals("Bob", text(waiting.get(0), R.id.tvName));
        // Thanks with a heart; the long wait lets the snackbar's undo window pass so the take
        // request is actually sent.
        take(root, true);
        Idle.forMillis(5000);
        assertTrue(server.parcels.parcel(forAnn.id).taken());
        assertTrue(server.parcels.parcel(forAnn.id).heart);
        // The heart thanks reached the holder: bob's heart count on the server is now 1.
        assertEquals(1, bob.get("heart").getAsInt());
        // the own tab: what Ann holds for Carol
        hub.findViewById(R.id.tvOwnCollection).performClick();
        Idle.forMillis(1500);
        // Same root as before; visible() now picks the own tab's list because it is the one shown.
        List<View> held = rows(root, R.id.rvCollection);
        assertEquals(1, held.size());
        assertEquals("Carol", text(held.get(0), R.id.tvName));
    }

    /** The Me tab of the main screen; a tap on one of its entries opens that screen. */
    private <T extends Activity> T fromMeTab(int entry) throws Exception {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((TabHost) main.findViewById(R.id.tabBarHostMain)).setCurrentTabByTag("3");
        Idle.forMillis(1000);
        main.findViewById(entry).performClick();
        return next(main);
    }

    /** Hands the screen the given one opened for a result back to it, as leaving with back does. */
    private static void back(Activity from, Activity opened, Intent request) throws Exception {
        // Finishing with back sets the result, but Robolectric does not pass it to from by itself.
        // The request must be the exact intent peeked before next() took the screen, so the result
        // matches the request it answers.
        opened.onBackPressed();
        shadowOf(from).receiveResult(request, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        Idle.forMillis(300);
    }

    private static void confirm(TimePickerDialog picker, int hour, int minute) {
        // The dialog's positive button reports the time set here to the screen's listener.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void collectionHistory() throws Exception {
        // Setting takenTime marks the parcel as taken, so it shows in the history with that time
        // rather than in the waiting list.
        server.parcels.collect(bob, ann, 3).takenTime = "2026-12-14 19:00:00";
        ann.addProperty("status", 2);
        JsonObject carol = server.users.add("13800000003", "x", "Carol", 2, server.addresses.firstHome(1));
        server.parcels.collect(ann, carol, 1).takenTime = "2026-12-14 20:00:00";
        // A second parcel for carol with no taken time. The by-me page below still lists one carol
        // row, which shows that untaken parcels stay out of the history.
        server.parcels.collect(ann, carol, 4);
        CollectionActivity hub = hub();
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.actionCollectionHistory));
        Activity history = next(hub);
        Idle.forMillis(1000);
        View root = history.getWindow().getDecorView();
        // The first page, the one shown on open, lists what others collected for ann: only bob's
        // taken parcel.
        List<View> collectedForMe = rows(root, R.id.rvCollection);
        assertEquals(1, collectedForMe.size());
        assertEquals("Bob", text(collectedForMe.get(0), R.id.tvName));
        assertEquals("2026-12-14 19:00:00", text(collectedForMe.get(0), R.id.tvTakenTime));
        ViewPager pager = history.findViewById(R.id.vpHistoryCollection);
        assertEquals("For me", String.valueOf(pager.getAdapter().getPageTitle(0)));
        pager.setCurrentItem(1);
        Idle.forMillis(1000);
        // Rows are read from the second page's fragment view rather than the decor view, where
        // visible() could still find the first page's list.
        List<View> collectedByMe = rows(((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView(), R.id.rvCollection);
        assertEquals(1, collectedByMe.size());
        assertEquals("Carol", text(collectedByMe.get(0), R.id.tvName));
    }

    @Test
    public void collectionSettings() throws Exception {
        CollectionActivity hub = hub();
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.actionCollectionSetting));
        Activity settings = next(hub);
        // a free time: 09:00 to 11:30
        settings.findViewById(R.id.llFreeTime).performClick();
        // Peeked before next() takes the started screen, so back() can later answer this exact
        // request.
        Intent request = shadowOf(settings).peekNextStartedActivityForResult().intent;
        Activity freeTime = next(settings);
        assertEquals(freeTime.getString(R.string.collection_setting_free_time), String.valueOf(freeTime.getTitle()));
        freeTime.findViewById(R.id.tvAdd).performClick();
        // The first picker sets the start time and the second the end time, giving the saved range
        // "09:00-11:30".
        confirm((TimePickerDialog) ShadowDialog.getLatestDialog(), 9, 0);
        confirm((TimePickerDialog) ShadowDialog.getLatestDialog(), 11, 30);
        back(settings, freeTime, request);
        // a favourite neighbour, typed and kept without tapping add
        settings.findViewById(R.id.llFavoriteNeighbor).performClick();
        request = shadowOf(settings).peekNextStartedActivityForResult().intent;
        Activity rooms = next(settings);
        assertEquals(rooms.getString(R.string.collection_neighbor_room_setting_title), String.valueOf(rooms.getTitle()));
        ViewGroup content = rooms.findViewById(R.id.llContent);
        ((EditText) content.getChildAt(content.getChildCount() - 1)).setText("301");
        back(settings, rooms, request);
        // the neighbour way unchecked (it moves below the others) and checked again where it now stands
        ViewGroup ways = settings.findViewById(R.id.llCollectionWay);
        // Two clicks on the first way's checkbox, each followed by a wait so the reordering
        // settles, leave the saved ordering at [2,3,1].
        ways.getChildAt(0).findViewById(R.id.cbCollectionWay).performClick();
        Idle.forMillis(1000);
        ways.getChildAt(0).findViewById(R.id.cbCollectionWay).performClick();
        Idle.forMillis(1000);
        // On a successful save the screen finishes, which the next line checks.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
        Idle.forMillis(1000);
        assertTrue(settings.isFinishing());
        JsonObject saved = server.parcels.setting(ann);
        // The server now holds the ordering, the free time and the favourite room exactly as
        // arrays in these forms.
        assertEquals("[2,3,1]", saved.get("ordering").toString());
        assertEquals("[\"09:00-11:30\"]", saved.get("fetching_time").toString());
        assertEquals("[\"301\"]", saved.get("designate_neighbor").toString());
        // the next open shows what was saved
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.actionCollectionSetting));
        Activity again = next(hub);
        ways = again.findViewById(R.id.llCollectionWay);
        assertEquals(again.getString(R.string.collection_setting_management_office_way),
                ((CollectionWayView) ways.getChildAt(0)).getContent().toString());
        assertEquals(again.getString(R.string.collection_setting_neighbor_way),
                ((CollectionWayView) ways.getChildAt(2)).getContent().toString());
        // The shown lists end every entry with a space, so a single entry reads "09:00-11:30 "
        // with a trailing space.
        assertEquals("09:00-11:30 ", text(again.getWindow().getDecorView(), R.id.tvFreeTime));
        assertEquals("301 ", text(again.getWindow().getDecorView(), R.id.tvFavoriteNeighbor));
    }

    @Test
    public void collectionSettingsNotLoadedAreNotSaved() throws Exception {
        JsonObject stored = server.parcels.setting(ann);
        // Seeds a stored setting so that any overwrite by the save below would change the server's
        // copy.
        stored.add("ordering", JsonParser.parseString("[3,1]"));
        stored.add("designate_neighbor", JsonParser.parseString("[\"301\"]"));
        String before = stored.toString();
        // Overrides the route so that loading the settings always fails, leaving the screen with
        // nothing loaded.
        server.on("user/getFetchingSetting", call -> {
            throw new ApiServer.Failure(1, "busy");
        });
        CollectionActivity hub = hub();
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.actionCollectionSetting));
        Activity settings = next(hub);
        Idle.forMillis(500);
        // The failed load does not close the screen, so the save below runs on a screen whose
        // settings never came.
        assertFalse(settings.isFinishing());
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
        Idle.forMillis(1000);
        // The stored setting is unchanged: settings that were never loaded are not sent back over
        // the server's copy.
        assertEquals(before, server.parcels.setting(ann).toString());
    }

    @Test
    public void leavingTheHistoryBeforeItsListCame() throws Exception {
        server.parcels.collect(bob, ann, 3).takenTime = "2026-12-14 19:00:00";
        CollectionActivity hub = hub();
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.actionCollectionHistory));
        // getNextStartedActivity consumes the intent, so the later next(hub) gets the second open
        // of the history, not this one.
        Intent opened = shadowOf(hub).getNextStartedActivity();
        synchronized (server) {
            // The history is created and destroyed inside a block synchronized on the server
            // object, matching the test's aim of leaving before the list arrives. The wait after
            // the block lets any late reply reach the destroyed screen.
            ActivityController<? extends Activity> history = Robolectric.buildActivity(Screen.of(opened), opened).setup();
            Idle.forMillis(500);
            history.pause().stop().destroy();
        }
        Idle.forMillis(1500);
        // opened again, the history shows its list
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.actionCollectionHistory));
        Activity again = next(hub);
        Idle.forMillis(1000);
        // A fresh history still loads and shows bob's parcel, so the earlier early exit left
        // nothing behind that blocks the list.
        assertEquals("Bob", text(rows(again.getWindow().getDecorView(), R.id.rvCollection).get(0), R.id.tvName));
    }

    @Test
    public void becomeAndStopBeingAnAgent() throws Exception {
        CollectionActivity hub = hub();
        hub.findViewById(R.id.tvOwnCollection).performClick();
        Idle.forMillis(500);
        // On the own tab, the function button starts the agent sign-up dialog, because ann has no
        // room or family name yet.
        visible(hub.getWindow().getDecorView(), R.id.btnFunction).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etRoom)).setText("302");
        ((EditText) dialog.findViewById(R.id.etFamilyName)).setText("Lee");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The app's stored account type changes to 2 only after the server has accepted the
        // request, so the server checks follow this wait.
        Idle.until(() -> prefs.accountType().get() == 2);
        assertEquals(2, ann.get("status").getAsInt());
        assertEquals("302", ann.get("room_number").getAsString());
        assertEquals("Lee", ann.get("last_name").getAsString());
        Intent hint = shadowOf(hub).getNextStartedActivity();
        assertEquals(ApplyAgentSuccessActivity_.class.getName(), hint.getComponent().getClassName());
        // The success screen receives 10 experience, the same amount the level test shows for the
        // agent task.
        assertEquals(10, hint.getIntExtra("experience", 0));
        // stopping: the settings switch, from the Me tab
        Activity settings = fromMeTab(R.id.tvAppSetting);
        SwitchCompat agent = settings.findViewById(R.id.switchCollectionAgent);
        // The switch starts on because ann is now an agent.
        assertTrue(agent.isChecked());
        agent.performClick();
        // Turning the switch off moves the account type back to 1 on both the app and the server.
        Idle.until(() -> prefs.accountType().get() == 1);
        assertEquals(1, ann.get("status").getAsInt());
        assertFalse(agent.isChecked());
    }

    @Test
    public void accountLevel() throws Exception {
        Activity detail = fromMeTab(R.id.tvAccountDetail);
        Idle.forMillis(1000);
        View root = detail.getWindow().getDecorView();
        assertEquals("0", text(root, R.id.tvExperience));
        // Before any task, 0 of 10 experience needed for the next level.
        assertEquals("10", text(root, R.id.tvRequiredExperience));
        // the task "become an agent" asks for the room, as no room is known yet
        ViewGroup tasks = detail.findViewById(R.id.experienceTaskPanel);
        // The second task opens the room dialog because no room is known yet, unlike agentRules,
        // where a known room sends the request at once.
        assertEquals(2, tasks.getChildCount());
        tasks.getChildAt(1).findViewById(R.id.btnTask).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etRoom)).setText("302");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.forMillis(2000);
        assertEquals(2, ann.get("status").getAsInt());
        // The agent task's 10 experience reaches level 1, and the next level then needs 50; the
        // task's button is turned off.
        assertEquals(1, ann.get("level").getAsInt());
        assertEquals("10", text(root, R.id.tvExperience));
        assertEquals("50", text(root, R.id.tvRequiredExperience));
        assertFalse(tasks.getChildAt(1).findViewById(R.id.btnTask).isEnabled());
        // the level-up push: the page announces the new level; its notification opens the page over the main screen
        chat().pushSystem(ann.get("user_id").getAsInt(),
                JsonParser.parseString("{\"type\": 5, \"text\": \"You reached level 1\"}").getAsJsonObject());
        // Waits until the push has made the detail page start the upgrade screen, then consumes
        // that intent.
        Idle.until(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent upgrade = shadowOf(detail).getNextStartedActivity();
        assertEquals(AccountLevelUpgradeHintActivity_.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(1, upgrade.getIntExtra("level", 0));
        // The level-up flag in the stored preferences stays false after the upgrade screen has
        // been started.
        assertFalse(prefs.accountLevelUpgraded().get());
        List<Intent> started = tapTheNotification();
        // The push's notification opens the main screen first and the account detail above it.
        assertEquals(2, started.size());
        assertEquals(MainActivity_.class, Screen.of(started.get(0)));
        assertEquals(AccountDetailActivity_.class, Screen.of(started.get(1)));
        // the experience page and the privileges
        detail.findViewById(R.id.llExperience).performClick();
        Activity experience = next(detail);
        // The experience page shows the same 10 points as the detail page.
        assertEquals("10", text(experience.getWindow().getDecorView(), R.id.tvExperience));
        detail.findViewById(R.id.llPrivilegeHeader).performClick();
        assertTrue(next(detail) instanceof AccountPrivilegeActivity_);
    }

    @Test
    public void heartStore() throws Exception {
        HeartStoreActivity_ store = fromMeTab(R.id.tvHeartStore);
        Idle.forMillis(1000);
        // The heart store URL carries the signed-in token as a query parameter.
        String token = prefs.token().get();
        assertEquals("http://app.example/webView/index/heartStore?token=" + token,
                shadowOf((WebView) store.findViewById(R.id.wvHeartStore)).getLastLoadedUrl());
    }

    private static int listed(View root) {
        // Counts the adapter's items rather than laid-out rows, so rows off the screen are counted
        // too.
        return ((RecyclerView) visible(root, R.id.rvCollection)).getAdapter().getItemCount();
    }

    /** Takes the first waiting parcel: thanks with a heart, or closes the thanks; returns the snackbar's undo. */
    private static View take(View root, boolean heart) {
        // Always takes the first laid-out row of the shown list.
        rows(root, R.id.rvCollection).get(0).findViewById(R.id.btnTake).performClick();
        ShadowDialog.getLatestDialog().findViewById(heart ? R.id.ibHeart : R.id.ibClose).performClick();
        // Runs only the main looper for 500 ms, long enough for the snackbar to show but short of
        // its undo window, so callers can still click undo or let the take go through with a
        // longer wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Returns the snackbar's action button; callers that do not undo simply ignore it.
        return visible(root, android.support.design.R.id.snackbar_action);
    }

    @Test
    public void takeUndoAndRefusals() throws Exception {
        Parcels.Parcel first = server.parcels.collect(bob, ann, 1);
        Parcels.Parcel second = server.parcels.collect(bob, ann, 2);
        CollectionActivity hub = hub();
        View root = hub.getWindow().getDecorView();
        // Both parcels bob holds for ann are listed.
        assertEquals(2, listed(root));
        // undo brings the parcel back and nothing is sent
        take(root, false).performClick();
        Idle.forMillis(4000);
        assertFalse(second.taken());
        assertEquals(2, listed(root));
        // taken meanwhile (status 4): it stays out of the list
        second.takenTime = "2026-12-15 12:00:00";
        take(root, true);
        Idle.forMillis(5000);
        assertEquals(1, listed(root));
        // any other refusal puts it back, with a toast
        server.on("user/fetchPackage", call -> {
            throw new ApiServer.Failure(500, "Busy");
        });
        take(root, true);
        Idle.forMillis(5000);
        // The failed take puts the parcel back: one row remains, the parcel is not taken, and a
        // toast reports the failure.
        assertEquals(1, listed(root));
        assertFalse(first.taken());
        assertEquals(hub.getString(R.string.collection_take_parcel_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agentRules() throws Exception {
        CollectionActivity hub = hub();
        View root = hub.getWindow().getDecorView();
        hub.findViewById(R.id.tvOwnCollection).performClick();
        Idle.forMillis(500);
        // no room: the dialog stays open with the hint
        visible(root, R.id.btnFunction).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etFamilyName)).setText("Lee");
        // With only a family name, the positive button keeps the dialog open and shows the room
        // hint in a snackbar; nothing is sent and the status stays 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.forMillis(500);
        assertTrue(dialog.isShowing());
        assertEquals(hub.getString(R.string.set_agent_info_dialog_room_hint),
                text(root, android.support.design.R.id.snackbar_text));
        assertEquals(1, ann.get("status").getAsInt());
        // room and family name known: no dialog, the request goes out at once
        dialog.cancel();
        ann.addProperty("room_number", "303");
        ann.addProperty("last_name", "Lee");
        // After the room and family name are stored on the server, signing in again lets the app
        // know them, so the button sends the request without a dialog.
        SignedIn.as(server, "13800000001", "Ann");
        visible(root, R.id.btnFunction).performClick();
        Idle.until(() -> prefs.accountType().get() == 2);
        assertEquals("303", ann.get("room_number").getAsString());
        // stopping is refused while Ann holds a parcel for Bob: the switch goes back on
        server.parcels.collect(ann, bob, 1);
        Activity settings = fromMeTab(R.id.tvAppSetting);
        SwitchCompat agent = settings.findViewById(R.id.switchCollectionAgent);
        agent.performClick();
        Idle.forMillis(1500);
        // After the refusal the switch turns itself back on, and both the server status and the
        // stored account type stay at 2.
        assertTrue(agent.isChecked());
        assertEquals(2, ann.get("status").getAsInt());
        assertEquals(2, (int) prefs.accountType().get());
    }

    @Test
    public void storePageSources() throws Exception {
        // a banner's page is shown as it is, without asking for the store's
        String page = "http://app.example/webView/index/christmas";
        // A URL passed in the "url" extra is loaded unchanged, with no token added.
        HeartStoreActivity_ banner = Robolectric.buildActivity(HeartStoreActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), HeartStoreActivity_.class).putExtra("url", page)).setup().get();
        Idle.forMillis(500);
        assertEquals(page, shadowOf((WebView) banner.findViewById(R.id.wvHeartStore)).getLastLoadedUrl());
        // the hub's send-express entry: the delivery page, under the entry's title
        CollectionActivity hub = hub();
        String title = hub.getString(R.string.menu_collection_send_express);
        // The menu item's title is passed along, and the opened page shows it as its action bar
        // title.
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.actionSendExpress).setTitle(title));
        HeartStoreActivity_ delivery = next(hub);
        Idle.forMillis(500);
        // The send-express entry loads the delivery page with the signed-in token appended, in the
        // same way as the heart store.
        assertEquals("http://app.example/webView/index/delivery?token=" + prefs.token().get(),
                shadowOf((WebView) delivery.findViewById(R.id.wvHeartStore)).getLastLoadedUrl());
        assertEquals(title, String.valueOf(delivery.getSupportActionBar().getTitle()));
    }

    @Test
    public void hubOpensTheTabAskedFor() throws Exception {
        // a neighbour's parcel left with Ann: its notification opens the hub on her own tab
        JsonObject push = new JsonObject();
        // A type 3 push stands for a neighbour's parcel left with ann.
        push.addProperty("type", 3);
        push.addProperty("text", "Bob left a parcel with you");
        chat().pushSystem(ann.get("user_id").getAsInt(), push);
        List<Intent> started = tapTheNotification();
        // Unlike the level-up push, this notification starts a single screen, the hub itself.
        assertEquals(1, started.size());
        CollectionActivity hub = (CollectionActivity) Robolectric.buildActivity(Screen.of(started.get(0)),
                started.get(0)).setup().get();
        // The hub opens on the own tab, with the neighbour tab not selected.
        assertTrue(hub.findViewById(R.id.tvOwnCollection).isSelected());
        assertFalse(hub.findViewById(R.id.tvNeighborCollection).isSelected());
    }
}
