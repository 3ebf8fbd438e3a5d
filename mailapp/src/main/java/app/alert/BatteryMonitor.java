/*
 * Raises battery alerts from a cached level: start seeds the level from the last battery
 * broadcast, onBatteryLevel replaces it, and scan compares it with the level the previous scan
 * stored in the default preferences. Each enabled row whose trigger lies between the two levels is
 * raised through raiseAlert, which plays the alert through SoundPlayer and then posts a
 * notification. The listener hears of every scan that had a level, whether it worked or failed.
 * stop forgets the level, so scans do nothing until the next start or broadcast.
 */
package app.alert;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.provider.AlertContract;
import app.common.battery.BatteryUtils;

/**
 * Raises the battery alerts: an enabled alert of the battery table goes off when the level falls
 * to its trigger level or below, once each time the level crosses it. The level comes from the
 * battery broadcasts (onBatteryLevel); the level of the last scan is kept in the preferences, so a
 * crossing is seen across service restarts.
 */
public class BatteryMonitor {

    private static final String TAG = BatteryMonitor.class.getName();
    /**
     * Notifications are keyed by tag and row id, so this tag keeps battery notices apart from
     * other alerts that have the same row id.
     */
    private static final String NOTIFICATION_TAG = "battery";

    private final Listener listener;
    /**
     * -1 means no level is known; scan returns at once on it, and stop sets it back.
     */
    private volatile int level = -1;
    /**
     * True only while scan runs; it is read from other threads through isScanning, hence volatile.
     */
    private volatile boolean scanning;

    public interface Listener {
        void onBatteryEvent();
    }

    public BatteryMonitor(Context context, Listener listener) {
        this.listener = listener;
    }

    /** Takes the level of the last battery broadcast, if there was one. */
    public void start(Context context) {
        // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent,
        // so there is nothing to unregister later.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A -1 from BatteryUtils counts as no reading and leaves the current level unchanged.
        if (battery != null && BatteryUtils.getLevel(battery) != -1) {
            level = BatteryUtils.getLevel(battery);
        }
    }

    public void stop(Context context) {
        level = -1;
    }

    public void onBatteryLevel(int level) {
        Logger.debug(TAG, "Battery level: " + level);
        this.level = level;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Raises the alerts whose trigger level the battery passed on its way down since the last scan. */
    public void scan(Context context) {
        // Read once, so a broadcast that arrives mid-scan cannot change the level between the -1
        // test and the comparisons.
        int now = level;
        if (now == -1) {
            return;
        }
        scanning = true;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The default 100 on a first scan means every alert whose trigger is below 100 and at
            // or above the current level fires at once.
            int before = prefs.getInt("battery_alert_level", 100);
            // Stored before the alerts are read, so the next scan compares against this level even
            // if this one throws, and the same crossing is never raised twice.
            prefs.edit().putInt("battery_alert_level", now).apply();
            // Rows come in ascending trigger order, so lower triggers are raised first when
            // several are crossed at once.
            try (Cursor cursor = context.getContentResolver().query(AlertContract.BATTERY_URI, null, "enabled=1",
                    null, "triggerLevel")) {
                while (cursor != null && cursor.moveToNext()) {
                    ContentValues alert = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, alert);
                    int trigger = alert.getAsInteger("triggerLevel");
                    // Fires only on a downward crossing: with before 40 and now 18, triggers 20
                    // and 30 fire and 15 does not; with before 18 and now 18, or on any rise,
                    // nothing fires.
                    if (now <= trigger && before > trigger) {
                        String text = context.getString(StringIds.battery_notification_ticker_text, now);
                        raiseAlert(context, alert, NOTIFICATION_TAG,
                                context.getString(StringIds.battery_notification_title), text);
                    }
                }
            }
        } finally {
            // In finally, so isScanning turns false and the listener hears of the scan even when
            // the query or an alert throws.
            scanning = false;
            listener.onBatteryEvent();
        }
    }

    /**
     * Plays the alert's sound and vibration (its text is what speech says) and shows the alert, under
     * its row id with the given tag. The data alerts raise theirs the same way.
     */
    public static void raiseAlert(Context context, ContentValues alert, String tag, String title, String text) {
        Logger.info(TAG, title + ": " + text);
        // The vibration row is looked up by the alert's vibrateId; SoundPlayer then decides from
        // the ringer mode whether sound, vibration or both run.
        ContentValues vibration = AlertContract.Vibrations.getVibratePattern(context, alert.getAsString("vibrateId"));
        SoundPlayer.getInstance(context).playAlert(alert, vibration, text);
        // Run before building, since the builder names AppConfig.channelMainId.
        AppUtils.ensureChannels(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConfig.channelMainId)
                .setSmallIcon(DrawableIds.ic_launcher_small_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag and row id key the notice, so a new alert from the same row replaces its earlier
        // notice instead of adding one.
        manager.notify(tag, alert.getAsInteger("_id"), builder.build());
    }
}
