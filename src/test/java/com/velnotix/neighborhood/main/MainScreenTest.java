/*
 * Robolectric tests of the main screen: its tab host and titles, the community module pages with
 * topics, banner and web module, the messages tab built from the chat database, the Me tab and its
 * expert variant, and the add-topic panel. They also cover paging, the cache fallback and unread
 * adjustments. Each test signs Ann in against a fresh ApiServer, seeds the server or the
 * ChatDbHelper database, and builds MainActivity_ with the main_activity_fragment_index extra. It
 * then reads results from views, started intents, or private fields ("topics", "friends",
 * "experienceHint", "mListener") read through ReflectionHelpers. The helpers texts and badges walk
 * the view tree, while titles and conversations read fragment state.
 */
package com.velnotix.neighborhood.main;

import static com.velnotix.neighborhood.Screen.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.Idle;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.Screen;
import com.velnotix.neighborhood.SignedIn;
import com.velnotix.neighborhood.broadcast.UnreadQuantityReceiver;
import com.velnotix.neighborhood.ui.activity.AccountDetailActivity_;
import com.velnotix.neighborhood.ui.activity.AddTopicPanelActivity_;
import com.velnotix.neighborhood.ui.activity.BrowserActivity;
import com.velnotix.neighborhood.ui.activity.ExpertApplyActivity_;
import com.velnotix.neighborhood.ui.activity.HeartStoreActivity_;
import com.velnotix.neighborhood.ui.activity.InteractionNeighborActivity_;
import com.velnotix.neighborhood.ui.activity.LikeListActivity_;
import com.velnotix.neighborhood.ui.activity.MainActivity_;
import com.velnotix.neighborhood.ui.activity.MyTopicActivity_;
import com.velnotix.neighborhood.ui.activity.ParticipatedTopicActivity_;
import com.velnotix.neighborhood.ui.activity.PersonalInfoActivity_;
import com.velnotix.neighborhood.ui.activity.PreferredShopActivity;
import com.velnotix.neighborhood.ui.activity.SettingsActivity_;
import com.velnotix.neighborhood.ui.activity.SystemMessageActivity_;
import com.velnotix.neighborhood.ui.activity.TopicDetailActivity_;
import com.velnotix.neighborhood.ui.activity.TopicEditorActivity_;
import com.velnotix.neighborhood.ui.fragment.AccountFragment;
import com.velnotix.neighborhood.ui.fragment.AccountFragment3;
import com.velnotix.neighborhood.ui.fragment.CommunityFragmentWithViews;
import com.velnotix.neighborhood.ui.fragment.ExpertAccountFragment2;
import com.velnotix.neighborhood.ui.fragment.MessageFragmentViewBinder;
import com.velnotix.neighborhood.ui.activity.NeighborFragmentBinder;
import com.velnotix.neighborhood.ui.view.BannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ApiServer;
import unnamed.ChatDbHelper;
import unnamed.ChatTypes;
import unnamed.SystemMessageNotifier;
import unnamed.Topic;
import unnamed.TopicCacheDbHelper;

