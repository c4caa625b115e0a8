/*
 * Stand-in for the app's servers, which can't be had: the API server (http://api.community-app.example/api/) and the
 * other hosts the app names. A small com.sun.net.httpserver server on 127.0.0.1 that keeps its state in memory, stores
 * what is posted and answers from what is stored, in the JSON shapes the app reads ({"status", "msg", "data"}).
 * The app reaches it unchanged through the JVM's proxy setting (http.proxyHost / http.proxyPort): see routeAppTraffic.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;

public class ApiServer {
    /** The status the app takes for an invalid token (BaseRequestBuilder.getInvalidTokenCode). */
    public static final int INVALID_TOKEN = 401;

    public interface Endpoint {
        JsonElement handle(Call call) throws Failure;
    }

    /** A refused call: answered as {"status": status, "msg": msg}. */
    public static class Failure extends Exception {
        final int status;
        final JsonElement data;

        public Failure(int status, String msg) {
            this(status, msg, null);
        }

        /** A refusal that carries data the app reads with it, e.g. {"topic_id": ..} with status 12. */
        public Failure(int status, String msg, JsonElement data) {
            super(msg);
            this.status = status;
            this.data = data;
        }
    }

    /** An answer sent as it is, without the {"status", "msg", "data"} envelope: a bare JSON array, image bytes. */
    public static class Raw {
        final String type;
        final byte[] bytes;

        public Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }

        public static Raw json(JsonElement json) {
            return new Raw("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface RawEndpoint {
        Raw handle(Call call) throws Failure;
    }

    /** One request as the endpoints see it. */
    public static class Call {
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;
        final ApiServer server;

        Call(ApiServer server, String host, String path, Map<String, String> params, byte[] body) {
            this.server = server;
            this.host = host;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        public String param(String name) throws Failure {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new Failure(400, "missing " + name);
            }
            return value;
        }

        /** The signed-in user that the token names. */
        public JsonObject user() throws Failure {
            return server.users.signedIn(params.get("token"));
        }
    }

    public final Users users = new Users();
    public final Community community = new Community();
    public final Addresses addresses = new Addresses();
    public final Accounts accounts = new Accounts();
    public final WeChat wechat = new WeChat();
    public final Topics topics = new Topics();
    public final SignUps signUps = new SignUps();
    public final CommentServer comments = new CommentServer();
    public final PingServer pings = new PingServer();
    public final Parcels parcels = new Parcels();
    public final Neighbors neighbors = new Neighbors();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, RawEndpoint> rawEndpoints = new HashMap<>();
    public final Settings settings = new Settings(this);
    private HttpServer http;
    /** Target ports by "host/path prefix" (see forward). */
    private final Map<String, Integer> forwards = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ApiServer() {
        users.register(this);
        community.register(this);
        topics.register(this);
        signUps.register(this);
        comments.register(this);
        pings.register(this);
        addresses.register(this);
        accounts.register(this);
        wechat.register(this);
        parcels.register(this);
        neighbors.register(this);
    }

    /** Adds (or replaces) the endpoint for a path under http://api.community-app.example/api/. */
    public void on(String path, Endpoint endpoint) {
        endpoints.put("api.community-app.example/api/" + path, endpoint);
    }

    /** Adds the endpoint for a path on another host, e.g. onHost("im.app.example:8146", "comment_list", ..). */
    public void onHost(String host, String path, Endpoint endpoint) {
        endpoints.put(host + "/" + path, endpoint);
    }

    /** Adds the endpoint for a path on a host whose answer goes out as it is (see Raw). */
    public void onHostRaw(String host, String path, RawEndpoint endpoint) {
        rawEndpoints.put(host + "/" + path, endpoint);
    }

    /** Passes requests for host whose path starts with pathPrefix on, as they are, to a server on 127.0.0.1:port. */
    public void forward(String host, String pathPrefix, int port) {
        forwards.put(host + pathPrefix, port);
    }

    public ApiServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        // Several requests at a time: a socket.io long-poll (see forward) waits while others go on.
        http.setExecutor(executor);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Points every http:// request of this JVM at this server, which sees the app's own host and path. */
    public ApiServer routeAppTraffic() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        http.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Integer forwardPort = forwards.get(host + path.substring(0, path.indexOf('/', 1) + 1));
        if (forwardPort != null) {
            relay(exchange, forwardPort, body);
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String key = (host + path).replaceFirst(":80/", "/");
        Endpoint endpoint = endpoints.get(key);
        if (endpoint == null) {
            endpoint = endpoints.get(host.replaceFirst(":80$", "") + path);
        }
        RawEndpoint rawEndpoint = rawEndpoints.get(key);
        if (rawEndpoint != null) {
            try {
                Raw raw;
                synchronized (this) {
                    raw = rawEndpoint.handle(new Call(this, host, path, params, body));
                }
                send(exchange, 200, raw.type, raw.bytes);
                return;
            } catch (Failure failure) {
                // a refusal goes out in the usual envelope below
                endpoint = call -> {
                    throw failure;
                };
            }
        }
        JsonObject answer = new JsonObject();
        int code = 200;
        if (endpoint == null) {
            code = 404;
            answer.addProperty("status", 404);
            answer.addProperty("msg", "no such endpoint: " + key);
        } else {
            try {
                JsonElement data;
                synchronized (this) {
                    data = endpoint.handle(new Call(this, host, path, params, body));
                }
                answer.addProperty("status", 200);
                answer.addProperty("msg", "ok");
                answer.add("data", data);
            } catch (Failure failure) {
                answer.addProperty("status", failure.status);
                answer.addProperty("msg", failure.getMessage());
                if (failure.data != null) {
                    answer.add("data", failure.data);
                }
            } catch (RuntimeException e) {
                // A malformed parameter (a number that isn't one, ...) is refused as a bad request.
                answer.addProperty("status", 400);
                answer.addProperty("msg", "bad request: " + e);
            }
        }
        send(exchange, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void relay(HttpExchange exchange, int port, byte[] body) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        URL url = new URL("http://127.0.0.1:" + port + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod(exchange.getRequestMethod());
        connection.setReadTimeout(120000);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            connection.setRequestProperty("Content-Type", type);
        }
        if (body.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] answer = in == null ? new byte[0] : in.readAllBytes();
        String answerType = connection.getContentType();
        send(exchange, code, answerType == null ? "text/plain; charset=utf-8" : answerType, answer);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The clock's time as the app shows stored times, "yyyy-MM-dd HH:mm:ss". */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** An answer's data as most endpoints give it: {"results": ...}. */
    static JsonObject results(JsonElement results) {
        JsonObject data = new JsonObject();
        data.add("results", results);
        return data;
    }

    /** One page of a list ("page" from 1, "limit" 20 unless the call says), each row shown as the answer gives it. */
    static <T> JsonObject paged(Call call, List<T> all, Function<T, JsonElement> show) {
        long page = Long.parseLong(call.params.getOrDefault("page", "1"));
        long limit = Long.parseLong(call.params.getOrDefault("limit", "20"));
        JsonArray results = new JsonArray();
        for (long i = (page - 1) * limit; i >= 0 && i < Math.min(all.size(), page * limit); i++) {
            results.add(show.apply(all.get((int) i)));
        }
        return page(results, (int) page, all.size());
    }

    static JsonObject page(JsonArray results, int page, int total) {
        JsonObject data = new JsonObject();
        data.addProperty("page", page);
        data.addProperty("total", total);
        data.add("results", results);
        return data;
    }

    /** Accounts, sessions and their profiles. */
    public static class Users {
        /** The title shown for each experience level, 0 to 5. */
        private static final String[] TITLES = {"Newcomer", "Neighbour", "Good neighbour", "Warm neighbour", "Star neighbour",
                "Community star"};

        /** The title of an experience level, the nearest end's for a level past either end. */
        static String title(int level) {
            return TITLES[Math.max(0, Math.min(level, TITLES.length - 1))];
        }

        private final Map<Integer, JsonObject> byId = new LinkedHashMap<>();
        private final Map<String, JsonObject> byTelephone = new LinkedHashMap<>();
        private final Map<String, JsonObject> byToken = new HashMap<>();
        private ApiServer server;
        private int nextId = 1;

        /** Stores an account with no telephone, password or address yet (a WeChat sign-in's first step). */
        JsonObject create(String nickname, int gender) {
            JsonObject user = new JsonObject();
            user.addProperty("user_id", nextId++);
            user.addProperty("password", "");
            user.addProperty("nickname", nickname);
            user.addProperty("head_pic", "");
            user.addProperty("gender", gender);
            user.addProperty("birthday", "");
            user.addProperty("status", 1);
            user.addProperty("tatsujin_status", 0);
            user.addProperty("room_number", "");
            user.addProperty("level", 0);
            user.addProperty("experience", 0);
            user.addProperty("heart", 0);
            user.addProperty("fans_count", 0);
            user.addProperty("focus_count", 0);
            user.addProperty("multi_store_user", false);
            for (String unset : new String[]{"label", "signature", "profession", "tatsujin_alipay_account"}) {
                user.add(unset, JsonNull.INSTANCE);
            }
            byId.put(user.get("user_id").getAsInt(), user);
            return user;
        }

        /** Stores an account as common/register does (password: the hash the app sends), and returns it. */
        public JsonObject add(String telephone, String password, String nickname, int gender, Addresses.Place home) {
            JsonObject user = create(nickname, gender);
            setTelephone(user, telephone);
            user.addProperty("password", password);
            moveTo(user, home);
            return user;
        }

        void setTelephone(JsonObject user, String telephone) {
            user.addProperty("telephone", telephone);
            byTelephone.put(telephone, user);
        }

        /** Sets the user's home address, a leaf of Addresses. */
        public void moveTo(JsonObject user, Addresses.Place home) {
            user.addProperty("address_id", String.valueOf(home.id));
            user.addProperty("estate_id", home.estate().id);
            user.addProperty("community_name", home.estate().name);
            user.addProperty("full_name", home.fullName());
        }

        /** Opens a session for the user and returns its token. */
        public String signIn(JsonObject user) {
            String token = UUID.randomUUID().toString();
            byToken.put(token, user);
            return token;
        }

        public JsonObject byToken(String token) {
            return token == null ? null : byToken.get(token);
        }

        /** The signed-in user that the token names; an unknown or missing token is refused. */
        public JsonObject signedIn(String token) throws Failure {
            JsonObject user = byToken(token);
            if (user == null) {
                throw new Failure(INVALID_TOKEN, "invalid token");
            }
            return user;
        }

        public JsonObject byTelephone(String telephone) {
            return byTelephone.get(telephone);
        }

        public JsonObject byId(int userId) {
            return byId.get(userId);
        }

        static boolean passwordMatches(JsonObject user, String password) {
            String stored = user.get("password").getAsString();
            return !stored.isEmpty() && stored.equals(password);
        }

        /** The login answer: the account with its token and its estate's chat room. */
        JsonObject session(JsonObject user, String token) {
            JsonObject data = user.deepCopy();
            data.remove("password");
            data.addProperty("token", token);
            JsonObject room = new JsonObject();
            room.addProperty("room_id", "room" + user.get("estate_id").getAsInt());
            room.addProperty("room_name", user.get("community_name").getAsString());
            data.add("room", room);
            return data;
        }

        /** The Me tab's data: the account with its estate, building, title and counts from the stored topics. */
        JsonObject personalData(JsonObject user) {
            JsonObject data = user.deepCopy();
            data.remove("password");
            String community = user.get("community_name").getAsString();
            data.addProperty("community", community);
            data.addProperty("building", user.get("full_name").getAsString().replaceFirst(Pattern.quote(community), "").trim());
            data.addProperty("room", user.get("room_number").getAsString());
            int level = user.get("level").getAsInt();
            data.addProperty("title", title(level));
            data.addProperty("is_tatsujin", user.get("tatsujin_status").getAsInt() == 3);
            int topicCount = 0;
            int likeCount = 0;
            for (JsonElement element : server.community.topics) {
                JsonObject topic = element.getAsJsonObject();
                if (topic.get("owner_id").getAsInt() == user.get("user_id").getAsInt()) {
                    topicCount++;
                    likeCount += topic.get("like_count").getAsInt();
                }
            }
            data.addProperty("topic_count", topicCount);
            data.addProperty("like_count", likeCount);
            // No estate change is restricted here: nothing to warn of; a notice only where one is stored on the account.
            data.add("address_update_warning", JsonNull.INSTANCE);
            data.add("address_update_notice", user.has("address_update_notice") ? user.get("address_update_notice") : JsonNull.INSTANCE);
            return data;
        }

        void register(ApiServer server) {
            this.server = server;
            // The account with its token and chat room (see session).
            server.on("common/login", call -> {
                JsonObject user = byTelephone.get(call.param("telephone"));
                if (user == null || !passwordMatches(user, call.param("password"))) {
                    throw new Failure(400, "Wrong telephone or password");
                }
                return session(user, signIn(user));
            });
            // {"user_id"} of the token's user.
            server.on("common/validateToken", call -> {
                JsonObject data = new JsonObject();
                data.add("user_id", call.user().get("user_id"));
                return data;
            });
            server.on("user/personalData", call -> personalData(call.user()));
        }
    }

    /** Modules, topics and banners of the community tab. */
    public static class Community {
        public final JsonArray modules = new JsonArray();
        public final JsonArray topics = new JsonArray();
        public final JsonArray banners = new JsonArray();
        /** Page items by "page_code/item_code" (page/list): the messages tab's collection entrance is shown. */
        public final Map<String, JsonArray> pageItems = new HashMap<>();
        private int nextTopicId = 1;
        private int nextBannerId = 1;

        Community() {
            // Module 0 (type 0) lists every topic under the banner; the others (type = id) are the topic kinds the
            // add-topic panel and the editors look up by id: 1 activities, 2 assistance, 3 discounts, 4 headlines,
            // 5 skill shows.
            Object[][] defaults = {{0, "Home"}, {1, "Activities"}, {2, "Assistance"}, {3, "Discounts"}, {4, "Headlines"},
                    {5, "Skills"}};
            for (Object[] m : defaults) {
                JsonObject module = new JsonObject();
                module.addProperty("id", (Integer) m[0]);
                module.addProperty("name", (String) m[1]);
                module.addProperty("type", (Integer) m[0]);
                modules.add(module);
            }
            JsonObject entrance = new JsonObject();
            entrance.addProperty("visible", 1);
            pageItems.computeIfAbsent("10015/101", k -> new JsonArray()).add(entrance);
        }

        /** Stores a banner as the operators' console would: type_id picks the tap action, data its arguments. */
        public JsonObject addBanner(int typeId, String image, String url, JsonObject data) {
            JsonObject banner = new JsonObject();
            banner.addProperty("banner_id", String.valueOf(nextBannerId++));
            banner.addProperty("type_id", typeId);
            banner.addProperty("image", image);
            banner.addProperty("url", url);
            banner.add("data", data == null ? new JsonObject() : data);
            banners.add(banner);
            return banner;
        }

        /** Stores a topic in a module as community/topic/new does, and returns it. */
        public JsonObject addTopic(JsonObject owner, int moduleId, String title, String description) {
            JsonObject topic = new JsonObject();
            topic.addProperty("topic_id", nextTopicId++);
            topic.addProperty("type_id", moduleId);
            topic.addProperty("title", title);
            topic.addProperty("description", description);
            topic.addProperty("status", 1);
            topic.addProperty("owner_id", owner.get("user_id").getAsInt());
            topic.addProperty("nickname", owner.get("nickname").getAsString());
            topic.addProperty("head_pic", owner.get("head_pic").getAsString());
            topic.addProperty("address", owner.get("community_name").getAsString());
            topic.addProperty("update_time", now());
            topic.addProperty("like_count", 0);
            topic.addProperty("read_count", 0);
            topic.addProperty("message_count", 0);
            topic.add("image", new JsonArray());
            topics.add(topic);
            return topic;
        }

        void register(ApiServer server) {
            // [{"id", "name", "type", "url"?}]
            server.on("community/user/getModules", call -> {
                call.user();
                return modules;
            });
            // {"results": [{"banner_id", "type_id", "image", "url", "data"}]}
            server.on("banner/index", call -> {
                call.user();
                return results(banners);
            });
            // The module's topics (module 0: all), newest first, paged: {"page", "total", "results": [topic]}.
            server.on("community/topic/getTopicList", call -> {
                call.user();
                int module = Integer.parseInt(call.param("module_id"));
                List<JsonElement> inModule = new ArrayList<>();
                for (int i = topics.size() - 1; i >= 0; i--) {
                    JsonObject topic = topics.get(i).getAsJsonObject();
                    if (module == 0 || topic.get("type_id").getAsInt() == module) {
                        inModule.add(topic);
                    }
                }
                return paged(call, inModule, topic -> topic);
            });
            // {"page_items": [{"visible"}]}: the switches of one item of a page.
            server.on("page/list", call -> {
                JsonArray items = pageItems.get(call.param("page_code") + "/" + call.param("item_code"));
                JsonObject data = new JsonObject();
                data.add("page_items", items == null ? new JsonArray() : items);
                return data;
            });
        }
    }
}
