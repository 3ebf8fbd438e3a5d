// Stand-in for the Sony SmartExtension SDK's NotificationUtil (the SDK is not served here): reads
// and clears the app's rows in the host's source and event tables.
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

public final class NotificationUtil {

    private NotificationUtil() {
    }

    /** The id of the app's source with this extension-specific id, or -1 if there is none. */
    public static long getSourceId(Context context, String extensionSpecificId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Notification.Source.URI, new String[] {"_id"},
                    "packageName = ? AND extension_specific_id = ?",
                    new String[] {context.getPackageName(), extensionSpecificId}, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        } catch (RuntimeException e) {
            return -1L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Deletes the events of all the app's sources: the number deleted, or -1 on failure. */
    public static int deleteAllEvents(Context context) {
        try {
            return context.getContentResolver().delete(Notification.Event.URI,
                    "sourceId IN (SELECT _id FROM source WHERE packageName = ?)",
                    new String[] {context.getPackageName()});
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
