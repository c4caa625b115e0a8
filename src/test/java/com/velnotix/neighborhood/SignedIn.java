/*
 * Puts the app into a signed-in state without going through its login screen. as makes sure the
 * account exists on the ApiServer and logs in over HTTP. It then writes the answer into the
 * preferences, chat database and module store that the screens read, and binds a fresh
 * ChatService. post and send let a test act as any account over the same HTTP route, and the
 * static chat field holds the one service shared by every call until endChat destroys it.
 */
package com.velnotix.neighborhood;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.service.ChatService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.ApiServer;
import unnamed.ChatDbHelper;
import unnamed.NavItemStore;
import unnamed.PasswordHasher;
import unnamed.UserPrefs;
import unnamed.UserSessionHelper;

/** A user registered on the stand-in and signed in on the device, as a login leaves them. */
public final class SignedIn {
    private SignedIn() {
    }

    /** The chat service of the last sign-in: it runs until the next test's new process (FreshProcessApp). */
    private static ChatService chat;

    static void endChat() {
        // Does nothing when no service is held, so it can run before any sign-in.
        if (chat != null) {
            chat.onDestroy();
            chat = null;
        }
    }

    /**
     * Registers the telephone on the stand-in unless it is already (a test may first make that account an expert, an
     * estate's or an agent), logs it in through common/login and keeps the answer as LoginManager.handleLoginData does.
     */
    public static JsonObject as(ApiServer server, String telephone, String nickname) throws Exception {
        JsonObject user = server.users.byTelephone(telephone);
        if (user == null) {
            // A new account gets a fixed hashed password, while an existing one keeps whatever
            // password it already has.
            user = server.users.add(telephone, PasswordHasher.hash("secret1".getBytes()), nickname, 1,
                    server.addresses.firstHome(1));
        }
        // The form carries the password value stored on the server for that account, so accounts
        // that a test created with other passwords still log in.
        JsonObject data = JsonParser.parseString(send("common/login", "telephone=" + telephone + "&password="
                + user.get("password").getAsString() + "&type=user&from=2")).getAsJsonObject().getAsJsonObject("data");
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs prefs = new UserPrefs(context);
        prefs.user().put(telephone);
        prefs.hasLogin().put(true);
        UserSessionHelper.saveLoginInfo(context, data, prefs);
        // The estate's chat room is stored on the chat database's own thread: done before the test goes on.
        ChatDbHelper.getExecutor().submit(() -> { }).get();
        prefs.room().put(data.get("room_number").getAsString());
        prefs.sex().put(data.get("gender").getAsInt());
        // last_name may be absent from the login data, and then the family name is left unset.
        if (data.has("last_name")) {
            prefs.familyName().put(data.get("last_name").getAsString());
        }
        // What the main screen keeps of community/user/getModules.
        NavItemStore.getInstance(context).update(context, server.community.modules);
        // Screens bind to the chat service; Robolectric hands them the service that Android would start.
        endChat();
        // The previous service is destroyed first, so only one is held at a time. This one is
        // created and bound, but onStartCommand is never called on it.
        chat = Robolectric.buildService(ChatService.class).create().get();
        // From here on, any bindService for ChatService receives this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ChatService.class), chat.onBind(new Intent(context, ChatService.class)));
        return user;
    }

    /** What another device posts to the API (or a full URL) as that user: a like, a follow, a sign-up, a comment. */
    public static String post(ApiServer server, JsonObject as, String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder("token=" + server.users.signIn(as));
        // pairs alternate name and value. Only the values are URL-encoded; the names and the token
        // are not. For example, ("content", "a b") appends "&content=a+b".
        for (int i = 0; i < pairs.length; i += 2) {
            form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return send(path, form.toString());
    }

    private static String send(String path, String form) throws Exception {
        // A path that starts with http is used as a full URL, and any other path is appended to
        // the API base.
        HttpURLConnection http = (HttpURLConnection) new URL(path.startsWith("http") ? path
                : "http://api.community-app.example/api/" + path).openConnection();
        // Enabling output makes HttpURLConnection send the request as a POST.
        http.setDoOutput(true);
        // No kept-alive connection outlives this stand-in (a later one may get its port).
        http.setRequestProperty("Connection", "close");
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status makes getInputStream throw IOException, so a refused request fails
        // the test instead of returning a body.
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
