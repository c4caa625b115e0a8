package com.velnotix.neighborhood.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.broadcast.UnreadQuantityReceiver;

import org.json.JSONObject;

import java.net.URISyntaxException;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import unnamed.ChatConnection;
import unnamed.ChatMessage;
import unnamed.HeartbeatPrefs;
import unnamed.ImageMessageSender;
import unnamed.MessageSender;
import unnamed.NetworkImageManager;
import unnamed.NotificationBuilder;
import unnamed.ReceivedChatMessage;
import unnamed.ResponseListener;
import unnamed.SystemMessageNotifier;
import unnamed.TextMessageSender;
import unnamed.UserPrefs;

/**
 * 聊天服务: keeps the chat server connection of the signed-in user, sends the messages the chat
 * screens hand over, stores received ones and posts notifications for those no screen takes.
 */
public class ChatService extends Service {
    public static final String ACTION_CONNECT = "com.velnotix.neighborhood.ACTION_CONNECT";
    public static final String ACTION_DISCONNECT = "com.velnotix.neighborhood.ACTION_DISCONNECT";
    public static final String ACTION_HEARTBEAT = "com.velnotix.neighborhood.ACTION_HEARTBEAT";
    private static final String CHAT_SERVER_URL = "http://im.app.example:8146";

    private final ChatBinder binder = new ChatBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ChatConnection connection;
    private volatile ChatMessage.MessageInterceptor chatListener;

    public class ChatBinder extends Binder {
        /**
         * The screen shown takes received messages through listener; null when it goes away.
         */
        public void setChatListener(ChatMessage.MessageInterceptor listener) {
            chatListener = listener;
        }

        /**
         * Sends message over the chat connection, connecting first if needed.
         */
        public void setSocketClient(ChatMessage message) {
            connect(false);
            if (connection == null) {
                message.setStatus(ChatMessage.MessageStatus.SEND_FAILED);
                return;
            }
            message.sendMessage(connection);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        connect(false);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_DISCONNECT.equals(action)) {
            disconnect();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_CONNECT.equals(action)) {
            // "new" is a fresh sign-in: the previous account's connection is dropped.
            connect(intent.getBooleanExtra("new", false));
        } else if (ACTION_HEARTBEAT.equals(action) && connection != null && connection.isConnected()) {
            connection.emit("heartbeat", new JsonObject(), new ResponseListener() {
                @Override
                public void onResponse(Object... response) {
                    recordHeartbeat();
                }
            });
        } else {
            connect(false);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private synchronized void connect(boolean renew) {
        final UserPrefs prefs = new UserPrefs(this);
        if (TextUtils.isEmpty(prefs.token().get())) {
            return;
        }
        if (renew) {
            disconnect();
        }
        if (connection != null) {
            if (!connection.isConnected()) {
                connection.connect();
            }
            return;
        }
        try {
            connection = new ChatConnection(CHAT_SERVER_URL);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        final ChatConnection current = connection;
        current.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JsonObject params = new JsonObject();
                params.addProperty("token", prefs.token().get());
                params.addProperty("user_id", prefs.userId().get());
                current.emit("login", params, new ResponseListener() {
                    @Override
                    public void onResponse(Object... response) {
                        recordHeartbeat();
                    }
                });
            }
        });
        current.on("private_receive", new MessageListener(false, new TextMessageSender()));
        current.on("room_receive", new MessageListener(true, new TextMessageSender()));
        current.on("private_image_receive", new MessageListener(false, new ImageMessageSender()));
        current.on("room_image_receive", new MessageListener(true, new ImageMessageSender()));
        current.on("system_receive", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final JsonObject data = toJson(args);
                if (data == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SystemMessageNotifier.sendNotification(ChatService.this, data, timeOf(data), chatListener);
                    }
                });
            }
        });
        current.connect();
    }

    private synchronized void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private void recordHeartbeat() {
        new HeartbeatPrefs(this).lastHeartbeat().put(System.currentTimeMillis());
    }

    /**
     * Reads the event's JSON object and acknowledges it when the server asked for that.
     */
    private static JsonObject toJson(Object... args) {
        if (args.length > 0 && args[args.length - 1] instanceof Ack) {
            ((Ack) args[args.length - 1]).call();
        }
        if (args.length == 0 || !(args[0] instanceof JSONObject)) {
            return null;
        }
        return new JsonParser().parse(args[0].toString()).getAsJsonObject();
    }

    private static long timeOf(JsonObject data) {
        return data.has("time") ? data.get("time").getAsLong() : System.currentTimeMillis();
    }

    private static String stringOf(JsonObject data, String key) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : "";
    }

    /**
     * A private or room message received: {_id, from, from_name, img, msg, time[, room, room_name]}.
     */
    private class MessageListener implements Emitter.Listener {
        private final boolean room;
        private final MessageSender sender;

        MessageListener(boolean room, MessageSender sender) {
            this.room = room;
            this.sender = sender;
        }

        @Override
        public void call(Object... args) {
            JsonObject data = toJson(args);
            if (data == null) {
                return;
            }
            final ReceivedChatMessage message = new ReceivedChatMessage(ChatService.this, stringOf(data, "_id"),
                    stringOf(data, "from"), ChatMessage.MessageStatus.UNREAD);
            message.setSenderName(stringOf(data, "from_name"));
            message.setAvatarUrl(stringOf(data, "img"));
            message.setContent(stringOf(data, "msg"));
            message.setTimestamp(timeOf(data));
            if (room) {
                message.setRoomId(stringOf(data, "room"));
                message.setRoomName(stringOf(data, "room_name"));
            }
            message.setSender(sender);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    message.setInterceptor(chatListener);
                    if (!message.intercept()) {
                        String chatId = room ? message.getRoomId() : message.getFriendId();
                        UnreadQuantityReceiver.sendUnreadQuantityChanged(ChatService.this, chatId, true, 1);
                        Notification notification = NotificationBuilder.create(ChatService.this).buildNotification(message,
                                NetworkImageManager.getInstance().getCachedBitmap(ChatService.this, message.getAvatarUrl()));
                        NotificationManagerCompat.from(ChatService.this).notify(chatId, chatId.hashCode(), notification);
                    }
                }
            });
        }
    }
}
