/*
 * Loads one stored message row by id and returns all its columns as ContentValues, throwing when
 * the row is missing.
 */
package app.alerts.transfer.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.alerts.transfer.provider.AlertContract;

/**
 * Reads the stored message ("notification info") rows of AlertContract.MESSAGES_URI.
 */
public final class NotificationInfoTable {

    private NotificationInfoTable() {
    }

    /**
     * The columns of message row notificationInfoId (replyTo, highPriority, ...).
     *
     * @throws IllegalStateException when the row does not exist
     */
    public static ContentValues getValues(Context context, int notificationInfoId) {
        // The id is passed as a selection argument, and try-with-resources closes the cursor
        // whether the method returns or throws.
        try (Cursor cursor = context.getContentResolver().query(AlertContract.MESSAGES_URI, null,
                "_id=?", new String[] { Integer.toString(notificationInfoId) }, null)) {
            // A null cursor and a missing row both throw, so callers never receive empty values.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IllegalStateException("No notification info " + notificationInfoId);
            }
            ContentValues values = new ContentValues();
            // Copies every column of the first matching row into values.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }
}
