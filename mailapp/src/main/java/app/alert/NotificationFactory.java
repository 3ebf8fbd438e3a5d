/*
 * Builds the notice of the foreground services and names the alert channels. An alert channel id
 * joins channelMainId, a version counter from the preferences, and hashes of the sound URI and
 * vibration pattern, so each pair of sound and pattern gets its own channel. refreshChannels bumps
 * the counter and deletes every channel whose id starts with channelMainId and a dash; the next
 * alertChannel call then misses the old id and makes a channel with the current settings. Below
 * API 26 only the id is computed.
 */
package app.alert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.StringIds;

/**
 * The notification channels of the app and the notice of its foreground services. The alert
 * channels carry the LED and priority settings, which a channel keeps once it is made (API 26 and
 * later): refreshChannels replaces them by new ones after a change.
 */
public final class NotificationFactory {

    /**
     * The counter that every alert channel id carries; it only ever grows.
     */
    private static final String VERSION_KEY = "alert_channel_version";

    private NotificationFactory() {
    }

    /** The notice of the mail, environment and watch services, on the quiet service channel. */
    public static Notification buildForegroundNotification(Context context) {
        // Creating a channel whose id exists does not fail, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AppConfig.channelForegroundId,
                    AppConfig.serviceName, NotificationManager.IMPORTANCE_MIN);
            // A null sound keeps the service notice silent.
            channel.setSound(null, null);
            channel.setShowBadge(false);
            manager(context).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, AppConfig.channelForegroundId)
                .setSmallIcon(DrawableIds.ic_launcher_small_icon)
                .setContentTitle(context.getString(StringIds.app_name))
                .setContentText(context.getString(StringIds.notification_ongoing))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
    }

    /**
     * The id of the alert channel for a sound and a vibration pattern (both null when the player
     * plays them), made with the current settings when it does not exist yet.
     */
    public static String alertChannel(Context context, Uri sound, long[] vibration) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: version 2 with a sound and no vibration gives "alerts-2-" followed by the sound
        // URI's hash code; with neither it is just "alerts-2".
        String id = AppConfig.channelMainId + "-" + prefs.getInt(VERSION_KEY, 0)
                + (sound == null ? "" : "-" + sound.hashCode())
                + (vibration == null ? "" : "-" + Arrays.hashCode(vibration));
        // Made only when the id is new, so settings changed later reach alert channels only
        // through refreshChannels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager(context).getNotificationChannel(id) == null) {
            // The stored priority is shifted by 3 and clamped to IMPORTANCE_MIN..IMPORTANCE_HIGH:
            // the default 0 gives 3, IMPORTANCE_DEFAULT, and 2 gives 5, clamped down to
            // IMPORTANCE_HIGH.
            int importance = Math.max(NotificationManager.IMPORTANCE_MIN,
                    Math.min(NotificationManager.IMPORTANCE_HIGH, prefs.getInt("notification_priority", 0) + 3));
            NotificationChannel channel = new NotificationChannel(id, AppConfig.appDisplayName, importance);
            // Audio attributes are set only with a sound, since setSound takes both together.
            channel.setSound(sound, sound == null ? null : new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            // A null pattern turns vibration off, matching an id that then carries no pattern
            // hash.
            channel.enableVibration(vibration != null);
            channel.setVibrationPattern(vibration);
            channel.enableLights(prefs.getBoolean("led", false));
            channel.setLightColor(prefs.getInt("led_color", -16777012));
            // Defaults to 1, Notification.VISIBILITY_PUBLIC.
            channel.setLockscreenVisibility(prefs.getInt("notification_visibility", 1));
            manager(context).createNotificationChannel(channel);
        }
        return id;
    }

    /** Drops the alert channels, so that the next alert makes them anew with the current settings. */
    public static void refreshChannels(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Bumping the version changes every later id, so alertChannel never looks up an old
        // channel again.
        prefs.edit().putInt(VERSION_KEY, prefs.getInt(VERSION_KEY, 0) + 1).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = manager(context);
            for (NotificationChannel channel : manager.getNotificationChannels()) {
                // Matching the prefix with its dash leaves the foreground channel and any channel
                // named exactly channelMainId alone.
                if (channel.getId().startsWith(AppConfig.channelMainId + "-")) {
                    manager.deleteNotificationChannel(channel.getId());
                }
            }
        }
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
