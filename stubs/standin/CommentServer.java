/*
 * Stand-in for the comment server http://im.app.example:8146 that TopicDetailBaseActivity talks to: /comment_list
 * answers a bare JSON array of comments (oldest first, after last_id, pz at most: the detail
 * screen appends each page below the last and, after sending, loads what came after its last one), /comment_send stores the
 * comment its "msg" JSON carries (a reply quotes its target), /like and /dislike count per user.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.ApiServer.Call;
import standin.ApiServer.Failure;

public class CommentServer {
    public static final String HOST = "im.app.example:8146";

    /** The stored comments, oldest first; each as comment_list answers it (without the viewer's like_status). */
    public final List<JsonObject> comments = new ArrayList<>();
    private final Map<String, Set<Integer>> likers = new HashMap<>();

    private static int userId(JsonObject user) {
        return user == null ? 0 : user.get("user_id").getAsInt();
    }

    /** The user a token names, or null: reading needs no sign-in. */
    private static JsonObject user(Call call, String token) {
        return call.server.users.byToken(token);
    }

    void register(ApiServer server) {
        server.onHostRaw(HOST, "comment_list", call -> {
            int topicId = Integer.parseInt(call.param("topic_id"));
            int size = Integer.parseInt(call.params.getOrDefault("pz", "20"));
            long lastId = Long.parseLong(call.params.getOrDefault("last_id", "0"));
            int viewer = userId(user(call, call.params.get("token")));
            JsonArray page = new JsonArray();
            for (int i = 0; i < comments.size() && page.size() < size; i++) {
                JsonObject comment = comments.get(i);
                long id = comment.get("_id").getAsLong();
                if (comment.get("topic_id").getAsInt() == topicId && id > lastId) {
                    JsonObject item = comment.deepCopy();
                    item.addProperty("like_status", likers.get(item.get("_id").getAsString()).contains(viewer) ? 1 : 0);
                    page.add(item);
                }
            }
            return ApiServer.Raw.json(page);
        });
        server.onHost(HOST, "comment_send", call -> {
            JsonObject msg = JsonParser.parseString(call.param("msg")).getAsJsonObject();
            JsonObject user = call.server.users.signedIn(msg.has("token") ? msg.get("token").getAsString()
                    : call.params.get("token"));
            if (!msg.has("msg") || msg.get("msg").getAsString().trim().isEmpty()) {
                throw new Failure(400, "The comment is empty");
            }
            int topicId = msg.getAsJsonObject("topic").get("id").getAsInt();
            JsonObject comment = new JsonObject();
            comment.addProperty("_id", String.valueOf(comments.size() + 1));
            comment.addProperty("topic_id", topicId);
            comment.add("msg", msg.get("msg"));
            comment.add("type", msg.get("type"));
            comment.add("name", user.get("nickname"));
            comment.add("img", user.get("head_pic"));
            comment.add("from", user.get("user_id"));
            comment.add("tatsujin_status", user.get("tatsujin_status"));
            comment.add("multi_store_user", user.get("multi_store_user"));
            comment.add("address", user.get("community_name"));
            comment.addProperty("timestamp", ApiServer.now().substring(0, 16));
            comment.addProperty("likes", 0);
            // accounts made by a WeChat sign-in have no telephone (as Neighbors shows them)
            comment.addProperty("is_wechat", user.has("telephone") ? 0 : 1);
            if (msg.has("reply")) {
                JsonObject target = msg.getAsJsonObject("reply");
                JsonObject reply = new JsonObject();
                for (String name : new String[]{"reply_id", "msg", "name", "type", "from"}) {
                    reply.add(name, target.get(name));
                }
                comment.add("reply", reply);
            }
            comments.add(comment);
            likers.put(comment.get("_id").getAsString(), new HashSet<>());
            Topics.Entry topic = server.topics.entry(topicId);
            if (topic != null) {
                topic.item.addProperty("message_count", topic.item.get("message_count").getAsInt() + 1);
            }
            JsonObject data = new JsonObject();
            data.add("_id", comment.get("_id"));
            return data;
        });
        server.onHost(HOST, "like", call -> like(call, true));
        server.onHost(HOST, "dislike", call -> like(call, false));
    }

    private JsonElement like(Call call, boolean like) throws Failure {
        int user = userId(call.user());
        String id = call.param("_id");
        Set<Integer> users = likers.get(id);
        if (users == null) {
            throw new Failure(404, "No such comment");
        }
        if (like ? users.add(user) : users.remove(user)) {
            for (JsonObject comment : comments) {
                if (comment.get("_id").getAsString().equals(id)) {
                    comment.addProperty("likes", users.size());
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("likes", users.size());
        return data;
    }
}
