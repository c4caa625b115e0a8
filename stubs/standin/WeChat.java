/*
 * Part of the API server stand-in (see ApiServer): WeChat sign-in. WeChat's own OAuth server is played by
 * wechatAuthCode (a test hands the code to the WeChat SDK stand-in as the WeChat app would); common/wechatLogin trades
 * the code for the WeChat account's user, and community/user/bindTelephone completes a new one (or joins it to the
 * account that already has the telephone).
 */
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WeChat {
    /** WeChat accounts (openid) and their nicknames, as WeChat's OAuth server knows them, by unused auth code. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** The app's user of each openid. */
    private final Map<String, JsonObject> byOpenId = new HashMap<>();
    /** Sign-ins waiting for bindTelephone: temporary token to openid. */
    private final Map<String, String> pending = new HashMap<>();

    /** What WeChat hands the app when its user allows the sign-in: a one-time auth code for the account. */
    public synchronized String wechatAuthCode(String openId, String nickname) {
        String code = UUID.randomUUID().toString().replace("-", "");
        // A code stays valid here until it is used, with no expiry, unlike WeChat's OAuth server,
        // where an unused auth code expires after a few minutes.
        codes.put(code, new String[]{openId, nickname});
        return code;
    }

    void register(ApiServer server) {
        ApiServer.Users users = server.users;
        // {"results": {"login_status", "user", "temporary_token"}}: login_status 1 (telephone and address bound: user
        // is the login answer), 2 (telephone only), 3 (address only) or 4 (neither): user then holds user_id and what
        // is bound, and bindTelephone takes the temporary token.
        server.on("common/wechatLogin", call -> {
            String[] account;
            synchronized (this) {
                account = codes.remove(call.param("code"));
            }
            if (account == null) {
                throw new ApiServer.Failure(400, "WeChat sign-in failed, please try again");
            }
            JsonObject user = byOpenId.computeIfAbsent(account[0], openId -> users.create(account[1], 0));
            boolean hasTelephone = user.has("telephone");
            boolean hasAddress = user.has("address_id");
            JsonObject results = new JsonObject();
            if (hasTelephone && hasAddress) {
                results.addProperty("login_status", 1);
                results.add("user", users.session(user, users.signIn(user)));
                return ApiServer.results(results);
            }
            results.addProperty("login_status", hasTelephone ? 2 : hasAddress ? 3 : 4);
            JsonObject known = new JsonObject();
            for (String field : new String[]{"user_id", "telephone", "address_id", "nickname", "head_pic"}) {
                if (user.has(field)) {
                    known.add(field, user.get(field));
                }
            }
            results.add("user", known);
            String token = UUID.randomUUID().toString();
            pending.put(token, account[0]);
            results.addProperty("temporary_token", token);
            return ApiServer.results(results);
        });
        // Binds telephone (checked by captcha) and address to the WeChat account, or joins it to the account that
        // already has the telephone; answers the login answer (Users.session).
        server.on("community/user/bindTelephone", call -> {
            String openId = pending.get(call.param("temporary_token"));
            if (openId == null) {
                throw new ApiServer.Failure(ApiServer.INVALID_TOKEN, "invalid token");
            }
            JsonObject user = byOpenId.get(openId);
            String telephone = user.has("telephone") ? user.get("telephone").getAsString() : call.param("telephone");
            Addresses.Place home = user.has("address_id") ? null : server.addresses.home(call.params.get("address_id"));
            JsonObject owner = users.byTelephone(telephone);
            if (!user.has("telephone")) {
                server.accounts.useCaptcha(telephone, call.param("captcha"));
            }
            if (owner != null && owner != user) {
                user = owner;
                byOpenId.put(openId, owner);
            } else if (!user.has("telephone")) {
                users.setTelephone(user, telephone);
            }
            if (!user.has("address_id")) {
                users.moveTo(user, home);
            }
            pending.remove(call.param("temporary_token"));
            return users.session(user, users.signIn(user));
        });
    }
}
