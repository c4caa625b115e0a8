/*
 * Exposes app-wide settings stored in the SettingsSharedPreferences file, with one typed field
 * wrapper per key. Each method builds a wrapper for its key with the default shown, which is what
 * reads return while nothing has been stored, so a fresh install reads false, 0 or an empty
 * string.
 */
package unnamed;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class SettingsPrefs extends SharedPreferencesHelper {
  public SettingsPrefs(Context context) {
    super(context.getSharedPreferences("SettingsSharedPreferences", Context.MODE_PRIVATE));
  }

  public BooleanPrefField hasUpdate() {
    return booleanField("hasUpdate", false);
  }

  public IntPrefField permissionHint() {
    return intField("permissionHint", 0);
  }

  public IntPrefField introductionPageVersion() {
    return intField("introductionPageVersion", 0);
  }

  public BooleanPrefField illustratedEditorAddImageTutorial() {
    return booleanField("illustratedEditorAddImageTutorial", false);
  }

  public StringPrefField customUniqueId() {
    // The empty-string default means no id has been stored yet.
    return stringField("customUniqueId", "");
  }

  public BooleanPrefField collectionEntranceVisible() {
    return booleanField("collectionEntranceVisible", false);
  }
}
