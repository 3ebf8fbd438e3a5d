/*
 * Schedules a wake-up broadcast for periodic account scans and stores each account's last scan
 * time in the accounts content provider. scheduleFromDatabase reads the check intervals of
 * non-hidden accounts, reduces them to one wake interval with gcd, and sets an alarm that interval
 * past now. Before Android M the alarm repeats; from M on it is a one-shot exact alarm, so another
 * call is needed for each later wake-up. Every alarm call builds the same broadcast PendingIntent
 * (request code 0, same action and component), so scheduling, cancelling and isAlarmScheduled all
 * refer to one alarm. Scan times are compared against SystemClock.elapsedRealtime, so stored
 * values must come from that clock.
 */
package e.d.a.scan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.log.Logger;

class ScanScheduler {
    private static final String logTag;
    /**
     * Used for system services, the content resolver and default preferences; every instance
     * method depends on it.
     */
    private final Context appContext;

    static {
        logTag = "e.d.a.b1.l.c";
    }

    public ScanScheduler(Context appContext) {
        this.appContext = appContext;
    }

    private int gcd(int number01, int number02) {
        // Euclid's algorithm: gcd(1800000, 300000) gives 1800000 % 300000 = 0, so it returns
        // 300000. A zero second argument returns the first unchanged, so a zero interval leaves
        // the running result as it is.
        return number02 == 0 ? number01 : gcd(number02, number01 % number02);
    }

    private Intent createStarterIntent() {
        Intent wakeIntent = new Intent(AppConfig.ACTION_SCHEDULED_SCAN);
        wakeIntent.setComponent(new ComponentName(this.appContext, MailAppServiceStarter.class));
        return wakeIntent;
    }

    private PendingIntent createPendingIntent(boolean onlyQueryInstance) {
        int pendingFlag;
        Intent wakeIntent = createStarterIntent();
        // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists,
        // which is how isAlarmScheduled tests for a live alarm.
        if (onlyQueryInstance) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // immutable, and only look up an existing instance
                pendingFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE;
            } else {
                pendingFlag = PendingIntent.FLAG_NO_CREATE;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android S a mutability flag is required; the intent carries no extras, so an
            // immutable instance loses nothing.
            pendingFlag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.getBroadcast(this.appContext, 0, wakeIntent, pendingFlag);
    }

