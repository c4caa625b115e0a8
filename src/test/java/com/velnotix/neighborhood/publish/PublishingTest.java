/*
 * Drives the app's publishing screens under Robolectric against an ApiServer started for each
 * test, then checks the topics that server recorded. Each test signs in, reaches an editor through
 * the main screen's add-topic panel (or builds an editor or detail screen straight from an
 * intent), fills its fields, presents, and reads the result back through server.community.topics
 * and server.topics. Pictures come from a ContentProvider registered under the MediaStore
 * authority and fed from the static pictures list. The album picker is driven by next, grid and
 * pick, and its result is handed back to the editor with receiveResult. The static lastController
 * follows whichever activity next built last, so pause, resume and the detail-text checks act on
 * that screen.
 */
package com.velnotix.neighborhood.publish;

import static com.velnotix.neighborhood.Screen.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.Idle;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.Screen;
import com.velnotix.neighborhood.SignedIn;
import com.velnotix.neighborhood.ui.activity.AddTopicPanelActivity_;
import com.velnotix.neighborhood.ui.activity.AlbumActivity_;
import com.velnotix.neighborhood.ui.activity.GroupBuyingEditorActivity_;
import com.velnotix.neighborhood.ui.activity.MainActivity_;
import com.velnotix.neighborhood.ui.activity.TopicDetailActivity_;
import com.velnotix.neighborhood.ui.activity.TopicEditorActivity_;
import com.velnotix.neighborhood.ui.view.PictureCandidateLayout;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import standin.ApiServer;
import standin.Topics;
import unnamed.DraftDatabase;
import unnamed.Topic;

/** Publishing from the add-topic panel: the editors, drafts, editing a topic and the image picker. */
@RunWith(RobolectricTestRunner.class)
public class PublishingTest {
    /**
     * Created in signIn and stopped in stop, so every test talks to a fresh server whose topic
     * lists start empty.
     */
    private ApiServer server;
    /**
     * The signed-in user's JSON; expertEditor adds tatsujin_status to it and repeats the sign-in,
     * and the tests that publish directly through server.topics pass it as the author.
     */
    private JsonObject user;
    /**
     * Static because next is static; it holds the controller of the activity next built most
     * recently. It is not reset between tests, so each test must call next before using it.
     */
    private static ActivityController<? extends Activity> lastController;
    /**
     * Static so the Pictures provider, which Robolectric instantiates itself, can read it; cleared
     * in signIn because it otherwise outlives a test. Insertion order sets each picture's _ID and
     * its grid position.
     */
    private static final List<String> pictures = new ArrayList<>();

    /** The device's MediaStore: the pictures a test put there, newest first. */
    public static class Pictures extends ContentProvider {
        /**
         * Returning true tells Android the provider loaded; it keeps no state of its own.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and sort order and always answers with every
         * picture in the two columns declared below.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // Walks the list backwards so the last picture added is the first row. After
            // addPicture("a") and addPicture("b") the rows are (2, b) then (1, a), because the _ID
            // is index + 1 whatever the order.
            for (int i = pictures.size() - 1; i >= 0; i--) {
                cursor.addRow(new Object[]{i + 1, pictures.get(i)});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are not supported: insert returns no uri, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void signIn() throws Exception {
        // The server is started and set to take the app's traffic before SignedIn.as, which is
        // given the server to sign in against.
        server = new ApiServer().start().routeAppTraffic();
        user = SignedIn.as(server, "13800000001", "Ann");
        // Needed because the static list would otherwise still hold the previous test's files.
        pictures.clear();
        // Registers Pictures under MediaStore.AUTHORITY, so MediaStore queries the app makes in
        // this test are answered from the pictures list.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        // Grants the storage permission up front, so screens that check it find it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        // Stopping here lets the next test's signIn start its own server.
        server.stop();
    }

    private static void addPicture(String name) throws Exception {
        // Each call writes a real 40×30 JPEG to a new temp file, so code that decodes the path
        // gets a valid image; the name only prefixes the file name.
        File file = File.createTempFile("picture-" + name, ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Appended last, so the newest picture ends up in grid cell 1.
        pictures.add(file.getAbsolutePath());
    }

    /** The activity that the given one started last, built and shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started activities one by one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the starting screen's class name when nothing was started, instead of with a
        // null pointer further on.
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        // Screen.of picks the activity class for the intent, and setup runs the activity through
        // create, start, resume and visible before the controller is kept in lastController.
        lastController = Robolectric.buildActivity(Screen.of(intent), intent).setup();
        T activity = (T) lastController.get();
        Idle.forMillis(300);
        return activity;
    }

    /** The main screen's middle button opens the add-topic panel; its blurred background arrives. */
    private AddTopicPanelActivity_ panel() throws Exception {
        // A new main activity is built for every panel() call; only the panel it starts is
        // returned.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        find(main.findViewById(R.id.tabBarHostMain), ImageButton.class).performClick();
        AddTopicPanelActivity_ panel = next(main);
        // A longer wait than next's own 300 ms, per the method's comment, so the panel's
        // background has arrived before any button is tapped.
        Idle.forMillis(1500);
        return panel;
    }

