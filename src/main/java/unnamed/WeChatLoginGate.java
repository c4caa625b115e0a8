/*
 * Process-wide singleton that sends the WeChat login request at most once, until reset drops the
 * instance and getInstance builds a fresh gate that can start again.
 */
package unnamed;

import android.content.Context;

public class WeChatLoginGate {

    private boolean started;

    private static WeChatLoginGate instance;

    private WeChatLoginGate() {
    }

    public static synchronized WeChatLoginGate getInstance() {
        if (instance == null) {
            instance = new WeChatLoginGate();
        }
        return instance;
    }

    public void startLogin(Context context) {
        if (!started) {
            started = true;
            WeChatApiHelper.getInstance(context).requestLogin();
        }
    }

    public void reset() {
        instance = null;
    }

}
