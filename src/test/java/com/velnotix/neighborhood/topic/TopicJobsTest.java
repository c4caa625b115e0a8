/*
 * Robolectric tests that drive the topic detail screen and the screens it opens, then check both
 * what the user sees and what the ApiServer recorded. Each test seeds users, topics and comments
 * on the server, opens the detail screen through openTopic, and acts on its views, menus and
 * dialogs. Idle waits until the asynchronous work has reached the screen or the server. follow
 * launches whatever activity the last step started, so chains such as detail to participants, or
 * detail to browser, can be walked. The server and both users are rebuilt for every test.
 * WXAPIFactory.sentRequests is static, so tests clear it before sharing.
 */
package com.velnotix.neighborhood.topic;

import static com.velnotix.neighborhood.Screen.started;
import static com.velnotix.neighborhood.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velnotix.neighborhood.Idle;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.Screen;
import com.velnotix.neighborhood.SignedIn;
import com.velnotix.neighborhood.ui.activity.AlbumActivity_;
import com.velnotix.neighborhood.ui.activity.PreferredShopActivity;
import com.velnotix.neighborhood.ui.activity.ShareableBrowserActivity;
import com.velnotix.neighborhood.ui.activity.TopicDetailActivity_;
import com.velnotix.neighborhood.ui.activity.VoteActivity;
import com.velnotix.neighborhood.ui.view.AspectRatioFixImageView;
import com.velnotix.neighborhood.wxapi.WXEntryActivity;
import com.velnotix.neighborhood.ui.view.PictureViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ApiServer;
import unnamed.PasswordHasher;
import unnamed.Topic;
import unnamed.TopicCacheDbHelper;
import unnamed.UserPrefs;

