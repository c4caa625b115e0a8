/*
 * Wraps one socket.io client socket that is set to reconnect on its own. Callers connect, register
 * event listeners with on, and emit Gson objects, which are converted to the org.json form the
 * client sends. When a ResponseListener is given, it receives the server's acknowledgement.
 */
package unnamed;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * The chat server connection: a socket.io socket that takes Gson payloads.
 */
public class ChatConnection {
    private final Socket socket;

    public ChatConnection(String url) throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.reconnection = true;
        socket = IO.socket(url, options);
    }

    public void connect() {
        socket.connect();
    }

    public void disconnect() {
        socket.disconnect();
        // off() with no arguments drops every listener, so after disconnect all handlers added
        // through on must be registered again.
        socket.off();
    }

    public boolean isConnected() {
        return socket.connected();
    }

    public void on(String event, Emitter.Listener listener) {
        socket.on(event, listener);
    }

    /**
     * Sends params as a JSON object; the server's acknowledgement arguments go to ack.
     */
    public void emit(String event, JsonObject params, final ResponseListener ack) {
        JSONObject json;
        try {
            // Round-trips through the string form because the socket client takes org.json
            // objects, not Gson ones.
            json = new JSONObject(params.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (ack == null) {
            socket.emit(event, json);
        } else {
            socket.emit(event, new Object[]{json}, new Ack() {
                @Override
                public void call(Object... args) {
                    ack.onResponse(args);
                }
            });
        }
    }
}
