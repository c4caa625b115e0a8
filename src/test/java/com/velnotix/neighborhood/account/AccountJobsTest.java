/*
 * Robolectric tests that drive the app's account flows through its real screens against an
 * ApiServer started for each test. The flows are first launch, password login, token expiry,
 * registration, the estate list, forgotten and changed passwords, WeChat login with account
 * binding, and logout. Each test builds activities, clicks their views, waits with Idle for
 * background work, then checks started intents, toasts, UserPrefs values and the server's user
 * records. start() and stop() reset the static WXAPIFactory flags and the AMap location so one
 * test's setup never reaches the next. The helpers at the end are shared: next() consumes started
 * intents, open() builds the screen an intent names, and logIn() re-checks credentials through a
 * fresh login screen.
 */
package com.velnotix.neighborhood.account;

import static com.velnotix.neighborhood.Screen.addressChoice;
import static com.velnotix.neighborhood.Screen.firstRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velnotix.neighborhood.Idle;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.Screen;
import com.velnotix.neighborhood.SignedIn;
import com.velnotix.neighborhood.ui.activity.BindAccountInfoActivity_;
import com.velnotix.neighborhood.ui.activity.ForgetPasswordActivity_;
import com.velnotix.neighborhood.ui.activity.IntroductionActivity_;
import com.velnotix.neighborhood.ui.activity.LoginActivity_;
import com.velnotix.neighborhood.ui.activity.LoginGuideActivity;
import com.velnotix.neighborhood.ui.activity.MainActivity_;
import com.velnotix.neighborhood.ui.activity.ModifyPasswordActivity_;
import com.velnotix.neighborhood.ui.activity.RegisterActivity_;
import com.velnotix.neighborhood.ui.activity.SettingsActivity_;
import com.velnotix.neighborhood.ui.activity.WelcomeActivity;
import com.velnotix.neighborhood.ui.view.PageIndicator;
import com.velnotix.neighborhood.wxapi.WXEntryActivity;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.ApiServer;
import unnamed.PasswordHasher;
import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

