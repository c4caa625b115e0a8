/*
 * Opens a private SharedPreferences file of its own and declares no fields on it.
 */
package unnamed;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

/**
 * 家庭验证数据
 */
public final class VerificationStore extends SharedPreferencesHelper {
    public VerificationStore(Context context) {
        super(context.getSharedPreferences("VerificationSharedPreferences", Context.MODE_PRIVATE));
    }
}
