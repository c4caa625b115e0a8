/*
 * Stand-in for the API server's sign-up endpoints: frequent contacts, free and paid sign-up (with the Alipay / WeChat
 * Pay order and its query, which answers unpaid unless markPaid was called), the receipt, withdrawal, and the user's
 * participations. Sign-ups count toward their topic (Topics reads them for community/topic/id).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.ApiServer.Call;
import standin.ApiServer.Failure;

public class SignUps {
    /** One sign-up. state: "joined", "occupied" (a paid sign-up waiting for its payment) or "cancelled". */
    public static class Participation {
        public final int id;
        public final Topics.Entry topic;
        public final JsonObject user;
        public final int memberCount;
        public final JsonArray members;
        public final JsonArray goods;
        public final BigDecimal totalFee;
        public final String time;
        public String state;
        boolean paid;

        Participation(int id, Topics.Entry topic, JsonObject user, int memberCount, JsonArray members, JsonArray goods,
                      BigDecimal totalFee, String state) {
            this.id = id;
            this.topic = topic;
            this.user = user;
            this.memberCount = memberCount;
            this.members = members;
            this.goods = goods;
            this.totalFee = totalFee;
            this.state = state;
            this.time = ApiServer.now();
        }

        boolean active() {
            return !"cancelled".equals(state);
        }

        boolean of(JsonObject someone) {
            return user.get("user_id").getAsInt() == someone.get("user_id").getAsInt();
        }
    }

    private final Map<Integer, Participation> participations = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> contacts = new LinkedHashMap<>();
    private ApiServer server;
    private int nextContactId = 1;

    public Participation participation(int id) {
        return participations.get(id);
    }

    /** What a test's own payment does: the order counts as paid from the next paymentOrderQuery on. */
    public void markPaid(int participateId) {
        participations.get(participateId).paid = true;
    }

    /** Saves a contact for the user as frequentContact/index lists it (name, tel, identity_card, address_id, ..). */
    public JsonObject addContact(JsonObject user, JsonObject contact) {
        JsonArray list = contacts.computeIfAbsent(user.get("user_id").getAsInt(), id -> new JsonArray());
        for (JsonElement saved : list) {
            JsonObject copy = saved.getAsJsonObject().deepCopy();
            copy.remove("contact_id");
            if (copy.equals(contact)) {
                return saved.getAsJsonObject();
            }
        }
        JsonObject saved = contact.deepCopy();
        saved.addProperty("contact_id", nextContactId++);
        list.add(saved);
        return saved;
    }

    // what Topics reads for a topic

    int memberCount(int topicId) {
        int count = 0;
        for (Participation p : participations.values()) {
            if (p.topic.id() == topicId && p.active()) {
                count += p.memberCount;
            }
        }
        return count;
    }

    /** The user's sign-ups for a topic that went through (not waiting for payment, not withdrawn). */
    List<JsonObject> of(int topicId, JsonObject user) {
        List<JsonObject> mine = new ArrayList<>();
        for (Participation p : participations.values()) {
            if (p.topic.id() == topicId && p.of(user) && "joined".equals(p.state)) {
                JsonObject item = new JsonObject();
                item.addProperty("participate_id", p.id);
                mine.add(item);
            }
        }
        return mine;
    }

    int goodsSold(int topicId, int goodsId) {
        int sold = 0;
        for (Participation p : participations.values()) {
            if (p.topic.id() == topicId && p.active()) {
                for (JsonElement line : p.goods) {
                    if (line.getAsJsonObject().get("goods_id").getAsInt() == goodsId) {
                        sold += line.getAsJsonObject().get("quantity").getAsInt();
                    }
                }
            }
        }
        return sold;
    }

    /** The participants of a topic as Participant reads them, one per user with their member count. */
    JsonArray participants(int topicId) {
        return participants(topicId, null);
    }

    private JsonArray participants(int topicId, String community) {
        Map<Integer, JsonObject> byUser = new LinkedHashMap<>();
        for (Participation p : participations.values()) {
            if (p.topic.id() != topicId || !p.active()
                    || community != null && !community.equals(p.user.get("community_name").getAsString())) {
                continue;
            }
            JsonObject participant = byUser.computeIfAbsent(p.user.get("user_id").getAsInt(), id -> {
                JsonObject item = new JsonObject();
                item.addProperty("user_id", id);
                item.addProperty("account_type", 0);
                item.add("nickname", p.user.get("nickname"));
                item.add("head_pic", p.user.get("head_pic"));
                item.addProperty("quantity", 0);
                return item;
            });
            participant.addProperty("quantity", participant.get("quantity").getAsInt() + p.memberCount);
        }
        JsonArray list = new JsonArray();
        byUser.values().forEach(list::add);
        return list;
    }

    List<String> communities(int topicId) {
        Set<String> communities = new LinkedHashSet<>();
        for (Participation p : participations.values()) {
            if (p.topic.id() == topicId && p.active()) {
                communities.add(p.user.get("community_name").getAsString());
            }
        }
        return new ArrayList<>(communities);
    }

    /** multi_results: the participants by community when they come from more than one, else null. */
    JsonElement participantsByCommunity(int topicId) {
        List<String> names = communities(topicId);
        if (names.size() < 2) {
            return JsonNull.INSTANCE;
        }
        JsonArray communities = new JsonArray();
        for (String name : names) {
            JsonObject community = new JsonObject();
            community.addProperty("community", name);
            JsonArray users = participants(topicId, name);
            int total = 0;
            for (JsonElement user : users) {
                total += user.getAsJsonObject().get("quantity").getAsInt();
            }
            community.addProperty("total", total);
            community.add("users", users);
            communities.add(community);
        }
        JsonObject estate = new JsonObject();
        estate.add("communities", communities);
        JsonArray estates = new JsonArray();
        estates.add(estate);
        return estates;
    }

    /** How many more the user may sign up for the topic under its per-user limit; 0 where it has none. */
    int left(Topics.Entry topic, JsonObject user) {
        int limit = topic.number("sign_up_limit");
        for (Participation p : participations.values()) {
            if (p.topic == topic && p.of(user) && p.active()) {
                limit -= p.memberCount;
            }
        }
        return Math.max(0, limit);
    }

    // the endpoints

    /** community/topic/signUp and signUpPaymentTopic: checks as the app expects them, then records the sign-up. */
    private JsonObject signUp(Call call, boolean payment) throws Failure {
        JsonObject user = call.user();
        Topics.Entry topic = server.topics.entry(call);
        if (server.topics.payment(topic) != payment) {
            throw new Failure(400, payment ? "This topic is free" : "This topic needs payment");
        }
        int memberCount = Integer.parseInt(call.param("member_count"));
        JsonArray members = call.params.containsKey("members")
                ? JsonParser.parseString(call.params.get("members")).getAsJsonArray() : new JsonArray();
        String[] fieldNames = {null, "real_name", "telephone", "identity_no", "address_id"};
        for (String code : topic.text("require_fields", "").split(",")) {
            if (code.isEmpty()) {
                continue;
            }
            if (members.size() == 0) {
                throw new Failure(400, "Participant information is required");
            }
            for (JsonElement member : members) {
                JsonElement value = member.getAsJsonObject().get(fieldNames[Integer.parseInt(code.trim())]);
                if (value == null || value.getAsString().isEmpty()) {
                    throw new Failure(400, "Participant information is required");
                }
            }
        }
        int max = topic.number("max_sign_up");
        if (max > 0 && memberCount(topic.id()) + memberCount > max) {
            throw new Failure(2, "No places left");
        }
        int left = left(topic, user);
        if (topic.number("sign_up_limit") > 0 && memberCount > left) {
            JsonObject data = new JsonObject();
            data.addProperty("user_sign_up_limit", left);
            throw new Failure(12, "You can sign up " + left + " more at most", data);
        }
        JsonArray goods = call.params.containsKey("goods")
                ? JsonParser.parseString(call.params.get("goods")).getAsJsonArray() : new JsonArray();
        BigDecimal total = Topics.fee(topic).multiply(new BigDecimal(memberCount));
        if (goods.size() > 0) {
            JsonArray stock = server.topics.goods(topic);
            JsonArray soldOut = new JsonArray();
            total = BigDecimal.ZERO;
            for (JsonElement line : goods) {
                JsonObject product = stock.get(line.getAsJsonObject().get("goods_id").getAsInt() - 1).getAsJsonObject();
                int quantity = line.getAsJsonObject().get("quantity").getAsInt();
                if (quantity > product.get("stock").getAsInt()) {
                    JsonObject result = new JsonObject();
                    result.add("goods_id", product.get("goods_id"));
                    result.addProperty("residual_quantity", product.get("stock").getAsInt());
                    soldOut.add(result);
                }
                total = total.add(new BigDecimal(product.get("price").getAsString()).multiply(new BigDecimal(quantity)));
            }
            if (soldOut.size() > 0) {
                throw new Failure(8, "Not enough left", ApiServer.results(soldOut));
            }
        }
        Participation participation = new Participation(participations.size() + 1, topic, user, memberCount, members,
                goods, total, payment ? "occupied" : "joined");
        participations.put(participation.id, participation);
        for (JsonElement member : members) {
            JsonObject posted = member.getAsJsonObject();
            JsonObject contact = new JsonObject();
            // a saved contact has every column; what was not asked is empty
            for (String name : new String[]{"name", "tel", "identity_card", "address", "address_id", "address_full_name", "room"}) {
                contact.addProperty(name, "");
            }
            copy(posted, "real_name", contact, "name");
            copy(posted, "telephone", contact, "tel");
            copy(posted, "identity_no", contact, "identity_card");
            copy(posted, "address_full_name", contact, "address");
            copy(posted, "address_id", contact, "address_id");
            copy(posted, "address_full_name", contact, "address_full_name");
            copy(posted, "room", contact, "room");
            addContact(user, contact);
        }
        topic.item.addProperty("sign_up_count", memberCount(topic.id()));
        JsonObject data = new JsonObject();
        data.addProperty("participate_id", participation.id);
        return data;
    }

    private static void copy(JsonObject from, String name, JsonObject to, String as) {
        if (from.has(name)) {
            to.add(as, from.get(name));
        }
    }

    /** The participation a call's participate_id names, which must be the caller's. */
    private Participation mine(Call call) throws Failure {
        JsonObject user = call.user();
        Participation participation = participations.get(Integer.parseInt(call.param("participate_id")));
        if (participation == null || !participation.of(user)) {
            throw new Failure(404, "No such sign-up");
        }
        return participation;
    }

    /** A participant as the receipt reads it (name, telephone, identity_no, address; null when not asked). */
    private static JsonObject receiptMember(JsonObject posted) {
        JsonObject member = new JsonObject();
        member.add("name", posted.has("real_name") ? posted.get("real_name") : JsonNull.INSTANCE);
        member.add("telephone", posted.has("telephone") ? posted.get("telephone") : JsonNull.INSTANCE);
        member.add("identity_no", posted.has("identity_no") ? posted.get("identity_no") : JsonNull.INSTANCE);
        member.add("address", posted.has("address_full_name") ? new JsonPrimitive(
                posted.get("address_full_name").getAsString() + (posted.has("room") ? " " + posted.get("room").getAsString() : ""))
                : JsonNull.INSTANCE);
        return member;
    }

    /** The goods lines of a sign-up as Goods reads them (goods_id, name, fee, quantity). */
    private JsonArray goodsLines(Participation p) {
        JsonArray stock = server.topics.goods(p.topic);
        JsonArray lines = new JsonArray();
        for (JsonElement posted : p.goods) {
            JsonObject product = stock.get(posted.getAsJsonObject().get("goods_id").getAsInt() - 1).getAsJsonObject();
            int quantity = posted.getAsJsonObject().get("quantity").getAsInt();
            JsonObject line = new JsonObject();
            line.add("goods_id", product.get("goods_id"));
            line.add("name", product.get("name"));
            line.add("price", product.get("price"));
            line.addProperty("fee", new BigDecimal(product.get("price").getAsString()).multiply(new BigDecimal(quantity))
                    .toPlainString());
            line.addProperty("quantity", quantity);
            lines.add(line);
        }
        return lines;
    }

    private static JsonObject statusText() {
        JsonObject text = new JsonObject();
        text.addProperty("success", "Signed up");
        text.addProperty("price", "Price");
        text.addProperty("goods_name", "Goods");
        return text;
    }

    /** community/topic/signUpInfo: the receipt. */
    private JsonObject receipt(Participation p) {
        Topics.Entry topic = p.topic;
        JsonObject results = new JsonObject();
        if (topic.number("subdivision_type") >= 6) {
            results.add("status_text", statusText());
        }
        results.add("cashback", JsonNull.INSTANCE);
        JsonObject info = new JsonObject();
        info.addProperty("topic_id", topic.id());
        info.add("title", topic.item.get("title"));
        info.add("description", topic.item.get("description"));
        info.add("image", topic.item.get("image"));
        for (String name : new String[]{"from_time", "to_time", "location", "fee", "original_price"}) {
            info.add(name, topic.item.get(name));
        }
        info.addProperty("sign_up_count", memberCount(topic.id()));
        info.add("owner_id", topic.item.get("owner_id"));
        info.add("head_pic", topic.item.get("head_pic"));
        info.add("nickname", topic.item.get("nickname"));
        results.add("topic_info", info);
        JsonObject signUp = new JsonObject();
        signUp.addProperty("total_fee", p.totalFee.toPlainString());
        signUp.addProperty("member_count", p.memberCount);
        signUp.addProperty("avg_price", p.memberCount == 0 ? "0"
                : p.totalFee.divide(new BigDecimal(p.memberCount), 2, RoundingMode.HALF_UP).toPlainString());
        signUp.add("goods", goodsLines(p));
        JsonArray members = new JsonArray();
        for (JsonElement member : p.members) {
            members.add(receiptMember(member.getAsJsonObject()));
        }
        signUp.add("members", members);
        results.add("sign_up_info", signUp);
        // a paid sign-up is withdrawn through customer service (refunds); a free one by the user
        results.addProperty("cancel_status", "joined".equals(p.state) && p.totalFee.signum() == 0);
        // whether the user follows the host, and (the follow box's start) whether the host follows the user
        results.addProperty("focus_status", server.neighbors.follows(p.user, topic.owner));
        results.addProperty("sign_status", server.neighbors.follows(topic.owner, p.user));
        return ApiServer.results(results);
    }

    void register(ApiServer server) {
        this.server = server;
        server.on("community/frequentContact/index", call -> {
            return ApiServer.results(contacts.getOrDefault(call.user().get("user_id").getAsInt(), new JsonArray()));
        });
        server.on("community/topic/signUp", call -> signUp(call, false));
        server.on("community/topic/signUpPaymentTopic", call -> signUp(call, true));
        // payment: the order the SDKs get, and its state
        server.on("community/topic/paySign", call -> {
            Participation p = mine(call);
            // The order string in this stub has no sign or sign_type field. A real Alipay
            // app-payment order string carries a signature over its parameters, and the Alipay SDK
            // needs it to start a payment.
            return new JsonPrimitive("partner=\"standin\"&out_trade_no=\"P" + p.id + "\"&subject=\""
                    + p.topic.item.get("title").getAsString() + "\"&total_fee=\"" + p.totalFee.toPlainString() + "\"");
        });
        server.on("community/topic/wechatSign", call -> {
            Participation p = mine(call);
            JsonObject data = new JsonObject();
            data.addProperty("appid", "wx-standin");
            data.addProperty("partnerid", "standin");
            data.addProperty("prepayid", "P" + p.id);
            data.addProperty("package", "Sign=WXPay");
            // The nonce here comes from the participation id, so the same sign-up always gets the
            // same noncestr. WeChat Pay expects a random string for each request.
            data.addProperty("noncestr", Integer.toHexString(p.id * 7919));
            data.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            // The sign here is the hex of a Java String hashCode over the prepay id and fee.
            // WeChat Pay defines the sign as a digest, MD5 or HMAC-SHA256, of the sorted request
            // parameters and the merchant key.
            data.addProperty("sign", Integer.toHexString(("P" + p.id + p.totalFee).hashCode()));
            return data;
        });
        server.on("community/topic/paymentOrderQuery", call -> {
            Participation p = mine(call);
            if (p.paid && "occupied".equals(p.state)) {
                p.state = "joined";
            }
            JsonObject data = new JsonObject();
            data.addProperty("trade_state", p.paid ? 1 : 0);
            return data;
        });
        server.on("community/topic/cancelOccupied", call -> {
            Participation p = mine(call);
            if ("occupied".equals(p.state)) {
                p.state = "cancelled";
                p.topic.item.addProperty("sign_up_count", memberCount(p.topic.id()));
            }
            return new JsonObject();
        });
        // receipt and withdrawal
        server.on("community/topic/signUpInfo", call -> receipt(mine(call)));
        server.on("community/topic/cancel", call -> {
            Participation p = mine(call);
            if (!p.active()) {
                throw new Failure(4, "Already withdrawn");
            }
            if (!"joined".equals(p.state) || p.totalFee.signum() != 0) {
                throw new Failure(400, "Please contact customer service to withdraw");
            }
            p.state = "cancelled";
            p.topic.item.addProperty("sign_up_count", memberCount(p.topic.id()));
            return new JsonObject();
        });
        // the user's participations: for one topic, and all of them page by page
        server.on("community/user/getParticipatedInfo", call -> {
            JsonObject user = call.user();
            int topicId = Integer.parseInt(call.param("topic_id"));
            JsonArray results = new JsonArray();
            for (Participation p : participations.values()) {
                if (p.topic.id() == topicId && p.of(user) && "joined".equals(p.state)) {
                    JsonObject detail = new JsonObject();
                    detail.addProperty("participate_id", p.id);
                    JsonArray members = new JsonArray();
                    for (JsonElement posted : p.members) {
                        JsonObject member = new JsonObject();
                        copy(posted.getAsJsonObject(), "real_name", member, "name");
                        copy(posted.getAsJsonObject(), "telephone", member, "tel");
                        copy(posted.getAsJsonObject(), "identity_no", member, "identity_card");
                        copy(posted.getAsJsonObject(), "address_full_name", member, "address");
                        members.add(member);
                    }
                    detail.add("members", members);
                    detail.addProperty("member_count", p.memberCount);
                    detail.addProperty("participate_time", p.time);
                    detail.addProperty("subdivision_type", p.topic.number("subdivision_type"));
                    detail.add("goods", goodsLines(p));
                    results.add(detail);
                }
            }
            return ApiServer.results(results);
        });
        server.on("community/user/getUserActivityOrderList", call -> {
            JsonObject user = call.user();
            List<Participation> mine = new ArrayList<>();
            for (Participation p : participations.values()) {
                if (p.of(user) && "joined".equals(p.state)) {
                    mine.add(0, p);
                }
            }
            return ApiServer.paged(call, mine, p -> {
                JsonObject item = new JsonObject();
                item.addProperty("participate_id", p.id);
                item.add("title", p.topic.item.get("title"));
                item.addProperty("participate_time", p.time);
                for (String name : new String[]{"from_time", "to_time", "fee", "location", "sign_up_count"}) {
                    item.add(name, p.topic.item.get(name));
                }
                item.addProperty("total_fee", p.totalFee.toPlainString());
                JsonArray images = p.topic.item.getAsJsonArray("image");
                item.addProperty("image", images.size() > 0 ? images.get(0).getAsString() : "");
                item.add("goods", goodsLines(p));
                item.addProperty("subdivision_type", p.topic.number("subdivision_type"));
                item.add("status_text", statusText());
                return item;
            });
        });
    }
}