    /** A tap on one of the panel's buttons; returns the screen it opens. */
    private static <T extends Activity> T choose(Activity panel, int button) throws Exception {
        // The tap must start an activity, or the assertion in next fails.
        tap(panel, button);
        return next(panel);
    }

    /**
     * Sends a touch down and a touch up rather than performClick, with the up 50 ms after the
     * down, both at (1, 1) inside the view and with no meta keys.
     */
    private static void tap(Activity panel, int button) throws Exception {
        View view = panel.findViewById(button);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Idle.forMillis(500);
    }

    /** An expert (tatsujin_status 3) opens one of the panel's activity editors. */
    private Activity expertEditor(int button) throws Exception {
        // The user gets tatsujin_status 3 before the repeated sign-in and before the panel is
        // built, so the editor opens for that signed-in user.
        user.addProperty("tatsujin_status", 3);
        SignedIn.as(server, "13800000001", "Ann");
        Activity panel = panel();
        // This first tap is not followed by next, so the screen returned is the one started by the
        // second button, pressed through choose.
        tap(panel, R.id.btnAddActivity);
        return choose(panel, button);
    }

    /** Presses the editor's present button and waits for the saved snackbar to run out. */
    private static void present(Activity editor) throws Exception {
        // Present goes through the options menu with the actionPresent id instead of a toolbar
        // click.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.actionPresent));
        Idle.forMillis(6000);
    }

    /** Sets a time through the editor's date/time dialog (it opens at the time it proposes). */
    private static void setTime(Activity editor, int row) throws Exception {
        // Clicking the row opens the dialog; the positive button then accepts the time it
        // proposes, so the result depends on the proposal and not on a typed value.
        editor.findViewById(row).performClick();
        Idle.forMillis(200);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Idle.forMillis(200);
    }

    /**
     * Takes the most recent dialog and casts it to the support AlertDialog; if the latest dialog
     * is of another kind, the cast throws.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** Presents the editor's topic (accepting the sharing rules an expert is shown): its detail opens. */
    private Topics.Entry published(Activity editor, boolean rules) throws Exception {
        present(editor);
        // Only expert editors pass true; when rules are shown but not accepted, the editor starts
        // nothing and the check on next fails.
        if (rules) {
            acceptRules();
        }
        // Publishing counts as done only when the editor opens a TopicDetailActivity_, which next
        // also builds into lastController.
        assertTrue(next(editor) instanceof TopicDetailActivity_);
        return lastTopic();
    }

