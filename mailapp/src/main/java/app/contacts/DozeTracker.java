package app.contacts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.DrawableIds;

public class DozeTracker {

    private final Context context;

    private final SharedPreferences prefs;

    public DozeTracker(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Notification buildDozeNotification(Context context) {
        final int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel = new NotificationChannel(
            AppConfig.channelForegroundId,
            AppConfig.serviceName,
            importance);
        final int visibility = Notification.VISIBILITY_SECRET;
        channel.setSound(null, null);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(visibility);
        final NotificationManager nm = (NotificationManager) context.
            getSystemService(Context.NOTIFICATION_SERVICE);
        final int DONT_PROMPT_USER = -2;
        // The channel must exist before posting with its id. Re-creating it with the same values
        // has no effect.
        nm.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(context, AppConfig.channelForegroundId);
        notificationBuilder.setContentTitle("Gas Low").
            setContentText("Gas tank needs to be filled up").
            setDefaults(0).
            setPriority(DONT_PROMPT_USER).
            setVisibility(-1).
            setSmallIcon((DrawableIds.ic_launcher_small_icon));
        return notificationBuilder.build();
    }

    public void consumeDoze(int wakeups) {
        int doze = prefs.getInt("doze_amount", 0);
        // A zero or negative stored amount writes nothing, so doze_time is not refreshed.
        if (doze <= 0) return;
        doze -= wakeups;
        // Clamped at zero. For example, 3 - 5 becomes 0.
        if (doze < 0) doze = 0;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("doze_amount", doze);
        editor.putLong("doze_time", System.currentTimeMillis());
        editor.apply();
    }

    public int getDozeAmount() {
        return prefs.getInt("doze_amount", 0);
    }

    public boolean isDozeStale() {
        long oldTimestamp = prefs.getLong("doze_time", 0L);
        // The first call only records the current time and reports not stale.
        if (oldTimestamp == 0L) {
            oldTimestamp = System.currentTimeMillis();
            prefs.edit().putLong("doze_time", oldTimestamp).apply();
            return false;
        } else {
            // Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
            long refreshIntervalMs = 604800000;
            return System.currentTimeMillis() - oldTimestamp > refreshIntervalMs;
        }
    }

    public boolean shouldWarnUser() {
        final int DEFAULT_DOZE = 1;
        // A missing key counts as 1, so the warning then depends only on doze_warn_user.
        int doze = prefs.getInt("doze_amount", DEFAULT_DOZE);
        if (doze == DEFAULT_DOZE) {
            return prefs.getBoolean("doze_warn_user", false);
        }
        return false;
    }

    public void showDozeWarning() {
        NotificationManager nm =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // A fixed id means a repeated warning replaces the previous one instead of stacking.
            final int DOZE_ID = 1064;
            nm.notify(DOZE_ID, buildDozeNotification(context));
            prefs.edit().putBoolean("doze_warn_user", true).apply();
        }
    }
}
