/*
 * Part of the API server stand-in (see ApiServer): sign-up and passwords. common/getCaptcha makes a 6-digit code and
 * keeps it per telephone, as the SMS gateway would send it (a test reads it with lastCaptcha); register, the password
 * reset and the telephone binding check it. Accounts themselves live in ApiServer.Users.
 */
package standin;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Accounts {
    private final Map<String, String> captchas = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The code last sent to this telephone and not used yet, or null. */
    public synchronized String lastCaptcha(String telephone) {
        return captchas.get(telephone);
    }

    /** Checks the captcha sent to the telephone and uses it up. */
    synchronized void useCaptcha(String telephone, String captcha) throws ApiServer.Failure {
        if (!captcha.equals(captchas.get(telephone))) {
            throw new ApiServer.Failure(400, "Wrong captcha");
        }
        captchas.remove(telephone);
    }

    void register(ApiServer server) {
        ApiServer.Users users = server.users;
        // Refuses a telephone that has an account; data: {}.
        server.on("common/checkTelephone", call -> {
            if (users.byTelephone(call.param("telephone")) != null) {
                throw new ApiServer.Failure(400, "This telephone is already registered");
            }
            return new JsonObject();
        });
        // Sends a code to the telephone for act register (a new telephone), forgetPwd (a registered one) or bindTel.
        server.on("common/getCaptcha", call -> {
            String telephone = call.param("telephone");
            String act = call.param("act");
            boolean registered = users.byTelephone(telephone) != null;
            if (act.equals("register") && registered) {
                throw new ApiServer.Failure(400, "This telephone is already registered");
            } else if (act.equals("forgetPwd") && !registered) {
                throw new ApiServer.Failure(400, "This telephone is not registered");
            }
            synchronized (this) {
                captchas.put(telephone, String.format("%06d", random.nextInt(1000000)));
            }
            return new JsonObject();
        });
        // Stores the account at the chosen home address and signs it in: the login answer (Users.session).
        server.on("common/register", call -> {
            String telephone = call.param("telephone");
            if (users.byTelephone(telephone) != null) {
                throw new ApiServer.Failure(400, "This telephone is already registered");
            }
            Addresses.Place home = server.addresses.home(call.param("address_id"));
            String password = call.param("password");
            String nickname = call.param("nickname");
            int gender = Integer.parseInt(call.param("gender"));
            useCaptcha(telephone, call.param("captcha"));
            JsonObject user = users.add(telephone, password, nickname, gender, home);
            return users.session(user, users.signIn(user));
        });
        // Sets a new password for the telephone; data: {}.
        server.on("common/forgetPwd", call -> {
            String telephone = call.param("telephone");
            JsonObject user = users.byTelephone(telephone);
            if (user == null) {
                throw new ApiServer.Failure(400, "This telephone is not registered");
            }
            String password = call.param("password");
            useCaptcha(telephone, call.param("captcha"));
            user.addProperty("password", password);
            return new JsonObject();
        });
        // Changes the signed-in user's password after checking the old one; data: {}.
        server.on("user/modifyPwd", call -> {
            JsonObject user = call.user();
            if (!ApiServer.Users.passwordMatches(user, call.param("old_password"))) {
                throw new ApiServer.Failure(400, "Wrong old password");
            }
            user.addProperty("password", call.param("password"));
            return new JsonObject();
        });
    }
}
