/*
 * Part of the API server stand-in (see ApiServer): neighbours and experts. A neighbour's profile
 * (community/user/getUserDataByUserId), follows (addFocusUser, deleteFocusUser, getUsersList), the likes on a user's
 * topics (getLikeList), a user's own and joined topics in card style, the skill labels, and the expert application
 * page on http://app.example/webView/index/talents, whose form stores the skill label, marks the application sent and
 * hands the page's bridge applySuccess(). Accounts live in ApiServer.Users, topics in Community/Topics, sign-ups in
 * SignUps.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import standin.ApiServer.Call;
import standin.ApiServer.Failure;

public class Neighbors {
    public static final String WEB_HOST = "app.example";
    /** The skill labels the picker offers besides each user's own. */
    public final List<String> labels = new ArrayList<>(List.of("Cooking", "Gardening", "Plumbing", "Tutoring", "Photography"));
    /** Whom each user follows, in the order followed. */
    private final Map<Integer, Set<Integer>> follows = new LinkedHashMap<>();
    private ApiServer server;

    public boolean follows(JsonObject user, JsonObject other) {
        return follows.getOrDefault(id(user), Set.of()).contains(id(other));
    }

    static int id(JsonObject user) {
        return user.get("user_id").getAsInt();
    }

    /** The user a call names by user_id; 0 or none is the signed-in user (the Me tab's own lists). */
    private JsonObject named(Call call) throws Failure {
        int userId = Integer.parseInt(call.params.getOrDefault("user_id", "0"));
        JsonObject user = userId == 0 ? call.user() : server.users.byId(userId);
        if (user == null) {
            throw new Failure(404, "No such user");
        }
        return user;
    }

    private void setFocus(JsonObject user, JsonObject other, boolean focus) throws Failure {
        if (id(user) == id(other)) {
            throw new Failure(400, "You cannot follow yourself");
        }
        Set<Integer> mine = follows.computeIfAbsent(id(user), k -> new LinkedHashSet<>());
        if (focus ? mine.add(id(other)) : mine.remove(id(other))) {
            int step = focus ? 1 : -1;
            user.addProperty("focus_count", user.get("focus_count").getAsInt() + step);
            other.addProperty("fans_count", other.get("fans_count").getAsInt() + step);
        }
    }

    /** The profile a neighbour's home shows: the Me tab's data without the private fields, and whether viewer follows. */
    private JsonObject profile(JsonObject user, JsonObject viewer) {
        JsonObject data = server.users.personalData(user);
        for (String secret : new String[]{"telephone", "tatsujin_alipay_account", "address_id", "full_name", "room",
                "room_number", "address_update_warning", "address_update_notice"}) {
            data.remove(secret);
        }
        data.addProperty("address", user.get("community_name").getAsString());
        data.addProperty("focused", follows(viewer, user));
        if (data.get("is_tatsujin").getAsBoolean() || user.get("multi_store_user").getAsBoolean()) {
            JsonObject share = new JsonObject();
            share.addProperty("url", "http://web.app.example/user/" + id(user));
            share.addProperty("title", user.get("nickname").getAsString());
            share.add("desc", user.get("signature").isJsonNull() ? data.get("title") : user.get("signature"));
            share.add("thumbnail", user.get("head_pic"));
            data.add("share", share);
        }
        return data;
    }

    /** The user's home address, or null for an account that has none yet. */
    private Addresses.Place home(JsonObject user) {
        return user.has("address_id") ? server.addresses.find(user.get("address_id").getAsString()) : null;
    }

    /** The building (the estate's child) a place lies in. */
    private static Addresses.Place building(Addresses.Place place) {
        while (place.parent != null && place.parent.parent != null) {
            place = place.parent;
        }
        return place;
    }

    /** The neighbours of the same estate as the signed-in user, not the user; experts only if asked. */
    private List<JsonElement> estateNeighbors(JsonObject user, boolean experts) {
        List<JsonElement> rows = new ArrayList<>();
        Addresses.Place mine = home(user);
        for (int id = 1; server.users.byId(id) != null; id++) {
            JsonObject other = server.users.byId(id);
            Addresses.Place theirs = home(other);
            if (id != id(user) && mine != null && theirs != null && theirs.estate() == mine.estate()
                    && (!experts || other.get("tatsujin_status").getAsInt() == 3)) {
                rows.add(row(other, building(theirs).name));
            }
        }
        return rows;
    }

    /** A row of a neighbour list (follows, fans): described by the user's estate. */
    private JsonObject row(JsonObject user) {
        return row(user, user.has("community_name") ? user.get("community_name").getAsString() : "");
    }

    private JsonObject row(JsonObject user, String sectionKey) {
        JsonObject row = new JsonObject();
        row.add("id", user.get("user_id"));
        row.add("user_id", user.get("user_id"));
        // Accounts made by a WeChat sign-in have no telephone and no home of their own to show.
        row.addProperty("account_type", user.has("telephone") ? 0 : 1);
        row.add("head_pic", user.get("head_pic"));
        row.addProperty("is_tatsujin", user.get("tatsujin_status").getAsInt() == 3);
        row.add("multi_store_user", user.get("multi_store_user"));
        row.add("nickname", user.get("nickname"));
        int level = user.get("level").getAsInt();
        row.addProperty("title", ApiServer.Users.title(level));
        row.addProperty("level", level);
        row.addProperty("skill", user.get("label").isJsonNull() ? "" : user.get("label").getAsString().replace(",", " "));
        row.addProperty("section_key", sectionKey);
        return row;
    }

    /** One page of rows that are already shown as the answer gives them. */
    private static JsonObject paged(Call call, List<JsonElement> all) {
        return ApiServer.paged(call, all, row -> row);
    }

    /** The user's topics that are not deleted, newest first; module 0 is all of them. */
    private List<JsonElement> topicsOf(JsonObject user, int module) {
        List<JsonElement> owned = new ArrayList<>();
        JsonArray topics = server.community.topics;
        for (int i = topics.size() - 1; i >= 0; i--) {
            JsonObject topic = topics.get(i).getAsJsonObject();
            if (topic.get("owner_id").getAsInt() == id(user) && topic.get("status").getAsInt() == 1
                    && (module == 0 || topic.get("type_id").getAsInt() == module)) {
                owned.add(topic);
            }
        }
        return owned;
    }

    /** The topics the user signed up for and did not cancel, the latest sign-up first. */
    private List<JsonElement> joinedBy(JsonObject user) {
        List<JsonElement> joined = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        List<SignUps.Participation> all = new ArrayList<>();
        for (int id = 1; server.signUps.participation(id) != null; id++) {
            all.add(0, server.signUps.participation(id));
        }
        for (SignUps.Participation p : all) {
            if (p.of(user) && p.active() && p.topic.item.get("status").getAsInt() == 1 && seen.add(p.topic.id())) {
                joined.add(p.topic.item);
            }
        }
        return joined;
    }

    /** The likes on the user's topics: newest topic first, likers by id. */
    private List<JsonElement> likesOn(JsonObject user) {
        List<JsonElement> likes = new ArrayList<>();
        for (JsonElement element : topicsOf(user, 0)) {
            JsonObject topic = element.getAsJsonObject();
            Topics.Entry entry = server.topics.entry(topic.get("topic_id").getAsInt());
            for (int likerId : new TreeSet<>(entry.likers.keySet())) {
                JsonObject liker = server.users.byId(likerId);
                JsonObject like = new JsonObject();
                like.addProperty("like_id", entry.id() + "/" + likerId);
                like.addProperty("user_id", likerId);
                like.addProperty("account_type", liker.has("telephone") ? 0 : 1);
                like.add("user_type", liker.get("tatsujin_status"));
                like.add("multi_store_user", liker.get("multi_store_user"));
                like.add("head_pic", liker.get("head_pic"));
                like.addProperty("content", liker.get("nickname").getAsString() + " liked \u201c"
                        + topic.get("title").getAsString() + "\u201d");
                like.addProperty("time", entry.likers.get(likerId));
                likes.add(like);
            }
        }
        return likes;
    }

    /** The labels the picker lists: the preset ones and the user's own, those the user has marked selected. */
    private JsonArray labelsFor(JsonObject user) {
        Set<String> mine = new LinkedHashSet<>();
        if (!user.get("label").isJsonNull() && !user.get("label").getAsString().isEmpty()) {
            mine.addAll(List.of(user.get("label").getAsString().split(",")));
        }
        Set<String> all = new LinkedHashSet<>(labels);
        all.addAll(mine);
        JsonArray data = new JsonArray();
        for (String label : all) {
            JsonObject item = new JsonObject();
            item.addProperty("label", label);
            item.addProperty("selected", mine.contains(label));
            data.add(item);
        }
        return data;
    }

    /** The application page for the token's user: the form, or after a post, the page that reports success. */
    private ApiServer.Raw talentsPage(Call call) throws Failure {
        JsonObject user = call.user();
        String body;
        if (call.body.length > 0) {
            String label = call.param("label");
            user.addProperty("label", label);
            user.addProperty("tatsujin_status", 1);
            body = "<p>Your application has been sent.</p><script>bridge.applySuccess();</script>";
        } else {
            int status = user.get("tatsujin_status").getAsInt();
            body = status == 0
                    ? "<form method=\"post\"><input type=\"hidden\" name=\"label\" id=\"label\">"
                    + "<p id=\"labels\"></p><button type=\"button\" onclick=\"bridge.selectLabels(JSON.stringify("
                    + "document.getElementById('label').value ? document.getElementById('label').value.split(',') : []))\">"
                    + "Skills</button><textarea name=\"introduction\"></textarea><button>Apply</button></form>"
                    + "<script>function setLabels(l) { document.getElementById('label').value = l.join(',');"
                    + " document.getElementById('labels').textContent = l.join(' '); }</script>"
                    : status == 3 ? "<p>You are an expert.</p>" : "<p>Your application is being reviewed.</p>";
        }
        String html = "<!DOCTYPE html><html><head><title>Expert application</title></head><body><h1>"
                + user.get("nickname").getAsString() + "</h1>" + body + "</body></html>";
        return new ApiServer.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    void register(ApiServer server) {
        this.server = server;
        server.on("community/user/getUserDataByUserId", call -> profile(named(call), call.user()));
        // data: {} once the token's user follows (or no longer follows) user_id.
        server.on("community/user/addFocusUser", call -> {
            setFocus(call.user(), named(call), true);
            return new JsonObject();
        });
        server.on("community/user/deleteFocusUser", call -> {
            setFocus(call.user(), named(call), false);
            return new JsonObject();
        });
        // type focus: whom user_id follows; fans: who follows user_id. Paged rows (see row).
        server.on("community/user/getUsersList", call -> {
            call.user();
            JsonObject user = named(call);
            String type = call.param("type");
            List<JsonElement> rows = new ArrayList<>();
            if (type.equals("focus")) {
                for (int followed : follows.getOrDefault(id(user), Set.of())) {
                    rows.add(row(server.users.byId(followed)));
                }
            } else if (type.equals("fans")) {
                for (Map.Entry<Integer, Set<Integer>> entry : follows.entrySet()) {
                    if (entry.getValue().contains(id(user))) {
                        rows.add(row(server.users.byId(entry.getKey())));
                    }
                }
            } else {
                throw new Failure(400, "unknown type " + type);
            }
            return paged(call, rows);
        });
        server.on("community/user/getLikeList", call -> {
            call.user();
            return paged(call, likesOn(named(call)));
        });
        // The neighbour tabs: the estate's users and its experts (described by building), and the users of the
        // building that address_id lies in (described by their unit).
        server.on("community/user/getNeighborsByCommunity", call -> paged(call, estateNeighbors(call.user(), false)));
        server.on("user/listTatsujin", call -> paged(call, estateNeighbors(call.user(), true)));
        server.on("user/listNeighbors", call -> {
            JsonObject user = call.user();
            Addresses.Place place = server.addresses.find(call.param("address_id"));
            if (place == null) {
                throw new Failure(400, "Choose your address");
            }
            List<JsonElement> rows = new ArrayList<>();
            for (int id = 1; server.users.byId(id) != null; id++) {
                Addresses.Place theirs = home(server.users.byId(id));
                if (id != id(user) && theirs != null && building(theirs) == building(place)) {
                    rows.add(row(server.users.byId(id), theirs.name));
                }
            }
            return paged(call, rows);
        });
        // A user's topics (type_id: one module), and the topics a user joined, in the topic list's shape.
        server.on("community/user/getUserTopicListByCardStyle", call -> {
            call.user();
            return paged(call, topicsOf(named(call), Integer.parseInt(call.params.getOrDefault("type_id", "0"))));
        });
        server.on("community/user/getUserActivityListByCardStyle", call -> {
            call.user();
            return paged(call, joinedBy(named(call)));
        });
        // [{"label", "selected"}]
        server.on("community/user/getUserLabelList", call -> labelsFor(call.user()));
        server.onHostRaw(WEB_HOST, "webView/index/talents", this::talentsPage);
    }
}
