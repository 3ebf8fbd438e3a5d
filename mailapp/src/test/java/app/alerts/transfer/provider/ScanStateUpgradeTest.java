/*
 * Checks that a database file left at version 58, with only an accounts table, is upgraded when
 * the app's content provider first opens it. The test writes the old file directly, then inserts
 * and reads back a scan-state row through the resolver, and both steps depend on the upgrade
 * having created that table.
 */
package app.alerts.transfer.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A database of version 58, made before the scan state, gets its table when the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScanStateUpgradeTest {

    @Test
    public void version58GainsTheScanStateTable() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("alerts.db"), null);
        old.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, hidden INTEGER DEFAULT 0)");
        // The stored version is what the opening code compares against, so without it the file
        // would not look like a version 58 database.
        old.setVersion(58);
        old.close();

        ContentValues values = new ContentValues();
        values.put("_id", 7);
        values.put("seen", "{}");
        // This insert is the first use of the provider, so it is the call that opens the old file
        // and triggers the upgrade.
        context.getContentResolver().insert(AlertContract.SCAN_STATE_URI, values);
        try (Cursor cursor = context.getContentResolver().query(AlertContract.SCAN_STATE_URI, null, "_id=7", null,
                null)) {
            assertEquals(1, cursor.getCount());
        }
    }
}
