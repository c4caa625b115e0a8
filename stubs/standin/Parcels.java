/*
 * Part of the API server stand-in (see ApiServer): parcel collection, collection agents, experience levels and the
 * heart store. An agent (account status 2) collects a neighbour's parcels at the gate (collect, as the courier's hand-
 * over would record it); the neighbour sees them in user/fetchingInQueue and takes them (user/fetchPackage, with a
 * heart for the agent); both see them in their history once taken. Experience comes from the account-page tasks
 * (type "1" complete the profile, type "2" become an agent), each awarded once, and sets the level (LEVELS).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import standin.ApiServer.Call;
import standin.ApiServer.Failure;

public class Parcels {
    /** The experience that reaches levels 1 to 5. */
    public static final int[] LEVELS = {10, 50, 150, 400, 1000};
    /** The account-page tasks: type, title, experience. */
    static final Object[][] TASKS = {{"1", "Complete your profile", 5}, {"2", "Become a collection agent", 10}};
    static final String STORE_HOST = "app.example";

    /** Parcels an agent collected for a neighbour; taken once the neighbour has them. */
    public static class Parcel {
        public final int id;
        public final JsonObject agent;
        public final JsonObject owner;
        public final int quantity;
        public final String collectedTime;
        public String takenTime;
        /** Taken through the owner's own user/fetchPackage; one taken otherwise was taken automatically. */
        boolean fetched;
        public boolean heart;

        Parcel(int id, JsonObject agent, JsonObject owner, int quantity) {
            this.id = id;
            this.agent = agent;
            this.owner = owner;
            this.quantity = quantity;
            this.collectedTime = ApiServer.now();
        }

        public boolean taken() {
            return takenTime != null;
        }
    }

    private final Map<Integer, Parcel> parcels = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> settings = new HashMap<>();
    private final Map<Integer, Set<String>> tasksDone = new HashMap<>();
    private int nextId = 1;
    private ApiServer server;

    public Parcel parcel(int id) {
        return parcels.get(id);
    }

    /** Records that the agent collected quantity parcels for the owner; the agent must be an agent. */
    public synchronized Parcel collect(JsonObject agent, JsonObject owner, int quantity) {
        if (agent.get("status").getAsInt() != 2) {
            throw new IllegalStateException(agent.get("nickname").getAsString() + " is no collection agent");
        }
        Parcel parcel = new Parcel(nextId++, agent, owner, quantity);
        parcels.put(parcel.id, parcel);
        return parcel;
    }

    /** The user's collection settings as user/getFetchingSetting answers them (stored, or all ways in order). */
    public synchronized JsonObject setting(JsonObject user) {
        return settings.computeIfAbsent(id(user), id -> {
            JsonObject setting = new JsonObject();
            JsonArray ordering = new JsonArray();
            ordering.add(1);
            ordering.add(2);
            ordering.add(3);
            setting.add("ordering", ordering);
            for (String name : new String[]{"fetching_time", "designate_neighbor", "reject_neighbor"}) {
                setting.add(name, new JsonArray());
            }
            return setting;
        });
    }

    /** Awards the task's experience the first time it is done; returns what was awarded. */
    public synchronized int award(JsonObject user, String type) {
        if (!tasksDone.computeIfAbsent(id(user), id -> new HashSet<>()).add(type)) {
            return 0;
        }
        int experience = 0;
        for (Object[] task : TASKS) {
            if (task[0].equals(type)) {
                experience = (Integer) task[2];
            }
        }
        int total = user.get("experience").getAsInt() + experience;
        user.addProperty("experience", total);
        int level = 0;
        while (level < LEVELS.length && LEVELS[level] <= total) {
            level++;
        }
        user.addProperty("level", level);
        return experience;
    }

    private static int id(JsonObject user) {
        return user.get("user_id").getAsInt();
    }

    /** A card: the other party's name, avatar, level and address with the parcel's own fields. */
    private JsonObject card(Parcel parcel, JsonObject other) {
        JsonObject card = new JsonObject();
        card.addProperty("fetching_id", String.valueOf(parcel.id));
        card.addProperty("user_id", id(other));
        card.addProperty("neighbor_id", String.valueOf(id(other)));
        card.addProperty("home_mark", server.pings.atHome(other) ? 1 : 0);
        card.addProperty("nickname", other.get("nickname").getAsString());
        card.addProperty("head_pic", other.get("head_pic").getAsString());
        int level = other.get("level").getAsInt();
        card.addProperty("title", ApiServer.Users.title(level));
        card.addProperty("level", level);
        card.addProperty("collect_quantity", parcel.quantity);
        int history = 0;
        for (Parcel p : parcels.values()) {
            if (p.taken() && id(p.agent) == id(parcel.agent)) {
                history += p.quantity;
            }
        }
        card.addProperty("history_collect_quantity", history);
        card.addProperty("address", (other.get("full_name").getAsString() + " " + other.get("room_number").getAsString()).trim());
        card.addProperty("collected_time", parcel.collectedTime);
        if (parcel.taken()) {
            card.addProperty("taken_time", parcel.takenTime);
        }
        card.addProperty("auto_take", parcel.taken() && !parcel.fetched ? 1 : 0);
        card.addProperty("status", parcel.taken() ? 2 : 1);
        return card;
    }

    /** One page, newest first, of the parcels that pass, each shown with the other party (agent or owner). */
    private JsonObject list(Call call, Predicate<Parcel> which, boolean showAgent) {
        List<Parcel> matching = new ArrayList<>();
        for (Parcel parcel : parcels.values()) {
            if (which.test(parcel)) {
                matching.add(0, parcel);
            }
        }
        return ApiServer.paged(call, matching, parcel -> card(parcel, showAgent ? parcel.agent : parcel.owner));
    }

    private static JsonArray jsonArray(Call call, String name) throws Failure {
        JsonElement parsed = JsonParser.parseString(call.param(name));
        if (!parsed.isJsonArray()) {
            throw new Failure(400, name + " is no list");
        }
        return parsed.getAsJsonArray();
    }

    void register(ApiServer server) {
        this.server = server;
        // My parcels: those I collected as an agent that their owners have not taken yet, shown with the owner.
        server.on("user/myFetching", call -> {
            JsonObject me = call.user();
            return list(call, p -> !p.taken() && id(p.agent) == id(me), false);
        });
        // Parcels agents collected for me, waiting to be taken, shown with the agent.
        server.on("user/fetchingInQueue", call -> {
            JsonObject me = call.user();
            return list(call, p -> !p.taken() && id(p.owner) == id(me), true);
        });
        // Parcels collected for me that I took, with the agent; and those I collected that were taken, with the owner.
        server.on("user/historicalFetching", call -> {
            JsonObject me = call.user();
            return list(call, p -> p.taken() && id(p.owner) == id(me), true);
        });
        server.on("user/myHistoricalFetching", call -> {
            JsonObject me = call.user();
            return list(call, p -> p.taken() && id(p.agent) == id(me), false);
        });
        // The owner takes a parcel (heart=1 thanks the agent with a heart); status 4 when it was taken already.
        server.on("user/fetchPackage", call -> {
            JsonObject me = call.user();
            Parcel parcel = parcels.get(Integer.parseInt(call.param("fetching_id")));
            if (parcel == null || id(parcel.owner) != id(me)) {
                throw new Failure(400, "No such parcel of yours");
            }
            if (parcel.taken()) {
                throw new Failure(4, "This parcel has been taken already");
            }
            parcel.takenTime = ApiServer.now();
            parcel.fetched = true;
            if ("1".equals(call.params.get("heart"))) {
                parcel.heart = true;
                parcel.agent.addProperty("heart", parcel.agent.get("heart").getAsInt() + 1);
            }
            return new JsonObject();
        });
        server.on("user/getFetchingSetting", call -> setting(call.user()));
        // Stores the four lists the app posts as JSON-array strings; ordering holds distinct ways 1 to 3.
        server.on("user/setFetchingSetting", call -> {
            JsonObject user = call.user();
            JsonArray ordering = jsonArray(call, "ordering");
            Set<Integer> ways = new HashSet<>();
            for (JsonElement way : ordering) {
                if (way.getAsInt() < 1 || way.getAsInt() > 3 || !ways.add(way.getAsInt())) {
                    throw new Failure(400, "Wrong delivery ways: " + ordering);
                }
            }
            JsonObject setting = setting(user);
            setting.add("ordering", ordering);
            for (String name : new String[]{"fetching_time", "designate_neighbor", "reject_neighbor"}) {
                setting.add(name, jsonArray(call, name));
            }
            return new JsonObject();
        });
        // Makes the user an agent at the room given (the family name too when sent): {"status": 2, "experience"}.
        server.on("user/becomeFetcher", call -> {
            JsonObject user = call.user();
            user.addProperty("room_number", call.param("room"));
            if (call.params.containsKey("last_name")) {
                user.addProperty("last_name", call.params.get("last_name"));
            }
            user.addProperty("status", 2);
            JsonObject data = new JsonObject();
            data.addProperty("status", 2);
            data.addProperty("experience", award(user, "2"));
            return data;
        });
        // Back to a normal user, refused while parcels the agent collected wait for their owners.
        server.on("user/beNormalUser", call -> {
            JsonObject user = call.user();
            for (Parcel parcel : parcels.values()) {
                if (!parcel.taken() && id(parcel.agent) == id(user)) {
                    throw new Failure(400, "Hand over the parcels you hold first");
                }
            }
            user.addProperty("status", 1);
            return new JsonObject();
        });
        // The account page: experience, what the next level needs, the level thresholds and the tasks.
        server.on("user/userInfo", call -> {
            JsonObject user = call.user();
            int experience = user.get("experience").getAsInt();
            int need = LEVELS[LEVELS.length - 1];
            for (int i = LEVELS.length - 1; i >= 0; i--) {
                if (LEVELS[i] > experience) {
                    need = LEVELS[i];
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("experience", experience);
            data.addProperty("experience_need", need);
            JsonArray levels = new JsonArray();
            for (int level : LEVELS) {
                levels.add(level);
            }
            data.add("experience_level", levels);
            JsonArray tasks = new JsonArray();
            Set<String> done = tasksDone.getOrDefault(id(user), new HashSet<>());
            for (Object[] t : TASKS) {
                JsonObject task = new JsonObject();
                task.addProperty("type", (String) t[0]);
                task.addProperty("title", (String) t[1]);
                task.addProperty("experience", (Integer) t[2]);
                task.addProperty("state", done.contains(t[0]) ? 1 : 0);
                task.addProperty("action_text", "Go");
                task.addProperty("done_text", "Done");
                tasks.add(task);
            }
            data.add("task", tasks);
            return data;
        });
        // The store page's address for the user: the heart store, or the express-sending page for type "delivery".
        server.on("common/getStoreUrl", call -> {
            call.user();
            String token = call.params.get("token");
            String page = "delivery".equals(call.params.get("type")) ? "delivery" : "heartStore";
            return new JsonPrimitive("http://" + STORE_HOST + "/webView/index/" + page + "?token=" + token);
        });
        for (String page : new String[]{"heartStore", "delivery"}) {
            server.onHostRaw(STORE_HOST, "webView/index/" + page, call -> {
                JsonObject user = call.user();
                String html = "<html><head><title>" + (page.equals("delivery") ? "Send express" : "Heart store")
                        + "</title></head><body><p>Hearts: " + user.get("heart").getAsInt() + "</p></body></html>";
                return new ApiServer.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            });
        }
    }
}