    private Topics.Entry lastTopic() {
        // The topic just published is taken to be the last entry of the community list; with an
        // empty list, get(-1) throws.
        JsonArray topics = server.community.topics;
        // Uses that entry's topic_id to fetch the full record from server.topics.
        return server.topics.entry(topics.get(topics.size() - 1).getAsJsonObject().get("topic_id").getAsInt());
    }

    /** The album's grid, loaded and laid out. */
    private static RecyclerView grid(Activity album) throws Exception {
        RecyclerView grid = album.findViewById(R.id.rvAlbum);
        // Waits for more than one adapter item, since position 0 is the camera tile
        // (cameraTileInThePicker taps it), so at least one picture row must have loaded.
        Idle.until(() -> grid.getAdapter().getItemCount() > 1);
        // A RecyclerView only creates view holders for positions that have been laid out, so it is
        // measured and laid out at exactly 480×800; without this, findViewHolderForAdapterPosition
        // returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    /** Picks the given grid cells (1 = newest picture) in the album the editor opened and hands them back. */
    private static void pick(Activity editor, int... cells) throws Exception {
        // The for-result request is peeked, not removed, before next removes the same intent, so
        // the album's answer can later be delivered against it.
        Intent request = shadowOf(editor).peekNextStartedActivityForResult().intent;
        Activity album = next(editor);
        RecyclerView grid = grid(album);
        // Cells are adapter positions: 0 is the camera tile, so 1 is the newest picture and n is
        // the n-th newest.
        for (int cell : cells) {
            ((ViewGroup) grid.findViewHolderForAdapterPosition(cell).itemView).findViewById(R.id.ctvPicture).performClick();
        }
        album.onOptionsItemSelected(new RoboMenuItem(R.id.actionConfirm));
        // Hands the album's result code and intent to the editor as its activity result, the step
        // the system would take when the album closes.
        shadowOf(editor).receiveResult(request, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        Idle.forMillis(500);
    }

    /** Taps the editor's add-picture cell (the first cell while there are no pictures). */
    private static PictureCandidateLayout addPictures(Activity editor) {
        // While the editor has no pictures, the layout's first child is a row whose first child is
        // the add cell.
        PictureCandidateLayout candidates = editor.findViewById(R.id.pictureCandidateLayout);
        ((ViewGroup) candidates.getChildAt(0)).getChildAt(0).performClick();
        return candidates;
    }

    /**
     * setText replaces the field's text in one step without a keyboard.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void topicWithPictures() throws Exception {
        // Two pictures are added, so the picker shows b in cell 1 and a in cell 2.
        addPicture("a");
        addPicture("b");
        Activity editor = choose(panel(), R.id.btnAddDiscount);
        type(editor, R.id.etIntroduction, "At the corner bakery after six");
        present(editor);
        // The first present has an introduction but no title, and the server receives nothing.
        assertEquals(0, server.community.topics.size()); // no title: refused
        type(editor, R.id.etTitle, "Half-price bread");
        addPictures(editor);
        // Both pictures are picked, so the published topic carries two images.
        pick(editor, 1, 2);
        Topics.Entry topic = published(editor, false);
        assertEquals("Half-price bread", topic.text("name", ""));
        assertEquals(2, topic.item.getAsJsonArray("image").size());
        // The discount button's topic is published under module_id 3.
        assertEquals(3, topic.number("module_id"));
        // The detail screen fills in its text later, so the test waits for the introduction to
        // appear before asserting on it.
        Idle.until(() -> Screen.texts(lastController.get()).contains("At the corner bakery after six"));
        assertTrue(Screen.texts(lastController.get()).contains("At the corner bakery after six"));
    }

    @Test
    public void commonActivity() throws Exception {
        Activity panel = panel();
        tap(panel, R.id.btnAddActivity);
        Activity editor = choose(panel, R.id.btnAddCommonActivity);
        type(editor, R.id.etTitle, "Picnic by the lake");
        find(editor.findViewById(R.id.illustratedEditorIntroduction), EditText.class).setText("Bring some fruit");
        setTime(editor, R.id.rlStartTime);
        setTime(editor, R.id.rlEndTime);
        type(editor, R.id.etLocation, "North lawn");
        // a first present, cancelled before its answers came, leaves the editor free to present again
        addPicture("a");
        // Holding the server's monitor makes any thread that synchronizes on the server wait until
        // the first present's dialog has been cancelled and the block exits.
        synchronized (server) {
            editor.findViewById(R.id.tvAddImage).performClick();
            pick(editor, 1);
            editor.onOptionsItemSelected(new RoboMenuItem(R.id.actionPresent));
            Idle.forMillis(300);
            // Cancels the most recent dialog, the one the first present opened.
            ShadowDialog.getLatestDialog().cancel();
            Idle.forMillis(300);
        }
        // The second present must succeed on its own and open the detail screen.
        Topics.Entry topic = published(editor, false);
        assertEquals(1, topic.item.getAsJsonArray("image").size());
        assertEquals("Picnic by the lake", topic.text("name", ""));
        assertEquals("North lawn", topic.text("location", ""));
        // A common activity is stored with subdivision_type 1.
        assertEquals(1, topic.number("subdivision_type"));
        // The times are compared as strings, so this holds only while the server stores them in a
        // fixed-width, most-significant-first format.
        assertTrue(topic.text("to_time", "").compareTo(topic.text("from_time", "")) > 0);
    }

    @Test
    public void detailedActivity() throws Exception {
        Activity editor = expertEditor(R.id.btnAddDetailActivity);
        type(editor, R.id.etTitle, "Cooking class");
        find(editor.findViewById(R.id.illustratedEditorIntroduction), EditText.class).setText("Dumplings for beginners");
        setTime(editor, R.id.rlStartTime);
        setTime(editor, R.id.rlEndTime);
        type(editor, R.id.etLocation, "Club room");
        setTime(editor, R.id.rlParticipationDeadline);
        // Opens the activity-information pane, whose fields are filled below and which back then
        // closes while the editor stays open.
        editor.findViewById(R.id.flActivityInfo).performClick();
        Idle.forMillis(500);
        type(editor, R.id.etMaxParticipant, "12");
        type(editor, R.id.etMaxParticipantFellow, "2");
        // A fee of "." is stored as an empty fee, as the last assertion checks.
        type(editor, R.id.etFee, ".");
        editor.onBackPressed();
        Idle.forMillis(500);
        // The rules dialog comes first because the user is an expert.
        Topics.Entry topic = published(editor, true);
        // A detailed activity is subdivision_type 2; participant limits map to max_sign_up and
        // sign_up_limit.
        assertEquals(2, topic.number("subdivision_type"));
        assertEquals(12, topic.number("max_sign_up"));
        assertEquals(2, topic.number("sign_up_limit"));
        assertEquals("", topic.text("fee", ""));
    }

    @Test
    public void lightningDeal() throws Exception {
        Activity editor = expertEditor(R.id.btnAddLightningDeal);
        type(editor, R.id.etTitle, "Fresh cherries");
        find(editor.findViewById(R.id.illustratedEditorIntroduction), EditText.class).setText("Straight from the farm");
        setTime(editor, R.id.rlAppearTime);
        setTime(editor, R.id.tvStartTime);
        setTime(editor, R.id.tvEndTime);
        editor.findViewById(R.id.flLightningDealInfo).performClick();
        Idle.forMillis(500);
        // The deal price is stored as fee and the product quantity as max_sign_up.
        type(editor, R.id.etLightningDealPrice, "9.90");
        type(editor, R.id.etOriginalPrice, "19.90");
        type(editor, R.id.etProductQuantity, "30");
        type(editor, R.id.etLimitation, "2");
        type(editor, R.id.etRefundInstruction, "Refund before pickup");
        editor.onBackPressed();
        Idle.forMillis(500);
        Topics.Entry topic = published(editor, true);
        // A lightning deal is subdivision_type 3.
        assertEquals(3, topic.number("subdivision_type"));
        assertEquals("9.90", topic.text("fee", ""));
        assertEquals(30, topic.number("max_sign_up"));
    }

    @Test
    public void groupBuying() throws Exception {
        Activity editor = expertEditor(R.id.btnAddGroupBuying);
        type(editor, R.id.etTitle, "Rice in bulk");
        find(editor.findViewById(R.id.illustratedEditorIntroduction), EditText.class).setText("Northern rice, 10 kg bags");
        setTime(editor, R.id.rlAppearTime);
        setTime(editor, R.id.tvStartTime);
        setTime(editor, R.id.tvEndTime);
        editor.findViewById(R.id.flGroupBuyingInfo).performClick();
        Idle.forMillis(500);
        type(editor, R.id.etDescription, "10 kg bag");
        type(editor, R.id.etGroupBuyingPrice, "45");
        type(editor, R.id.etOriginalPrice, "60");
        type(editor, R.id.etProductQuantity, "20");
        type(editor, R.id.etMinBuyer, "5");
        type(editor, R.id.etRefundInstruction, "Refund if fewer than 5 join");
        editor.onBackPressed();
        Idle.forMillis(500);
        Topics.Entry topic = published(editor, true);
        // Group buying is subdivision_type 5, and the product description ends up in the goods
        // text.
        assertEquals(5, topic.number("subdivision_type"));
        assertTrue(topic.text("goods", "").contains("10 kg bag"));
    }

    @Test
    public void groupBuyingProductsKeepTheirRowsWhenReopened() throws Exception {
        Activity editor = expertEditor(R.id.btnAddGroupBuying);
        editor.findViewById(R.id.flGroupBuyingInfo).performClick();
        Idle.forMillis(500);
        // The products view is taken before the pane is closed, so the assertions after reopening
        // check that the same row views are shown again.
        View info = editor.findViewById(R.id.flContainer);
        // The plus button adds a second product row; only that row is filled, and the first is
        // left empty.
        info.findViewById(R.id.btnPlus).performClick();
        ViewGroup products = info.findViewById(R.id.llProduct);
        ((EditText) products.getChildAt(1).findViewById(R.id.etDescription)).setText("5 kg bag");
        ((EditText) products.getChildAt(1).findViewById(R.id.etGroupBuyingPrice)).setText("25");
        editor.onBackPressed();
        Idle.forMillis(500);
        editor.findViewById(R.id.flGroupBuyingInfo).performClick();
        Idle.forMillis(500);
        // After closing and reopening the pane there are still exactly two rows, with the empty
        // first row and the filled second row unchanged.
        assertEquals(2, products.getChildCount());
        assertEquals("", ((EditText) products.getChildAt(0).findViewById(R.id.etDescription)).getText().toString());
        assertEquals("5 kg bag", ((EditText) products.getChildAt(1).findViewById(R.id.etDescription)).getText().toString());
        assertEquals("25", ((EditText) products.getChildAt(1).findViewById(R.id.etGroupBuyingPrice)).getText().toString());
    }

    @Test
    public void groupBuyingDraftWithoutTimesIsRefused() throws Exception {
        // The start, end and appear times are never set, so the draft lacks times.
        Activity editor = expertEditor(R.id.btnAddGroupBuying);
        type(editor, R.id.etTitle, "Rice in bulk");
        find(editor.findViewById(R.id.illustratedEditorIntroduction), EditText.class).setText("Northern rice");
        editor.findViewById(R.id.flGroupBuyingInfo).performClick();
        Idle.forMillis(500);
        type(editor, R.id.etDescription, "10 kg bag");
        type(editor, R.id.etGroupBuyingPrice, "45");
        type(editor, R.id.etOriginalPrice, "60");
        type(editor, R.id.etMinBuyer, "5");
        type(editor, R.id.etRefundInstruction, "Refund if fewer than 5 join");
        editor.onBackPressed();
        Idle.forMillis(500);
        // Pausing the editor built by next makes it store a draft, which the query below reads.
        lastController.pause();
        Idle.forMillis(500);
        // The reopened editor gets a copy of the editor's own intent plus the draft_id of the
        // first stored draft.
        Intent draft = new Intent(editor.getIntent()).putExtra("draft_id", drafts(editor).get(0).code);
        Activity reopened = Robolectric.buildActivity(GroupBuyingEditorActivity_.class, draft).setup().get();
        Idle.forMillis(500);
        reopened.onOptionsItemSelected(new RoboMenuItem(R.id.actionPresent));
        Idle.forMillis(500);
        String hint = reopened.getString(R.string.topic_editor_special_offer_time_empty_hint);
        // The time-empty hint must be on screen, and the server must receive no topic.
        assertTrue("no time-empty hint: " + Screen.texts(reopened), Screen.texts(reopened).contains(hint));
        assertEquals(0, server.community.topics.size());
    }

    @Test
    public void skillShow() throws Exception {
        Activity editor = choose(panel(), R.id.btnAddSkillShow);
        type(editor, R.id.etTitle, "Paper cutting");
        find(editor.findViewById(R.id.etContent), EditText.class).setText("Stars and snowflakes");
        Topics.Entry topic = published(editor, false);
        assertEquals("Paper cutting", topic.text("name", ""));
        // The skill-show button's topic is published under module_id 5.
        assertEquals(5, topic.number("module_id"));
    }

    /** Accepts the sharing rules the stand-in shows before an expert's editor publishes. */
    private void acceptRules() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        // The dialog's message must equal the server's sharingRules text exactly, which shows that
        // the rules came from the server.
        assertEquals(server.topics.sharingRules, message.getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Accepting lets the publish go on; the wait covers the saved snackbar, as in present.
        Idle.forMillis(6000);
    }

    @Test
    public void editTopicFromItsDetail() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", "Lost cat");
        params.put("description", "Grey, answers to Tom");
        params.put("module_id", "2");
        // The topic is created straight on the server with module_id 2, so the detail screen loads
        // it by id alone.
        Topics.Entry entry = server.topics.publish(user, params);
        Topic topic = new Topic();
        // Only topicId is set; the detail screen must fetch everything else from the server.
        topic.topicId = entry.id();
        Activity detail = Robolectric.buildActivity(TopicDetailActivity_.class,
                new Intent().putExtra("topic", topic)).setup().get();
        Idle.forMillis(1500);
        // The edit menu item starts the editor, which next builds.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.actionEdit));
        Activity editor = next(detail);
        Idle.forMillis(1000);
        // The editor is prefilled with the stored title.
        assertEquals("Lost cat", ((EditText) editor.findViewById(R.id.etTitle)).getText().toString());
        type(editor, R.id.etTitle, "Lost cat found");
        present(editor);
        // Presenting an edit changes the same entry by id.
        assertEquals("Lost cat found", server.topics.entry(entry.id()).text("name", ""));
        // The list still holds only the topic published above, so no second topic was created.
        assertEquals(1, server.community.topics.size());
    }

    @Test
    public void leavingAnEditorAsksAboutTheChanges() throws Exception {
        // a new topic kept on pause, then changed: back asks whether to keep it; discarding deletes it
        Activity editor = choose(panel(), R.id.btnAddAssistance);
        type(editor, R.id.etTitle, "Ladder wanted");
        // The pause stores the draft and resume returns the editor to the foreground; the title is
        // then changed, so the draft and the fields differ.
        lastController.pause().resume();
        Idle.forMillis(300);
        type(editor, R.id.etTitle, "Ladder wanted, 3 m");
        editor.onBackPressed();
        Idle.forMillis(200);
        // The negative button discards: the editor finishes and the draft is deleted.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Idle.forMillis(500);
        assertTrue(editor.isFinishing());
        assertEquals(0, drafts(editor).size());
        // an edit: back asks to confirm leaving, and keeps no draft
        Map<String, String> params = new HashMap<>();
        params.put("name", "Lost cat");
        params.put("description", "Grey");
        params.put("module_id", "2");
        Topics.Entry entry = server.topics.publish(user, params);
        // The editor is opened on an existing topic through topic_id, with category and
        // category_id 2 to match module_id 2.
        Activity edit = Robolectric.buildActivity(TopicEditorActivity_.class, new Intent().putExtra("category", 2)
                .putExtra("category_id", 2).putExtra("topic_id", entry.id())).setup().get();
        Idle.forMillis(1000);
        type(edit, R.id.etTitle, "Lost cat, grey");
        edit.onBackPressed();
        Idle.forMillis(200);
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Back on a changed edit shows the cancel-edit confirmation message, not the keep-draft
        // question.
        assertEquals(edit.getString(R.string.topic_editor_cancel_edit_confirm_dialog_message), message.getText().toString());
        // Leaving without presenting leaves the stored name unchanged.
        assertEquals("Lost cat", server.topics.entry(entry.id()).text("name", ""));
    }

    @Test
    public void atMostNinePictures() throws Exception {
        // Ten pictures are added, one more than the editor accepts.
        for (int i = 0; i < 10; i++) {
            addPicture("p" + i);
        }
        Activity editor = choose(panel(), R.id.btnAddAssistance);
        PictureCandidateLayout candidates = addPictures(editor);
        // Eight are picked first, so the last row then ends with the add cell.
        pick(editor, 1, 2, 3, 4, 5, 6, 7, 8);
        // the album now takes one more (the add cell ends the last row): the second pick is refused
        ViewGroup lastRow = (ViewGroup) candidates.getChildAt(candidates.getChildCount() - 1);
        lastRow.getChildAt(lastRow.getChildCount() - 1).performClick();
        // With room for only one more, cell 9 is taken and cell 10 is refused, which gives nine
        // pictures in all.
        pick(editor, 9, 10);
        assertEquals(9, candidates.getPictures().size());
    }

    private static List<DraftDatabase.DraftItem> drafts(Activity screen) throws Exception {
        // The query answers through a callback, so the list is filled inside it, and a one-element
        // array serves as a flag the lambda can change.
        List<DraftDatabase.DraftItem> drafts = new ArrayList<>();
        boolean[] loaded = {false};
        new DraftDatabase(screen).query(null, items -> {
            drafts.addAll(Arrays.asList(items));
            loaded[0] = true;
        });
        // Returns only after the callback has run, with every item the query handed over.
        Idle.until(() -> loaded[0]);
        return drafts;
    }

    @Test
    public void draftKeptOnPauseReopensAndContinuesAsAnEditOncePublished() throws Exception {
        Activity editor = choose(panel(), R.id.btnAddHeadline);
        type(editor, R.id.etTitle, "Market moves");
        type(editor, R.id.etIntroduction, "To the square");
        // Pausing stores the headline as a draft whose content carries the title under "name".
        lastController.pause();
        Idle.forMillis(500);
        DraftDatabase.DraftItem draft = drafts(editor).get(0);
        assertEquals("Market moves", draft.content.get("name").getAsString());
        // the same draft went out once already (the editor was gone before it could clear it)
        Map<String, String> params = new HashMap<>();
        params.put("name", "Market moves");
        params.put("description", "To the square");
        params.put("module_id", "4");
        // Publishing with draft_code set to the draft's code makes the server hold a topic already
        // tied to this draft.
        params.put("draft_code", draft.code);
        Topics.Entry published = server.topics.publish(user, params);
        // as the draft box opens a headline draft
        Activity reopened = Robolectric.buildActivity(TopicEditorActivity_.class, new Intent()
                .putExtra("draft_id", draft.code).putExtra("category", 4).putExtra("category_id", 4)).setup().get();
        Idle.forMillis(500);
        assertEquals("Market moves", ((EditText) reopened.findViewById(R.id.etTitle)).getText().toString());
        type(reopened, R.id.etTitle, "Market moves on Sunday");
        reopened.onOptionsItemSelected(new RoboMenuItem(R.id.actionPresent));
        Idle.forMillis(1000);
        // Presenting the reopened draft shows a dialog that must be confirmed with its positive
        // button before the topic goes out.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Idle.forMillis(6000);
        // Still one topic, and the entry published from the draft has the new title, so presenting
        // the draft updated that entry instead of adding one.
        assertEquals(1, server.community.topics.size());
        assertEquals("Market moves on Sunday", server.topics.entry(published.id()).text("name", ""));
    }

    @Test
    public void pickFromThePictureViewer() throws Exception {
        addPicture("v1");
        Activity editor = choose(panel(), R.id.btnAddAssistance);
        PictureCandidateLayout candidates = addPictures(editor);
        // The request is peeked before getNextStartedActivity removes it, so the picker's result
        // can be delivered against it.
        Intent request = shadowOf(editor).peekNextStartedActivityForResult().intent;
        ActivityController<AlbumActivity_> picker = Robolectric.buildActivity(AlbumActivity_.class,
                shadowOf(editor).getNextStartedActivity()).setup();
        Activity album = picker.get();
        ((ViewGroup) grid(album).findViewHolderForAdapterPosition(1).itemView).getChildAt(0).performClick();
        Idle.forMillis(500);
        // Ticks the box in the viewer, which is the step that checks the picture.
        album.findViewById(R.id.cbDock).performClick();
        // turned with the box ticked: the picker is made again, and the picture is ticked once more
        album = picker.recreate().get();
        ((ViewGroup) grid(album).findViewHolderForAdapterPosition(1).itemView).getChildAt(0).performClick();
        Idle.forMillis(500);
        album.findViewById(R.id.cbDock).performClick();
        album.onOptionsItemSelected(new RoboMenuItem(R.id.actionConfirm));
        shadowOf(editor).receiveResult(request, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        Idle.forMillis(500);
        // the one picture checked in the viewer is taken and uploaded
        assertEquals(1, candidates.getPictures().size());
        assertNotNull(server.topics.image(candidates.getPictures().get(0).getPath()));
    }

    @Test
    public void cameraTileInThePicker() throws Exception {
        addPicture("c1");
        Activity editor = choose(panel(), R.id.btnAddAssistance);
        PictureCandidateLayout candidates = addPictures(editor);
        Intent request = shadowOf(editor).peekNextStartedActivityForResult().intent;
        ActivityController<AlbumActivity_> picker = Robolectric.buildActivity(AlbumActivity_.class,
                shadowOf(editor).getNextStartedActivity()).setup();
        Activity album = picker.get();
        // Registers a resolvable activity for ACTION_IMAGE_CAPTURE, so the package manager reports
        // a camera app for the capture intent.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        cameraApp.activityInfo.applicationInfo = new ApplicationInfo();
        cameraApp.activityInfo.applicationInfo.packageName = "com.example.camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        ((ViewGroup) grid(album).findViewHolderForAdapterPosition(0).itemView).getChildAt(0).performClick();
        Intent camera = shadowOf(album).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picker chooses the output file and passes it in EXTRA_OUTPUT; the test writes a JPEG
        // there, as the camera app would.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the picker is made again while the camera is open (turned, or its process ended)
        album = picker.recreate().get();
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The picker's result carries the captured file's path as the first element of its "path"
        // array.
        assertEquals(output.getPath(), shadowOf(album).getResultIntent().getStringArrayExtra("path")[0]);
        shadowOf(editor).receiveResult(request, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        Idle.forMillis(1000);
        // The captured picture reaches the editor as its only candidate.
        assertEquals(1, candidates.getPictures().size());
    }
}
