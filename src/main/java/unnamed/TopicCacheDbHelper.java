/*
 * Opens a per-user cache database at version 1 with two topic tables keyed by id: a list table
 * with position and category, and a detail table. onUpgrade does nothing, so raising the version
 * would leave the existing tables as they are.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TopicCacheDbHelper extends SQLiteOpenHelper {
  /**
   * A separate static executor from the chat database's, so cache tasks queue apart from chat
   * tasks, one at a time.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  public TopicCacheDbHelper(Context context) {
    super(context, buildDatabasePath(context), null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // strftime('%s', ...) stores the insert time as Unix seconds, unlike the millisecond values
    // the chat helper writes into its t columns.
    db.execSQL("create table TopicList (id integer primary key, "
        + "c text, position integer, "
        + "category_id integer, "
        + "t timestamp default (strftime('%s', CURRENT_TIMESTAMP)))");

    db.execSQL("create table TopicDetail (id integer primary key, "
        + "c text, "
        + "t timestamp default (strftime('%s', CURRENT_TIMESTAMP)))");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public static ExecutorService getExecutor() {
    return executor;
  }

  // The database file is kept per user in the external "db" directory when one is available
  private static String buildDatabasePath(Context context) {
    String name = "Cache.db";
    File[] dirs = ContextCompat.getExternalFilesDirs(context, "db");
    if (dirs.length > 0 && dirs[0] != null)
      name = dirs[0].getAbsolutePath() + File.separator +
          new UserPrefs(context).userId().get() + name;
    // The file is named by user id rather than account; for example, id 42 gives 42Cache.db.
    // Without an external directory, the bare name lands in the app's private database directory.
    return name;
  }
}
