/*
 * Robolectric tests that drive the app's settings, feedback, profile, update and statistics
 * screens against a local ApiServer. Before each test, start launches a fresh server, routes the
 * app's network traffic to it and signs in Ann; after each test, stop shuts it down. Each test
 * opens activities from intents, clicks their views, lets the main looper run through Idle, and
 * then checks two things: what the screens show, and what the server recorded in its settings
 * lists (feedback, reports, events, page timings, downloads). The helpers fromMeTab, open and
 * latestAlert reach screens and dialogs, row finds an estate in a list, and read drains a stream.
 */
package com.velnotix.neighborhood.settings;

import static com.velnotix.neighborhood.Screen.addressChoice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.Alarm;
import com.velnotix.neighborhood.Idle;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.Screen;
import com.velnotix.neighborhood.SignedIn;
import com.velnotix.neighborhood.broadcast.StatisticsReportAlarmBroadcastReceiver;
import com.velnotix.neighborhood.service.StatisticsReportService;
import com.velnotix.neighborhood.service.UpdateService;
import com.velnotix.neighborhood.ui.activity.AlbumActivity_;
import com.velnotix.neighborhood.ui.activity.FeedbackActivity_;
import com.velnotix.neighborhood.ui.activity.ImageCropperActivity_;
import com.velnotix.neighborhood.ui.activity.MainActivity_;
import com.velnotix.neighborhood.ui.activity.PersonalInfoActivity_;
import com.velnotix.neighborhood.ui.activity.RegisterActivity_;
import com.velnotix.neighborhood.ui.activity.SettingsActivity_;
import com.velnotix.neighborhood.ui.activity.SkillActivity_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import standin.ApiServer;
import unnamed.ReportStore;
import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

