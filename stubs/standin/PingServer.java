/*
 * Stand-in for the home-verification ping server http://im.app-server.example:8146 that HomeVerificationService posts
 * to every 60 s on Wi-Fi: /ping stores each ping (telephone, token, ssid, bssid) of a signed-in user and answers ok.
 */
package standin;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ApiServer.Failure;

public class PingServer {
    public static final String HOST = "im.app-server.example:8146";

    /** The pings received, oldest first, as posted. */
    public final List<JsonObject> pings = new CopyOnWriteArrayList<>();

    void register(ApiServer server) {
        server.onHost(HOST, "ping", call -> {
            JsonObject user = call.user();
            if (!user.get("telephone").getAsString().equals(call.param("telephone"))) {
                throw new Failure(400, "telephone does not match the token");
            }
            JsonObject ping = new JsonObject();
            for (String name : new String[]{"telephone", "token", "ssid", "bssid"}) {
                ping.addProperty(name, call.params.getOrDefault(name, ""));
            }
            pings.add(ping);
            return JsonNull.INSTANCE;
        });
    }
}
