/*
 * Drives the app's sign-up screens under Robolectric against a local ApiServer, checking both what
 * the screens show and what the server stored. Each test publishes a topic as the host, opens the
 * topic's detail screen and then its sign-up screen, works their views, and lets the main looper
 * run through Idle before asserting. signIn builds a fresh server and signed-in user before every
 * test. The tests rely on each new server numbering participations from 1 in the order sign-ups
 * arrive, so participation(1) or (2) names a specific sign-up. Helpers must run in order: a detail
 * screen has to finish loading before its buttons are pressed.
 */
package com.velnotix.neighborhood.signup;

import static com.velnotix.neighborhood.Screen.addressChoice;
import static com.velnotix.neighborhood.Screen.firstRow;
import static com.velnotix.neighborhood.Screen.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velnotix.neighborhood.Idle;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.Screen;
import com.velnotix.neighborhood.SignedIn;
import com.velnotix.neighborhood.ui.activity.CommonParticipantInfoActivity_;
import com.velnotix.neighborhood.ui.activity.DealActivity_;
import com.velnotix.neighborhood.ui.activity.DealListActivity_;
import com.velnotix.neighborhood.ui.activity.ParticipatedTopicActivity_;
import com.velnotix.neighborhood.ui.activity.ParticipationActivity_;
import com.velnotix.neighborhood.ui.activity.TopicDetailActivity_;
import com.velnotix.neighborhood.ui.view.QuantityPicker;
import com.velnotix.neighborhood.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.ApiServer;
import standin.SignUps;
import standin.Topics;
import unnamed.Topic;
import unnamed.UserPrefs;