/** Settings, feedback, profile editing, app update and statistics, from the app's screens against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Recreated for every test; its settings object collects what the app sent, and tests poll
     * those collections with Idle.until because requests finish asynchronously.
     */
    private ApiServer server;
    private Application app;
    /**
     * Ann's profile as a JsonObject returned by SignedIn.as; editProfile and
     * changedAddressReconnectsChat read fields from it after saving, so the values the app sends
     * show up here.
     */
    private JsonObject ann;

    @Before
    public void start() throws Exception {
        // Traffic is routed before any activity is built, so the first requests made by a screen
        // already reach this server.
        server = new ApiServer().start().routeAppTraffic();
        app = RuntimeEnvironment.getApplication();
        // Signs in with the number 13800000001; the report, download and feedback assertions later
        // expect this number and Ann's user_id.
        ann = SignedIn.as(server, "13800000001", "Ann");
    }

    @After
    public void stop() {
        // Runs after every test, pass or fail, so a server never carries recorded data into the
        // next test.
        server.stop();
    }

    /**
     * Opens the main screen, switches to the tab tagged "3" and waits one second so its content is
     * in place, then clicks the given entry. It returns the activity started by that click. If the
     * entry starts no activity, getNextStartedActivity yields null and open fails.
     */
    private Activity fromMeTab(int entry) throws Exception {
        // setup() runs create, start and resume, so the tab host is populated before its tab is
        // switched.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((TabHost) main.findViewById(R.id.tabBarHostMain)).setCurrentTabByTag("3");
        Idle.forMillis(1000);
        main.findViewById(entry).performClick();
        // Robolectric only records started activities, so the recorded intent is built into a live
        // screen here.
        return open(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Screen.of picks the activity class for the intent; setup plus visible brings it to resumed
     * and attaches its window, so clicks and layout passes reach its views.
     */
    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Screen.of(intent), intent).setup().visible().get();
    }

    /**
     * The cast holds only while the newest dialog is an AlertDialog; editProfile casts the date
     * picker itself for this reason.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // ---- jobs ----

    @Test
    public void settingsScreen() throws Exception {
        // The brand is set before the settings screen is built, because the screen decides whether
        // to show the permission hint when it opens.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        Activity settings = fromMeTab(R.id.tvAppSetting);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tvPermissionHint).getVisibility());
        settings.findViewById(R.id.llAllowPermission).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help page for this brand opens as a plain ACTION_VIEW on this URL.
        assertEquals("http://portal.example/pages/mi.html", help.getDataString());
        settings.findViewById(R.id.llFeedback).performClick();
        assertEquals(FeedbackActivity_.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // no newer version on the stand-in: the check says so
        settings.findViewById(R.id.llCheckUpdate).performClick();
        // The click only queues UpdateService; Robolectric runs no service by itself, so the test
        // builds one from the recorded intent and delivers it as startId 1.
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.ACTION_CHECK_UPDATE, check.getAction());
        Robolectric.buildService(UpdateService.class, check).create().startCommand(0, 1);
        // The snackbar view exists only after the service's reply reaches the screen, so the test
        // polls for it instead of checking once.
        Idle.until(() -> settings.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(settings.getString(R.string.update_latest_version_hint),
                ((TextView) settings.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // With no newer version, the update mark next to the check entry stays hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.ivUpdateMark).getVisibility());
    }

    @Test
    public void feedback() throws Exception {
        // Opened directly from an intent rather than through the settings screen.
        Activity feedback = open(new Intent(app, FeedbackActivity_.class));
        ((EditText) feedback.findViewById(R.id.etFeedback)).setText("The parcel page is great");
        feedback.findViewById(R.id.btnFeedbackCommit).performClick();
        // The send is asynchronous; the server's feedback list is the signal that it completed.
        Idle.until(() -> !server.settings.feedback.isEmpty());
        assertEquals("The parcel page is great", server.settings.feedback.get(0).get("content").getAsString());
        // The feedback is tied to the signed-in user through the same user_id value the sign-in
        // returned.
        assertEquals(ann.get("user_id"), server.settings.feedback.get(0).get("user_id"));
        Idle.until(feedback::isFinishing);
        assertTrue(feedback.isFinishing());
        // After sending, the commit button stays disabled while the screen finishes.
        assertFalse(feedback.findViewById(R.id.btnFeedbackCommit).isEnabled());
        // empty text just closes
        Activity empty = open(new Intent(app, FeedbackActivity_.class));
        // With no text, the commit click closes the screen at once, without sending.
        empty.findViewById(R.id.btnFeedbackCommit).performClick();
        assertTrue(empty.isFinishing());
        // Gives any stray request 300 ms to arrive, so the size check proves that only the first
        // feedback was stored.
        Idle.forMillis(300);
        assertEquals(1, server.settings.feedback.size());
    }

    @Test
    public void editProfile() throws Exception {
        PersonalInfoActivity_ info = (PersonalInfoActivity_) fromMeTab(R.id.tvPersonalInfo);
        Idle.forMillis(500);
        // avatar: a picture from the image picker, then cropped
        File picture = new File(app.getExternalFilesDir(null), "face.jpg");
        // A solid-colour 300 by 200 bitmap is written as a JPEG at quality 90 into the app's
        // external files directory, so the picker and cropper work on a real image file.
        Bitmap face = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            face.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        info.findViewById(R.id.nivAvatar).performClick();
        Intent album = shadowOf(info).getNextStartedActivity();
        assertEquals(AlbumActivity_.class.getName(), album.getComponent().getClassName());
        // The album screen returns its choice as a String array under "path"; here it holds one
        // file, which makes the info screen start the cropper.
        shadowOf(info).receiveResult(album, Activity.RESULT_OK,
                new Intent().putExtra("path", new String[]{picture.getAbsolutePath()}));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals(ImageCropperActivity_.class.getName(), crop.getComponent().getClassName());
        Activity cropper = open(crop);
        android.view.ViewGroup cropRoot = cropper.findViewById(R.id.llRoot);
        // The CropImageView is added to llRoot as its last child only after loading, so the test
        // waits for it before laying out.
        Idle.until(() -> cropRoot.getChildAt(cropRoot.getChildCount() - 1) instanceof CropImageView);
        View root = cropper.getWindow().getDecorView();
        // Measuring and laying out the decor view at 480 by 800 gives the crop view a real size
        // before the crop is confirmed.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        cropper.onOptionsItemSelected(new RoboMenuItem(R.id.actionConfirm));
        Idle.until(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The cropper writes to the path it received under "cropped_image", so the test checks
        // that file for content.
        File cropped = new File(crop.getStringExtra("cropped_image"));
        assertTrue(cropped.length() > 0);
        // The info screen gets the crop result with no data intent; the file is found through the
        // path in the request.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        Idle.forMillis(1000);
        // nickname, gender, birthday, skills, profession, signature
        ((EditText) info.findViewById(R.id.etNickname)).setText("Annie");
        info.findViewById(R.id.llGender).performClick();
        // Picking list position 1 in the gender dialog stores gender 2, which the assertions below
        // read as female.
        latestAlert().getListView().performItemClick(null, 1, 1);
        info.findViewById(R.id.llBirthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: month 6 is July, which is why the saved birthday is
        // 2001-07-05.
        date.updateDate(2001, 6, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.forMillis(100);
        info.findViewById(R.id.llSkill).performClick();
        Intent skills = shadowOf(info).getNextStartedActivity();
        assertEquals(SkillActivity_.class.getName(), skills.getComponent().getClassName());
        // The skills come back as a String array; they are saved comma-joined as "Cooking,Chess"
        // in label and shown space-joined as "Cooking Chess".
        shadowOf(info).receiveResult(skills, Activity.RESULT_OK,
                new Intent().putExtra("skills", new String[]{"Cooking", "Chess"}));
        ((EditText) info.findViewById(R.id.etJob)).setText("Teacher");
        ((EditText) info.findViewById(R.id.etSelfIntroduction)).setText("Hello, neighbours");
        // Save is an options-menu action, so the test sends it as a RoboMenuItem instead of
        // clicking a view.
        info.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
        Idle.until(info::isFinishing);
        assertEquals("Annie", ann.get("nickname").getAsString());
        assertEquals(2, ann.get("gender").getAsInt());
        assertEquals("2001-07-05", ann.get("birthday").getAsString());
        assertEquals("Cooking,Chess", ann.get("label").getAsString());
        assertEquals("Teacher", ann.get("profession").getAsString());
        assertEquals("Hello, neighbours", ann.get("signature").getAsString());
        String avatar = ann.get("head_pic").getAsString();
        // The uploaded avatar's URL from head_pic is also kept in UserPrefs, so other screens read
        // the same address.
        assertEquals(avatar, new UserPrefs(app).avatar().get());
        // The finishing screen hands 5 back under "exp" in its result intent.
        assertEquals(5, shadowOf(info).getResultIntent().getIntExtra("exp", 0));
        // the stand-in serves the uploaded picture back
        assertTrue(read(new java.net.URL(avatar).openStream()).length > 0);
        // the saved values come back from the stand-in, once the refresh after saving has landed
        final int[] gender = new int[1];
        // The listener copies gender from each data refresh; waiting for the value 2 ensures the
        // post-save refresh has landed before the screen is reopened.
        unnamed.PersonalDataManager.DataListener refreshed = data -> gender[0] = data.get("gender").getAsInt();
        unnamed.PersonalDataManager.getInstance().addListener(app, refreshed);
        Idle.until(() -> gender[0] == 2);
        Activity again = open(new Intent(app, PersonalInfoActivity_.class));
        // The reopened screen fills its fields asynchronously; the sex label is the one waited on,
        // and the other fields are checked afterwards.
        Idle.until(() -> again.getString(R.string.sex_female)
                .equals(((TextView) again.findViewById(R.id.tvSex)).getText().toString()));
        assertEquals("2001-07-05", ((TextView) again.findViewById(R.id.tvBirthday)).getText().toString());
        assertEquals(again.getString(R.string.sex_female), ((TextView) again.findViewById(R.id.tvSex)).getText().toString());
        assertEquals("Cooking Chess", ((TextView) again.findViewById(R.id.tvSkill)).getText().toString());
        assertEquals("Teacher", ((TextView) again.findViewById(R.id.etJob)).getText().toString());
        assertEquals("Annie", ((TextView) again.findViewById(R.id.etNickname)).getText().toString());
    }

    @Test
    public void appUpdate() throws Exception {
        // The fake package is 128 KiB, every byte set to 7, so the saved file can be compared byte
        // for byte.
        byte[] apk = new byte[128 * 1024];
        Arrays.fill(apk, (byte) 7);
        // Publishes version 10 with release notes and the package, so the check finds an update
        // this time.
        server.settings.publish(10, "Version 1.1: faster parcels", apk);
        Activity settings = open(new Intent(app, SettingsActivity_.class));
        settings.findViewById(R.id.llCheckUpdate).performClick();
        ServiceController<UpdateService> updates = Robolectric.buildService(UpdateService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Idle.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = latestAlert();
        assertTrue(offer.isShowing());
        // Finding an update also sets the hasUpdate flag in SettingsPrefs.
        assertTrue(new SettingsPrefs(app).hasUpdate().get());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.forMillis(100);
        // Accepting the offer queues ACTION_UPDATE to the service rather than downloading in the
        // dialog.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.ACTION_UPDATE, update.getAction());
        // pause, then resume, from the notifications; the stand-in answers the download only once it is paused
        synchronized (server) {
            updates.withIntent(update).startCommand(0, 2);
            updates.withIntent(new Intent(UpdateService.ACTION_PAUSE_UPDATE)).startCommand(0, 3);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the pause, a notification with id 3 is posted.
        assertNotNull(shadowOf(notifications).getNotification(3));
        Idle.forMillis(300);
        // While paused, no install screen appears, even after 300 ms.
        assertNull(shadowOf(app).peekNextStartedActivity());
        updates.withIntent(new Intent(UpdateService.ACTION_RESUME_UPDATE)).startCommand(0, 4);
        // Resuming lets the download finish, after which the service starts the installer.
        Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is offered as a content URI from the app's file provider, not as a file
        // path.
        assertEquals("com.velnotix.neighborhood.fileprovider", install.getData().getAuthority());
        assertEquals("Neighborhood.apk", install.getData().getLastPathSegment());
        File saved = null;
        // Every external downloads directory is searched, skipping null entries for unavailable
        // storage; the last one holding Neighborhood.apk wins.
        for (File dir : ContextCompat.getExternalFilesDirs(app, Environment.DIRECTORY_DOWNLOADS)) {
            saved = dir != null && new File(dir, "Neighborhood.apk").exists() ? new File(dir, "Neighborhood.apk") : saved;
        }
        assertArrayEquals(apk, read(new FileInputStream(saved)));
        // The server logs each download by the signed-in number; exactly one download happened.
        assertEquals(Arrays.asList("13800000001"), server.settings.downloads);
    }

    @Test
    public void statisticsAndEvents() throws Exception {
        // the main screen, as a login leaves it, sets the report alarm; fired, it starts the report service
        ReportStore store = new ReportStore(app);
        // Pending data and one earlier failure are stored before the main screen sets the alarm,
        // so the report has something to send and a count to clear.
        store.pendingData().put("page-10001:3");
        store.failureCount().put(1);
        Robolectric.buildActivity(MainActivity_.class).setup();
        // Drains everything the main screen started; the empty body only advances the queue, so
        // the next started service comes from the alarm.
        while (shadowOf(app).getNextStartedService() != null) {
            // only the service that the alarm starts is looked at
        }
        // Fires the report alarm's receiver directly instead of waiting for real time to pass.
        Alarm.fire(StatisticsReportAlarmBroadcastReceiver.class);
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(StatisticsReportService.class.getName(), report.getComponent().getClassName());
        Robolectric.buildService(StatisticsReportService.class, report).create().startCommand(0, 1);
        // A nonzero lastReportTime marks a successful report.
        Idle.until(() -> store.lastReportTime().get() > 0);
        assertEquals(1, server.settings.reports.size());
        assertEquals("13800000001", server.settings.reports.get(0).get("telephone").getAsString());
        // what was pending is sent, and cleared with the count of failed reports
        assertEquals("page-10001:3", server.settings.reports.get(0).get("data").getAsString());
        // A successful report resets failureCount to 0 and empties pendingData to "".
        assertEquals(0, (int) store.failureCount().get());
        assertEquals("", store.pendingData().get());
        // events: leaving the register wizard unregistered is reported
        new UserPrefs(app).hasLogin().put(false);
        ActivityController<RegisterActivity_> register = Robolectric.buildActivity(RegisterActivity_.class).setup();
        // finish() comes before the lifecycle teardown, so the screen goes down as if the user had
        // left it.
        register.get().finish();
        register.pause().stop().destroy();
        Idle.until(() -> !server.settings.events.isEmpty());
        JsonObject event = server.settings.events.get(0);
        assertEquals("10013", event.get("current_page").getAsString());
        assertEquals("10014", event.get("next_page").getAsString());
        // Each event carries the app's version, here "1.0".
        assertEquals("1.0", event.get("app_version").getAsString());
        // page timing: the time on the community home, sent when it stops
        new UserPrefs(app).hasLogin().put(true);
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        Idle.forMillis(500);
        // The 500 ms spent on the main screen is recorded, and the timing is sent when the screen
        // stops, not when it is destroyed.
        main.pause().stop();
        Idle.until(() -> !server.settings.pageTimings.isEmpty());
        // The timing entry is a '#'-separated string; only its leading fields are fixed, and the
        // rest depends on elapsed time.
        assertTrue(server.settings.pageTimings.get(0).startsWith("社群首页#10001#0#"));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void updateWithWrongMd5Fails() throws Exception {
        // The package is 4096 zero bytes.
        server.settings.publish(10, "Version 1.1", new byte[4096]);
        // The advertised md5_code is replaced with a digest the downloaded bytes do not match.
        server.settings.latest.addProperty("md5_code", "0123456789abcdef0123456789abcdef");
        Activity settings = open(new Intent(app, SettingsActivity_.class));
        settings.findViewById(R.id.llCheckUpdate).performClick();
        ServiceController<UpdateService> updates = Robolectric.buildService(UpdateService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Idle.until(() -> ShadowDialog.getLatestDialog() != null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.forMillis(100);
        // Delivers the ACTION_UPDATE queued by the dialog as startId 2.
        updates.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A failed check posts a notification with id 4, and no installer is started.
        Idle.until(() -> shadowOf(notifications).getNotification(4) != null);
        assertNotNull(shadowOf(notifications).getNotification(4));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The download itself happened once; the file is rejected only after it was fetched.
        assertEquals(1, server.settings.downloads.size());
    }

    @Test
    public void reportsAtMostEveryFourHoursAndCountsFailures() throws Exception {
        ReportStore store = new ReportStore(app);
        store.pendingData().put("page-10001:3");
        UserPrefs prefs = new UserPrefs(app);
        // Kept so that the valid token can be restored after the refused attempt.
        String token = prefs.token().get();
        // refused by the portal: counted, the data stays pending
        prefs.token().put("expired");
        Robolectric.buildService(StatisticsReportService.class).create().startCommand(0, 1);
        Idle.until(() -> store.failureCount().get() == 1);
        assertEquals(1, (int) store.failureCount().get());
        assertEquals("page-10001:3", store.pendingData().get());
        assertTrue(server.settings.reports.isEmpty());
        // within 4 hours of the last report: nothing is sent
        prefs.token().put(token);
        // The last report is set to 3 hours ago, which is 10,800,000 ms, below the 4-hour gap of
        // 14,400,000 ms, so the service sends nothing.
        long last = System.currentTimeMillis() - 3 * 60 * 60 * 1000;
        store.lastReportTime().put(last);
        Robolectric.buildService(StatisticsReportService.class).create().startCommand(0, 1);
        // Waits a full second so that a report, if any had been sent, would have reached the
        // server.
        Idle.forMillis(1000);
        assertTrue(server.settings.reports.isEmpty());
        // and what is pending waits for the next report, four hours after the last one
        assertEquals("page-10001:3", store.pendingData().get());
        // A skipped report leaves lastReportTime exactly as it was.
        assertEquals(last, (long) store.lastReportTime().get());
    }

    @Test
    public void changedAddressReconnectsChat() throws Exception {
        // Adding address_update_notice to the profile makes the estate entry show a notice dialog
        // first, which the test confirms.
        ann.addProperty("address_update_notice", "Your estate can be changed once a month");
        Activity info = open(new Intent(app, PersonalInfoActivity_.class));
        Idle.until(() -> ((TextView) info.findViewById(R.id.tvEstate)).length() > 0);
        info.findViewById(R.id.llEstate).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The estate list loads asynchronously; the test waits until the Lakeside Court row is
        // bound.
        Idle.until(() -> row(info.findViewById(R.id.rvEstate), "Lakeside Court") != null);
        row(info.findViewById(R.id.rvEstate), "Lakeside Court").performClick();
        Idle.forMillis(1500);
        android.support.v4.app.FragmentManager fragments = ((PersonalInfoActivity_) info).getSupportFragmentManager();
        // Walks the address pages for up to 6 steps. On each page it clicks a visible confirm
        // button, or else the last choice in llContent. It stops early once no fragment remains.
        for (int level = 0; level < 6 && !fragments.getFragments().isEmpty(); level++) {
            View page = fragments.getFragments().get(0).getView();
            View confirm = page.findViewById(R.id.btnConfirm);
            if (confirm != null && confirm.getVisibility() == View.VISIBLE) {
                confirm.performClick();
            } else {
                ViewGroup content = page.findViewById(R.id.llContent);
                addressChoice(content.getChildAt(content.getChildCount() - 1)).performClick();
            }
            // Each step waits 800 ms for the next page or the fragment's removal.
            Idle.forMillis(800);
        }
        assertEquals("Lakeside Court", ((TextView) info.findViewById(R.id.tvEstate)).getText().toString());
        info.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
        Idle.until(info::isFinishing);
        // Saving stores estate_id 2 for Lakeside Court and copies the new address_id into
        // UserPrefs.
        assertEquals(2, ann.get("estate_id").getAsInt());
        assertEquals(ann.get("address_id").getAsString(), new UserPrefs(app).addressId().get());
        boolean reconnected = false;
        // Drains every started service and ORs together whether any was an ACTION_CONNECT carrying
        // "new" as true.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            reconnected |= "com.velnotix.neighborhood.ACTION_CONNECT".equals(service.getAction())
                    && service.getBooleanExtra("new", false);
        }
        assertTrue(reconnected);
    }

    /**
     * Only rows the RecyclerView currently has as children are searched, matched by the exact
     * tvAddressName text. It returns null for a null list or when no row matches.
     */
    private static View row(RecyclerView list, String estate) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvAddressName);
            if (name != null && estate.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The stream is closed by try-with-resources even if reading fails; readAllBytes needs Java 9
     * or later.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }
}
