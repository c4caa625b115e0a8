/*
 * Keeps a per-user count of how often the expert application entrance was shown, in a preferences
 * file named after the user id.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户设置，用来记录除了用户信息外的用户相关设置
 */
public class ExpertApplyPrefs {
    private SharedPreferences prefs;

    public ExpertApplyPrefs(Context context, UserPrefs user) {
        // The file name is the id followed by UserSettings, so user 42 gives 42UserSettings; with
        // no stored id, the default 0 gives 0UserSettings.
        prefs = context.getSharedPreferences(String.valueOf(user.userId().get()) + "UserSettings", Context.MODE_PRIVATE);
    }

    public void setDisplayTimes(int displayTimes) {
        prefs.edit()
                .putInt("expert_apply_entrance_display_times", displayTimes)
                .apply();
    }

    public int getDisplayTimes() {
        return prefs.getInt("expert_apply_entrance_display_times",
                0);
    }

    public void incrementDisplayTimes() {
        setDisplayTimes(getDisplayTimes() + 1);
    }
}
