/*
 * Runs the neighbour-facing screens under Robolectric and checks the started intents, visible
 * texts and server-side records they produce: the neighbour and expert homes, the fans and follows
 * lists, the likes list, the topic lists, the expert application with its skill picker, and the
 * main screen's neighbour tabs. Each test gets a fresh ApiServer in signIn, signed in as Bob (me)
 * and seeded with Ann; stop shuts it down afterwards. Tests seed the server first, then open a
 * screen with open or home, wait with waitFor or Idle.until, and tap through clickRow. Intents
 * queued on the application are taken with started() and then opened in turn.
 */
package com.velnotix.neighborhood.neighbor;

import static com.velnotix.neighborhood.Screen.started;
import static com.velnotix.neighborhood.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnotix.neighborhood.Idle;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.Screen;
import com.velnotix.neighborhood.SignedIn;
import com.velnotix.neighborhood.ui.activity.ChatActivity_;
import com.velnotix.neighborhood.ui.activity.ExpertApplyActivity_;
import com.velnotix.neighborhood.ui.activity.ExpertNeighborHomeActivity_;
import com.velnotix.neighborhood.ui.activity.InteractionNeighborActivity_;
import com.velnotix.neighborhood.ui.activity.LikeListActivity_;
import com.velnotix.neighborhood.ui.activity.MainActivity_;
import com.velnotix.neighborhood.ui.activity.MyTopicActivity_;
import com.velnotix.neighborhood.ui.activity.NeighborParticipatedTopicActivity_;
import com.velnotix.neighborhood.ui.activity.SkillActivity_;
import com.velnotix.neighborhood.ui.activity.NeighborHomeActivity_;
import com.velnotix.neighborhood.ui.activity.NeighborPresentedTopicActivity_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import unnamed.NeighborHomeOpener;
import unnamed.PasswordHasher;
import unnamed.UserPrefs;