/** The start and the account jobs, from the app's own screens against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Created fresh in start() and stopped in stop(), so users, captchas and tokens never carry
     * over between tests.
     */
    private ApiServer server;
    /**
     * Reads the preferences the app itself writes, so assertions on hasLogin, token and userId see
     * what the screens stored.
     */
    private UserPrefs prefs;

    @Before
    public void start() throws Exception {
        // start() comes before routeAppTraffic(), and the chain returns the server so its users,
        // accounts and wechat parts can be seeded.
        server = new ApiServer().start().routeAppTraffic();
        prefs = new UserPrefs(RuntimeEnvironment.getApplication());
        // WXAPIFactory keeps these as static fields, so a test that set installed or recorded
        // requests would otherwise leak into the next one.
        WXAPIFactory.installed = false;
        WXAPIFactory.sentRequests.clear();
    }

    @After
    public void stop() {
        WXAPIFactory.installed = false;
        // Clears the device location that estateStepListsTheNearestEstateFirst sets, because the
        // AMap client keeps it statically.
        AMapLocationClient.setLocation(null, null);
        server.stop();
    }

    // ---- jobs ----

    @Test
    public void firstLaunchShowsIntroOverSplashThenLogin() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // After 1500 ms of idle time the splash has started nothing; by 2500 ms it has. The
        // handover therefore falls between the two waits.
        Idle.forMillis(1500);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        Idle.forMillis(1000);
        // Compared as sets because only the two names are checked, not the order in which the
        // splash started them; startedNames drains the whole queue.
        assertEquals(new HashSet<>(Arrays.asList(LoginActivity_.class.getName(), IntroductionActivity_.class.getName())),
                new HashSet<>(startedNames(welcome)));
        // The slides paged through to the last, whose start button closes them onto the login screen.
        ActivityController<IntroductionActivity_> shown = Robolectric.buildActivity(IntroductionActivity_.class).setup();
        ((ViewPager) shown.get().findViewById(R.id.vpIntroduction)).setCurrentItem(2);
        // The pager is moved to index 2, the last of the three slides, before recreating, so the
        // check after recreation shows that the position survives.
        Idle.forMillis(100);
        // turned (recreated) on the last slide: the last slide again
        Activity intro = shown.recreate().get();
        Idle.forMillis(100);
        ViewPager slides = intro.findViewById(R.id.vpIntroduction);
        // Recreation kept the pager on index 2 rather than returning to the first slide.
        assertEquals(2, slides.getCurrentItem());
        View start = intro.findViewById(R.id.btnStart);
        slides.setCurrentItem(1);
        // The start button is hidden on any slide before the last; here index 1 of 0..2 shows it
        // GONE.
        assertEquals(View.GONE, start.getVisibility());
        slides.setCurrentItem(2);
        start.performClick();
        // The start button only finishes the intro and starts nothing, because the welcome screen
        // has already queued the login screen alongside it.
        assertTrue(intro.isFinishing());
        assertNull(next(intro));
        // A layout's page count and dot icon: the dots show that icon.
        PageIndicator dots = new PageIndicator(intro, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pageCount, "3").addAttribute(R.attr.dotIcon, "@drawable/ic_camera").build());
        // A pageCount attribute of "3" gives exactly three dot children.
        assertEquals(3, dots.getChildCount());
        // Constant states are compared because each getDrawable call returns its own instance even
        // for the same resource.
        assertEquals(intro.getDrawable(R.drawable.ic_camera).getConstantState(),
                ((ImageView) dots.getChildAt(2)).getDrawable().getConstantState());
        // Intro slides only on the first launch.
        Activity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The first welcome run in this test already went through the intro, so this run is waited
        // on with peek, leaving the intent for next() below.
        Idle.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(LoginActivity_.class.getName(), next(again).getComponent().getClassName());
        // A null here shows the second launch queued only the login screen, with no intro beside
        // it.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void passwordLogin() throws Exception {
        // The server keeps the hashed form, so the password is passed through PasswordHasher to
        // match what a login request is checked against.
        server.users.add("13800000001", PasswordHasher.hash("secret1".getBytes()), "Ann", 1, server.addresses.firstHome(1));
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        // tvLoginRegular is clicked before the fields are filled, the same order logIn() follows.
        login.findViewById(R.id.tvLoginRegular).performClick();
        ((EditText) login.findViewById(R.id.etUser)).setText("13800000001");
        ((EditText) login.findViewById(R.id.etPassword)).setText("wrong-one");
        login.findViewById(R.id.btnLogin).performClick();
        // The failed login reports only through a toast, so the wait ends on the toast text.
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong telephone or password", ShadowToast.getTextOfLatestToast());
        // A rejected login starts no screen and leaves hasLogin false.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs.hasLogin().get());

        ((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        Idle.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity_.class.getName(), next(login).getComponent().getClassName());
        // A successful login also starts the chat service with the connect action;
        // getNextStartedService consumes it from the application's queue.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.velnotix.neighborhood.ACTION_CONNECT", chat.getAction());
        assertTrue(prefs.hasLogin().get());
        // The stored user id must equal the user_id the server assigned to this telephone.
        assertEquals(server.users.byTelephone("13800000001").get("user_id").getAsInt(), prefs.userId().get().intValue());
        // The saved token must resolve to a server user, which shows the app stored the token the
        // server issued.
        assertNotNull(server.users.byToken(prefs.token().get()));
    }

    @Test
    public void invalidTokenPromptsLogin() throws Exception {
        // After signing Ann in normally, the token is replaced with one the server has never
        // issued, so her next authenticated request is refused.
        SignedIn.as(server, "13800000001", "Ann");
        prefs.token().put("expired");
        Activity modify = Robolectric.buildActivity(ModifyPasswordActivity_.class).setup().get();
        // The password change is only a request that needs the token; its refusal is what sends
        // the app to LoginGuideActivity.
        fillPasswords(modify, "secret1", "secret2", "secret2");
        Idle.until(() -> shadowOf(modify).peekNextStartedActivity() != null);
        Intent guide = next(modify);
        assertEquals(LoginGuideActivity.class.getName(), guide.getComponent().getClassName());
        // Clearing the token may finish after the guide screen starts, so the test waits for it
        // separately before checking the empty string.
        Idle.until(() -> prefs.token().get().isEmpty());
        assertEquals("", prefs.token().get());

        // The guide is built from the very intent the app started, so any extras it carries reach
        // it.
        Activity prompt = Robolectric.buildActivity(LoginGuideActivity.class, guide).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.forMillis(100);
        // The dialog's positive button opens the login screen and closes the guide.
        assertEquals(LoginActivity_.class.getName(), next(prompt).getComponent().getClassName());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void registerWizardThenLogin() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        // open() builds whichever activity the intent names, here the registration screen.
        Activity register = open(next(login));
        // The wizard begins with the estate and address steps, which pickHome completes before the
        // nickname step.
        pickHome(register);
        ((EditText) register.findViewById(R.id.etNickname)).setText("Tester");
        ((RadioButton) register.findViewById(R.id.rbFemale)).setChecked(true);
        // btnConfirm advances every step of the wizard, so the same id is clicked again with each
        // step's fields filled.
        register.findViewById(R.id.btnConfirm).performClick();
        Idle.forMillis(500);
        ((EditText) register.findViewById(R.id.etUser)).setText("13800000002");
        ((EditText) register.findViewById(R.id.etPassword)).setText("secret1");
        register.findViewById(R.id.btnConfirm).performClick();
        // Confirming the telephone and password asks the server for a captcha; waiting on
        // lastCaptcha shows that request reached it.
        Idle.until(() -> server.accounts.lastCaptcha("13800000002") != null);
        // The captcha step repeats the telephone it was sent to.
        assertEquals("13800000002", ((TextView) register.findViewById(R.id.tvTel)).getText().toString());
        register.findViewById(R.id.tvAgreement).performClick();
        Activity agreement = open(next(register));
        // The agreement link opens a browser screen on the server's agreement page.
        assertEquals("http://app.example/wechat/agreement?source=1",
                shadowOf((WebView) agreement.findViewById(R.id.wvBrowser)).getLastLoadedUrl());
        ((EditText) register.findViewById(R.id.etCapture)).setText(server.accounts.lastCaptcha("13800000002"));
        // The captcha read back from the server completes the registration.
        register.findViewById(R.id.btnConfirm).performClick();
        // The estate step's location permission prompt may have started too.
        Idle.until(() -> prefs.hasLogin().get());
        // startedNames drains every queued start, so MainActivity_ is found even when the
        // permission prompt was queued ahead of it.
        assertTrue(startedNames(register).contains(MainActivity_.class.getName()));
        JsonObject user = server.users.byTelephone("13800000002");
        assertEquals("Tester", user.get("nickname").getAsString());
        // address_id on the new record comes from the home picked in pickHome.
        assertTrue(user.has("address_id"));
        // The token saved at registration belongs to the newly created record.
        assertEquals(user, server.users.byToken(prefs.token().get()));

        // A fresh login with the registered password proves the stored credentials work, not just
        // the session from registration.
        assertTrue(logIn("13800000002", "secret1"));
    }

    @Test
    public void estateStepListsTheNearestEstateFirst() throws Exception {
        // visible() attaches the window so the RecyclerView lays out rows that firstRow can find.
        Activity register = Robolectric.buildActivity(RegisterActivity_.class).setup().visible().get();
        RecyclerView estates = register.findViewById(R.id.rvEstate);
        Idle.until(() -> firstRow(estates) != null);
        // The user allows the location; none found: the nearby block offers a retry, the lettered list shows.
        ShadowActivity.PermissionsRequest asked = shadowOf(register).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        register.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Idle.forMillis(300);
        // With the permission granted but no location set, the nearby block holds only the failure
        // text.
        assertEquals(List.of(register.getString(R.string.estate_locate_failed)), nearby(estates));
        // The lettered list still fills from the server, Garden Estate first.
        assertEquals("Garden Estate", ((TextView) firstRow(estates).findViewById(R.id.tvAddressName)).getText().toString());
        // The device's location set at Lakeside Court: the retry lists it first, then the estate 2.6 km away.
        AMapLocationClient.setLocation(31.2391, 121.4998);
        // The nearby block's first child is the failure text, which acts as the retry.
        nearbyBlock(estates).getChildAt(0).performClick();
        // The retry answers asynchronously; two entries mean Lakeside Court and the farther estate
        // have both arrived.
        Idle.until(() -> nearby(estates).size() == 2);
        assertEquals(List.of("Lakeside Court", "Garden Estate"), nearby(estates));
    }

    @Test
    public void forgottenPassword() throws Exception {
        // The account starts with oldpass, so the final checks can show that the reset replaced
        // it.
        server.users.add("13800000003", PasswordHasher.hash("oldpass".getBytes()), "Bo", 1, server.addresses.firstHome(1));
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.tvForgetPassword).performClick();
        Activity forget = open(next(login));
        ((EditText) forget.findViewById(R.id.etUser)).setText("13800000003");
        // The captcha is requested before the new password is typed, and the wait confirms the
        // server issued one.
        forget.findViewById(R.id.btnCapture).performClick();
        Idle.until(() -> server.accounts.lastCaptcha("13800000003") != null);
        ((EditText) forget.findViewById(R.id.etPassword)).setText("newpass");
        ((EditText) forget.findViewById(R.id.etCapture)).setText(server.accounts.lastCaptcha("13800000003"));
        forget.findViewById(R.id.btnSubmitPassword).performClick();
        // The screen logs in with the new password.
        Idle.until(() -> shadowOf(forget).peekNextStartedActivity() != null);
        assertEquals(MainActivity_.class.getName(), next(forget).getComponent().getClassName());

        // After the reset the old password is refused and the new one accepted, each through a
        // fresh login screen.
        assertFalse(logIn("13800000003", "oldpass"));
        assertTrue(logIn("13800000003", "newpass"));
    }

    @Test
    public void weChatLoginBindsAccountThenSignsInDirectly() throws Exception {
        // Without installed set the button only shows a toast, as weChatLoginNeedsTheWeChatApp
        // checks.
        WXAPIFactory.installed = true;
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.btnWeChatLogin).performClick();
        // The first request sent to WeChat asks for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) WXAPIFactory.sentRequests.get(0)).scope);
        // The user allows it in WeChat, which hands the code to the app's entry screen.
        Activity entry = weChatAnswers(server.wechat.wechatAuthCode("wx-1", "Wei"));
        Idle.until(() -> shadowOf(entry).peekNextStartedActivity() != null);
        // That WeChat identity has no telephone yet, so the entry screen opens the binding screen
        // and closes itself.
        Intent bindIntent = next(entry);
        assertEquals(BindAccountInfoActivity_.class.getName(), bindIntent.getComponent().getClassName());
        assertTrue(entry.isFinishing());

        Activity bind = open(bindIntent);
        // Binding needs a home just as registration does, picked in the same way.
        pickHome(bind);
        ((EditText) bind.findViewById(R.id.etUser)).setText("13700000000");
        bind.findViewById(R.id.btnCapture).performClick();
        Idle.until(() -> server.accounts.lastCaptcha("13700000000") != null);
        ((EditText) bind.findViewById(R.id.etCapture)).setText(server.accounts.lastCaptcha("13700000000"));
        bind.findViewById(R.id.btnConfirm).performClick();
        // Binding ends in a login: the token maps to the newly bound record, which carries an
        // address.
        Idle.until(() -> prefs.hasLogin().get());
        JsonObject user = server.users.byTelephone("13700000000");
        assertEquals(user, server.users.byToken(prefs.token().get()));
        assertTrue(user.has("address_id"));
        assertTrue(startedNames(bind).contains(MainActivity_.class.getName()));

        // The next WeChat login goes through (the gate was reset) and, now bound, opens the main screen.
        prefs.token().remove();
        login.findViewById(R.id.btnWeChatLogin).performClick();
        // A second recorded request shows the click was sent rather than swallowed.
        assertEquals(2, WXAPIFactory.sentRequests.size());
        // A fresh code for the same wx-1 identity now resolves to the bound account, so the main
        // screen opens directly.
        Activity again = weChatAnswers(server.wechat.wechatAuthCode("wx-1", "Wei"));
        Idle.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity_.class.getName(), next(again).getComponent().getClassName());
        // The second login returns the same user as the binding did.
        assertEquals(user, server.users.byToken(prefs.token().get()));
    }

    @Test
    public void changePassword() throws Exception {
        SignedIn.as(server, "13800000001", "Ann");
        Activity settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        settings.findViewById(R.id.llModifyPassword).performClick();
        Activity modify = open(next(settings));
        // A wrong old password gets the server's message as a toast and keeps the screen open.
        fillPasswords(modify, "not-mine", "secret2", "secret2");
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong old password", ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());

        fillPasswords(modify, "secret1", "secret2", "secret2");
        // Finishing is the only sign of success, so the test waits on it and then checks the
        // change through logins.
        Idle.until(modify::isFinishing);
        // changePassword assumes secret1 is Ann's password after SignedIn.as.
        assertFalse(logIn("13800000001", "secret1"));
        assertTrue(logIn("13800000001", "secret2"));
    }

    @Test
    public void logoutFromSettings() throws Exception {
        SignedIn.as(server, "13800000001", "Ann");
        // Fragment index 3 opens the Me tab, whose tvAppSetting row leads to the settings screen.
        Activity main = Robolectric.buildActivity(MainActivity_.class,
                new Intent().putExtra("main_activity_fragment_index", 3)).setup().visible().get();
        Idle.forMillis(500);
        main.findViewById(R.id.tvAppSetting).performClick();
        Intent settingsIntent = next(main);
        Activity settings = open(settingsIntent);
        // ivActionDone finishes the settings screen with a result code that main acts on.
        settings.findViewById(R.id.ivActionDone).performClick();
        assertTrue(settings.isFinishing());
        // Robolectric does not return results by itself, so the settings screen's result code is
        // handed to main by hand.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);

        // Main's handling clears the token, drops the login flag, opens the login screen and
        // finishes itself.
        assertEquals("", prefs.token().get());
        assertFalse(prefs.hasLogin().get());
        assertEquals(LoginActivity_.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        List<String> actions = new ArrayList<>();
        Intent service;
        // Every started service is drained because the connect action from sign-in may sit ahead
        // of the disconnect action.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(service.getAction());
        }
        assertTrue(actions.contains("com.velnotix.neighborhood.ACTION_DISCONNECT"));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void savedTokenIsCheckedAtStart() throws Exception {
        // The intro version is recorded first, so the welcome screen skips the slides and the only
        // start is the token check's outcome.
        new SettingsPrefs(RuntimeEnvironment.getApplication()).introductionPageVersion().put(2);
        SignedIn.as(server, "13800000001", "Ann");
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Idle.until(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(MainActivity_.class.getName(), next(welcome).getComponent().getClassName());

        // A token the server rejects sends the next launch to the login screen.
        prefs.token().put("expired");
        Activity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Idle.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(LoginActivity_.class.getName(), next(again).getComponent().getClassName());
        // Nothing follows the login screen, so no main screen was started as well.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void emptyOrShortPasswordsAreRefusedBeforeAnyRequest() throws Exception {
        Activity register = Robolectric.buildActivity(RegisterActivity_.class).setup().get();
        pickHome(register);
        ((EditText) register.findViewById(R.id.etNickname)).setText("Tester");
        register.findViewById(R.id.btnConfirm).performClick();
        Idle.forMillis(500);
        ((EditText) register.findViewById(R.id.etUser)).setText("13800000002");
        // Both an empty password and the five-character "12345" must be refused without asking the
        // server for a captcha.
        for (String password : new String[]{"", "12345"}) {
            ((EditText) register.findViewById(R.id.etPassword)).setText(password);
            register.findViewById(R.id.btnConfirm).performClick();
            Idle.forMillis(500);
            assertNull(server.accounts.lastCaptcha("13800000002"));
            // The password field is still found, so the wizard stayed on that step.
            assertNotNull(register.findViewById(R.id.etPassword));
        }

        SignedIn.as(server, "13800000001", "Ann");
        // The stored hash is kept so the later checks can prove neither refused change reached the
        // server.
        String stored = server.users.byTelephone("13800000001").get("password").getAsString();
        Activity modify = Robolectric.buildActivity(ModifyPasswordActivity_.class).setup().get();
        // A five-character new password and then a confirmation that differs from the new one are
        // both refused.
        fillPasswords(modify, "secret1", "12345", "12345");
        fillPasswords(modify, "secret1", "secret2", "secret3");
        Idle.forMillis(500);
        assertEquals(stored, server.users.byTelephone("13800000001").get("password").getAsString());
        assertFalse(modify.isFinishing());

        Activity forget = Robolectric.buildActivity(ForgetPasswordActivity_.class).setup().get();
        ((EditText) forget.findViewById(R.id.etUser)).setText("13800000001");
        forget.findViewById(R.id.btnCapture).performClick();
        // The captcha itself may still be requested; only the submit with a short password is
        // refused.
        Idle.until(() -> server.accounts.lastCaptcha("13800000001") != null);
        ((EditText) forget.findViewById(R.id.etPassword)).setText("12345");
        ((EditText) forget.findViewById(R.id.etCapture)).setText(server.accounts.lastCaptcha("13800000001"));
        forget.findViewById(R.id.btnSubmitPassword).performClick();
        Idle.forMillis(500);
        // The password is unchanged, the captcha was not spent, and the submit button stays
        // enabled for another try.
        assertEquals(stored, server.users.byTelephone("13800000001").get("password").getAsString());
        assertNotNull(server.accounts.lastCaptcha("13800000001"));
        assertTrue(forget.findViewById(R.id.btnSubmitPassword).isEnabled());
    }

    @Test
    public void weChatLoginNeedsTheWeChatApp() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.btnWeChatLogin).performClick();
        // Without the WeChat app the button shows the installation hint and sends nothing.
        assertEquals(login.getString(R.string.we_chat_installation_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(WXAPIFactory.sentRequests.isEmpty());
        // A refused or spent code comes back as the server's message; the entry screen closes, nothing opens.
        Activity entry = weChatAnswers("used-code");
        // On failure the entry screen finishes without starting any screen or signing in.
        Idle.until(entry::isFinishing);
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertFalse(prefs.hasLogin().get());
    }

    // ---- helpers ----

    private static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one start;
        // waits use peekNextStartedActivity to leave it queued.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<String> startedNames(Activity activity) {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = next(activity)) != null) {
            // Intents without a component are recorded by their string form, so a queued
            // permission prompt does not break the name list.
            names.add(intent.getComponent() == null ? String.valueOf(intent) : intent.getComponent().getClassName());
        }
        return names;
    }

    private static Activity open(Intent intent) throws Exception {
        // Screen.of maps the intent to the activity class to build; visible() and the 300 ms idle
        // let views lay out and first loads run.
        Activity activity = Robolectric.buildActivity(
                Screen.of(intent), intent).setup().visible().get();
        Idle.forMillis(300);
        return activity;
    }

    /** What the WeChat app does with the user's consent: it starts the app's entry screen with the auth code. */
    private static Activity weChatAnswers(String code) {
        // An errCode of 0 is the WeChat SDK's success code, so the entry screen goes on to
        // exchange the code.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("answer", "sign-in").putExtra("errCode", 0).putExtra("code", code);
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    /**
     * A fresh login screen is used each time, so the caller's screens and queued intents stay
     * untouched.
     */
    private boolean logIn(String telephone, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.tvLoginRegular).performClick();
        ((EditText) login.findViewById(R.id.etUser)).setText(telephone);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        // The toast is reset so a toast from an earlier step cannot end the wait before this login
        // answers.
        ShadowToast.reset();
        login.findViewById(R.id.btnLogin).performClick();
        Idle.until(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        Intent started = next(login);
        // Only a start of MainActivity_ counts as success; a toast alone leaves started null and
        // returns false.
        return started != null && started.getComponent().getClassName().equals(MainActivity_.class.getName());
    }

    private static void fillPasswords(Activity modify, String old, String password, String confirm) {
        ((EditText) modify.findViewById(R.id.etPassword)).setText(old);
        ((EditText) modify.findViewById(R.id.etNewPassword)).setText(password);
        ((EditText) modify.findViewById(R.id.etConfirmPassword)).setText(confirm);
        // The three fields are filled before a single confirm, so one call makes one attempt.
        modify.findViewById(R.id.btnConfirm).performClick();
    }

    /** The estate step (first listed estate) and the address steps (first choice at each level), then confirm. */
    private static void pickHome(Activity activity) throws Exception {
        // The estate list loads asynchronously, and its view may not exist until the step is
        // shown.
        Idle.until(() -> {
            RecyclerView list = activity.findViewById(R.id.rvEstate);
            return list != null && firstRow(list) != null;
        });
        // The first estate row is chosen, then 1000 ms are left for the address steps to load.
        firstRow(activity.findViewById(R.id.rvEstate)).performClick();
        Idle.forMillis(1000);
        // Each pass chooses the first option in the newest level added to llContent. The loop
        // stops once btnConfirm is visible, and gives up after six levels.
        for (int level = 0; level < 6; level++) {
            View confirm = activity.findViewById(R.id.btnConfirm);
            if (confirm != null && confirm.getVisibility() == View.VISIBLE) {
                confirm.performClick();
                Idle.forMillis(800);
                return;
            }
            ViewGroup content = activity.findViewById(R.id.llContent);
            addressChoice(content.getChildAt(content.getChildCount() - 1)).performClick();
            Idle.forMillis(800);
        }
    }

    /** The texts of the estate list's nearby block. */
    private static List<String> nearby(RecyclerView list) {
        // Collects the child texts in order, so index 0 is the first entry of the nearby block.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < nearbyBlock(list).getChildCount(); i++) {
            names.add(((TextView) nearbyBlock(list).getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static ViewGroup nearbyBlock(RecyclerView list) {
        // Returns the first FlowLayout among the list's laid-out children.
        for (int i = 0; ; i++) {
            if (list.getChildAt(i) instanceof FlowLayout) {
                return (ViewGroup) list.getChildAt(i);
            }
        }
    }
}
