/*
 * Sends one POST through ApiRequest to a local ApiServer and checks what both ends see. Before
 * each test, start() starts the server, calls routeAppTraffic on it and stores a token in
 * UserPrefs; after each test, stop() shuts the server down. send registers the probe route, which
 * records the call's params and then hands the call to the given endpoint. It then fires the
 * request with a listener that stores its result, and waits until that result is set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.velnotix.neighborhood.Idle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private ApiServer server;
    private final Map<String, String> seen = new HashMap<>();
    /**
     * Holds the JsonObject from onSuccess or the VolleyError from onError, so a test can tell
     * which one came; it stays null until either fires, and send waits on that.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<>();

    @Before
    public void start() throws Exception {
        server = new ApiServer().start().routeAppTraffic();
        // Stored before any request is built, so the token that the test expects the server to see
        // is already in place.
        new UserPrefs(RuntimeEnvironment.getApplication()).token().put("t0k3n");
    }

    @After
    public void stop() {
        server.stop();
    }

    private void send(ApiServer.Endpoint endpoint) throws InterruptedException {
        // Registered anew on each call, so each test chooses the endpoint's answer; the params are
        // copied before the endpoint runs.
        server.on("probe", call -> {
            seen.putAll(call.params);
            return endpoint.handle(call);
        });
        new ApiRequest(RuntimeEnvironment.getApplication()).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JsonObject response) {
                outcome.set(response);
            }

            @Override
            public void onError(VolleyError error) {
                outcome.set(error);
            }
        }).request(Request.Method.POST, "probe");
        Idle.until(() -> outcome.get() != null);
    }

    @Test
    public void statusOkReachesTheListenerWithTokenAndVersionSent() throws Exception {
        send(call -> new JsonPrimitive("pong"));
        // The endpoint answered the bare string pong, yet it is read under data, so the answer
        // reaches onSuccess inside an object with a data member; an error outcome would fail this
        // cast.
        assertEquals("pong", ((JsonObject) outcome.get()).get("data").getAsString());
        assertEquals("t0k3n", seen.get("token"));
        // Both token and version arrive as request params, although the test itself sets only the
        // token.
        assertEquals("9", seen.get("version"));
    }
}
