/*
 * Holds the time of the last heartbeat in a private SharedPreferences file. Each call to
 * lastHeartbeat returns a field bound to the same key, so the value persists across instances and
 * restarts.
 */
package unnamed;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

/**
 * 心跳记录
 */
public final class HeartbeatPrefs extends SharedPreferencesHelper {
    public HeartbeatPrefs(Context context) {
        super(context.getSharedPreferences("HeartbeatSharedPreferences", Context.MODE_PRIVATE));
    }

    public LongPrefField lastHeartbeat() {
        // 0 until a heartbeat is recorded, so the first alarm always sends one.
        return longField("lastHeartbeat", 0L);
    }
}
