/*
 * Builds an old database by hand under the name ChatDbHelper uses. It holds chat, friend and
 * avatar tables and one friend row, and is stamped version 5 or 6. The test then opens it through
 * ChatDbHelper so that the helper's upgrade runs. It checks that the result is at version 10, has
 * a system_message table with four columns in a set order, and has friend rows that include the
 * old one plus two added fui values. column reads the first field of each row of a query and fails
 * on no rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDbHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionSixDatabaseIsUpgradedToTheCurrentSchema() {
        assertUpgradedToTheCurrentSchema(6);
    }

    @Test
    public void versionFiveDatabaseIsUpgradedToTheCurrentSchema() {
        assertUpgradedToTheCurrentSchema(5);
    }

    private void assertUpgradedToTheCurrentSchema(int version) {
        String path = new ChatDbHelper(context).getDatabaseName();
        // Opened before the helper has opened anything under that name, so the helper later finds
        // this hand-built file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The old schema has no system_message table, so the upgrade must create it while keeping
        // the existing rows.
        old.execSQL("create table chat (mi text default '', fui text default '', f text default '', ri text default '',"
                + " r text default '', c text default '', t text, a text, mt integer, ms text)");
        old.execSQL("create table friend (f text default '', fui text default '', c text default '', t text, ft text)");
        old.execSQL("create table avatar (fui text default '', av text default '')");
        // One friend row with fui 7, so the check below can show that it survives the upgrade.
        old.execSQL("insert into friend (f, fui, ft) values ('Ann', '7', 'FRIEND')");
        // SQLiteOpenHelper reads this user_version on open; because it is lower than the helper's
        // own version, the helper runs its onUpgrade starting from this number.
        old.setVersion(version);
        // Closed so that the helper opens the file itself rather than sharing this handle.
        old.close();

        SQLiteDatabase db = new ChatDbHelper(context).getWritableDatabase();
        assertEquals(10, db.getVersion());
        assertEquals(List.of("mi", "smt", "ec", "t"), column(db, "select name from pragma_table_info('system_message')"));
        // The rows are sorted as text, so the digit 7 sorts before any letter: 7, then
        // collection77777, then system77777, which shows Ann's row kept and two rows added.
        assertEquals(List.of("7", "collection77777", "system77777"), column(db, "select fui from friend order by fui"));
    }

    private static List<String> column(SQLiteDatabase db, String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        assertTrue(values.size() > 0);
        return values;
    }
}
