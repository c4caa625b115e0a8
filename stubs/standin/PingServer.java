/*
 * Stand-in for the home-verification ping server http://im.app-server.example:8146 that HomeVerificationService posts
 * to every 60 s on Wi-Fi: /ping stores each ping (telephone, token, ssid, bssid, and the time it came) of a signed-in
 * user and answers ok.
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

    /** Whether the user's phone pinged within the last two minutes (it pings every 60 s on Wi-Fi at home). */
    boolean atHome(JsonObject user) {
        for (JsonObject ping : pings) {
            if (user.has("telephone") && ping.get("telephone").getAsString().equals(user.get("telephone").getAsString())
                    && System.currentTimeMillis() - ping.get("time").getAsLong() < 120000) {
                return true;
            }
        }
        return false;
    }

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
            ping.addProperty("time", System.currentTimeMillis());
            pings.add(ping);
            return JsonNull.INSTANCE;
        });
    }
}
