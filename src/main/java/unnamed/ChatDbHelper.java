/*
 * Opens a per-account SQLite database of chats, friends, avatars and system messages at schema
 * version 10. onCreate builds all four tables and then seeds them: a friend carried over from
 * preferences, a collection friend and a system friend, each given an avatar row through
 * upsertAvatar. onUpgrade runs a fall-through ladder, so a database at any older version passes
 * through every later step on its way to version 10. A static single-thread executor is shared by
 * all instances for running database work off the caller's thread.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.ContextCompat;

import com.velnotix.neighborhood.R;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatDbHelper extends SQLiteOpenHelper {
  /**
   * Static, so every helper instance hands out the same executor, and tasks submitted to it run
   * one at a time in submission order.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  private Context context;

  public ChatDbHelper(Context context) {
    // The path must be worked out before the object exists, so buildDatabasePath is static. The 10
    // is the schema version compared against the stored one to decide whether onUpgrade runs.
    super(context, buildDatabasePath(context), null, 10);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    String sql = "create table chat (";
    sql += "mi text default '', ";
    sql += "fui text default '', ";
    sql += "f text default '', ";
    sql += "ri text default '', ";
    sql += "r text default '', ";
    sql += "c text default '', ";
    sql += "t text, ";
    sql += "a text, ";
    sql += "mt integer, ";
    sql += "ms text)";
    db.execSQL(sql);

    sql = "create table friend (";
    sql += "f text default '', ";
    sql += "fui text default '', ";
    sql += "c text default '', ";
    sql += "t text, ";
    sql += "ft text)";
    db.execSQL(sql);

    sql = "create table avatar (";
    sql += "fui text default '', ";
    sql += "av text default '')";
    db.execSQL(sql);

    sql = "create table system_message (";
    sql += "mi text default '', ";
    sql += "smt integer default 0, ";
    sql += "t text, ";
    sql += "ec text default '')";
    db.execSQL(sql);

    // Seeding runs only after all four tables exist, because the seed helpers write into friend
    // and avatar.
    migrateLegacyData(db);
    insertCollectionFriend(db);
    insertSystemFriend(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each step falls through to the later ones
    switch (oldVersion) {
      case 1:
        db.execSQL("alter table chat add column r text default ''");

        // Existing chat and friend rows are cleared, so version 1 data is not carried forward.
        db.delete("chat", null, null);
        db.delete("friend", null, null);

      case 2:
        String sql = "create table avatar (";
        sql += "fui text default '', ";
        sql += "av text default '')";
        db.execSQL(sql);

      case 3:
      case 4:
        db.delete("avatar", null, null);
        db.delete("friend", null, null);
        db.delete("chat", null, null);

        // Legacy friend data is imported again after the tables were emptied just above.
        migrateLegacyData(db);

      case 5:
      case 6:
        sql = "create table system_message (";
        sql += "mi text default '', ";
        sql += "smt integer default 0, ";
        // The table is created without t here. The version 7 step adds that column, so a database
        // coming from 5 or 6 ends with the same columns that onCreate builds.
        sql += "ec text default '')";
        db.execSQL(sql);

        // Removes the system friend row. The version 9 step adds it back through
        // insertSystemFriend, which inserts only when the row is missing.
        db.delete("friend", "fui=?", new String[] { "system77777" });
      case 7:
          db.execSQL("alter table system_message" +
              " add column t text");

          ContentValues values = new ContentValues(1);
          // Every existing system message gets the upgrade time, in epoch milliseconds, as its t
          // value instead of null.
          values.put("t", new Date().getTime());
          db.update("system_message", values, null, null);

      case 8:
        insertCollectionFriend(db);
      case 9:
        // upsertAvatar leaves a matching row untouched, so this does nothing when the version 8
        // step already wrote the same path.
        upsertAvatar(db, "collection77777", "/avatar/collection_avatar.png");

        // System Friend upgrade to Version 10
        insertSystemFriend(db);
        break;
      default:
        break;
    }
  }

  /**
   * Inserts without checking for an existing row, so each call adds another collection friend. It
   * is reached once from onCreate, or once per upgrade through the version 8 step.
   */
  private void insertCollectionFriend(SQLiteDatabase db) {
    ContentValues values = new ContentValues();
    values.put("f", context.getString(R.string.push_message_collection_name));
    values.put("fui", "collection77777");
    values.put("c", context.getString(R.string.push_message_collection_default_content));
    values.put("t", System.currentTimeMillis());
    values.put("ft", Friend.ChatType.COLLECTION.name());
    db.insert("friend", null, values);
    upsertAvatar(db, "collection77777", "/avatar/collection_avatar.png");
  }

  // System Friend upgrade to Version 10
  private void insertSystemFriend(SQLiteDatabase db) {
    // Only the row count matters, so only fui is selected. An existing row prevents a duplicate on
    // repeated calls.
    Cursor cursor = db.query("friend", new String[] { "fui" }, "fui=?", new String[] { "system77777" }, null, null, null);
    if (cursor.getCount() == 0) {
      ContentValues values = new ContentValues();
      values.put("f", context.getString(R.string.push_message_system_name));
      values.put("fui", "system77777");
      values.put("c", "");
      values.put("t", System.currentTimeMillis());
      values.put("ft", Friend.ChatType.SYSTEM.name());
      db.insert("friend", null, values);
      upsertAvatar(db, "system77777", "/avatar/system_avatar.png");
    }

    cursor.close();
  }

  private void migrateLegacyData(SQLiteDatabase db) {
    UserPrefs userSettings = new UserPrefs(context);

    String friendUid = userSettings.friendUid().get();
    String nickname = userSettings.nickname().get();

    // A friend is created only when both preference values are non-empty. If either is missing,
    // nothing is migrated.
    if (!friendUid.isEmpty() && !nickname.isEmpty()) {
      // The open db is passed along so the insert goes through the same handle that onCreate or
      // onUpgrade is running on.
      UserSessionHelper.insertChatRoomFriend(context, this, db, friendUid, nickname);
    }
  }

  // The database file is kept per account in the external "db" directory when one is available
  private static String buildDatabasePath(Context context) {
    String name = "KingGai.db";
    // Entries of the returned array can be null when a storage volume is unavailable, hence the
    // null check on the first one.
    File[] dirs = ContextCompat.getExternalFilesDirs(context, "db");
    if (dirs.length > 0 && dirs[0] != null)
      name = dirs[0].getAbsolutePath() + File.separator +
          new UserPrefs(context).account().get() + name;
    // For example, an account value of u1 gives u1KingGai.db inside the external db directory.
    // Without one, the bare name is resolved by SQLiteOpenHelper in the app's private database
    // directory.
    return name;
  }

  public static ExecutorService getExecutor() {
    return executor;
  }

  public void upsertAvatar(SQLiteDatabase db, String fui, String avatar) {
    ContentValues values = new ContentValues();
    values.put("av", avatar);

    Cursor rCursor = db.rawQuery("select * from avatar where fui=?",
        new String[] { fui });
    // Only the first row with this fui is compared, but the update below applies to every row that
    // has it.
    if (rCursor.moveToFirst()) {
      // Skips the write when the stored path already equals the new one.
      if (!avatar.equals(rCursor.getString(rCursor.getColumnIndex("av")))) {
        db.update("avatar", values, "fui=?", new String[] { fui });
      }
    } else {
      // fui is added only for inserts; updates match on it in the where clause instead.
      values.put("fui", fui);
      db.insert("avatar", null, values);
    }
    rCursor.close();
  }
}