/** The main screen and its tabs (community, neighbours, messages, Me) and the add-topic panel. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Created for each test in start() and stopped in stop().
     */
    private ApiServer server;
    /**
     * Ann's server record; tests add properties to it directly, and the app shows them on its next
     * load, as the Me tab tests rely on.
     */
    private JsonObject ann;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = new ApiServer().start().routeAppTraffic();
        ann = SignedIn.as(server, "13800000001", "Ann");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Opens the main screen on the given tab index, then waits 1500 ms of idle time for the first
     * page loads.
     */
    private MainActivity_ main(int tab) throws Exception {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class,
                new Intent(context, MainActivity_.class).putExtra("main_activity_fragment_index", tab)).setup().get();
        Idle.forMillis(1500);
        return main;
    }

    private Activity open(Intent intent) throws Exception {
        // Builds the activity the intent names through Screen.of, without visible(), and waits 500
        // ms.
        Activity activity = Robolectric.buildActivity(Screen.of(intent), intent).setup().get();
        Idle.forMillis(500);
        return activity;
    }

    private static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The message names the screen that should have started something, so a failure shows
        // which click did nothing.
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        return intent.getComponent().getClassName();
    }

    private static Fragment tabFragment(FragmentActivity main) {
        // The current tab's fragment sits in android.R.id.tabcontent.
        return main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
    }

    /**
     * Each visible TextView's text is added, parent before children. Only the TextView's own
     * visibility is checked, so one inside a hidden group still counts.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The counts shown on the tab buttons. */
    static String badges(View view) {
        // The tab content is skipped, so badges only come from the tab buttons and never from page
        // rows.
        if (view.getId() == android.R.id.tabcontent) {
            return "";
        }
        if (view.getId() == R.id.tvMessageQuantity && view.getVisibility() == View.VISIBLE) {
            return ((TextView) view).getText().toString();
        }
        String found = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            // Visible counts are concatenated in tree order; a single badge of 2 gives "2".
            found += badges(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static String title(Activity main) {
        return ((AppCompatActivity) main).getSupportActionBar().getTitle().toString();
    }

    private static void touch(View view) {
        // A down at (1, 1) and an up 50 ms later form a tap, for views that act on touch events
        // rather than performClick.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The page of the community tab for the module at position, once its topics arrived. */
    private View communityPage(Activity main, int position) throws Exception {
        ViewPager pager = main.findViewById(R.id.vpCommunity);
        pager.setCurrentItem(position);
        // The adapter's item for the position is the fragment whose view the wait watches.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        // The page's view appears only once the pager creates it, and the extra second lets its
        // topic request answer.
        Idle.until(() -> page.getView() != null);
        Idle.forMillis(1000);
        return page.getView();
    }

    /** The titles of the topics the community tab's page at position holds. */
    private static List<String> titles(Activity main, int position) {
        ViewPager pager = main.findViewById(R.id.vpCommunity);
        // Reads the page fragment's private topics list, which may hold more than the rows laid
        // out.
        List<Topic> topics = ReflectionHelpers.getField(
                ((FragmentPagerAdapter) pager.getAdapter()).getItem(position), "topics");
        List<String> titles = new ArrayList<>();
        for (Topic topic : topics) {
            titles.add(topic.title);
        }
        return titles;
    }

    /** The messages tab's conversations, as name|unread count. */
    private static List<String> conversations(FragmentActivity main) {
        // Reads the messages tab fragment's private friends list, in the order it would show.
        List<ChatTypes> friends = ReflectionHelpers.getField(tabFragment(main), "friends");
        List<String> rows = new ArrayList<>();
        for (ChatTypes friend : friends) {
            rows.add(friend.name + "|" + friend.unreadCount);
        }
        return rows;
    }

    private static void addChatRow(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Values go in pairs of column and value, each stored as its String.valueOf, so a long
            // timestamp becomes its decimal text.
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        db.insert(table, null, values);
    }

    // ---- jobs ----

    @Test
    public void mainScreenTabsOpenTheirPagesWithTitlesAndTheMessagesBadge() throws Exception {
        // An index of -1 still opens the community tab.
        MainActivity_ main = main(-1);
        TabHost host = main.findViewById(R.id.tabBarHostMain);
        assertEquals("Community", title(main));
        assertTrue(tabFragment(main) instanceof CommunityFragmentWithViews);
        Class<?>[] pages = {CommunityFragmentWithViews.class, NeighborFragmentBinder.class,
                MessageFragmentViewBinder.class, AccountFragment.class};
        String[] titles = {"Community", "Neighbours", "Messages", "Me"};
        // Tabs are walked from 3 down to 0 so every switch leaves the previous tab, ending on
        // community.
        for (int tab = 3; tab >= 0; tab--) {
            // Tab tags are the indexes "0" to "3" as text.
            host.setCurrentTabByTag(String.valueOf(tab));
            Idle.forMillis(300);
            assertEquals(titles[tab], title(main));
            assertEquals(pages[tab], tabFragment(main).getClass());
        }

        // Unread chat messages (recounted on each broadcast) show on the messages tab.
        SQLiteDatabase db = new ChatDbHelper(context).getWritableDatabase();
        // Two UNREAD rows and one READ row for the same fui give a badge of 2; the READ row is not
        // counted.
        addChatRow(db, "chat", "fui", "2", "c", "Hi", "ms", "UNREAD");
        addChatRow(db, "chat", "fui", "2", "c", "Hello?", "ms", "UNREAD");
        addChatRow(db, "chat", "fui", "2", "c", "Old", "ms", "READ");
        db.close();
        // The badge is recounted on this broadcast, not on a timer.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.velnotix.neighborhood.NEW_MESSAGE"));
        Idle.forMillis(500);
        assertEquals("2", badges(host));
    }

    @Test
    public void communityTabListsEachModulesTopicsAndPostedOnesAfterARefresh() throws Exception {
        // Bob exists only to author topics, so his password hash is a plain "x".
        JsonObject bob = server.users.add("13800000002", "x", "Bob", 1, server.addresses.firstHome(1));
        server.community.addTopic(bob, 1, "Garden party", "Bring a chair");
        // Ann's topic is added last, so the home page lists it first.
        server.community.addTopic(ann, 2, "Lost cat", "Grey, answers to Tom");
        MainActivity_ main = main(0);
        TabLayout tabs = main.findViewById(R.id.tlCommunity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        // The six tabs come from the server's modules; page 1 is Activities, which holds module
        // 1's topics.
        assertEquals(Arrays.asList("Home", "Activities", "Assistance", "Discounts", "Headlines", "Skills"), names);
        communityPage(main, 0);
        // The home page lists every module's topics newest first.
        assertEquals(Arrays.asList("Lost cat", "Garden party"), titles(main, 0));
        View activities = communityPage(main, 1);
        assertEquals(Arrays.asList("Garden party"), titles(main, 1));

        // A topic posted meanwhile shows after a pull to refresh; a tap opens it.
        server.community.addTopic(bob, 1, "Book swap", "Saturday");
        SwipeRefreshLayout pull = activities.findViewById(R.id.srvTopic);
        ((SwipeRefreshLayout.OnRefreshListener)
                ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        Idle.forMillis(1000);
        // The new topic arrives at the top of the Activities page.
        assertEquals(Arrays.asList("Book swap", "Garden party"), titles(main, 1));
        RecyclerView list = activities.findViewById(R.id.rvTopic);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Book swap")) {
                // Only the row whose texts include "Book swap" is clicked.
                list.getChildAt(i).performClick();
            }
        }
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicDetailActivity_.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the topic as a Parcelable extra.
        assertEquals("Book swap", ((Topic) detail.getParcelableExtra("topic")).title);
    }

    @Test
    public void bannerShowsOnTheHomePageAndEachTypeOpensItsScreen() throws Exception {
        // The type 1 banner carries a topic id and topic type in its data, while types 2 and 6
        // carry only a url.
        JsonObject topic = server.community.addTopic(ann, 1, "Garden party", "Bring a chair");
        JsonObject data = new JsonObject();
        data.add("topic_id", topic.get("topic_id"));
        data.addProperty("topic_type", 1);
        server.community.addBanner(1, "", null, data);
        server.community.addBanner(2, "", "http://app.example/spring", null);
        server.community.addBanner(6, "", "http://app.example/store", null);
        MainActivity_ main = main(0);
        BannerView banner = find(communityPage(main, 0), BannerView.class);
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        ViewPager pager = banner.findViewById(R.id.vpBanner);
        // A height above zero shows the banner was laid out, which the touch on it needs.
        assertTrue(pager.getHeight() > 0);
        String[][] expected = {{TopicDetailActivity_.class.getName(), null},
                {BrowserActivity.class.getName(), "http://app.example/spring"},
                {HeartStoreActivity_.class.getName(), "http://app.example/store"}};
        // three ads are padded to six pages, the last three repeating the first
        for (int page = 0; page < 6; page++) {
            // Jumping without animation lets the tap land on that page at once.
            pager.setCurrentItem(page, false);
            touch(pager);
            Idle.forMillis(500);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertNotNull("page " + page, intent);
            // Pages 3 to 5 repeat 0 to 2, so page % 3 picks the expected screen and url.
            assertEquals(expected[page % 3][0], intent.getComponent().getClassName());
            assertEquals(expected[page % 3][1], intent.getStringExtra("url"));
        }
    }

    @Test
    public void aModuleWithAUrlShowsItsPageAndOpensOtherLinksInTheShop() throws Exception {
        JsonObject shops = new JsonObject();
        // A seventh module with a url becomes page 6, after the six standard tabs.
        shops.addProperty("id", 6);
        shops.addProperty("name", "Shops");
        shops.addProperty("type", 6);
        shops.addProperty("url", "http://shop.example/list?estate=1");
        server.community.modules.add(shops);
        MainActivity_ main = main(0);
        WebView web = communityPage(main, 6).findViewById(R.id.wvPreferredShopList);
        assertEquals("http://shop.example/list?estate=1", shadowOf(web).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // As these two calls show, the module's list URL with an extra query stays in the WebView,
        // while an item URL is taken over and opens PreferredShopActivity.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://shop.example/list?estate=1&page=2"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://shop.example/item/3"));
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferredShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("http://shop.example/item/3", shop.getStringExtra("url"));
        // A pull reloads the page.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                communityPage(main, 6).findViewById(R.id.srvTopic), "mListener")).onRefresh();
        // The refresh reloads the WebView once instead of asking for topics.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void messagesTabListsConversationsWithUnreadCountsAndOpensSystemMessages() throws Exception {
        SQLiteDatabase db = new ChatDbHelper(context).getWritableDatabase();
        // Bob's time lies 2000 ms in the future, so his row is the newest.
        addChatRow(db, "friend", "f", "Bob", "fui", "2", "c", "Are you home?", "t", System.currentTimeMillis() + 2000, "ft", "FRIEND");
        addChatRow(db, "chat", "fui", "2", "c", "Are you home?", "ms", "UNREAD");
        for (int i = 0; i < 3; i++) {
            // Three UNREAD rows carry the ri room1, and the estate's chat room shows their count
            // of 3.
            addChatRow(db, "chat", "fui", "5", "ri", "room1", "c", "Morning all", "ms", "UNREAD");
        }
        db.close();
        MainActivity_ main = main(2);
        RecyclerView friends = main.findViewById(R.id.rvFriends);
        // page/list switches the parcel collection entrance on.
        Idle.until(() -> conversations(main).contains("Parcel collection|0"));
        // Bob's row is the newest; the estate's chat room is the one the login stored.
        assertEquals("Bob|1", conversations(main).get(0));
        assertTrue(conversations(main).toString(),
                conversations(main).containsAll(Arrays.asList("Garden Estate|3", "System messages|0")));
        // The tab badge sums the unread counts: 1 for Bob plus 3 for the room gives "4".
        assertEquals("4", badges(main.findViewById(R.id.tabBarHostMain)));
        // Scrolling binds the System messages row, so it can be found among the laid-out children.
        friends.scrollToPosition(conversations(main).indexOf("System messages|0"));
        Idle.forMillis(300);
        View system = null;
        for (int i = 0; i < friends.getChildCount(); i++) {
            if (texts(friends.getChildAt(i)).contains("System messages")) {
                system = friends.getChildAt(i);
            }
        }
        system.performClick();
        assertEquals(SystemMessageActivity_.class.getName(), started(main));
    }

    @Test
    public void meTabShowsTheAccountFromTheServerAndItsRowsOpenTheirScreens() throws Exception {
        ann.addProperty("heart", 7);
        ann.addProperty("level", 2);
        // like_count 4 on her topic shows as the page's like total.
        server.community.addTopic(ann, 1, "Garden party", "Bring a chair").addProperty("like_count", 4);
        MainActivity_ main = main(3);
        // For a non-expert the Me tab holds AccountFragment3 inside its flContainer.
        Fragment page = tabFragment(main).getChildFragmentManager().findFragmentById(R.id.flContainer);
        assertTrue(page instanceof AccountFragment3);
        View view = page.getView();
        assertEquals("Ann", ((TextView) view.findViewById(R.id.tvName)).getText().toString());
        assertEquals("7", ((TextView) view.findViewById(R.id.tvHeartQuantity)).getText().toString());
        // Level 2 is shown as the title "Good neighbour".
        assertEquals("Good neighbour", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("4", ((TextView) view.findViewById(R.id.tvLikeQuantity)).getText().toString());
        Object[][] rows = {{R.id.tvParticipatedTopic, MyTopicActivity_.class}, {R.id.tvMyLike, LikeListActivity_.class},
                {R.id.tvParticipatedActivity, ParticipatedTopicActivity_.class}, {R.id.tvHeartStore, HeartStoreActivity_.class},
                {R.id.tvAccountDetail, AccountDetailActivity_.class}, {R.id.tvExpertApply, ExpertApplyActivity_.class},
                {R.id.tvPersonalInfo, PersonalInfoActivity_.class}, {R.id.tvAppSetting, SettingsActivity_.class}};
        for (Object[] row : rows) {
            // Each row's click is checked at once, and started() consumes the intent so the next
            // row's start comes out next.
            view.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), started(main));
        }
        // Experience gained on the personal info screen shows over the page.
        view.findViewById(R.id.tvPersonalInfo).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        // experienceHint is a private field of the tab's container fragment, not of the inner
        // page.
        View hint = ReflectionHelpers.getField(tabFragment(main), "experienceHint");
        assertFalse(hint.getVisibility() == View.VISIBLE);
        // A result carrying exp 5 makes the hint visible.
        shadowOf(main).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("exp", 5));
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    @Test
    public void anApprovedExpertsMeTabTurnsToTheExpertPageWhoseRowsOpenTheirScreens() throws Exception {
        // With tatsujin_status 3, the container swaps its inner page to ExpertAccountFragment2
        // once the account loads.
        ann.addProperty("tatsujin_status", 3);
        ann.addProperty("fans_count", 5);
        ann.addProperty("focus_count", 2);
        ann.addProperty("level", 3);
        ann.addProperty("multi_store_user", true);
        server.community.addTopic(ann, 1, "Garden party", "Bring a chair");
        MainActivity_ main = main(3);
        Fragment container = tabFragment(main);
        // The swap comes after the load, so the test waits for it.
        Idle.until(() -> container.getChildFragmentManager().findFragmentById(R.id.flContainer) instanceof ExpertAccountFragment2);
        Fragment page = container.getChildFragmentManager().findFragmentById(R.id.flContainer);
        assertTrue(page instanceof ExpertAccountFragment2);
        Idle.until(() -> texts(page.getView()).contains("5 fans"));
        List<String> shown = texts(page.getView());
        // The "1" is her single topic; the others are her name, fans, follows and level.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Ann", "5 fans", "2 follows", "Level 3", "1")));
        android.widget.ImageView badge = page.getView().findViewById(R.id.ivUserIdentity);
        // multi_store_user selects the ic_big_shop identity badge.
        assertEquals(R.drawable.ic_big_shop, shadowOf(badge.getDrawable()).getCreatedFromResId());
        Object[][] rows = {{R.id.tvEditInfo, PersonalInfoActivity_.class, null},
                {R.id.flFans, InteractionNeighborActivity_.class, "fans"}, {R.id.flLikes, LikeListActivity_.class, null},
                {R.id.flFollows, InteractionNeighborActivity_.class, "focus"},
                {R.id.rlParticipatedTopic, ParticipatedTopicActivity_.class, null}, {R.id.rlMyTopic, MyTopicActivity_.class, null},
                {R.id.rlHeartStore, HeartStoreActivity_.class, null}, {R.id.ivTotalIncome, AccountDetailActivity_.class, null},
                {R.id.ivCheckTalent, BrowserActivity.class, null}, {R.id.tvSettings, SettingsActivity_.class, null}};
        // For the fans and follows rows, the third column is the expected interaction_type extra.
        for (Object[] row : rows) {
            page.getView().findViewById((Integer) row[0]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertNotNull(String.valueOf(row[1]), intent);
            assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
            if (row[2] != null) {
                assertEquals(row[2], intent.getStringExtra("interaction_type"));
            }
        }
    }

    @Test
    public void approvalWhileTheMainScreenIsStoppedTurnsTheMeTabOnceBack() throws Exception {
        // The controller is kept so the test can stop and restart the same screen.
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class,
                new Intent(context, MainActivity_.class).putExtra("main_activity_fragment_index", 3)).setup();
        Idle.forMillis(1500);
        Fragment container = tabFragment(controller.get());
        assertTrue(container.getChildFragmentManager().findFragmentById(R.id.flContainer) instanceof AccountFragment3);
        // The push that her account changed reaches the stopped screen; its reload finds her approved.
        controller.pause().stop();
        ann.addProperty("tatsujin_status", 3);
        // A system message notification is sent while the screen is stopped.
        SystemMessageNotifier.sendNotification(context, JsonParser.parseString("{\"_id\":\"m1\",\"msg\":{\"type\":1}}")
                .getAsJsonObject(), System.currentTimeMillis(), null);
        // The inner page turns into the expert page before restart, so the stopped screen handled
        // the push.
        Idle.until(() -> container.getChildFragmentManager().findFragmentById(R.id.flContainer) instanceof ExpertAccountFragment2);
        controller.restart().resume();
        // Restarting and resuming does not turn the page back.
        assertTrue(container.getChildFragmentManager().findFragmentById(R.id.flContainer) instanceof ExpertAccountFragment2);
    }

    @Test
    public void addTopicPanelShowsTheBlurredScreenAndSendsNonExpertsToApplyForExpertEditors() throws Exception {
        MainActivity_ main = main(0);
        // The first ImageButton under the tab host is the add-topic button.
        find(main.findViewById(R.id.tabBarHostMain), ImageButton.class).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddTopicPanelActivity_.class.getName(), intent.getComponent().getClassName());
        Activity panel = open(intent);
        Idle.forMillis(1500);
        // A BitmapDrawable background on rlRoot is the screen image the panel shows behind itself.
        assertTrue(panel.findViewById(R.id.rlRoot).getBackground() instanceof BitmapDrawable);
        // Ann is not an expert, so the expert-only hint is shown.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tvAddLightningDealExpertOnly).getVisibility());
        touch(panel.findViewById(R.id.btnAddDiscount));
        Idle.forMillis(500);
        Intent editor = shadowOf(panel).getNextStartedActivity();
        assertEquals(TopicEditorActivity_.class.getName(), editor.getComponent().getClassName());
        // The discount editor receives category 3.
        assertEquals(3, editor.getIntExtra("category", 0));
        touch(panel.findViewById(R.id.btnAddActivity));
        Idle.forMillis(500);
        // Tapping the activity button reveals llAddLightningDeal and its choices.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.llAddLightningDeal).getVisibility());
        // Each of the three expert-only choices sends a non-expert to ExpertApplyActivity_ instead
        // of an editor.
        for (int expertOnly : new int[]{R.id.btnAddDetailActivity, R.id.btnAddLightningDeal, R.id.btnAddGroupBuying}) {
            touch(panel.findViewById(expertOnly));
            Idle.forMillis(500);
            assertEquals(ExpertApplyActivity_.class.getName(), started(panel));
        }
        // Back first folds the activity choices away, then leaves.
        panel.onBackPressed();
        Idle.forMillis(500);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btnAddDiscount).getVisibility());
        assertFalse(panel.isFinishing());
        panel.onBackPressed();
        assertTrue(panel.isFinishing());
    }

    // ---- rules and error paths ----

    @Test
    public void topicListsPageByTwentyOnScrollAndDropARepeatedTopic() throws Exception {
        // 25 topics in module 2, which is page 2, Assistance.
        for (int i = 1; i <= 25; i++) {
            server.community.addTopic(ann, 2, "Question " + i, "?");
        }
        MainActivity_ main = main(0);
        View page = communityPage(main, 2);
        // The first load is one page of 20, newest first, from Question 25 to Question 6.
        assertEquals(20, titles(main, 2).size());
        assertEquals("Question 25", titles(main, 2).get(0));
        // One more topic shifts the server's pages: page 2 starts with the last topic already shown.
        server.community.addTopic(ann, 2, "Question 26", "?");
        RecyclerView list = page.findViewById(R.id.rvTopic);
        // Scrolling to the last row puts the list at its end for the next layout.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Laid out at its end, the list asks for page 2; a pull to refresh before that answer waits for it.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        // This layout lets the list see it is at its end and ask for page 2.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // A real sleep lets the page-2 request start before the refresh is called.
        Thread.sleep(300);
        ((SwipeRefreshLayout.OnRefreshListener)
                ReflectionHelpers.getField(page.findViewById(R.id.srvTopic), "mListener")).onRefresh();
        Idle.forMillis(1000);
        List<String> titles = titles(main, 2);
        // Page 2 of 26 topics is Question 6 to Question 1. Question 6 was already shown and is
        // dropped, and Questions 5 to 1 follow, giving 25 unique titles that end with Question 1.
        assertEquals(25, titles.size());
        assertEquals(25, new java.util.HashSet<>(titles).size());
        assertEquals("Question 1", titles.get(24));
    }

    @Test
    public void cachedTopicsShowWhenTheServerFails() throws Exception {
        server.community.addTopic(ann, 1, "Garden party", "Bring a chair");
        server.community.addTopic(ann, 2, "Lost cat", "Grey");
        MainActivity_ main = main(0);
        communityPage(main, 1);
        communityPage(main, 2);
        // Two cached rows, one for each page visited, must exist before the server is made to
        // fail.
        Idle.until(() -> new TopicCacheDbHelper(context).getReadableDatabase()
                .rawQuery("select * from TopicList", null).getCount() == 2);
        // From here the topic list route answers with an error, so the next main screen can only
        // show what was cached.
        server.on("community/topic/getTopicList", call -> {
            throw new ApiServer.Failure(500, "down");
        });
        MainActivity_ again = main(0);
        communityPage(again, 1);
        // Page 1 falls back to its own cached topic.
        assertEquals(Arrays.asList("Garden party"), titles(again, 1));
        // The home page lists what every module cached.
        assertEquals(2, titles(again, 0).size());
    }

    @Test
    public void collectionEntranceFollowsThePageSwitchAndUnreadBroadcastsAdjustARow() throws Exception {
        // Turns off the first item the server serves under the "10015/101" page key, so the
        // collection entrance is hidden.
        server.community.pageItems.get("10015/101").get(0).getAsJsonObject().addProperty("visible", 0);
        SQLiteDatabase db = new ChatDbHelper(context).getWritableDatabase();
        addChatRow(db, "friend", "f", "Bob", "fui", "2", "c", "Are you home?", "t", System.currentTimeMillis() + 2000, "ft", "FRIEND");
        addChatRow(db, "chat", "fui", "2", "c", "Are you home?", "ms", "UNREAD");
        // The unread row for fui collection77777 belongs to the hidden entrance.
        addChatRow(db, "chat", "fui", "collection77777", "c", "A parcel for you", "ms", "UNREAD");
        db.close();
        MainActivity_ main = main(2);
        RecyclerView friends = main.findViewById(R.id.rvFriends);
        Idle.until(() -> texts(friends).contains("Bob"));
        // The entrance switched off is not listed, and its unread message is not counted in the tab's badge.
        assertFalse(texts(friends).contains("Parcel collection"));
        // Only Bob's unread message counts, so the badge reads "1".
        assertEquals("1", badges(main.findViewById(R.id.tabBarHostMain)));
        // After this broadcast for "2", Bob's row reads 3, up from 1, without reloading the
        // database.
        UnreadQuantityReceiver.sendUnreadQuantityChanged(context, "2", true, 2);
        Idle.forMillis(300);
        assertEquals("Bob|3", conversations(main).get(0));
        assertTrue(texts(friends).toString(), texts(friends).contains("3"));
    }
}
