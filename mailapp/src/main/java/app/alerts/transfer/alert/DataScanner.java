/*
 * Keeps a running count of mobile bytes for each enabled data alert and raises the alert once when
 * that count crosses its limit. Each start reads the mobile counter total and compares it with the
 * stored mark data_last_bytes to get the bytes used since the last scan. Those bytes are added to
 * every alert's stored usage, which starts again at zero when its last update is older than the
 * alert's current plan month from lastReset. The new mark and all usage values go into one
 * preferences editor, applied only when the loop ends without an exception. stop sets a flag that
 * the loop checks between alerts.
 */
package app.alerts.transfer.alert;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.TrafficStats;
import android.preference.PreferenceManager;

import java.util.Calendar;

import app.alert.BatteryMonitor;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.provider.AlertContract;

/**
 * Raises the cellular data alerts. The mobile bytes counted since boot are added up, per alert,
 * from the alert's monthly reset day on; an alert goes off once when its usage passes its trigger:
 * triggerLevel MB (triggerType 0) or triggerLevel percent of its planSize MB (triggerType 1).
 */
public final class DataScanner {

    private static final String TAG = DataScanner.class.getName();
    private static final String NOTIFICATION_TAG = "data";
    private static final long MB = 1024 * 1024;

    /**
     * Both flags are volatile so that other threads see changes without locking: scanning is true
     * only while start runs, and stopped is read by the loop.
     */
    private static volatile boolean scanning;
    private static volatile boolean stopped;

    private DataScanner() {
    }

    public static boolean isScanning() {
        return scanning;
    }

    public static void stop() {
        stopped = true;
    }

    /**
     * Synchronized so that two scans never run at once; a second caller waits for the first to
     * finish.
     */
    public static synchronized void start(Context context) {
        long total = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        if (TrafficStats.getMobileRxBytes() == TrafficStats.UNSUPPORTED) {
            return;
        }
        scanning = true;
        // Cleared at each start, so stop only ends a scan that is already running.
        stopped = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long last = prefs.getLong("data_last_bytes", -1);
            // the counters start again at boot; the first reading only sets the mark
            long used = (last == -1) ? 0 : (total >= last) ? total - last : total;
            SharedPreferences.Editor editor = prefs.edit().putLong("data_last_bytes", total);
            try (Cursor cursor = context.getContentResolver().query(AlertContract.DATA_URI, null, "enabled=1", null,
                    null)) {
                while (cursor != null && cursor.moveToNext() && !stopped) {
                    ContentValues alert = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, alert);
                    String id = alert.getAsString("_id");
                    long reset = lastReset(alert.getAsInteger("resetDay"));
                    // A stored time older than the current reset drops the old usage, so each plan
                    // month starts the alert at 0.
                    long before = (prefs.getLong("data_time_" + id, 0) < reset) ? 0 : prefs.getLong("data_used_" + id, 0);
                    long after = before + used;
                    editor.putLong("data_time_" + id, System.currentTimeMillis()).putLong("data_used_" + id, after);
                    int level = alert.getAsInteger("triggerLevel");
                    boolean percent = alert.getAsInteger("triggerType") == 1;
                    // Example: planSize 2048 with level 80 gives 2048*1048576*80/100 = 1717986918
                    // bytes, and type 0 with level 500 gives 524288000. MB is a long, so the
                    // products never overflow int.
                    long limit = percent ? alert.getAsLong("planSize") * MB * level / 100 : level * MB;
                    // Fires only on the crossing. A scan whose usage already starts at or above
                    // the limit raises nothing, so an alert goes off at most once per plan month.
                    if (before < limit && after >= limit) {
                        String text = percent
                                ? context.getString(StringIds.cellular_notification_percent_ticker_text, level)
                                : context.getString(StringIds.cellular_notification_mb_ticker_text, level);
                        BatteryMonitor.raiseAlert(context, alert, NOTIFICATION_TAG,
                                context.getString(StringIds.data_notification_title), text);
                    }
                }
            }
            editor.apply();
        } catch (Exception e) {
            Logger.error(TAG, "Data scan failed: " + e);
        } finally {
            scanning = false;
        }
    }

    /** The start of the current plan month: the reset day of this month, or of the last one if still ahead. */
    private static long lastReset(int resetDay) {
        Calendar reset = Calendar.getInstance();
        // a reset day past the end of a month is its last day
        int day = Math.min(resetDay, reset.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Example: on the 10th of a 31-day month that follows a 28-day month, a resetDay of 31 is
        // still ahead. The month steps back and day becomes 28, giving midnight of the last day of
        // that shorter month.
        if (reset.get(Calendar.DAY_OF_MONTH) < day) {
            reset.add(Calendar.MONTH, -1);
            // The cap is taken again because the previous month may be shorter than the current
            // one.
            day = Math.min(resetDay, reset.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        reset.set(Calendar.DAY_OF_MONTH, day);
        // Midnight, so the whole reset day counts toward the new plan month.
        reset.set(Calendar.HOUR_OF_DAY, 0);
        reset.set(Calendar.MINUTE, 0);
        reset.set(Calendar.SECOND, 0);
        reset.set(Calendar.MILLISECOND, 0);
        return reset.getTimeInMillis();
    }
}