    // Greatest common divisor of all account check intervals, so one alarm serves every account
    private int computeWakeInterval(Cursor cursor) {
        // With no cursor the wake interval falls back to 30 minutes.
        if (cursor == null) {
            return 1800000;
        }
        // Starting from 30 minutes means the result always divides 30 minutes and never exceeds
        // it. With intervals of 15 and 10 minutes: gcd(30, 15) = 15, then gcd(15, 10) = 5 minutes.
        int requestedInterval = 1800000;
        // Rewinds so a cursor that has already been read is still scanned from its first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            int currentInterval = cursor.getInt(cursor.getColumnIndex("checkInterval"));
            // An interval of -1 takes the idle_retry preference instead, which defaults to 5
            // minutes.
            if (currentInterval == -1) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.appContext);
                currentInterval = pref.getInt("idle_retry", 300000);
            }
            requestedInterval = gcd(requestedInterval, currentInterval);
        }
        // Integer division truncates, so an interval under one minute logs as 0.
        Logger.info(logTag, "Requesting app wake-up: " + (requestedInterval / 60000) + " minutes");
        return requestedInterval;
    }

    public static void resetAllScanTimes(Context context) {
        Logger.info(logTag, "Reset all scan times");
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"_id"};
        String hiddenFilter = "hidden=0";
        Cursor cursor = null;
        try {
            // The query can return null; the loop condition guards against it, and only non-hidden
            // accounts are reset.
            cursor = resolver.query(AlertContract.ACCOUNTS_URI, projection, hiddenFilter, null, null);
            while (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Zero marks the account as not scanned yet, which AccountManager scans right
                // away (in the window check it would count as the full uptime).
                updateLastScanTime(context, id, 0L);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void scheduleRepeatingAlarm(long timeLine, int periodicInterval) {
        // Cancelling first ensures the new repeating alarm replaces the old one rather than
        // running alongside it.
        cancelAlarm();
        Logger.debug(logTag, "Setting repeating alarm: " + (periodicInterval / 60000) + " mins");
        AlarmManager mgr = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            PendingIntent pendingIntent = createPendingIntent(false);
            long period = periodicInterval;
            try {
                // The first trigger fires at timeLine, then every period milliseconds. If this
                // throws, the exception is only logged, and because the old alarm was already
                // cancelled no alarm stays set.
                mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeLine, period, pendingIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.warn(logTag, "Cannot schedule alarm on device with defective software: Example Samsung 'After Hours'");
            }
        }
    }

    private void scheduleExactAlarm(long timeLine) {
        Intent wakeIntent = createStarterIntent();
        AlarmManager mgr = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Builds the same intent identity as createPendingIntent(false), so cancelAlarm
                // and isAlarmScheduled still match this alarm.
                pendingIntent = PendingIntent.getBroadcast(this.appContext, 0, wakeIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(this.appContext, 0, wakeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            try {
                // Fires even in Doze. On newer Android versions, missing exact-alarm permission
                // raises SecurityException; that is logged and no alarm is set.
                mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeLine, pendingIntent);
            } catch (SecurityException ex) {
                ex.printStackTrace();
                Logger.warn(logTag, "Cannot schedule alarm on device with defective software");
            }
        }
    }

    private void scheduleNext(Cursor cursor) {
        int periodicInterval = computeWakeInterval(cursor);
        // Example: a 5-minute interval triggers 300000 ms after the current elapsed time.
        long timeLine = SystemClock.elapsedRealtime() + periodicInterval;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            scheduleRepeatingAlarm(timeLine, periodicInterval);
        } else {
            scheduleExactAlarm(timeLine);
        }
    }

    /**
     * Static, so callers without a scheduler instance can record scan times. A row count other
     * than one is treated as a deleted account, and a full database is logged and the value is
     * dropped.
     */
    public static void updateLastScanTime(Context context, int accountId, long scanTime) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues update = new ContentValues();
        update.put("lastScanTime", scanTime);
        String where = "_id=?";
        try {
            int updateCount = resolver.update(AlertContract.ACCOUNTS_URI, update, where, new String[]{Integer.toString(accountId)});
            if (updateCount != 1) {
                Logger.info(logTag, "Update of last scan time failed -> Account was deleted");
            }
        } catch (SQLiteFullException e) {
            Logger.error(logTag, "Database is full, app cannot function " + e.getMessage());
        }
    }

    public void cancelAlarm() {
        Logger.debug(logTag, "Clearing alarm state");
        // Passing false creates the PendingIntent if it is missing, so there is always something
        // to cancel. Cancelling the PendingIntent itself also makes later NO_CREATE lookups return
        // null.
        PendingIntent alarmIntent = createPendingIntent(false);
        if (alarmIntent != null) {
            alarmIntent.cancel();
        }
        AlarmManager mgr = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.cancel(alarmIntent);
        }
    }

    public void clearLastScanTimes() {
        ContentResolver resolver = this.appContext.getContentResolver();
        boolean noRowsUpdated = false;
        ContentValues update = new ContentValues();
        update.put("lastScanTime", 0);
        // Unlike resetAllScanTimes, this updates every account, hidden ones included, in a single
        // statement. Zero updated rows only produces a warning.
        if (resolver.update(AlertContract.ACCOUNTS_URI, update, null, null) <= 0) {
            noRowsUpdated = true;
        }
        if (noRowsUpdated) {
            Logger.warn(logTag, "Update failed: clearLast");
        }
    }

    public boolean isAlarmScheduled() {
        PendingIntent alarmIntent = createPendingIntent(true);
        return alarmIntent != null;
    }

    public boolean isScanWindowOpen(String logPrefix, int scanInterval, long lastScanned) {
        long now = SystemClock.elapsedRealtime();
        long diff = now - lastScanned;
        // The 10-second tolerance lets an alarm that arrives slightly early still count as due, so
        // a scan cycle is not skipped.
        long epsilon = 10000;
        Logger.info(logTag, logPrefix + ", now: " + (now / 60000) + ", last: " + (lastScanned / 60000) + ", diff: " + (diff / 60000) + " mins, interval: " + scanInterval);
        // Example: interval 300000, lastScanned 1000000, now 1295000 gives diff 295000, which is
        // above 290000, so the window is open.
        if (diff > scanInterval - epsilon) {
            Logger.info(logTag, "Scan window open: " + logPrefix);
            return true;
        }
        // A negative diff means the stored time is later than now, for instance one saved before a
        // reboot reset elapsedRealtime. The window then opens so the account is not blocked.
        if (diff >= 0) {
            return false;
        }
        Logger.info(logTag, "Last scan in the future: " + logPrefix);
        return true;
    }

    public void scheduleFromDatabase() {
        ContentResolver resolver = this.appContext.getContentResolver();
        String[] projection = {"checkInterval"};
        String hiddenFilter = "hidden=0";
        Cursor cursor = null;
        try {
            // Only checkInterval is projected because that is all computeWakeInterval reads. The
            // cursor is closed in finally after scheduling, even if scheduling throws.
            cursor = resolver.query(AlertContract.ACCOUNTS_URI, projection, hiddenFilter, null, null);
            scheduleNext(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
