/*
 * Stand-in for the app's chat server (http://im.app.example:8146, a socket.io server), which can't be had: a
 * netty-socketio server on 127.0.0.1 that signs sockets in with the API stand-in's tokens, relays private and room
 * messages between the signed-in users and acknowledges each send.
 * The app reaches it unchanged: ApiServer forwards im.app.example:8146/socket.io/ to it (see ApiServer.forward).
 *
 * Events, client to server (payloads as the app's senders write them):
 *   login {token, user_id}                                       ack {status}
 *   private_send / private_image_send {img, to, msg}             ack: the message
 *   room_send / room_image_send {img, to_room, msg}              ack: the message
 *   heartbeat {}                                                 ack {status}
 *   (HTTP) api/upload/image, multipart {token, a file}: keeps the picture, served back on this host at chat_image/N.jpg,
 *   and answers {"file": {"original": url, "mini": url}}
 * Server to client:
 *   private_receive / private_image_receive {_id, from, from_name, img, msg, time}
 *   room_receive / room_image_receive {_id, from, from_name, img, msg, time, room, room_name}
 *   system_receive {_id, msg: {type, text, ...}, time}
 */
package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatServer {
    public static final String HOST = "im.app.example:8146";
    /** The pictures uploaded for image messages, in upload order. */
    public final List<byte[]> images = new ArrayList<>();
    private final ApiServer api;
    private SocketIOServer io;

    public ChatServer(ApiServer api) {
        this.api = api;
    }

    public ChatServer start() throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // Reached through the API stand-in's HTTP forwarding, which carries long-polling and not web sockets.
        config.setTransports(Transport.POLLING);
        io = new SocketIOServer(config);
        io.addEventListener("login", Map.class, (client, data, ack) -> {
            JsonObject user;
            synchronized (api) {
                user = api.users.byToken(String.valueOf(data.get("token")));
            }
            boolean valid = user != null && String.valueOf(data.get("user_id")).equals(user.get("user_id").getAsString());
            if (valid) {
                client.set("user_id", user.get("user_id").getAsString());
            }
            answer(ack, valid ? 200 : ApiServer.INVALID_TOKEN);
        });
        io.addEventListener("heartbeat", Map.class, (client, data, ack) -> answer(ack, client.has("user_id") ? 200
                : ApiServer.INVALID_TOKEN));
        for (String kind : new String[]{"private", "private_image", "room", "room_image"}) {
            io.addEventListener(kind + "_send", Map.class, (client, data, ack) -> relay(client, kind, data, ack));
        }
        io.start();
        api.forward(HOST, "/socket.io/", port);
        api.on("upload/image", this::upload);
        return this;
    }

    private JsonElement upload(ApiServer.Call call) throws ApiServer.Failure {
        api.users.signedIn(Topics.text(Topics.multipart(call.body), "token"));
        // The file part: from the blank line after its headers to the next boundary.
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        int file = body.indexOf("filename=\"");
        if (file < 0) {
            throw new ApiServer.Failure(400, "no file");
        }
        int start = body.indexOf("\r\n\r\n", file) + 4;
        byte[] picture = body.substring(start, body.indexOf("\r\n--", start)).getBytes(StandardCharsets.ISO_8859_1);
        String path;
        synchronized (images) {
            images.add(picture);
            path = "chat_image/" + images.size() + ".jpg";
        }
        api.onHostRaw(HOST, path, get -> new ApiServer.Raw("image/jpeg", picture));
        JsonObject urls = new JsonObject();
        urls.addProperty("original", "http://" + HOST + "/" + path);
        urls.addProperty("mini", "http://" + HOST + "/" + path);
        JsonObject data = new JsonObject();
        data.add("file", urls);
        return data;
    }

    public void stop() {
        io.stop();
    }

    /** Pushes a system message ({"type", "text", ...}) to the user, as the server's back office does. */
    public synchronized JsonObject pushSystem(int userId, JsonObject msg) {
        JsonObject message = new JsonObject();
        message.addProperty("_id", UUID.randomUUID().toString());
        message.add("msg", msg);
        message.addProperty("time", System.currentTimeMillis());
        sendTo(String.valueOf(userId), null, "system_receive", message);
        return message;
    }

    private void relay(SocketIOClient client, String kind, Map<?, ?> data, AckRequest ack) {
        if (!client.has("user_id")) {
            answer(ack, ApiServer.INVALID_TOKEN);
            return;
        }
        String from = client.get("user_id");
        JsonObject sender;
        synchronized (api) {
            sender = api.users.byId(Integer.parseInt(from));
        }
        boolean room = kind.startsWith("room");
        JsonObject message = new JsonObject();
        message.addProperty("_id", UUID.randomUUID().toString());
        message.addProperty("from", from);
        message.addProperty("from_name", sender.get("nickname").getAsString());
        message.addProperty("img", data.get("img") == null ? "" : String.valueOf(data.get("img")));
        message.addProperty("msg", String.valueOf(data.get("msg")));
        message.addProperty("time", System.currentTimeMillis());
        String to = String.valueOf(data.get(room ? "to_room" : "to"));
        if (room) {
            message.addProperty("room", to);
            message.addProperty("room_name", sender.get("community_name").getAsString());
        }
        String event = kind + "_receive";
        sendTo(room ? null : to, room ? to : null, event, message);
        if (ack.isAckRequested()) {
            ack.sendAckData(toMap(message));
        }
    }

    /** Sends to the sockets of a user, or to those of the room's members but the sender. */
    private void sendTo(String userId, String roomId, String event, JsonObject message) {
        Map<String, Object> payload = toMap(message);
        for (SocketIOClient client : io.getAllClients()) {
            String clientUser = client.get("user_id");
            if (clientUser == null) {
                continue;
            }
            boolean receives;
            if (roomId == null) {
                receives = clientUser.equals(userId);
            } else {
                JsonObject member;
                synchronized (api) {
                    member = api.users.byId(Integer.parseInt(clientUser));
                }
                receives = !clientUser.equals(message.get("from").getAsString())
                        && roomId.equals("room" + member.get("estate_id").getAsInt());
            }
            if (receives) {
                client.sendEvent(event, payload);
            }
        }
    }

    private static void answer(AckRequest ack, int status) {
        if (ack.isAckRequested()) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", status);
            ack.sendAckData(answer);
        }
    }

    /** A Gson object as the plain map that the socket.io server's JSON mapper writes out. */
    private static Map<String, Object> toMap(JsonObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            map.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return map;
    }

    private static Object toPlain(JsonElement element) {
        if (element.isJsonObject()) {
            return toMap(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toPlain(item));
            }
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            return value == Math.rint(value) ? (Object) primitive.getAsLong() : (Object) value;
        }
        return primitive.getAsString();
    }
}
