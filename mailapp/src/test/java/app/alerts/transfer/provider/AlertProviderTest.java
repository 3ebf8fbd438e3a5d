/*
 * Exercises the alert content provider through the ContentResolver. Each table is checked for
 * insert, query, update, delete and change notifications to open cursors. A CursorLoader on one
 * alert type is checked for reloading and for updates that stay in that type. Also checked:
 * default rows created once by initialize and ensureDefaultAlert, and encrypted message columns
 * read back through NotificationInfoTable. All tests share the provider of one Robolectric
 * application, so each counts rows relative to what its own steps inserted.
 */
package app.alerts.transfer.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alerts.transfer.db.table.NotificationInfoTable;
import app.common.crypto.StringCipher;
import app.launch.Ui;

@RunWith(RobolectricTestRunner.class)
public class AlertProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private int count(Uri uri, String selection, String... args) {
        // The cursor is closed by try-with-resources once the count is taken.
        try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Counts change notifications. With a null handler, onChange runs directly on the thread that
     * delivers them.
     */
    private static final class Changes extends ContentObserver {
        int count;

        Changes() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            count++;
        }
    }

    @Test
    public void everyTableTakesInsertQueryUpdateDeleteAndTellsItsCursors() {
        // Each table URI is paired with a text column that can be written with "12" and then "34".
        Object[][] tables = {
            { AlertContract.ACCOUNTS_URI, "description" }, { AlertContract.folderUri, "name" },
            { AlertContract.PROFILES_URI, "name" }, { AlertContract.ALERTS_URI, "name" },
            { AlertContract.TRIGGERS_URI, "triggerValue" }, { AlertContract.SCHEDULES_URI, "days" },
            { AlertContract.MESSAGES_URI, "data4" }, { AlertContract.ADDRESSES_URI, "address" },
            { AlertContract.HISTORY_CONTENT_URI, "subject" }, { AlertContract.BATTERY_URI, "displayName" },
            { AlertContract.DATA_URI, "displayName" }, { AlertContract.cannedUri, "message" },
            { AlertContract.VIBRATIONS_URI, "name" }, { AlertContract.POPUP_URI, "desc" },
            { AlertContract.RESPONSE_URI, "subject" }, { AlertContract.whitelistUri, "address" },
            { AlertContract.trainingUri, "subject" }, { AlertContract.SPAM_LOG_URI, "reason" },
            { AlertContract.ALIAS_CONTENT_URI, "alias" },
        };
        for (Object[] table : tables) {
            Uri uri = (Uri) table[0];
            String column = (String) table[1];
            Cursor cursor = resolver.query(uri, null, null, null, null);
            Changes changes = new Changes();
            // The cursor stays open with the observer registered, so the insert, update and delete
            // below each notify it.
            cursor.registerContentObserver(changes);

            ContentValues values = new ContentValues();
            values.put(column, "12");
            Uri row = resolver.insert(uri, values);
            // A row URI is the table path plus the id, so its first segment matches the table
            // URI's last segment.
            assertEquals(uri.getLastPathSegment(), row.getPathSegments().get(0));
            String[] id = { row.getLastPathSegment() };
            values.put(column, "34");
            // Updating by _id must touch exactly one row.
            assertEquals(1, resolver.update(uri, values, "_id=?", id));
            try (Cursor read = resolver.query(row, new String[] { column }, null, null, null)) {
                assertTrue(uri + " row", read.moveToFirst());
                assertEquals("34", read.getString(0));
            }
            assertEquals(1, resolver.delete(uri, "_id=?", id));
            // Three writes give three notifications, one for each.
            assertEquals(uri + " changes", 3, changes.count);
            cursor.close();
        }
    }

    @Test
    public void loaderOfOneMessageTypeSeesNewAlertsAndTypeUpdatesStayInTheirType() throws Exception {
        CursorLoader loader = new CursorLoader(context, AlertContract.AlertTypeUri.forAlertType(1), null,
                "profile_id=?", new String[] { "1" }, null);
        List<Integer> counts = new ArrayList<>();
        loader.registerListener(0, (l, cursor) -> counts.add(cursor.getCount()));
        loader.startLoading();
        // The first load delivers one type-1 alert for profile 1. Creating another must trigger a
        // reload that delivers two.
        Ui.await(() -> counts.size() == 1);
        AlertContract.AlertCreator.createAlert(context, 1, 7, "555 1234", 1, 1);
        Ui.await(() -> counts.size() == 2);
        assertEquals(List.of(1, 2), counts);
        // The loader is reset before the next writes so that its listener adds no more counts.
        loader.reset();

        ContentValues values = new ContentValues();
        values.put("vibrateId", 3);
        // The update through the type URI touches only the two type-1 alerts, which the ALERTS_URI
        // count confirms.
        assertEquals(2, resolver.update(AlertContract.AlertTypeUri.forAlertType(1), values, null, null));
        assertEquals(2, count(AlertContract.ALERTS_URI, "vibrateId=3"));
        // createAlert also writes a trigger row with type 7 and the given value.
        try (Cursor trigger = resolver.query(AlertContract.TRIGGERS_URI, null, "triggerType=7", null, null)) {
            assertTrue(trigger.moveToFirst());
            assertEquals("555 1234", trigger.getString(trigger.getColumnIndex("triggerValue")));
        }
    }

    @Test
    public void defaultsAreCreatedOnce() {
        AlertContract.initialize(context);
        // A second initialize adds nothing: there is still one profile, named Default.
        AlertContract.initialize(context);
        assertEquals(1, count(AlertContract.PROFILES_URI, null));
        assertEquals("Default", AlertContract.Profiles.getProfileName(context, "1"));
        assertTrue(AlertContract.AlertCreator.ensureDefaultAlert(context, 1, 0));
        // ensureDefaultAlert returns true and leaves two type-1 alerts for profile 1, one of them
        // row 1 with messageType 0.
        assertEquals(2, count(AlertContract.ALERTS_URI, "type=1 AND profile_id=1"));
        assertEquals(1, count(AlertContract.ALERTS_URI, "_id=1 AND messageType=0"));
        assertEquals(1, count(AlertContract.POPUP_URI, "_id=1"));
        // Five built-in vibration rows are flagged user_created 0, and row 1's stored pattern
        // parses to {0, 300}.
        assertEquals(5, count(AlertContract.VIBRATIONS_URI, "user_created=0"));
        assertArrayEquals(new long[] { 0, 300 }, AlertContract.PatternHelper.parse(
                AlertContract.Vibrations.getVibratePattern(context, "1").getAsString("pattern")));
        // a new profile gets its own two default alerts
        assertTrue(AlertContract.AlertCreator.ensureDefaultAlert(context, 2, 1));
        // Across all profiles the type-1 count rises from 2 to 3.
        assertEquals(3, count(AlertContract.ALERTS_URI, "type=1"));
    }

    @Test
    public void encryptedMessageColumnsComeBack() throws Exception {
        ContentValues values = new ContentValues();
        // The provider stores data4 as the ciphertext it is given, and the reader decrypts it with
        // the same key.
        values.put("data4", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "Lunch at noon?"));
        values.put("replyTo", "ann@example.com");
        Uri row = resolver.insert(AlertContract.MESSAGES_URI, values);
        int id = Integer.parseInt(row.getLastPathSegment());

        ContentValues stored = NotificationInfoTable.getValues(context, id);
        assertEquals("Lunch at noon?", StringCipher.decrypt(context, "CIPHER_KEY_PLACEHOLDER",
                stored.getAsString("data4")));
        assertEquals("ann@example.com", stored.getAsString("replyTo"));
        // highPriority was never set, yet it reads back as 0.
        assertEquals(0, (int) stored.getAsInteger("highPriority"));

        AlertContract.NotificationInfoStore.remove(context, id);
        try {
            // Once the row is removed, getValues throws IllegalStateException with a message
            // instead of returning empty values.
            NotificationInfoTable.getValues(context, id);
            throw new AssertionError("removed row still read");
        } catch (IllegalStateException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
