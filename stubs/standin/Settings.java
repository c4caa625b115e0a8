/*
 * Part of the API server stand-in (see ApiServer): the settings and profile side. appversion/latest/halou/100 answers
 * the newest published release (publish, as the release console would), whose package is served, as real bytes, at
 * its download_url on DOWNLOAD_HOST; user/sendFeedback keeps the feedback; the multipart user/editUser stores the
 * profile (an uploaded head_pic is kept and served back at the URL it answers) and awards the "complete your profile"
 * task; the statistics hosts keep what they are sent: events (statistic/upload/common), page timings
 * (statistic/upload/text on the portal) and the periodic reports (api/common/insertInfo on the report portal).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ApiServer.Call;
import standin.ApiServer.Failure;

public class Settings {
    public static final String DOWNLOAD_HOST = "download.app.example";
    public static final String PORTAL_HOST = "portal.example";
    public static final String REPORT_HOST = "neighbor.app-portal.example";
    /**
     * The newest release as appversion/latest answers it (md5_code, latest_version, download_url, upgrade); null while
     * none is published, and then the version the request carries is answered as the latest.
     */
    public JsonObject latest;
    /** The telephone numbers that downloaded a package, in order. */
    public final List<String> downloads = new CopyOnWriteArrayList<>();
    /** Feedback as posted: {"user_id", "content"}. */
    public final List<JsonObject> feedback = new CopyOnWriteArrayList<>();
    /** The records of statistic/upload/common, one per event. */
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();
    /** The page timings of statistic/upload/text ("name#code#clicks#start#end#duration"). */
    public final List<String> pageTimings = new CopyOnWriteArrayList<>();
    /** The periodic reports of api/common/insertInfo: {"telephone", "data", "ids"}. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    private final ApiServer server;
    private int nextAvatar = 1;

    Settings(ApiServer server) {
        this.server = server;
        register();
    }

    private static JsonObject release(int version, String upgrade, String url) {
        JsonObject release = new JsonObject();
        release.addProperty("latest_version", version);
        release.addProperty("upgrade", upgrade);
        release.addProperty("download_url", url);
        release.addProperty("md5_code", "");
        return release;
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Publishes a release: its package is served at the download_url answered, with its MD5. */
    public synchronized JsonObject publish(int version, String upgrade, byte[] apk) {
        String path = "apk/Neighborhood-" + version + ".apk";
        latest = release(version, upgrade, "http://" + DOWNLOAD_HOST + "/" + path);
        latest.addProperty("md5_code", md5(apk));
        server.onHostRaw(DOWNLOAD_HOST, path, call -> {
            downloads.add(call.params.getOrDefault("telephone", ""));
            return new ApiServer.Raw("application/vnd.android.package-archive", apk);
        });
        return latest;
    }

    /** user/editUser: the form's fields onto the account, an uploaded head_pic kept and served back. */
    private JsonElement editUser(Call call) throws Failure {
        Map<String, byte[]> parts = Topics.multipart(call.body);
        JsonObject user = server.users.signedIn(Topics.text(parts, "token"));
        String nickname = Topics.text(parts, "nickname");
        if (nickname == null || nickname.trim().isEmpty()) {
            throw new Failure(400, "The nickname is empty");
        }
        String addressId = Topics.text(parts, "address_id");
        if (addressId != null && !addressId.equals(user.get("address_id").getAsString())) {
            server.users.moveTo(user, server.addresses.home(addressId));
        }
        user.addProperty("nickname", nickname.trim());
        if (Topics.text(parts, "gender") != null) {
            user.addProperty("gender", Integer.parseInt(Topics.text(parts, "gender")));
        }
        String[][] fields = {{"birthday", "birthday"}, {"room", "room_number"}, {"profession", "profession"},
                {"label", "label"}, {"signature", "signature"}};
        for (String[] field : fields) {
            String value = Topics.text(parts, field[0]);
            if (value != null) {
                user.addProperty(field[1], value);
            }
        }
        if (parts.containsKey("head_pic")) {
            String path = "avatar/" + user.get("user_id").getAsInt() + "-" + nextAvatar++ + ".jpg";
            byte[] picture = parts.get("head_pic");
            server.onHostRaw(Topics.HOST, path, get -> new ApiServer.Raw("image/jpeg", picture));
            user.addProperty("head_pic", "http://" + Topics.HOST + "/" + path);
        }
        // The profile is complete once it has a picture, a birthday and a signature.
        int experience = 0;
        if (!user.get("head_pic").getAsString().isEmpty() && !user.get("birthday").getAsString().isEmpty()
                && !user.get("signature").isJsonNull() && !user.get("signature").getAsString().isEmpty()) {
            experience = server.parcels.award(user, "1");
        }
        JsonObject data = server.users.session(user, call.params.getOrDefault("token", Topics.text(parts, "token")));
        data.remove("token");
        data.addProperty("experience", experience);
        return data;
    }

    private void register() {
        server.on("appversion/latest/halou/100",
                call -> latest != null ? latest : release(Integer.parseInt(call.param("version")), "", ""));
        server.on("user/sendFeedback", call -> {
            JsonObject entry = new JsonObject();
            entry.add("user_id", call.user().get("user_id"));
            entry.addProperty("content", call.param("content"));
            feedback.add(entry);
            return JsonNull.INSTANCE;
        });
        server.on("user/editUser", this::editUser);
        server.on("statistic/upload/common", call -> {
            for (JsonElement record : JsonParser.parseString(call.param("data")).getAsJsonArray()) {
                events.add(record.getAsJsonObject());
            }
            return JsonNull.INSTANCE;
        });
        server.onHost(PORTAL_HOST, "statistic/upload/text", call -> {
            pageTimings.add(call.param("data"));
            return JsonNull.INSTANCE;
        });
        server.onHost(REPORT_HOST, "api/common/insertInfo", call -> {
            JsonObject user = call.user();
            if (!user.get("telephone").getAsString().equals(call.param("telephone"))) {
                throw new Failure(400, "telephone does not match the token");
            }
            JsonObject report = new JsonObject();
            for (String name : new String[]{"telephone", "data", "ids"}) {
                report.addProperty(name, call.params.getOrDefault(name, ""));
            }
            reports.add(report);
            return JsonNull.INSTANCE;
        });
    }
}
