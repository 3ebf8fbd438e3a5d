package app.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SnoozeChecker {

    /*
     * Returns whether the stored snooze end time lies in the future
     */

    public static boolean isSnoozed(Context context) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);

        // An unset value of 0 lies far in the past, so it means not snoozed. CommandReceiver
        // stores the time the snooze ends.
        long timestamp = prefs.getLong("snooze", 0L);

        return System.currentTimeMillis() < timestamp;
    }
}
