/*
 * Stand-in for the API server's topic endpoints: reading a topic (community/topic/id), liking, deleting, its
 * participants and places, and publishing (sharing rules, draft check, base64 picture upload, new and edit). Topics
 * live in Community's list (what community/topic/getTopicList answers); what was posted with them is kept here.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ApiServer.Call;
import standin.ApiServer.Failure;

public class Topics {
    static final String HOST = "api.community-app.example";
    /** The text community/topic/sharingRules shows before publishing. */
    public String sharingRules = "Income from shared topics is split between the publisher and the community.";

    /** One topic: its list entry (in Community.topics) and what was posted with it. */
    public static class Entry {
        public final JsonObject item;
        public final JsonObject posted = new JsonObject();
        /** Who liked the topic, and when. */
        final Map<Integer, String> likers = new HashMap<>();
        final JsonObject owner;
        String draftCode = "";
        /** A sharing lottery the operators attach ({"url", "award_text", "status"}), a vote page and its share text. */
        public JsonObject lottery;
        public int votingId;
        public String voteShare;
        public final Set<Integer> lotteryStarted = new HashSet<>();
        public final Set<Integer> lotteryShared = new HashSet<>();

        Entry(JsonObject item, JsonObject owner) {
            this.item = item;
            this.owner = owner;
        }

        public int id() {
            return item.get("topic_id").getAsInt();
        }

        public String text(String name, String otherwise) {
            return posted.has(name) ? posted.get(name).getAsString() : otherwise;
        }

        public int number(String name) {
            String value = text(name, "");
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        }

        public boolean ownedBy(JsonObject user) {
            return owner.get("user_id").getAsInt() == user.get("user_id").getAsInt();
        }
    }

    private final Map<Integer, Entry> entries = new LinkedHashMap<>();
    private final Set<Integer> rulesMarked = new HashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private ApiServer server;

    /** The topic with that id; one put straight into Community's list (e.g. by a test) is taken in here first. */
    public Entry entry(int topicId) {
        if (!entries.containsKey(topicId)) {
            for (JsonElement element : server.community.topics) {
                JsonObject item = element.getAsJsonObject();
                if (item.get("topic_id").getAsInt() == topicId) {
                    adopt(item);
                }
            }
        }
        return entries.get(topicId);
    }

    /** Keeps a topic of Community's list as if it had been posted with the fields it shows. */
    private void adopt(JsonObject item) {
        Entry entry = new Entry(item, server.users.byId(item.get("owner_id").getAsInt()));
        Map<String, String> params = new HashMap<>();
        params.put("name", item.get("title").getAsString());
        params.put("description", item.get("description").getAsString());
        params.put("module_id", item.get("type_id").getAsString());
        List<String> images = new ArrayList<>();
        item.getAsJsonArray("image").forEach(image -> images.add(image.getAsString()));
        params.put("images", String.join(",", images));
        for (String name : new String[]{"subdivision_type", "from_time", "to_time", "location", "fee", "original_price"}) {
            if (item.has(name) && !item.get(name).isJsonNull()) {
                params.put(name, item.get(name).getAsString());
            }
        }
        keep(entry, params);
    }

    private void keep(Entry entry, Map<String, String> params) {
        entries.put(entry.id(), entry);
        update(entry, params);
        server.on("community/topic/activityCommunities/" + entry.id(), call -> places(entry));
    }

    /** The topic a call's topic_id names; status 11 with its status when it was deleted. */
    Entry entry(Call call) throws Failure {
        Entry entry = entry(Integer.parseInt(call.param("topic_id")));
        if (entry == null) {
            throw new Failure(404, "No such topic");
        }
        if (entry.item.get("status").getAsInt() == 0) {
            JsonObject data = new JsonObject();
            data.addProperty("status", 0);
            throw new Failure(11, "The topic has been deleted", data);
        }
        return entry;
    }

    /** Publishes a topic as community/topic/new does (params as the editors post them) and returns it. */
    public Entry publish(JsonObject owner, Map<String, String> params) throws Failure {
        String name = params.getOrDefault("name", "");
        if (name.trim().isEmpty()) {
            throw new Failure(400, "The title is empty");
        }
        int module = Integer.parseInt(params.getOrDefault("module_id", "0"));
        Entry entry = new Entry(server.community.addTopic(owner, module, name, ""), owner);
        entry.draftCode = params.getOrDefault("draft_code", "");
        keep(entry, params);
        return entry;
    }

    /** Stores what the editor posted (an edit posts the whole topic again) and refreshes the list entry from it. */
    private void update(Entry entry, Map<String, String> params) {
        new ArrayList<>(entry.posted.keySet()).forEach(entry.posted::remove);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().matches("token|version|topic_id|draft_code|mark")) {
                entry.posted.addProperty(param.getKey(), param.getValue());
            }
        }
        JsonObject item = entry.item;
        item.addProperty("title", entry.text("name", ""));
        item.addProperty("description", sections(entry.text("description", "")).get(0).getAsString());
        item.add("image", imageUrls(entry));
        item.addProperty("subdivision_type", entry.number("subdivision_type"));
        for (String name : new String[]{"from_time", "to_time", "location", "original_price"}) {
            item.addProperty(name, entry.text(name, ""));
        }
        item.addProperty("fee", fee(entry).toPlainString());
        item.addProperty("type_id", entry.number("module_id"));
        for (JsonElement module : server.community.modules) {
            if (module.getAsJsonObject().get("id").getAsInt() == entry.number("module_id")) {
                item.add("module_name", module.getAsJsonObject().get("name"));
            }
        }
    }

    /** The pictures posted as "images" (comma separated URLs). */
    private static JsonArray postedImages(Entry entry) {
        JsonArray urls = new JsonArray();
        for (String url : entry.text("images", "").split(",")) {
            if (!url.isEmpty()) {
                urls.add(url);
            }
        }
        return urls;
    }

    /** All pictures of a topic: the posted ones and those written into its text as {{url}}. */
    private static JsonArray imageUrls(Entry entry) {
        JsonArray urls = postedImages(entry);
        for (JsonElement url : sections(entry.text("description", "")).get(1).getAsJsonArray()) {
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Splits an editor's text ("words{{picture url}}more words") into [plain text, picture urls, structured
     * items {"tag": 1 text | 2 picture, "content"}] as the detail and editors read them.
     */
    static JsonArray sections(String text) {
        StringBuilder plain = new StringBuilder();
        JsonArray pictures = new JsonArray();
        JsonArray items = new JsonArray();
        Matcher matcher = Pattern.compile("\\{\\{(.*?)\\}\\}").matcher(text);
        int from = 0;
        while (true) {
            boolean found = matcher.find();
            String words = text.substring(from, found ? matcher.start() : text.length());
            if (!words.isEmpty()) {
                plain.append(words);
                items.add(item(1, words));
            }
            if (!found) {
                break;
            }
            pictures.add(matcher.group(1));
            items.add(item(2, matcher.group(1)));
            from = matcher.end();
        }
        JsonArray result = new JsonArray();
        result.add(plain.toString());
        result.add(pictures);
        result.add(items);
        return result;
    }

    private static JsonObject item(int tag, String content) {
        JsonObject item = new JsonObject();
        item.addProperty("tag", tag);
        item.addProperty("content", content);
        return item;
    }

    /** The answer of community/topic/id for the viewer. */
    JsonObject detail(Entry entry, JsonObject viewer, boolean structured) {
        JsonObject item = entry.item;
        JsonObject data = new JsonObject();
        data.add("topic_id", item.get("topic_id"));
        data.add("type_id", item.get("type_id"));
        data.add("subdivision_type", item.get("subdivision_type"));
        data.add("status", item.get("status"));
        data.addProperty("name", entry.text("name", ""));
        JsonArray text = sections(entry.text("description", ""));
        // the posted pictures follow the text as picture items (display type "n" shows pictures only from these)
        for (JsonElement url : postedImages(entry)) {
            if (!text.get(1).getAsJsonArray().contains(url)) {
                text.get(2).getAsJsonArray().add(item(2, url.getAsString()));
            }
        }
        data.add("description", structured ? text.get(2) : text.get(0));
        data.add("images", postedImages(entry));
        data.addProperty("time_passed", item.get("update_time").getAsString());
        data.add("like_count", item.get("like_count"));
        data.addProperty("liked", entry.likers.containsKey(viewer.get("user_id").getAsInt()));
        boolean own = entry.ownedBy(viewer);
        data.addProperty("has_ownership", own);
        data.addProperty("can_edit", own);
        JsonObject forbidden = new JsonObject();
        forbidden.addProperty("reason", 0);
        forbidden.addProperty("edit_msg", "Only the publisher can edit this topic");
        forbidden.addProperty("del_msg", "Only the publisher can delete this topic");
        data.add("forbidden", forbidden);
        JsonObject owner = new JsonObject();
        owner.add("user_id", entry.owner.get("user_id"));
        owner.add("nickname", entry.owner.get("nickname"));
        owner.add("head_pic", entry.owner.get("head_pic"));
        owner.add("address", entry.owner.get("community_name"));
        owner.addProperty("is_tatsujin", entry.owner.get("tatsujin_status").getAsInt() == 3);
        owner.add("multi_store_user", entry.owner.get("multi_store_user"));
        owner.addProperty("focused", server.neighbors.follows(viewer, entry.owner));
        data.add("owner", owner);
        for (String name : new String[]{"from_time", "to_time", "location", "original_price", "cash_back_rule",
                "reveal_time", "sign_up_expire"}) {
            data.addProperty(name, entry.text(name, ""));
        }
        data.addProperty("fee", fee(entry).toPlainString());
        data.addProperty("display_type", "n");
        data.addProperty("max_sign_up", entry.number("max_sign_up"));
        data.addProperty("sign_up_limit", entry.number("sign_up_limit"));
        data.addProperty("user_sign_up_limit", server.signUps.left(entry, viewer));
        data.addProperty("member_count_requirement", entry.number("member_count_requirement"));
        JsonArray required = new JsonArray();
        for (String code : entry.text("require_fields", "").split(",")) {
            if (!code.isEmpty()) {
                required.add(Integer.parseInt(code.trim()));
            }
        }
        data.add("require_fields", required);
        data.addProperty("require_extra_info", false);
        data.addProperty("payment", payment(entry));
        data.add("goods", goods(entry));
        // sign-ups: how many, who, and the viewer's own
        SignUps signUps = server.signUps;
        data.addProperty("count_sign_up", signUps.memberCount(entry.id()));
        data.add("members", signUps.participants(entry.id()));
        List<JsonObject> mine = signUps.of(entry.id(), viewer);
        data.addProperty("sign_up", mine.isEmpty() ? 0 : 1);
        data.addProperty("participated_times", mine.size());
        data.addProperty("participate_id", mine.isEmpty() ? "" : mine.get(mine.size() - 1).get("participate_id").getAsString());
        data.addProperty("repeat_participate", "");
        int max = entry.number("max_sign_up");
        data.addProperty("sign_up_status", max > 0 && signUps.memberCount(entry.id()) >= max ? 2 : 1);
        // sign-up opens at from_time: 1 and the seconds left before it, 2 once it has begun
        long wait = secondsUntil(entry.text("from_time", ""));
        data.addProperty("sign_up_period", wait > 0 ? 1 : 2);
        data.addProperty("offset_from_time", Math.max(0, wait));
        Set<String> communities = new HashSet<>(signUps.communities(entry.id()));
        communities.add(entry.owner.get("community_name").getAsString());
        data.addProperty("is_multi_community", communities.size() > 1);
        if (entry.number("subdivision_type") >= 6) {
            JsonObject statusText = new JsonObject();
            statusText.addProperty("sign_up", "Join");
            statusText.addProperty("pay_title", "Join " + entry.text("name", ""));
            statusText.addProperty("pay_tips", "Who joins");
            data.add("status_text", statusText);
        }
        data.addProperty("voting_id", entry.votingId);
        data.add("volt_share", entry.voteShare == null ? JsonNull.INSTANCE : new JsonPrimitive(entry.voteShare));
        if (entry.lottery == null) {
            data.add("sharing_lottery", JsonNull.INSTANCE);
        } else {
            JsonObject lottery = entry.lottery.deepCopy();
            lottery.addProperty("count", entry.lotteryShared.size());
            data.add("sharing_lottery", lottery);
        }
        data.add("location_details", new JsonArray());
        data.add("activity_rule", new JsonArray());
        data.addProperty("cost_details", "");
        JsonObject share = new JsonObject();
        share.addProperty("title", entry.text("name", ""));
        share.addProperty("desc", sections(entry.text("description", "")).get(0).getAsString());
        share.addProperty("url", "http://web.app.example/topic/" + entry.id());
        JsonArray pictures = imageUrls(entry);
        share.addProperty("thumbnail", pictures.size() > 0 ? pictures.get(0).getAsString() : "");
        data.add("share", share);
        return data;
    }

    /** Seconds from now to a time as the editors post it ("yyyy-MM-dd HH:mm"); 0 for none. */
    static long secondsUntil(String time) {
        if (time.isEmpty()) {
            return 0;
        }
        try {
            return (new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(time).getTime() - System.currentTimeMillis()) / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a time: " + time);
        }
    }

    /** The fee per participant; none posted is free. */
    static BigDecimal fee(Entry entry) {
        String fee = entry.text("fee", "");
        return fee.isEmpty() ? BigDecimal.ZERO : new BigDecimal(fee);
    }

    /** Whether signing up costs money: a fee, or priced products. */
    boolean payment(Entry entry) {
        boolean priced = fee(entry).signum() > 0;
        for (JsonElement good : goods(entry)) {
            priced |= new BigDecimal(good.getAsJsonObject().get("price").getAsString()).signum() > 0;
        }
        return priced;
    }

    /** The products of a group buy: posted as [{"spec", "price", "original_price", "quantity"}], read as Goods. */
    JsonArray goods(Entry entry) {
        JsonArray goods = new JsonArray();
        if (!entry.text("goods", "").isEmpty()) {
            JsonArray posted = JsonParser.parseString(entry.text("goods", "")).getAsJsonArray();
            for (int i = 0; i < posted.size(); i++) {
                JsonObject product = posted.get(i).getAsJsonObject();
                JsonObject good = new JsonObject();
                good.addProperty("goods_id", i + 1);
                good.add("name", product.get("spec"));
                good.add("price", product.get("price"));
                good.add("original_price", product.get("original_price"));
                int stock = product.has("quantity") ? product.get("quantity").getAsInt() : 0;
                good.addProperty("stock", Math.max(0, stock - server.signUps.goodsSold(entry.id(), i + 1)));
                goods.add(good);
            }
        }
        return goods;
    }

    /** community/topic/activityCommunities/{id}: the owner's community and those of its participants, by letter. */
    private JsonObject places(Entry entry) {
        TreeMap<String, Set<String>> byLetter = new TreeMap<>();
        List<String> communities = new ArrayList<>();
        communities.add(entry.owner.get("community_name").getAsString());
        communities.addAll(server.signUps.communities(entry.id()));
        for (String community : communities) {
            byLetter.computeIfAbsent(community.substring(0, 1).toUpperCase(), letter -> new LinkedHashSet<>())
                    .add(community);
        }
        JsonArray results = new JsonArray();
        for (Map.Entry<String, Set<String>> group : byLetter.entrySet()) {
            JsonObject label = new JsonObject();
            label.addProperty("letter", group.getKey());
            JsonArray list = new JsonArray();
            for (String community : group.getValue()) {
                JsonObject address = new JsonObject();
                address.addProperty("address", community);
                list.add(address);
            }
            label.add("list", list);
            results.add(label);
        }
        return ApiServer.results(results);
    }

    /** The URLs of the pictures uploaded to vote pages, in order. */
    public final List<String> votePictures = new ArrayList<>();

    /** Keeps an uploaded picture and serves it back at the URL it returns. */
    private String store(String path, String type, byte[] bytes) {
        String url = "http://" + HOST + "/" + path;
        images.put(url, bytes);
        server.onHostRaw(HOST, path, get -> new ApiServer.Raw(type, bytes));
        return url;
    }

    /** A multipart part as text, or null where the body has none of that name. */
    static String text(Map<String, byte[]> parts, String name) {
        byte[] bytes = parts.get(name);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name (the boundary is its first line). */
    static Map<String, byte[]> multipart(byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf("\r\n");
        if (lineEnd < 0) {
            return parts;
        }
        String boundary = text.substring(0, lineEnd);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String data = part.substring(headersEnd + 4);
            data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
            parts.put(name.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** The bytes of a picture uploaded through community/topic/uploadBase64Image, by its URL. */
    public byte[] image(String url) {
        return images.get(url);
    }

    void register(ApiServer server) {
        this.server = server;
        // reading and acting on a topic
        server.on("community/topic/id", call -> detail(entry(call), call.user(),
                "1".equals(call.params.get("structured_text"))));
        server.on("community/topic/like", call -> like(call, true));
        server.on("community/topic/dislike", call -> like(call, false));
        server.on("community/topic/delete", call -> {
            JsonObject user = call.user();
            Entry entry = entry(call);
            if (!entry.ownedBy(user)) {
                throw new Failure(9, "Only the publisher can delete this topic");
            }
            entry.item.addProperty("status", 0);
            server.community.topics.remove(entry.item);
            return new JsonObject();
        });
        server.on("community/user/getSignUpUserList", call -> {
            call.user();
            Entry entry = entry(call);
            JsonObject data = new JsonObject();
            data.add("results", server.signUps.participants(entry.id()));
            data.add("multi_results", server.signUps.participantsByCommunity(entry.id()));
            return data;
        });
        // the sharing lottery: who began and who finished sharing a topic
        server.on("lottery/startShareFor", call -> {
            JsonObject user = call.user();
            entry(call).lotteryStarted.add(user.get("user_id").getAsInt());
            return new JsonObject();
        });
        server.on("lottery/finishShareFor", call -> {
            int user = call.user().get("user_id").getAsInt();
            Entry entry = entry(call);
            if (!entry.lotteryStarted.contains(user)) {
                throw new Failure(400, "Sharing was not started");
            }
            entry.lotteryShared.add(user);
            JsonObject data = new JsonObject();
            data.addProperty("count", entry.lotteryShared.size());
            return data;
        });
        // a vote page's pictures, posted as multipart/form-data (page_id, token, image)
        server.on("voting/upload", call -> {
            Map<String, byte[]> parts = multipart(call.body);
            JsonObject user = server.users.signedIn(text(parts, "token"));
            if (!parts.containsKey("image") || !parts.containsKey("page_id")) {
                throw new Failure(400, "missing image");
            }
            String pageId = text(parts, "page_id");
            String url = store("voting/" + pageId + "/" + (votePictures.size() + 1) + ".jpeg", "image/jpeg", parts.get("image"));
            votePictures.add(url);
            JsonArray results = new JsonArray();
            results.add(url);
            return ApiServer.results(results);
        });
        // publishing
        server.on("community/topic/sharingRules", call -> {
            if (rulesMarked.contains(call.user().get("user_id").getAsInt())) {
                throw new Failure(201, "Rules already read");
            }
            JsonObject results = new JsonObject();
            results.addProperty("rules", sharingRules);
            return ApiServer.results(results);
        });
        server.on("community/topic/userSharingRulesMark", call -> {
            JsonObject user = call.user();
            if ("1".equals(call.params.get("mark"))) {
                rulesMarked.add(user.get("user_id").getAsInt());
            }
            return new JsonObject();
        });
        server.on("community/topic/checkDraft", call -> {
            JsonObject user = call.user();
            String draftCode = call.param("draft_code");
            for (Entry entry : entries.values()) {
                if (entry.ownedBy(user) && draftCode.equals(entry.draftCode) && entry.item.get("status").getAsInt() != 0) {
                    JsonObject data = new JsonObject();
                    data.addProperty("topic_id", entry.id());
                    throw new Failure(12, "This draft has been published already. Update that topic?", data);
                }
            }
            return new JsonObject();
        });
        server.on("community/topic/uploadBase64Image", call -> {
            call.user();
            // "images" is "<type>;<base64 bytes>", e.g. "jpeg;/9j/4AAQ.."
            String[] image = call.param("images").split(";", 2);
            if (image.length < 2) {
                throw new Failure(400, "images is not type;base64");
            }
            String url = store("uploads/" + (images.size() + 1) + "." + image[0], "image/" + image[0],
                    Base64.getMimeDecoder().decode(image[1]));
            JsonArray results = new JsonArray();
            results.add(url);
            return ApiServer.results(results);
        });
        server.on("community/topic/new", call -> {
            JsonObject data = new JsonObject();
            data.addProperty("topic_id", publish(call.user(), call.params).id());
            return data;
        });
        server.on("community/topic/edit", call -> {
            JsonObject user = call.user();
            Entry entry = entry(call);
            if (!entry.ownedBy(user)) {
                throw new Failure(9, "Only the publisher can edit this topic");
            }
            if (call.params.getOrDefault("name", "").trim().isEmpty()) {
                throw new Failure(400, "The title is empty");
            }
            update(entry, call.params);
            entry.item.addProperty("update_time", ApiServer.now());
            JsonObject data = new JsonObject();
            data.addProperty("topic_id", entry.id());
            return data;
        });
    }

    private JsonObject like(Call call, boolean like) throws Failure {
        int user = call.user().get("user_id").getAsInt();
        Entry entry = entry(call);
        if (like ? entry.likers.putIfAbsent(user, ApiServer.now()) == null : entry.likers.remove(user) != null) {
            entry.item.addProperty("like_count", entry.likers.size());
        }
        JsonObject data = new JsonObject();
        data.addProperty("like_count", entry.likers.size());
        return data;
    }
}
