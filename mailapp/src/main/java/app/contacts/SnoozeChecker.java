package app.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SnoozeChecker {

    /*
     * Returns whether the stored snooze timestamp lies within the snooze interval
     */

    public static boolean isSnoozed(Context context) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);

        // An unset value of 0 lies far in the past, so it means not snoozed. A future timestamp
        // gives a negative difference and counts as snoozed.
        long timestamp = prefs.getLong("snooze", 0L);

        long SNOOZE_INTERVAL = 900000;  // 15 minutes
        return (System.currentTimeMillis() - timestamp) < SNOOZE_INTERVAL;
    }
}