/** The topic jobs, from the topic detail screen and the pages it opens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {
    /**
     * Created in signIn and stopped in stop for every test, so records added by one test never
     * reach the next.
     */
    ApiServer server;
    /**
     * The signed-in user from SignedIn.as. Topics added with this owner are the viewer's own,
     * which unlocks edit and delete.
     */
    JsonObject me;
    /**
     * A second user who never signs in. Her topics show what a non-owner sees. Her home comes from
     * firstHome(1), and the participants test adds a third user with firstHome(2) to get a second
     * estate.
     */
    JsonObject ann;

    @Before
    public void signIn() throws Exception {
        // The server must be running before SignedIn.as, because signing in goes through it.
        server = new ApiServer().start().routeAppTraffic();
        me = SignedIn.as(server, "13800000001", "Bob");
        ann = server.users.add("13800000002", PasswordHasher.hash("secret2".getBytes()), "Ann", 2,
                server.addresses.firstHome(1));
    }

    @After
    public void stop() {
        // Stopping the server here frees it even when a test fails part way through.
        server.stop();
    }

    /** The detail screen as the topic list opens it: extra "topic", the list's Parcelable entry. */
    TopicDetailActivity_ openTopic(JsonObject item) throws Exception {
        Topic topic = new Topic();
        topic.topicId = item.get("topic_id").getAsInt();
        topic.typeId = item.get("type_id").getAsInt();
        // List entries carry subdivision_type only when a test has added it (the participants and
        // vote tests do), so a missing value becomes 0.
        topic.subdivisionType = item.has("subdivision_type") ? item.get("subdivision_type").getAsInt() : 0;
        topic.title = item.get("title").getAsString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity_.class).putExtra("topic", topic);
        TopicDetailActivity_ activity = Screen.shownAfterAnswers(TopicDetailActivity_.class, intent);
        // The title can already show from the extra, but the description only shows once the
        // server's detail answer has been rendered. Waiting for the description therefore means
        // the screen is fully loaded.
        Idle.until(() -> texts(activity).contains(item.get("description").getAsString()));
        return activity;
    }

    static <T extends Activity> T follow(Intent intent) throws Exception {
        // Fails at once when the last step started nothing, instead of later with a null activity.
        assertNotNull(intent);
        Activity activity = Robolectric.buildActivity(
                Screen.of(intent), intent).setup().get();
        // The fixed wait gives the new screen time to send and render its first requests before
        // the caller inspects it.
        Idle.forMillis(500);
        // The unchecked cast lets each caller pick its own type. A wrong choice fails with
        // ClassCastException at the caller's assignment.
        @SuppressWarnings("unchecked") T typed = (T) activity;
        return typed;
    }

    @Test
    public void readTopic() throws Exception {
        // Arguments are the owner, a type id, the title and the description. The returned object
        // is the server's own record of the topic.
        JsonObject item = server.community.addTopic(ann, 2, "Lost cat", "Grey, answers to Tom");
        TopicDetailActivity_ activity = openTopic(item);
        List<String> shown = texts(activity);
        // Passing all shown texts as the message makes a failure print everything on screen.
        assertTrue(shown.toString(), shown.contains("Lost cat"));
        assertTrue(shown.toString(), shown.contains("Grey, answers to Tom"));
        // The owner's name is shown alongside the topic.
        assertTrue(shown.toString(), shown.contains("Ann"));
    }

    @Test
    public void likeAndUnlike() throws Exception {
        JsonObject item = server.community.addTopic(ann, 2, "Lost cat", "Grey, answers to Tom");
        TopicDetailActivity_ activity = openTopic(item);
        CheckBox like = activity.findViewById(R.id.cbLike);
        like.performClick();
        // The server updates the same JsonObject that addTopic returned, so waiting on it proves
        // the like request arrived.
        Idle.until(() -> item.get("like_count").getAsInt() == 1);
        assertEquals(1, item.get("like_count").getAsInt());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvLikeQuantity)).getText().toString());
        // A second click on the checked box sends the unlike, which takes the count from 1 back to
        // 0.
        like.performClick();
        Idle.until(() -> item.get("like_count").getAsInt() == 0);
        assertEquals(0, item.get("like_count").getAsInt());
        assertEquals("0", ((TextView) activity.findViewById(R.id.tvLikeQuantity)).getText().toString());
    }

    /** Comments page by page as the screen scrolls; a comment, a reply and a like; an empty comment isn't sent. */
    @Test
    public void commentsPagesReplyAndLike() throws Exception {
        JsonObject item = server.community.addTopic(ann, 2, "Lost cat", "Grey, answers to Tom");
        // Twenty-one comments fill one page of 20 and leave one more, so a second page must be
        // fetched. The first comment has its own text so the reply check can find it.
        for (int i = 1; i <= 21; i++) {
            JsonObject topicJson = new JsonObject();
            topicJson.add("id", item.get("topic_id"));
            JsonObject msg = new JsonObject();
            msg.add("topic", topicJson);
            msg.addProperty("type", 1);
            msg.addProperty("msg", i == 1 ? "Seen him by the lake" : "Sighting " + i);
            // Each comment is sent as JSON in the "msg" field: a nested topic object holding the
            // id, a type of 1, and the text.
            SignedIn.post(server, ann, "http://im.app.example:8146/comment_send", "msg", msg.toString());
        }
        TopicDetailActivity_ activity = openTopic(item);
        ViewGroup list = activity.findViewById(R.id.llComment);
        Idle.until(() -> list.getChildCount() == 20);
        assertEquals(20, list.getChildCount());
        // Robolectric does not scroll, so the ScrollView's tree observer is made to dispatch a
        // scroll change. This fires the screen's scroll listener, which asks for the next page.
        ReflectionHelpers.callInstanceMethod(activity.findViewById(R.id.svTopic).getViewTreeObserver(), "dispatchOnScrollChanged");
        Idle.until(() -> list.getChildCount() == 21);
        assertTrue(texts(activity).contains("Sighting 21"));
        // The second page held only one comment, so the screen shows the end-of-comments hint.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvCommentReachEndHint).getVisibility());

        // an empty comment is not sent
        activity.findViewById(R.id.btnComment).performClick();
        EditText input = activity.findViewById(R.id.etComment);
        input.setText("");
        activity.findViewById(R.id.btnSend).performClick();
        Idle.forMillis(300);
        // The count is still 21, so the empty text never reached the server.
        assertEquals(21, server.comments.comments.size());

        input.setText("Thanks, I will look there");
        activity.findViewById(R.id.btnSend).performClick();
        Idle.until(() -> list.getChildCount() == 22);
        assertTrue(texts(activity).contains("Thanks, I will look there"));
        // Index 21 is the 22nd comment, the new one, and it carries the signed-in user's name.
        assertEquals("Bob", server.comments.comments.get(21).get("name").getAsString());

        // a reply quotes the comment tapped
        View first = list.getChildAt(0);
        // Tapping a comment row makes the next send a reply that quotes that comment.
        first.performClick();
        input.setText("Which side?");
        activity.findViewById(R.id.btnSend).performClick();
        Idle.until(() -> list.getChildCount() == 23);
        JsonObject reply = server.comments.comments.get(22).getAsJsonObject("reply");
        // The tapped row is the first comment posted, so the reply holds that comment's id and
        // text.
        assertEquals("1", reply.get("reply_id").getAsString());
        assertEquals("Seen him by the lake", reply.get("msg").getAsString());

        // This like belongs to the comment, not the topic, and is counted in the comment's "likes"
        // field on the server.
        CheckedTextView like = first.findViewById(R.id.ctvLike);
        like.performClick();
        Idle.until(() -> server.comments.comments.get(0).get("likes").getAsInt() == 1);
        assertEquals(1, server.comments.comments.get(0).get("likes").getAsInt());
        assertEquals("1", like.getText().toString());
    }

    /** A topic deleted since it was last read: the cached copy shows, marked deleted; only its owner may delete. */
    @Test
    public void deletedTopicShowsCachedCopyAndOthersCannotDelete() throws Exception {
        JsonObject item = server.community.addTopic(ann, 2, "Lost cat", "Grey, answers to Tom");
        int topicId = item.get("topic_id").getAsInt();
        TopicDetailActivity_ first = openTopic(item);
        // The topic belongs to the other user, so delete is refused. The topic stays on the server
        // and a dialog explains why.
        first.onOptionsItemSelected(new RoboMenuItem(R.id.actionDelete));
        Idle.forMillis(300);
        assertTrue(server.community.topics.contains(item));
        assertEquals("Only the publisher can delete this topic",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Finishing the first screen means the next openTopic builds a new one, which reads the
        // copy cached by this visit.
        first.finish();

        // The owner deletes through the API after the first visit has read the topic.
        SignedIn.post(server, ann, "community/topic/delete", "topic_id", String.valueOf(topicId));
        TopicDetailActivity_ again = openTopic(item);
        View indicator = again.findViewById(R.id.specialIndicatorState);
        // The indicator appears once the server reports the topic gone. The description still
        // shows, from the cached copy.
        Idle.until(() -> indicator.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertTrue(texts(again).toString(), texts(again).contains("Grey, answers to Tom"));
        assertTrue(texts(again).contains(again.getString(R.string.topic_state_deleted_indicator_hint)));
    }

    /** The server's answer stays when a copy cached by an earlier visit is read before it comes and shown after. */
    @Test
    public void cachedCopyDoesNotOverwriteTheServersAnswer() throws Exception {
        // The signed-in user owns this topic, so the edit below is accepted.
        JsonObject item = server.community.addTopic(me, 2, "Lost cat", "Grey, answers to Tom");
        TopicDetailActivity_ first = openTopic(item);
        first.finish();
        // After the edit the cached copy holds the old description and the server holds the new
        // one, so the screen shows which one won.
        SignedIn.post(server, me, "community/topic/edit", "topic_id", item.get("topic_id").getAsString(),
                "name", "Lost cat", "description", "Found by the lake");
        CountDownLatch cacheRead = new CountDownLatch(1);
        // This queues a task on the cache executor that blocks until countDown, or for at most a
        // minute. The test relies on the screen's cache read running behind it, so the read
        // finishes only after the server's answer.
        TopicCacheDbHelper.getExecutor().submit(() -> cacheRead.await(1, TimeUnit.MINUTES));
        Activity again;
        synchronized (server) {
            again = Robolectric.buildActivity(TopicDetailActivity_.class, first.getIntent()).setup().get();
        }
        Thread.sleep(1000); // the server's answer waits on the main looper
        cacheRead.countDown();
        Thread.sleep(300); // the cached copy, read before the answer was shown, waits behind it
        Idle.forMillis(500);
        // Had the late cached copy replaced the server's answer, the old description would show
        // here instead.
        assertTrue(texts(again).toString(), texts(again).contains("Found by the lake"));
    }

    @Test
    public void deleteMyTopic() throws Exception {
        JsonObject item = server.community.addTopic(me, 2, "Sofa for free", "Blue, two seats");
        TopicDetailActivity_ activity = openTopic(item);
        // The toolbar menu is read to check that the owner sees the edit action.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbarTopicDetail)).getMenu();
        assertTrue(menu.findItem(R.id.actionEdit).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.actionDelete));
        // button1 is the dialog's positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Idle.until(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertFalse(server.community.topics.contains(item));
        // The server keeps the topic's entry with status 0. This proves the delete request
        // arrived, not just that the topic left the list.
        assertEquals(0, server.topics.entry(item.get("topic_id").getAsInt()).item.get("status").getAsInt());
    }

    @Test
    public void shareToWeChatMoments() throws Exception {
        JsonObject item = server.community.addTopic(ann, 2, "Lost cat", "Grey, answers to Tom");
        TopicDetailActivity_ activity = openTopic(item);
        // The list is static, so requests from earlier tests in the same process must not count.
        WXAPIFactory.sentRequests.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.actionShare));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWeChatMoments).performClick();
        Idle.until(() -> !WXAPIFactory.sentRequests.isEmpty());
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(0);
        // The moments button sets scene 1. The vote test expects 0 from the friends button.
        assertEquals(1, req.scene);
        assertEquals("Lost cat", req.message.title);
        // The shared link is built from the topic id.
        assertEquals("http://web.app.example/topic/" + item.get("topic_id").getAsInt(),
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    /** My topic still waiting for approval can't be shared: the screen says why and nothing goes to WeChat. */
    @Test
    public void shareRefusedUntilApproved() throws Exception {
        JsonObject item = server.community.addTopic(me, 2, "Sofa for free", "Blue, two seats");
        // The status is set on the server's record before opening, so the detail answer carries
        // it.
        item.addProperty("status", 3);
        TopicDetailActivity_ activity = openTopic(item);
        WXAPIFactory.sentRequests.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.actionShare));
        assertEquals(activity.getString(R.string.topic_share_prevented_reason_approving_dialog_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The wait shows that no request goes to WeChat later either.
        Idle.forMillis(300);
        assertTrue(WXAPIFactory.sentRequests.isEmpty());
    }

    @Test
    public void activityWithoutSubdivisionOpens() throws Exception {
        // No subdivision_type is added, so openTopic passes 0.
        JsonObject item = server.community.addTopic(ann, 1, "Street fair", "Stalls all day");
        TopicDetailActivity_ activity = openTopic(item);
        assertTrue(texts(activity).toString(), texts(activity).contains("Street fair"));
    }

    /** An activity of mine with sign-ups from two estates: participants by estate, and the places. */
    @Test
    public void participantsAndActivityLocations() throws Exception {
        JsonObject item = server.community.addTopic(me, 1, "Garden party", "Bring a chair");
        // Both fields are set on the server's record, so the detail answer carries the subdivision
        // type and the location text waited for below.
        item.addProperty("subdivision_type", 2);
        item.addProperty("location", "Clubhouse");
        int topicId = item.get("topic_id").getAsInt();
        // This home comes from firstHome(2), while the other user's comes from firstHome(1), so
        // the sign-ups come from two estates.
        JsonObject cid = server.users.add("13800000003", PasswordHasher.hash("secret3".getBytes()), "Cid", 1,
                server.addresses.firstHome(2));
        // Sign-ups for 2 and 1 members, one from each estate.
        SignedIn.post(server, ann, "community/topic/signUp", "topic_id", String.valueOf(topicId), "member_count", "2");
        SignedIn.post(server, cid, "community/topic/signUp", "topic_id", String.valueOf(topicId), "member_count", "1");
        TopicDetailActivity_ activity = openTopic(item);
        Idle.until(() -> texts(activity).contains("Clubhouse"));

        activity.findViewById(R.id.participantView).performClick();
        Activity participants = follow(started());
        Idle.until(() -> ((ViewPager) participants.findViewById(R.id.vpParticipant)).getAdapter() != null);
        ViewPager pager = participants.findViewById(R.id.vpParticipant);
        // Two pages, one per estate, with the tab strip shown.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, participants.findViewById(R.id.tlParticipant).getVisibility());
        Idle.until(() -> texts(participants).contains("Cid"));
        assertTrue(texts(participants).toString(), texts(participants).contains("Ann"));
        pager.setCurrentItem(1);
        // The second page shows an estate name with its count in parentheses.
        Idle.until(() -> texts(participants).contains("Lakeside Court (1)"));
        assertTrue(texts(participants).toString(), texts(participants).contains("Lakeside Court (1)"));

        // Tapping the location opens a list of places that names both estates.
        activity.findViewById(R.id.tvActivityLocation).performClick();
        Activity places = follow(started());
        Idle.until(() -> texts(places).contains("Lakeside Court"));
        assertTrue(texts(places).toString(), texts(places).contains("Garden Estate"));
    }

    /**
     * The lottery card opens its page; the page's bridge.share starts the lottery share, shares to moments, and
     * WeChat's answer finishes it. The rules and the shop page open in the in-app browser.
     */
    @Test
    public void lotteryPageAndRulesBrowser() throws Exception {
        JsonObject item = server.community.addTopic(ann, 2, "Lost cat", "Grey, answers to Tom");
        int topicId = item.get("topic_id").getAsInt();
        JsonObject lottery = new JsonObject();
        lottery.addProperty("url", "http://web.app.example/lottery/" + topicId);
        lottery.addProperty("award_text", "A bicycle");
        lottery.addProperty("status", 1);
        // The lottery record hangs off the topic's server entry, so the detail answer shows the
        // award text and the lottery card.
        server.topics.entry(topicId).lottery = lottery;
        TopicDetailActivity_ activity = openTopic(item);
        Idle.until(() -> texts(activity).contains("A bicycle"));
        activity.findViewById(R.id.btnLottery).performClick();
        Activity page = follow(started());
        WebView web = page.findViewById(R.id.wvBrowser);
        // The browser loads the url taken from the lottery record.
        assertEquals("http://web.app.example/lottery/" + topicId, shadowOf(web).getLastLoadedUrl());
        WXAPIFactory.sentRequests.clear();
        ((ShareableBrowserActivity) shadowOf(web).getJavascriptInterface("bridge")).share("{\"method\":\"shareMoment\","
                + "\"title\":\"Win a bicycle\",\"desc\":\"Share to win\",\"url\":\"http://web.app.example/l\",\"thumbnail\":\"http://web.app.example/l.png\"}");
        // Both must happen: the share request goes to WeChat, and the server records that the
        // signed-in user started the lottery share.
        Idle.until(() -> !WXAPIFactory.sentRequests.isEmpty()
                && server.topics.entry(topicId).lotteryStarted.contains(me.get("user_id").getAsInt()));
        assertTrue(server.topics.entry(topicId).lotteryStarted.contains(me.get("user_id").getAsInt()));
        assertEquals("Win a bicycle", ((SendMessageToWX.Req) WXAPIFactory.sentRequests.get(0)).message.title);
        // WeChat answers the share: the lottery share is finished
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("answer", "share")
                .putExtra("errCode", 0)).setup();
        Idle.until(() -> server.topics.entry(topicId).lotteryShared.contains(me.get("user_id").getAsInt()));
        assertTrue(server.topics.entry(topicId).lotteryShared.contains(me.get("user_id").getAsInt()));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        activity.findViewById(R.id.tvLotteryRule).performClick();
        Activity rules = follow(started());
        assertEquals("http://web.app.example//webView/index/lotteryRules",
                shadowOf((WebView) rules.findViewById(R.id.wvBrowser)).getLastLoadedUrl());

        // the shop page (same browser) opens a topic through its bridge
        Activity shop = follow(new Intent(RuntimeEnvironment.getApplication(), PreferredShopActivity.class)
                .putExtra("url", "http://web.app.example/shop"));
        WebView shopWeb = shop.findViewById(R.id.wvBrowser);
        assertEquals("http://web.app.example/shop", shadowOf(shopWeb).getLastLoadedUrl());
        ((PreferredShopActivity) shadowOf(shopWeb).getJavascriptInterface("bridge")).send(String.valueOf(topicId));
        Activity detail = follow(started());
        Idle.until(() -> texts(detail).contains("Grey, answers to Tom"));
        assertTrue(texts(detail).contains("Lost cat"));
    }

    /** The vote card opens the vote page; its "Upload" call picks a picture that goes to voting/upload. */
    @Test
    public void votePageUploadsAPicture() throws Exception {
        JsonObject item = server.community.addTopic(ann, 1, "Best garden", "Vote for the best garden");
        item.addProperty("subdivision_type", 1);
        int topicId = item.get("topic_id").getAsInt();
        // The voting id and the share JSON are stored on the topic's server entry, and the vote
        // page and its share read them.
        server.topics.entry(topicId).votingId = 7;
        server.topics.entry(topicId).voteShare = "{\"title\":\"Best garden\",\"desc\":\"Vote now\",\"thumbnail\":\"\","
                + "\"url\":\"http://web.app.example/vote/7\"}";
        TopicDetailActivity_ activity = openTopic(item);
        activity.findViewById(R.id.llVote).performClick();
        Activity vote = follow(started());
        WebView web = vote.findViewById(R.id.wvVote);
        // The page url is built from the voting id and the signed-in user's token from UserPrefs.
        assertEquals("http://api.example/voting/votingPage?page_id=7&token=" + new UserPrefs(vote).token().get(),
                shadowOf(web).getLastLoadedUrl());
        ((VoteActivity) shadowOf(web).getJavascriptInterface("bridge")).send("{\"to\":\"Upload\"}");
        Intent album = shadowOf(vote).getNextStartedActivityForResult().intent;
        assertEquals(AlbumActivity_.class.getName(), album.getComponent().getClassName());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "garden.jpg");
        // A real small JPEG is written to the cache folder, so the upload has a file to read.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The album's answer hands back the picture path in a String array under "path".
        shadowOf(vote).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("path", new String[]{picture.getPath()}));
        // Confirming the dialog sends the picture to voting/upload.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // After the upload the page is told to reload through a javascript: url. That url arriving
        // is the signal the upload finished.
        Idle.until(() -> "javascript:refleshPage()".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(1, server.topics.votePictures.size());
        assertEquals("javascript:refleshPage()", shadowOf(web).getLastLoadedUrl());

        vote.onOptionsItemSelected(new RoboMenuItem(R.id.actionShare));
        WXAPIFactory.sentRequests.clear();
        // The friends button, unlike the moments button earlier, sends scene 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWeChatFriends).performClick();
        Idle.until(() -> !WXAPIFactory.sentRequests.isEmpty());
        assertEquals(0, ((SendMessageToWX.Req) WXAPIFactory.sentRequests.get(0)).scene);
    }

    /** A posted picture shows and opens the viewer; "save" with the storage permission writes it to the pictures folder. */
    @Test
    public void viewAndSaveAPicture() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The JPEG is uploaded as base64 with a "jpeg;" prefix, and its url is taken from the
        // first element of data.results.
        String url = JsonParser.parseString(SignedIn.post(server, ann, "community/topic/uploadBase64Image", "images",
                "jpeg;" + Base64.getEncoder().encodeToString(jpeg.toByteArray()))).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonArray("results").get(0).getAsString();
        JsonObject item = server.community.addTopic(ann, 2, "Lost cat", "Grey, answers to Tom");
        // The url is added to the topic's image list before opening, so the detail screen shows
        // the picture.
        item.getAsJsonArray("image").add(url);
        TopicDetailActivity_ activity = openTopic(item);
        List<View> pictures = new ArrayList<>();
        find(activity.getWindow().getDecorView(), AspectRatioFixImageView.class, pictures);
        assertFalse(pictures.isEmpty());
        pictures.get(0).performClick();
        PictureViewer viewer = activity.findViewById(R.id.pictureViewerTopic);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        // The viewer tags each page with its position. Saving needs the current page's view to
        // exist first.
        Idle.until(() -> viewer.findViewWithTag(viewer.getCurrentItem()) != null);

        // Mounted storage and the granted write permission let the save go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onContextItemSelected(new RoboMenuItem(R.id.actionSave));
        File folder = new File(Environment.getExternalStorageDirectory(), "Hallo Life");
        // Exactly one file, the saved picture, should appear in that folder.
        Idle.until(() -> folder.list() != null && folder.list().length == 1);
        assertEquals(1, folder.list().length);
    }

    /**
     * A depth-first search that collects views of the given type that are currently shown. The
     * search stops at a match, so children of a matching group are not searched. A matching view
     * that is hidden is not collected, but it is still searched if it is a ViewGroup.
     */
    private static void find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
