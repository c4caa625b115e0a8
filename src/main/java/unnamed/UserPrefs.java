/*
 * Stores the signed-in user's account data in the UserSharedPreferences file through typed field
 * wrappers, one key per method. Unset keys read back as the default named in each method: 0, false
 * or an empty string.
 */
package unnamed;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * 用户信息
 */
public final class UserPrefs extends SharedPreferencesHelper {
    public UserPrefs(Context context) {
        super(context.getSharedPreferences("UserSharedPreferences", Context.MODE_PRIVATE));
    }

    public StringPrefField user() {
        return stringField("user", "");
    }

    public IntPrefField userId() {
        // ExpertApplyPrefs builds its file name from this value, so with no stored id it uses
        // 0UserSettings.
        return intField("userId", 0);
    }

    public StringPrefField token() {
        // The default is an empty string, so a token that was never set reads the same as one
        // stored as empty.
        return stringField("token", "");
    }

    public BooleanPrefField hasLogin() {
        // This flag is stored apart from token, and nothing in this class keeps the two in step.
        return booleanField("hasLogin", false);
    }

    public StringPrefField nickname() {
        return stringField("nickname", "");
    }

    public StringPrefField addressId() {
        return stringField("addressId", "");
    }

    public StringPrefField avatar() {
        return stringField("avatar", "");
    }

    public IntPrefField accountType() {
        return intField("accountType", 0);
    }

    public StringPrefField chatRoomId() {
        return stringField("chatRoomId", "");
    }

    public StringPrefField chatRoom() {
        return stringField("chatRoom", "");
    }

    public StringPrefField room() {
        return stringField("room", "");
    }

    public StringPrefField communityCategory() {
        return stringField("communityCategory", "");
    }

    public IntPrefField sex() {
        return intField("sex", 0);
    }

    public StringPrefField familyName() {
        return stringField("familyName", "");
    }

    public BooleanPrefField accountLevelUpgraded() {
        return booleanField("accountLevelUpgraded", false);
    }

    public StringPrefField estate() {
        return stringField("estate", "");
    }

    public IntPrefField expert() {
        return intField("expert", 0);
    }

    public StringPrefField adsBanner() {return stringField("adsBanner", "");}

    /**
     * Returns the same wrapper as user(), so reading or writing through either one touches the
     * single user key.
     */
    public StringPrefField account() {
        // The account name is the login telephone, kept under "user".
        return user();
    }

    public StringPrefField navItems() {
        return stringField("navItems", "");
    }

    public StringPrefField friendUid() {
        return stringField("friendUid", "");
    }
}