/** The neighbour jobs, each from the screen or caller that starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NeighborJobsTest {
    /**
     * One server per test, since JUnit 4 builds a new instance for each test method; start must
     * run before routeAppTraffic, and stop releases it.
     */
    ApiServer server;
    /**
     * The signed-in user's record; tests read counters such as focus_count from it and add
     * properties to it.
     */
    JsonObject me;
    /**
     * A second user on the same firstHome(1) as most others, so she appears in Bob's neighbour
     * lists.
     */
    JsonObject ann;

    @Before
    public void signIn() throws Exception {
        server = new ApiServer().start().routeAppTraffic();
        me = SignedIn.as(server, "13800000001", "Bob");
        ann = server.users.add("13800000002", PasswordHasher.hash("secret2".getBytes()), "Ann", 2,
                server.addresses.firstHome(1));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Throws if the record lacks user_id, so only pass records returned by the server's users.
     */
    static int id(JsonObject user) {
        return user.get("user_id").getAsInt();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, and the 300 ms of Idle
     * afterwards gives its first loads time to run. The cast is unchecked, so a wrong target type
     * fails at the caller's assignment.
     */
    static <T extends Activity> T open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Screen.of(intent), intent).setup().get();
        Idle.forMillis(300);
        @SuppressWarnings("unchecked") T typed = (T) activity;
        return typed;
    }

    /** Taps the list row that shows the text. */
    static void clickRow(Activity activity, String text) {
        // Null when no visible TextView shows exactly this text, which makes the loop below throw.
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs to the view whose parent is the RecyclerView, which is the row itself, so the
        // row's click handler runs rather than the label's. Text outside any list climbs past the
        // decor view and fails with an exception.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first, and the first match wins. Views that are not shown, such as those in hidden
     * pages, are skipped, so duplicated labels on other tabs are ignored.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the neighbour's row on the main screen's neighbour tab, and returns the intent of the home it opens. */
    static Intent home(String nickname) throws Exception {
        // Extra value 1 selects the neighbour tab.
        Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class)
                .putExtra("main_activity_fragment_index", 1));
        waitFor(main, nickname);
        clickRow(main, nickname);
        // The row's tap queues the home on the application rather than on main, so the test waits
        // on the application's shadow before started() takes it.
        Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return started();
    }

    /**
     * Idle.until may return with the text still absent, so the assertion reports the screen's
     * texts and the latest toast.
     */
    static void waitFor(Activity activity, String text) throws InterruptedException {
        Idle.until(() -> texts(activity).contains(text));
        assertTrue(text + " not in " + texts(activity) + " toast " + ShadowToast.getTextOfLatestToast(), texts(activity).contains(text));
    }

    @Test
    public void neighbourHomeFollowsChatsAndListsTopics() throws Exception {
        server.community.addTopic(ann, 1, "Garden party", "Bring a chair");
        Intent home = home("Ann");
        assertEquals(NeighborHomeActivity_.class.getName(), home.getComponent().getClassName());
        Activity activity = open(home);
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());
        TextView follow = activity.findViewById(R.id.btnFollow);
        assertEquals("Follow", follow.getText().toString());

        // Each tap toggles the follow, and Ann's fans_count on the server goes 0 → 1 → 0 in step
        // with the label.
        follow.performClick();
        Idle.until(() -> follow.getText().toString().equals("Following"));
        assertEquals(1, server.users.byId(id(ann)).get("fans_count").getAsInt());
        follow.performClick();
        Idle.until(() -> follow.getText().toString().equals("Follow"));
        assertEquals(0, server.users.byId(id(ann)).get("fans_count").getAsInt());

        activity.findViewById(R.id.btnMessage).performClick();
        // getNextStartedActivity consumes the intent, so each tap below is checked against its own
        // intent.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        // friend_id is passed as a String, while the homes take neighborId as an int.
        assertEquals(String.valueOf(id(ann)), chat.getStringExtra("friend_id"));
        assertEquals("Ann", chat.getStringExtra("friend"));

        activity.findViewById(R.id.btnPresentedTopics).performClick();
        Intent topics = shadowOf(activity).getNextStartedActivity();
        assertEquals(NeighborPresentedTopicActivity_.class.getName(), topics.getComponent().getClassName());
        waitFor(open(topics), "Garden party");
    }

    @Test
    public void expertHomeFiltersTopicsByModuleAndShares() throws Exception {
        // tatsujin_status 3 is what routes the same row tap to ExpertNeighborHomeActivity_ instead
        // of NeighborHomeActivity_; the comma-separated label is shown space-separated.
        ann.addProperty("tatsujin_status", 3);
        ann.addProperty("label", "Cooking,Piano");
        ann.addProperty("signature", "I teach cooking");
        server.community.addTopic(ann, 1, "Cooking class", "Pasta");
        server.community.addTopic(ann, 5, "Piano lessons", "Scales");
        Intent home = home("Ann");
        assertEquals(ExpertNeighborHomeActivity_.class.getName(), home.getComponent().getClassName());
        Activity activity = open(home);
        // The count in "Home (2)" matches the two topics added above.
        waitFor(activity, "Home (2)");
        assertTrue(texts(activity).containsAll(List.of("Ann", "Cooking Piano", "I teach cooking", "Cooking class",
                "Piano lessons")));
        // No avatar: the bundled banner, blurred, becomes the header's background.
        View header = activity.findViewById(R.id.llAccountInfo);
        Idle.until(() -> header.getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(header.getBackground() instanceof android.graphics.drawable.BitmapDrawable);

        activity.findViewById(R.id.btnTopicFilter).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // After position 5 is picked, only one topic remains and "Cooking class", added with 1, is
        // gone, while "Piano lessons" was added with 5.
        dialog.getListView().performItemClick(null, 5, 5);
        waitFor(activity, "Skills (1)");
        assertFalse(texts(activity).contains("Cooking class"));

        // The share item opens a dialog and does not start an activity, hence the dialog lookup.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.actionShare));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnWeChatFriends));
    }

    @Test
    public void followsAndFansListNeighboursAndOpenTheirHomes() throws Exception {
        JsonObject cid = server.users.add("13800000003", "x", "Cid", 1, server.addresses.firstHome(1));
        // Both Bob and Cid follow Ann, so her fans list must show both names.
        SignedIn.post(server, me, "community/user/addFocusUser", "user_id", String.valueOf(id(ann)));
        SignedIn.post(server, cid, "community/user/addFocusUser", "user_id", String.valueOf(id(ann)));
        Activity fans = open(InteractionNeighborActivity_.intentBuilder(RuntimeEnvironment.getApplication())
                .extra("interaction_type", "fans").extra("neighbor_id", id(ann)).get());
        waitFor(fans, "Cid");
        assertTrue(texts(fans).contains("Bob"));
        // A fans row opens the plain home with the tapped user's id, carried as the int
        // neighborId.
        clickRow(fans, "Cid");
        Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent home = started();
        assertEquals(NeighborHomeActivity_.class.getName(), home.getComponent().getClassName());
        assertEquals(id(cid), home.getIntExtra("neighborId", 0));

        // The Me tab's follows: no neighbor_id, so the signed-in user's.
        Activity follows = open(InteractionNeighborActivity_.intentBuilder(RuntimeEnvironment.getApplication())
                .extra("interaction_type", "focus").get());
        waitFor(follows, "Ann");
        // Bob follows only Ann, so Cid, who is only a fellow fan, must not appear.
        assertFalse(texts(follows).contains("Cid"));
    }

    @Test
    public void likesOnMyTopicsComeTwentyAPage() throws Exception {
        JsonObject topic = server.community.addTopic(me, 1, "Garden party", "Bring a chair");
        // 21 likes: Ann for i = 0, and Liker1 to Liker20 with distinct numbers for the rest. A
        // page holds 20, so exactly one like is left for the second page.
        for (int i = 0; i < 21; i++) {
            JsonObject liker = i == 0 ? ann : server.users.add("1390000000" + i, "x", "Liker" + i, 1,
                    server.addresses.firstHome(1));
            SignedIn.post(server, liker, "community/topic/like", "topic_id", topic.get("topic_id").getAsString());
        }
        Activity likes = open(new Intent(RuntimeEnvironment.getApplication(), LikeListActivity_.class));
        waitFor(likes, "Ann liked \u201cGarden party\u201d");
        RecyclerView list = likes.findViewById(R.id.rvLike);
        assertEquals(20, list.getAdapter().getItemCount());
        clickRow(likes, "Ann liked \u201cGarden party\u201d");
        Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The like row opens the liker's home, not the topic.
        assertEquals(id(ann), started().getIntExtra("neighborId", 0));

        // The scroll brings row index 19, the last one loaded, into view and then moves 10 pixels
        // further; that scrolling makes the list fetch the next page, which lifts the count from
        // 20 to 21.
        list.scrollToPosition(19);
        list.scrollBy(0, 10);
        Idle.until(() -> list.getAdapter().getItemCount() == 21);
        assertEquals(21, list.getAdapter().getItemCount());
    }

    @Test
    public void aNeighboursParticipatedTopicsAndMyTopics() throws Exception {
        JsonObject party = server.community.addTopic(me, 1, "Garden party", "Bring a chair");
        JsonObject choir = server.community.addTopic(ann, 1, "Choir", "Sing along");
        // Ann joins Bob's party and Bob joins Ann's choir, so each has one presented topic and one
        // joined topic.
        SignedIn.post(server, ann, "community/topic/signUp", "topic_id", party.get("topic_id").getAsString(), "member_count", "1");
        SignedIn.post(server, me, "community/topic/signUp", "topic_id", choir.get("topic_id").getAsString(), "member_count", "1");

        Activity home = open(home("Ann"));
        home.findViewById(R.id.btnParticipatedTopics).performClick();
        Intent joined = shadowOf(home).getNextStartedActivity();
        assertEquals(NeighborParticipatedTopicActivity_.class.getName(), joined.getComponent().getClassName());
        Activity annJoined = open(joined);
        waitFor(annJoined, "Garden party");
        // Choir is Ann's own topic, so her participated list holds only what she joined.
        assertFalse(texts(annJoined).contains("Choir"));

        Activity mine = open(new Intent(RuntimeEnvironment.getApplication(), MyTopicActivity_.class));
        waitFor(mine, "Garden party");
        assertTrue(texts(mine).containsAll(List.of("Presented", "Participated")));
        ((ViewPager) mine.findViewById(R.id.vpTopic)).setCurrentItem(1);
        waitFor(mine, "Choir");
    }

    @Test
    public void expertApplicationPicksSkillsAndMarksTheApplication() throws Exception {
        Activity apply = open(new Intent(RuntimeEnvironment.getApplication(), ExpertApplyActivity_.class));
        String page = shadowOf((WebView) apply.findViewById(R.id.wvTatsujinApply)).getLastLoadedUrl();
        // The apply page is loaded with the sign-in token as a query parameter.
        assertTrue(page, page.startsWith("http://app.example/webView/index/talents?token="));

        // The page's skill button calls the bridge with the labels picked so far.
        ExpertApplyActivity_ bridge = (ExpertApplyActivity_) shadowOf((WebView) apply.findViewById(R.id.wvTatsujinApply))
                .getJavascriptInterface("bridge");
        // The JSON array of labels becomes the picker's preselection.
        bridge.selectLabels("[\"Piano\"]");
        Intent pick = shadowOf(apply).getNextStartedActivity();
        assertEquals(SkillActivity_.class.getName(), pick.getComponent().getClassName());
        Activity skills = open(pick);
        waitFor(skills, "Cooking");
        assertTrue(texts(skills).contains("Piano"));
        ((EditText) skills.findViewById(R.id.etAddSkill)).setText("Knitting");
        skills.findViewById(R.id.btnAddSkill).performClick();
        clickRow(skills, "Cooking");
        skills.onOptionsItemSelected(new RoboMenuItem(R.id.actionConfirm));
        assertTrue(skills.isFinishing());
        Intent result = shadowOf(skills).getResultIntent();
        // The result keeps picking order: the preselected Piano, then the typed Knitting, then the
        // ticked Cooking.
        assertEquals(List.of("Piano", "Knitting", "Cooking"), List.of(result.getStringArrayExtra("skills")));

        // When the picker's result comes back, the activity pushes the skills into the page as a
        // setLabels call with the same JSON array.
        shadowOf(apply).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("javascript:setLabels([\"Piano\",\"Knitting\",\"Cooking\"])",
                shadowOf((WebView) apply.findViewById(R.id.wvTatsujinApply)).getLastLoadedUrl());
        // The page that answers the posted form calls the bridge's applySuccess.
        bridge.applySuccess();
        // applySuccess records the application locally, leaving the expert preference at 1.
        assertEquals(1, (int) new UserPrefs(apply).expert().get());
    }

    @Test
    public void theMainScreensNeighbourTabListsEstateExpertsBuildingAndFollows() throws Exception {
        // Cid lives at firstHome(2), unlike the rest, and appears only on tab 4 after following
        // Bob.
        JsonObject cid = server.users.add("13800000003", "x", "Cid", 1, server.addresses.firstHome(2));
        JsonObject dan = server.users.add("13800000004", "x", "Dan", 1, server.addresses.firstHome(1));
        dan.addProperty("tatsujin_status", 3);
        // Dan is moved to the address whose id is three past Ann's. He stays on tab 0 and, being
        // an expert, on tab 1, but not on tab 2, where Ann remains.
        server.users.moveTo(dan, server.addresses.find(String.valueOf(
                Integer.parseInt(ann.get("address_id").getAsString()) + 3)));
        SignedIn.post(server, cid, "community/user/addFocusUser", "user_id", String.valueOf(id(me)));
        Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class)
                .putExtra("main_activity_fragment_index", 1));
        ViewPager pager = main.findViewById(R.id.vpNeighbor);
        String[][] shown = {{"Ann", "Dan"}, {"Dan"}, {"Ann"}, {}, {"Cid"}};
        for (int tab = 0; tab < shown.length; tab++) {
            pager.setCurrentItem(tab);
            android.support.v4.app.Fragment list = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
            Idle.until(() -> list.getView() != null);
            List<String> expected = List.of(shown[tab]);
            // List equality checks order and absence as well as presence, so an extra or missing
            // neighbour on any tab fails.
            Idle.until(() -> names(list.getView()).equals(expected));
            assertEquals("tab " + tab, expected, names(list.getView()));
        }
    }

    static List<String> names(View page) {
        // retainAll keeps order and duplicates and drops every other text, including Bob's own
        // name and the headers.
        List<String> names = new ArrayList<>(texts(page));
        names.retainAll(List.of("Ann", "Cid", "Dan"));
        return names;
    }

    // --- rules and error paths the jobs rest on ---

    @Test
    public void openerTakesOneTapAtATimeAndARefusedFollowKeepsTheButton() throws Exception {
        NeighborHomeOpener opener = new NeighborHomeOpener();
        // Two taps before the first answer arrives: only the first is acted on, and the second is
        // dropped rather than queued, so after 1500 ms there is one intent and then null.
        opener.openNeighborHome(RuntimeEnvironment.getApplication(), id(me));
        opener.openNeighborHome(RuntimeEnvironment.getApplication(), id(ann));
        Idle.forMillis(1500);
        Intent mine = started();
        assertEquals(id(me), mine.getIntExtra("neighborId", 0));
        assertEquals(null, started());
        // Once answered, the opener takes the next tap.
        opener.openNeighborHome(RuntimeEnvironment.getApplication(), id(ann));
        Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(id(ann), started().getIntExtra("neighborId", 0));

        // Opening Bob's own home lets a follow of himself be tried; the server refuses it, so the
        // toast shows, the label stays "Follow" and focus_count stays 0.
        Activity home = open(mine);
        TextView follow = home.findViewById(R.id.btnFollow);
        follow.performClick();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You cannot follow yourself", ShadowToast.getTextOfLatestToast());
        assertEquals("Follow", follow.getText().toString());
        assertEquals(0, me.get("focus_count").getAsInt());
    }

    @Test
    public void anExpertKeepsAtLeastOneSkill() throws Exception {
        me.addProperty("tatsujin_status", 3);
        // Sign-in runs again after Bob is marked an expert, so the picker opens for an expert.
        SignedIn.as(server, "13800000001", "Bob");
        Activity skills = open(new Intent(RuntimeEnvironment.getApplication(), SkillActivity_.class)
                .putExtra("skills", new String[]{"Piano"}));
        waitFor(skills, "Piano");
        // Unticking the list's own "Piano" drops the one the intent preselected.
        clickRow(skills, "Piano");
        // With no skill ticked, confirming keeps the screen open and shows the empty-skills hint
        // instead of returning.
        skills.onOptionsItemSelected(new RoboMenuItem(R.id.actionConfirm));
        assertFalse(skills.isFinishing());
        waitFor(skills, skills.getString(R.string.skill_expert_empty_skills_hint));
        clickRow(skills, "Gardening");
        skills.onOptionsItemSelected(new RoboMenuItem(R.id.actionConfirm));
        assertTrue(skills.isFinishing());
        // Only Gardening is returned, confirming that the untick removed the preselected Piano.
        assertEquals(List.of("Gardening"), List.of(shadowOf(skills).getResultIntent().getStringArrayExtra("skills")));
    }
}
