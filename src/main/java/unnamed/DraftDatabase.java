/*
 * Stores drafts in a per-user SQLite table and runs every read, write and delete on one shared
 * background thread, so calls from any instance run in the order they were made. Queries build a
 * parameterized select from a map of column-to-value conditions, turn each row into a DraftItem,
 * and hand the array to a DraftsCallback on the main thread. Writes return at once with no
 * completion callback. A query issued after a save still sees the saved row, because both go
 * through the same single-thread queue. The tt column holds a type and a count packed into one
 * integer through PackedInts.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DraftDatabase extends SQLiteOpenHelper {

    /**
     * Query results are posted through this handler, so DraftsCallback.onLoaded runs on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so every DraftDatabase shares one worker thread and database work is serialized
     * across instances in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public DraftDatabase(Context context) {
        // Version 1 with no cursor factory. The file location comes from dbPath, so each user id
        // gets its own database file.
        super(context, dbPath(context), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table draft(";
        sql += "_id integer primary key, ";
        /** Draft code, unique per draft. */
        sql += "di text unique, ";
        /** Draft content as JSON text. */
        sql += "c text, ";
        /** Two ints packed by PackedInts: type in the high 16 bits, count in the low 16 bits. */
        sql += "tt integer default 0, ";
        // The default fills t with local time to the minute whenever a row is inserted without it.
        // save never supplies t, so each save stamps the time of that save.
        sql += "t timestamp default (strftime('%Y-%m-%d %H:%M', 'now', 'localtime')), ";
        /** Boolean flag of the draft. */
        sql += "fm text)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    private static String dbPath(Context context) {
        // Uses the first external files directory with a db subfolder. The array can hold null
        // entries when a storage volume is unavailable, hence the null check.
        File[] dirs = android.support.v4.content.ContextCompat.getExternalFilesDirs(context, "db");
        if (dirs.length > 0 && dirs[0] != null) {
            StringBuilder sb = new StringBuilder(dirs[0].getAbsolutePath());
            // The path is the directory, then the current user id from UserPrefs directly followed
            // by the fixed file name, which keeps the drafts of different users apart.
            sb.append(File.separator)
                    .append(new UserPrefs(context).userId().get())
                    .append("CouGou.db");
            return sb.toString();
        }
        // With a bare file name, SQLiteOpenHelper uses the app's internal databases directory, and
        // the same file is used whatever the user.
        return "CouGou.db";
    }

    /**
     * Conditions map column names to values, and a null map selects all drafts. Keys go into the
     * SQL text as they are and only the values are bound, each through toString, so keys must be
     * column names of the draft table.
     */
    public void query(final Map<String, Object> conditions, final DraftsCallback callback) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = getReadableDatabase();
                String[] params = null;
                String whereClause = "select * from draft";
                if (conditions != null) {
                    params = new String[conditions.size()];
                    int i = 0;
                    // where 1=1 lets every condition be appended with the same " and " prefix. For
                    // example, {di: "a"} gives select * from draft where 1=1 and di=? with params
                    // ["a"], and an empty map matches every row.
                    whereClause += " where 1=1";
                    for (Map.Entry<String, Object> entry : conditions.entrySet()) {
                        whereClause += " and " + entry.getKey() + "=?";
                        params[i] = entry.getValue().toString();
                        i++;
                    }
                }
                // Descending _id puts the most recently inserted rows first. Because save replaces
                // the row on a code conflict, re-saving a draft gives it a new _id and moves it to
                // the top.
                String selection = whereClause + " order by _id desc";
                Cursor c = db.rawQuery(selection, params);
                JsonParser parser = new JsonParser();
                // Sized from the cursor count up front, so there is exactly one slot per returned
                // row.
                final DraftItem[] items = new DraftItem[c.getCount()];
                int i = 0;
                // One ContentValues is reused: cursorRowToContentValues writes every column of the
                // current row into it before the fields are read.
                ContentValues cv = new ContentValues();
                while (c.moveToNext()) {
                    items[i] = new DraftItem();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    items[i].code = cv.getAsString("di");
                    // Content that is not valid JSON becomes an empty object, so one bad row does
                    // not abort the whole load.
                    try {
                        items[i].content = parser
                                .parse(cv.getAsString("c"))
                                .getAsJsonObject();
                    } catch (JsonParseException e) {
                        items[i].content = new JsonObject();
                        e.printStackTrace();
                    }
                    // Rebuilds the type and the count from the packed tt integer.
                    items[i].meta = new PackedInts(cv.getAsInteger("tt"));
                    items[i].time = cv.getAsString("t");
                    items[i].featured = cv.getAsBoolean("fm");
                    i++;
                }
                // The cursor and the database are closed before the hand-off, so the items hold
                // only plain values that no longer depend on the cursor.
                c.close();
                db.close();
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(items);
                        }
                    }

                });
            }

        });
    }

    /**
     * Matches the exact code. Since di is unique, the array holds at most one item.
     */
    public void queryByCode(String code, final DraftsCallback callback) {
        HashMap<String, Object> conditions = new HashMap<>();
        conditions.put("di", code);
        query(conditions, callback);
    }

    /**
     * Matches drafts with fm equal to 1 whose packed type and count equal the given pair exactly.
     * For example, type 3 and count 5 match tt = 196613 (3 << 16 is 196608, plus 5).
     */
    public void queryByType(int type, int count, final DraftsCallback callback) {
        PackedInts ints = new PackedInts(type, count);
        HashMap<String, Object> conditions = new HashMap<>();
        conditions.put("fm", 1);
        conditions.put("tt", ints.toInt());
        query(conditions, callback);
    }

    /**
     * Inserts the draft or, if a row with the same code exists, replaces that row whole. Old
     * values are not merged, and _id and t are renewed. The ContentValues is built on the caller's
     * thread and only the write is queued.
     */
    public void save(String code, JsonObject content, int type, int count,
                boolean featured) {
        final ContentValues values = new ContentValues();
        values.put("di", code);
        values.put("c", content.toString());
        values.put("tt", new PackedInts(type, count).toInt());
        values.put("fm", featured);
        executor.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = getReadableDatabase();
                db.insertWithOnConflict("draft", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            }

        });
    }

    /**
     * Changes the flag of the row with this code only. A code with no row updates nothing.
     */
    public void updateFlag(final String code, final boolean featured) {
        final ContentValues values = new ContentValues();
        values.put("di", code);
        values.put("fm", featured);
        executor.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = getReadableDatabase();
                db.update("draft", values, "di=?", new String[]{code});
                db.close();
            }

        });
    }

    public void deleteByCode(final String code) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = getReadableDatabase();
                deleteRows(db, new String[]{code});
                db.close();
            }

        });
    }

    public void deleteByCodes(final String[] codes) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = getReadableDatabase();
                deleteRows(db, codes);
                db.close();
            }

        });
    }

    /**
     * Builds one di=? per code joined by or and binds the codes in the same order. For example,
     * three codes give di=? or di=? or di=?. An empty array deletes nothing.
     */
    private void deleteRows(SQLiteDatabase db, String[] codes) {
        if (codes.length != 0) {
            String where = "";
            for (String code : codes) {
                if (!where.isEmpty()) {
                    where += " or ";
                }
                where += "di=?";
            }
            db.delete("draft", where, codes);
        }
    }

    public class DraftItem {

        public String code;
        public JsonObject content;
        public PackedInts meta;
        public String time;
        public boolean featured;

    }

    /**
     * type goes into the high 16 bits and count into the low 16. count must stay within 0..65535,
     * or it overwrites the type bits.
     */
    public class PackedInts {

        private int packed;

        public PackedInts(int packedValue) {
            this.packed = packedValue;
        }

        public PackedInts(int type, int count) {
            this.packed = type << 16 | count;
        }

        public int type() {
            // The unsigned shift keeps large types positive. For example, type 40000 sets the sign
            // bit when packed but comes back as 40000.
            return packed >>> 16;
        }

        public int count() {
            return packed & 0xFFFF;
        }

        public int toInt() {
            return packed;
        }

    }

    public interface DraftsCallback {
        void onLoaded(DraftItem[] items);
    }

}