/** Signing up from a topic's detail, paying, saved contacts, the receipt and the user's participations. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * A new server per test, so stored topics, users, contacts and sign-ups never carry over
     * between tests.
     */
    private ApiServer server;
    /**
     * The host publishes every topic here; the user is the one whose actions the screens perform
     * and whose sign-ups are checked.
     */
    private JsonObject host;
    private JsonObject user;

    @Before
    public void signIn() throws Exception {
        server = new ApiServer().start().routeAppTraffic();
        // The host is added straight to the server and never goes through SignedIn.as, so only the
        // user signs in.
        host = server.users.add("13800000009", "x", "Hal", 1, server.addresses.firstHome(1));
        user = SignedIn.as(server, "13800000001", "Ann");
        // These request records are static and outlive a test; clearing them lets the later size
        // check and the take-the-last-PayReq lookup see only this test's requests.
        PayTask.orders.clear();
        WXAPIFactory.sentRequests.clear();
    }

    @After
    public void stop() {
        // The server is stopped here rather than in each test, so a failing assertion still
        // releases it.
        server.stop();
        // One test sets this static flag to true; resetting it keeps later tests from finding
        // WeChat installed.
        WXAPIFactory.installed = false;
    }

    /** A sign-up made elsewhere (another phone of the user), straight to the stand-in; its participate_id. */
    private int signedUpBefore(Topics.Entry entry, boolean payment) throws Exception {
        // Posts as the user directly, bypassing the screens; paid topics need the
        // signUpPaymentTopic route. Each call asks for one place.
        String answer = SignedIn.post(server, user, "community/topic/" + (payment ? "signUpPaymentTopic" : "signUp"),
                "topic_id", String.valueOf(entry.id()), "member_count", "1");
        // Reads data.participate_id from the JSON answer; if the answer has no data object, this
        // throws and the test fails at the setup step rather than later.
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("data").get("participate_id").getAsInt();
    }

    /** An activity (subdivision 1) by Hal with the given fee and required participant fields. */
    private Topics.Entry activity(String fee, String requireFields) throws Exception {
        // Fee and required fields go through as strings; "0" gives a free topic and the payment
        // choices appear only for a non-zero fee, as the paid test checks.
        Map<String, String> params = new HashMap<>();
        params.put("name", "Garden party");
        params.put("description", "Bring a chair");
        params.put("module_id", "1");
        params.put("subdivision_type", "1");
        params.put("fee", fee);
        params.put("require_fields", requireFields);
        params.put("from_time", "2026-12-20 10:00");
        params.put("to_time", "2026-12-20 12:00");
        params.put("location", "Elm park");
        return server.topics.publish(host, params);
    }

    /** The topic's detail screen, loaded, as a list opens it with the topic's id. */
    private static Activity detail(Topics.Entry entry) throws Exception {
        // The intent carries a Topic holding only the id, so everything else the screen shows has
        // to arrive from the server during the wait below.
        Topic topic = new Topic();
        topic.topicId = entry.id();
        // setup() takes the activity through create, start and resume, so its loading request is
        // already sent when this returns.
        Activity detail = Robolectric.buildActivity(TopicDetailActivity_.class,
                new Intent().putExtra("topic", topic)).setup().get();
        // Lets the detail's request be answered and the participate button reflect the topic
        // before any click; clicking sooner would act on an unloaded screen.
        Idle.forMillis(1500);
        return detail;
    }

    /** The topic's detail, loaded, and its sign-up screen opened from the participate button. */
    private Activity participation(Topics.Entry entry) throws Exception {
        return participation(entry, R.id.btnParticipate);
    }

    /**
     * The same button opens a list instead of this form once the user already has sign-ups, so the
     * type check guards against a test set up wrongly.
     */
    private Activity participation(Topics.Entry entry, int button) throws Exception {
        Activity detail = detail(entry);
        detail.findViewById(button).performClick();
        // Takes the activity the detail started, so the sign-up screen is built from the intent
        // the app itself made.
        Activity participation = next(detail);
        assertTrue(participation instanceof ParticipationActivity_);
        // Gives the sign-up screen time to load its own data (saved contact, limits, products)
        // before the test fills it in.
        Idle.forMillis(1000);
        return participation;
    }

    /**
     * The constant names the button, e.g. BUTTON_NEGATIVE; it fails with a cast error if the
     * latest dialog is not the support AlertDialog.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /**
     * Sets text directly with no key events, which is enough because the screen reads the fields
     * when the button is pressed.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signUpOpensReceipt() throws Exception {
        // The form requires fields, so a phone number alone must be refused with the name hint and
        // with nothing sent to the server.
        Topics.Entry entry = activity("0", "1,2");
        Activity participation = participation(entry);
        type(participation, R.id.etTel, "13800000001");
        participation.findViewById(R.id.btnParticipate).performClick();
        Idle.forMillis(500);
        assertEquals(participation.getString(R.string.participation_require_name_hint), ShadowToast.getTextOfLatestToast());
        // No participation 1 proves the refusal happened before any request; the next press is
        // then the first stored sign-up.
        assertEquals(null, server.signUps.participation(1));
        type(participation, R.id.etName, "Ann Lee");
        participation.findViewById(R.id.btnParticipate).performClick();
        Idle.forMillis(1000);
        SignUps.Participation signUp = server.signUps.participation(1);
        // A free topic goes straight to joined, with the typed name stored as the first member's
        // real_name.
        assertEquals("joined", signUp.state);
        assertEquals("Ann Lee", signUp.members.get(0).getAsJsonObject().get("real_name").getAsString());
        Activity receipt = next(participation);
        assertTrue(receipt instanceof DealActivity_);
        assertEquals("Garden party", ((TextView) receipt.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void paidSignUpUnpaidReleasesPlacePaidOpensReceipt() throws Exception {
        Topics.Entry entry = activity("25", "");
        Activity participation = participation(entry);
        // A fee of 25 makes the payment choices show; Alipay is checked first, so the first press
        // goes through PayTask.
        assertEquals(View.VISIBLE, participation.findViewById(R.id.rgPayment).getVisibility());
        // Alipay (checked first) answers unpaid: the failure dialog, and cancel releases the occupied place
        participation.findViewById(R.id.btnParticipate).performClick();
        // Waits for the pay result to come back as a showing failure dialog; exactly one order has
        // been submitted, and the server holds the place as occupied while it is unpaid.
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, PayTask.orders.size());
        assertEquals("occupied", server.signUps.participation(1).state);
        // The negative button gives up the payment, which turns the held place into a cancelled
        // sign-up instead of leaving it occupied.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Idle.forMillis(800);
        assertEquals("cancelled", server.signUps.participation(1).state);
        // WeChat Pay, paid by the test, then WeChat's answer comes to the pay entry screen
        WXAPIFactory.installed = true;
        ((RadioButton) participation.findViewById(R.id.rbWeChatPay)).setChecked(true);
        // The retry makes a second sign-up (participation 2), so the PayReq must carry the
        // server's prepay id for that one.
        participation.findViewById(R.id.btnParticipate).performClick();
        Idle.until(() -> WXAPIFactory.sentRequests.stream().anyMatch(r -> r instanceof PayReq));
        PayReq request = (PayReq) WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1);
        assertEquals("P2", request.prepayId);
        // Marked paid on the server before the pay answer arrives, so the sign-up is already paid
        // when the entry screen delivers errCode 0, the SDK's success code.
        server.signUps.markPaid(2);
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtra("answer", "pay")
                .putExtra("errCode", 0)).setup();
        // The pay entry screen's answer reaches the sign-up screen asynchronously; waiting for the
        // started receipt avoids racing it.
        Idle.until(() -> shadowOf(participation).peekNextStartedActivity() != null);
        assertEquals("joined", server.signUps.participation(2).state);
        assertTrue(next(participation) instanceof DealActivity_);
    }

    @Test
    public void savedContactFillsFormAndAnotherIsPicked() throws Exception {
        JsonObject saved = new JsonObject();
        // Every contact key is present, empty unless set below, so only name and phone carry
        // values into the form.
        for (String name : new String[]{"name", "tel", "identity_card", "address", "address_id", "address_full_name", "room"}) {
            saved.addProperty(name, "");
        }
        saved.addProperty("name", "Ann Lee");
        saved.addProperty("tel", "13800000001");
        // The server answers with the new contact's id, which the contacts screen must be opened
        // with.
        int contactId = server.signUps.addContact(user, saved).get("contact_id").getAsInt();
        Activity participation = participation(activity("0", "1,2"));
        // Opening the form fills it from the saved contact without any user action.
        assertEquals("Ann Lee", ((EditText) participation.findViewById(R.id.etName)).getText().toString());
        participation.findViewById(R.id.btnCommonParticipant).performClick();
        // Peeking leaves the intent in place so next() below can still build the contacts screen
        // from it.
        Intent open = shadowOf(participation).peekNextStartedActivity();
        assertEquals(contactId, open.getIntExtra("common_participant_info_id", 0));
        CommonParticipantInfoActivity_ contacts = next(participation);
        WebView web = contacts.findViewById(R.id.wvCommonParticipantInfo);
        // The address-list page is loaded with the contact id and the stored token; the trailing
        // ampersand is part of the URL the screen builds.
        assertEquals("http://app.example/webView/index/addressList?new=1&contact_id=" + contactId + "&token="
                + new UserPrefs(contacts).token().get() + "&", shadowOf(web).getLastLoadedUrl());
        // the address-list page hands the picked contact to the bridge
        ((CommonParticipantInfoActivity_) shadowOf(web).getJavascriptInterface("bridge"))
                .getInformation("{\"contact_id\":7,\"name\":\"Bo Lee\",\"tel\":\"13900000002\"}");
        // Handing a contact to the bridge makes the contacts screen finish with a result.
        assertTrue(contacts.isFinishing());
        // Robolectric does not route results by itself: the contacts screen's code and intent are
        // delivered back against the original request, and the form then shows the picked contact.
        shadowOf(participation).receiveResult(open, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        assertEquals("Bo Lee", ((EditText) participation.findViewById(R.id.etName)).getText().toString());
        assertEquals("13900000002", ((EditText) participation.findViewById(R.id.etTel)).getText().toString());
    }

    @Test
    public void mySignUpsForTopicAndWithdrawal() throws Exception {
        // Two earlier sign-ups for the same topic make the participate button open the list of
        // them rather than a new form.
        Topics.Entry entry = activity("0", "");
        signedUpBefore(entry, false);
        int second = signedUpBefore(entry, false);
        Activity detail = detail(entry);
        detail.findViewById(R.id.btnParticipate).performClick();
        Activity list = next(detail);
        assertTrue(list instanceof DealListActivity_);
        RecyclerView deals = list.findViewById(R.id.rvDeal);
        // A detached RecyclerView lays out nothing; measuring and laying it out in a fixed 480 by
        // 800 box creates the rows that getChildAt needs.
        deals.measure(0, 0);
        deals.layout(0, 0, 480, 800);
        assertEquals(2, deals.getAdapter().getItemCount());
        // The second row belongs to the second sign-up, whose id the receipt must be opened with.
        deals.getChildAt(1).performClick();
        Intent open = shadowOf(list).peekNextStartedActivity();
        assertEquals(second, open.getIntExtra("participation_id", 0));
        // Consumes the started intent, then builds the receipt from that same intent.
        shadowOf(list).getNextStartedActivity();
        Activity receipt = Screen.shownAfterAnswers(Screen.of(open), open);
        MenuItem quit = ((Toolbar) receipt.findViewById(R.id.toolbarDeal)).getMenu().findItem(R.id.actionQuit);
        assertTrue(quit.isVisible());
        // The quit item is shown for a free sign-up; confirming it cancels only this sign-up,
        // leaving the first one joined.
        receipt.onOptionsItemSelected(quit);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Idle.until(receipt::isFinishing);
        assertEquals("cancelled", server.signUps.participation(second).state);
        assertEquals("joined", server.signUps.participation(1).state);
        // The receipt's result is fed back to the list, which then finishes itself.
        shadowOf(list).receiveResult(open, shadowOf(receipt).getResultCode(), null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void myParticipationsPagedAndPaidOneGoesToCustomerService() throws Exception {
        // The paid sign-up is made first and forced to joined, so it is the oldest of the user's
        // 21 participations.
        int paid = signedUpBefore(activity("25", ""), true);
        server.signUps.markPaid(paid);
        server.signUps.participation(paid).state = "joined";
        for (int i = 0; i < 20; i++) {
            signedUpBefore(activity("0", ""), false);
        }
        Activity mine = Robolectric.buildActivity(ParticipatedTopicActivity_.class).setup().get();
        RecyclerView list = mine.findViewById(R.id.rvTopic);
        // The first page holds exactly 20; waiting for at least 20 and then asserting 20 shows no
        // more were loaded yet.
        Idle.until(() -> list.getAdapter().getItemCount() >= 20);
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolling to the last loaded row makes the list fetch the next page, which holds only
        // the oldest, paid participation at position 20.
        list.scrollToPosition(19);
        Idle.until(() -> list.getAdapter().getItemCount() > 20);
        assertEquals(21, list.getAdapter().getItemCount());
        // The row needs a view holder before it can be clicked; findViewHolderForAdapterPosition
        // returns null until the scroll has been laid out.
        list.scrollToPosition(20);
        Idle.forMillis(300);
        list.findViewHolderForAdapterPosition(20).itemView.performClick();
        assertEquals(paid, shadowOf(mine).peekNextStartedActivity().getIntExtra("participation_id", 0));
        Activity receipt = next(mine);
        Idle.forMillis(500);
        // For a paid sign-up, quitting only shows the forbid-quit message, and the server's state
        // stays joined.
        receipt.onOptionsItemSelected(new RoboMenuItem(R.id.actionQuit));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(receipt.getString(R.string.deal_forbid_quit_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("joined", server.signUps.participation(paid).state);
    }

    /** A group buy of red (5) and green (3) apples. */
    private Topics.Entry apples() throws Exception {
        // The products are numbered on the server in list order, so goods_id 1 is red and 2 is
        // green; with a price of "0" no payment is involved.
        Map<String, String> params = new HashMap<>();
        params.put("name", "Apples");
        params.put("description", "From the farm");
        params.put("module_id", "1");
        params.put("subdivision_type", "5");
        params.put("goods", "[{\"spec\":\"Red\",\"price\":\"0\",\"original_price\":\"10\",\"quantity\":5},"
                + "{\"spec\":\"Green\",\"price\":\"0\",\"original_price\":\"12\",\"quantity\":3}]");
        return server.topics.publish(host, params);
    }

    /** The sign-up screen for both kinds: the first press shows the product panel (first product checked). */
    private static Activity bothApplesPicked(Topics.Entry entry) throws Exception {
        // The first press only shows the product panel with the first product checked; the second
        // product is checked by hand before the second press opens the form.
        Activity detail = detail(entry);
        detail.findViewById(R.id.btnParticipate).performClick();
        ViewGroup products = detail.findViewById(R.id.llProduct);
        ((CheckBox) products.getChildAt(1).findViewById(R.id.cbProduct)).setChecked(true);
        detail.findViewById(R.id.btnParticipate).performClick();
        Activity participation = next(detail);
        Idle.forMillis(1000);
        return participation;
    }

    @Test
    public void groupBuyTakesWhatIsLeftWhenStockRanShort() throws Exception {
        Topics.Entry entry = apples();
        Activity participation = bothApplesPicked(entry);
        // One row per checked product, in the same order as the goods.
        ViewGroup rows = participation.findViewById(R.id.llContent);
        assertEquals(2, rows.getChildCount());
        QuantityPicker green = rows.getChildAt(1).findViewById(R.id.quantityPickerProductCategory);
        // Asks for all 3 green; the neighbour then takes 2, leaving 1.
        green.setQuantity(3);
        // meanwhile a neighbour takes two of the green ones
        JsonObject bo = server.users.add("13800000003", "x", "Bo", 1, server.addresses.firstHome(1));
        SignedIn.post(server, bo, "community/topic/signUp", "topic_id", String.valueOf(entry.id()), "member_count", "1",
                "goods", "[{\"goods_id\":2,\"quantity\":2}]");
        participation.findViewById(R.id.btnParticipate).performClick();
        Idle.forMillis(1000);
        // The first press is refused and the picker drops to what is left, 3 - 2 = 1; no
        // participation 2 exists because participation 1 is the neighbour's.
        assertEquals(1, green.getQuantity());
        assertEquals(null, server.signUps.participation(2));
        participation.findViewById(R.id.btnParticipate).performClick();
        Idle.forMillis(1000);
        // The second press stores red at its default of 1 and the lowered green at 1.
        assertEquals("[{\"goods_id\":1,\"quantity\":1},{\"goods_id\":2,\"quantity\":1}]",
                server.signUps.participation(2).goods.toString());
        assertTrue(next(participation) instanceof DealActivity_);
    }

    @Test
    public void groupBuyWithOneProductSoldOutStillSignsUpForTheOther() throws Exception {
        Topics.Entry entry = apples();
        Activity participation = bothApplesPicked(entry);
        // meanwhile a neighbour takes all the green ones
        JsonObject bo = server.users.add("13800000003", "x", "Bo", 1, server.addresses.firstHome(1));
        SignedIn.post(server, bo, "community/topic/signUp", "topic_id", String.valueOf(entry.id()), "member_count", "1",
                "goods", "[{\"goods_id\":2,\"quantity\":3}]");
        // All 3 green are gone, so the first press stores nothing yet leaves the button usable for
        // a retry.
        Button participate = participation.findViewById(R.id.btnParticipate);
        participate.performClick();
        Idle.forMillis(1000);
        assertEquals(null, server.signUps.participation(2));
        assertTrue(participate.isEnabled());
        participate.performClick();
        Idle.forMillis(1000);
        // The retry signs up for red alone, dropping the sold-out green.
        assertEquals("[{\"goods_id\":1,\"quantity\":1}]", server.signUps.participation(2).goods.toString());
    }

    @Test
    public void groupBuyOfOneProductTotalFollowsItsQuantity() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", "Honey");
        params.put("description", "One jar each");
        params.put("module_id", "1");
        params.put("subdivision_type", "4");
        // One product at price 8 with quantity starting at 1 shows a total of 8; one plus makes it
        // 2 × 8 = 16.
        params.put("goods", "[{\"spec\":\"Jar\",\"price\":\"8\",\"original_price\":\"10\",\"quantity\":5}]");
        Activity participation = participation(server.topics.publish(host, params));
        TextView total = participation.findViewById(R.id.tvTotalFee);
        assertEquals("8", total.getText().toString());
        ViewGroup rows = participation.findViewById(R.id.llContent);
        rows.getChildAt(0).findViewById(R.id.btnPlus).performClick();
        assertEquals("16", total.getText().toString());
    }

    @Test
    public void userLimitLowersPickerAndFullTopicLocksSignUp() throws Exception {
        Topics.Entry entry = activity("0", "");
        // Written into the entry before the screen opens: at most 3 places overall and at most 2
        // for one user.
        entry.posted.addProperty("max_sign_up", "3");
        entry.posted.addProperty("sign_up_limit", "2");
        Activity participation = participation(entry);
        QuantityPicker picker = participation.findViewById(R.id.quantityPickerParticipant);
        // Asking for 5 is cut to the per-user limit of 2.
        picker.setQuantity(5);
        assertEquals(2, picker.getQuantity());
        // meanwhile the user signs up for one elsewhere: one is left
        signedUpBefore(entry, false);
        participation.findViewById(R.id.btnParticipate).performClick();
        Idle.forMillis(1000);
        assertEquals(1, picker.getQuantity());
        JsonObject bo = server.users.add("13800000003", "x", "Bo", 1, server.addresses.firstHome(1));
        // The neighbour's 2 places plus the user's 1 reach the overall 3, so the next press shows
        // the topic as full.
        SignedIn.post(server, bo, "community/topic/signUp", "topic_id", String.valueOf(entry.id()), "member_count", "2");
        participation.findViewById(R.id.btnParticipate).performClick();
        Idle.forMillis(1000);
        assertEquals(View.VISIBLE, participation.findViewById(R.id.tvFull).getVisibility());
        assertEquals(participation.getString(R.string.participation_detail_activity_full),
                ((TextView) participation.findViewById(R.id.tvFull)).getText().toString());
        assertTrue(!participation.findViewById(R.id.btnParticipate).isEnabled());
        // Participations 1 and 2 are the user's and the neighbour's; no third means the full topic
        // stored nothing.
        assertEquals(null, server.signUps.participation(3));
    }

    @Test
    public void signUpOpensAtTheTopicsStartTimeWithACountdownBefore() throws Exception {
        // Times are relative to the clock, so the topic's start is always an hour ahead here and
        // an hour past below.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        long hour = 3600 * 1000;
        Map<String, String> params = new HashMap<>();
        params.put("name", "Cheap bikes");
        params.put("description", "Ten only");
        params.put("module_id", "1");
        params.put("subdivision_type", "3");
        params.put("original_price", "30");
        params.put("reveal_time", format.format(new Date(System.currentTimeMillis() - 2 * hour)));
        params.put("from_time", format.format(new Date(System.currentTimeMillis() + hour)));
        Topics.Entry later = server.topics.publish(host, params);
        Activity detail = detail(later);
        // Before the start the detail shows the status line and a disabled prepare button.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvTopicStatus).getVisibility());
        Button participate = detail.findViewById(R.id.btnParticipate);
        assertEquals(detail.getString(R.string.topic_lightning_deal_prepare_button), participate.getText().toString());
        assertTrue(!participate.isEnabled());
        // one whose start has passed can be signed up for
        params.put("from_time", format.format(new Date(System.currentTimeMillis() - hour)));
        Activity participation = participation(server.topics.publish(host, params));
        participation.findViewById(R.id.btnParticipate).performClick();
        Idle.forMillis(1000);
        assertEquals("joined", server.signUps.participation(1).state);
        Activity receipt = next(participation);
        // The receipt shows the original price and the follow line formatted with the host's name.
        assertEquals("30", ((TextView) receipt.findViewById(R.id.tvOriginalPrice)).getText().toString());
        assertEquals(receipt.getString(R.string.deal_follow_presenter, "Hal"),
                ((TextView) receipt.findViewById(R.id.tvFollow)).getText().toString());
    }

    @Test
    public void requiredAddressIsPickedThroughEstateAndAddressSteps() throws Exception {
        AppCompatActivity participation = (AppCompatActivity) participation(activity("0", "4"));
        // The form requires an address, so pressing before choosing one gives the address hint.
        participation.findViewById(R.id.btnParticipate).performClick();
        Idle.forMillis(300);
        assertEquals(participation.getString(R.string.participation_require_address_hint), ShadowToast.getTextOfLatestToast());
        participation.findViewById(R.id.rlFullAddress).performClick();
        // The estate list is null until its fragment is attached, so the null check guards the
        // child count.
        Idle.until(() -> participation.findViewById(R.id.rvEstate) != null
                && ((RecyclerView) participation.findViewById(R.id.rvEstate)).getChildCount() > 1);
        RecyclerView estates = participation.findViewById(R.id.rvEstate);
        firstRow(estates).performClick();
        Idle.forMillis(1000);
        // the address steps: the first choice at each level, then confirm
        for (int level = 0; level < 6 && participation.getSupportFragmentManager().getBackStackEntryCount() > 0; level++) {
            View steps = participation.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView();
            View confirm = steps.findViewById(R.id.btnConfirm);
            if (confirm != null && confirm.getVisibility() == View.VISIBLE) {
                confirm.performClick();
            } else {
                ViewGroup levels = steps.findViewById(R.id.llContent);
                addressChoice(levels.getChildAt(levels.getChildCount() - 1)).performClick();
            }
            Idle.forMillis(800);
        }
        String shown = ((TextView) participation.findViewById(R.id.tvFullAddress)).getText().toString();
        type(participation, R.id.etDetailAddress, "Room 3");
        participation.findViewById(R.id.btnParticipate).performClick();
        Idle.forMillis(1000);
        JsonObject member = server.signUps.participation(1).members.get(0).getAsJsonObject();
        // The stored member carries the address exactly as the form showed it, an id the server
        // can find, and the typed room.
        assertEquals(shown, member.get("address_full_name").getAsString());
        assertNotNull(server.addresses.find(member.get("address_id").getAsString()));
        assertEquals("Room 3", member.get("room").getAsString());
    }
}
