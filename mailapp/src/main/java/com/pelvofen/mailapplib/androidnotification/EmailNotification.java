/*
 * A caller fills a NotificationBuilder, calls build, then show. show reads the builder's fields
 * and the default preferences, maps the message id to a notification id, and settles sound and
 * vibration before building. The channel, tap action, command buttons and the watch's voice reply
 * all derive from that one id, and each PendingIntent also carries the message id. With grouping
 * on, a summary goes up after the alert under a fixed id.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.alert.SoundPlayer;
import app.alert.NotificationFactory;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IconResolver;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.command.CommandLabels;
import app.alerts.transfer.intent.IntentActions;
import app.alerts.transfer.provider.AlertContract;
import com.pelvofen.mailapplib.activity.WearReplyActivity;
import com.pelvofen.mailapplib.receiver.CommandReceiver;

/**
 * The status-bar notification of an alert: sender and subject (and the message when the setting
 * notification_message_body is on), the icon, priority, visibility and LED of the notification
 * settings, and the status_command1..3 commands as buttons that CommandReceiver runs. Sound and
 * vibration are the player's, unless the alert attaches its sound to the notification.
 */
public class EmailNotification {

    /** the ids of the alert notifications: BASE + the message id modulo number_of_notifications */
    static final int BASE_ID = 1 << 24;
    /**
     * Group key shared by every alert and the summary, so the system bundles them.
     */
    private static final String GROUP = "mail_alerts";

    /**
     * The builder itself, not a copy: setters called on it after build still change what show
     * posts.
     */
    private final NotificationBuilder values;

    private EmailNotification(NotificationBuilder values) {
        this.values = values;
    }

    /**
     * The id of the notification of a message: with number_of_notifications n, the message takes
     * the place of the one n messages before it, so that at most n are shown.
     */
    public static int notificationId(Context context, int notificationInfoId) {
        int count = PreferenceManager.getDefaultSharedPreferences(context).getInt("number_of_notifications", 1);
        // Example with 3 notifications: message ids 7 and 10 both give BASE_ID + 1, so 10 replaces
        // 7; -7 % 3 is -1 and abs makes it 1. Math.max keeps a stored 0 or negative count from
        // dividing by zero.
        return BASE_ID + Math.abs(notificationInfoId % Math.max(1, count));
    }

    public void show() {
        Context context = values.context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int id = notificationId(context, values.id);
        Uri sound = soundUri();
        long[] vibration = null;
        // Vibration is set only together with a sound, and then needs a non-empty pattern plus
        // either vibrateOnSound null or 1, or a ringer that is not in normal mode; e.g.
        // vibrateOnSound 0 with a normal ringer leaves it null.
        if (sound != null) {
            int ringer = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            long[] pattern = AlertContract.PatternHelper.parse(values.pattern);
            boolean withSound = values.vibrateOnSound == null || values.vibrateOnSound == 1;
            if (pattern.length > 0 && (withSound || ringer != AudioManager.RINGER_MODE_NORMAL)) {
                vibration = pattern;
            }
        }
        // A null or empty sender falls back to the app name for both title and ticker.
        String sender = TextUtils.isEmpty(values.sender) ? context.getString(StringIds.app_name) : values.sender;
        // NotificationFactory picks the channel from the same sound and vibration set further
        // down; the tap action is command 0 in slot 0.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NotificationFactory.alertChannel(context, sound, vibration))
                .setSmallIcon(IconResolver.iconRes(prefs.getInt("not_icon_id", DrawableIds.ic_launcher)))
                .setContentTitle(sender)
                .setContentText(values.subject)
                .setTicker(context.getString(StringIds.email_notification_ticker_text, sender))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setLocalOnly(values.watchAppEnabled)
                .setPriority(prefs.getInt("notification_priority", 0))
                .setVisibility(prefs.getInt("notification_visibility", 1))
                .setContentIntent(command(context, 0, id, 0));
        // Big text only for messageType 0 with a non-empty body: subject, a blank line, then the
        // body.
        if (prefs.getBoolean("notification_message_body", false) && !TextUtils.isEmpty(values.accessoryBody)
                && values.messageType == 0) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(values.subject + "\n\n" + values.accessoryBody));
        }
        if (prefs.getBoolean("led", false)) {
            boolean flash = prefs.getBoolean("led_flash", true);
            // Without flashing, 1 ms on and 0 ms off leaves no off phase, so the light stays lit.
            builder.setLights(prefs.getInt("led_color", -16777012), flash ? prefs.getInt("led_on", 1000) : 1,
                    flash ? prefs.getInt("led_off", 300) : 0);
        }
        if (sound != null) {
            builder.setSound(sound);
        }
        if (vibration != null) {
            builder.setVibrate(vibration);
        }
        // Defaults 0, 9 and 8; -1 empties a slot, and a command CommandLabels does not support for
        // this messageType is skipped. Button slots are 1 to 3 in the request codes.
        int[] commands = { prefs.getInt("status_command1", 0), prefs.getInt("status_command2", 9),
                prefs.getInt("status_command3", 8) };
        List<NotificationCompat.Action> actions = new ArrayList<>();
        for (int slot = 0; slot < commands.length; slot++) {
            if (commands[slot] != -1 && CommandLabels.isSupported(values.messageType, commands[slot])) {
                actions.add(new NotificationCompat.Action(CommandLabels.iconRes(commands[slot]),
                        context.getString(CommandLabels.label(commands[slot])),
                        command(context, commands[slot], id, slot + 1)));
                // Each action is also kept in the list so the summary can reuse the same buttons.
                builder.addAction(actions.get(actions.size() - 1));
            }
        }
        // The voice reply is added only to the wearable extender, not to the phone's buttons.
        builder.extend(new NotificationCompat.WearableExtender().addAction(voiceReply(context, id)));
        // With one slot every alert takes the same id and replaces the last, so grouping applies
        // only with more slots.
        boolean summary = prefs.getBoolean("notification_summary", false)
                && prefs.getInt("number_of_notifications", 1) != 1;
        if (summary) {
            builder.setGroup(GROUP);
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        try {
            // The alert is posted before its summary; a SecurityException here skips the summary
            // too.
            manager.notify(id, builder.build());
            if (summary) {
                NotificationCompat.Builder group = new NotificationCompat.Builder(context,
                        NotificationFactory.alertChannel(context, null, null))
                        .setSmallIcon(IconResolver.iconRes(prefs.getInt("not_icon_id", DrawableIds.ic_launcher)))
                        .setContentTitle(context.getString(StringIds.app_name))
                        .setGroup(GROUP)
                        .setGroupSummary(true)
                        .setAutoCancel(true);
                if (prefs.getBoolean("summary_commands", false)) {
                    for (NotificationCompat.Action action : actions) {
                        group.addAction(action);
                    }
                }
                // Alert ids are BASE_ID plus a non-negative remainder, so BASE_ID - 1 never
                // replaces an alert.
                manager.notify(BASE_ID - 1, group.build());
            }
        } catch (SecurityException e) {
            // notifications not allowed (POST_NOTIFICATIONS not granted)
        }
    }

    /** The sound attached to the notification: a file or a ringtone URI. */
    private Uri soundUri() {
        // Returns null without a file or for a sound type other than SOUND_URI and SOUND_FILE,
        // which in show also rules out vibration.
        if (TextUtils.isEmpty(values.soundFile)) {
            return null;
        }
        if (values.soundType == SoundPlayer.SOUND_URI) {
            return Uri.parse(values.soundFile);
        }
        if (values.soundType == SoundPlayer.SOUND_FILE) {
            return Uri.fromFile(new File(values.soundFile));
        }
        return null;
    }

    /** A broadcast to CommandReceiver that runs a command on this notification's message. */
    private PendingIntent command(Context context, int command, int notificationId, int slot) {
        Intent intent = new Intent(IntentActions.notificationAction(context));
        intent.setComponent(new ComponentName(context, CommandReceiver.class));
        intent.putExtra("cmd_id", command);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("notification_info_id", values.id);
        // Request code is alert slot * 8 + button slot, e.g. BASE_ID + 2 with slot 3 gives 19. The
        // intents differ only in extras, which PendingIntent matching ignores, so distinct codes
        // keep FLAG_UPDATE_CURRENT from rewriting another button's extras.
        return PendingIntent.getBroadcast(context, (notificationId - BASE_ID) * 8 + slot, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The watch's voice reply: WearReplyActivity gets the text under extra_reply. */
    private NotificationCompat.Action voiceReply(Context context, int notificationId) {
        Intent intent = new Intent(context, WearReplyActivity.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("notification_info_id", values.id);
        // From Android 12 the reply intent must be mutable so RemoteInput can add the spoken text
        // to it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The alert slot alone suffices here, since activity PendingIntents never match the
        // broadcast ones.
        PendingIntent pending = PendingIntent.getActivity(context, notificationId - BASE_ID, intent, flags);
        String label = context.getString(StringIds.voice_reply);
        return new NotificationCompat.Action.Builder(DrawableIds.ic_not_action_quick_reply, label, pending)
                .addRemoteInput(new RemoteInput.Builder("extra_reply").setLabel(label).build())
                .build();
    }

    /**
     * Setters return void, so calls cannot be chained; EmailNotification reads the fields
     * directly.
     */
    public static class NotificationBuilder {

        private Context context;
        private int id;
        private int messageType;
        private String sender;
        private String subject;
        private String accessoryBody;
        private String pattern;
        /**
         * Null acts like 1 in show, vibrating with the sound whatever the ringer mode; other
         * values vibrate only when the ringer is not normal.
         */
        private Integer vibrateOnSound;
        private boolean watchAppEnabled;
        private String soundFile;
        /**
         * Compared with SoundPlayer.SOUND_URI and SOUND_FILE to read soundFile as a URI or a file
         * path.
         */
        private int soundType;

        public void setContext(Context context) {
            this.context = context;
        }

        /** the message (notification info) id */
        public void setId(int id) {
            // Not the posted id; notificationId maps it into the alert slots.
            this.id = id;
        }

        public void setMessageType(int messageType) {
            this.messageType = messageType;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setAccessoryBody(String accessoryBody) {
            this.accessoryBody = accessoryBody;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }

        public void setVibrateOnSound(Integer vibrateOnSound) {
            this.vibrateOnSound = vibrateOnSound;
        }

        public void setWatchAppEnabled(boolean watchAppEnabled) {
            this.watchAppEnabled = watchAppEnabled;
        }

        public void setSoundFile(String soundFile) {
            this.soundFile = soundFile;
        }

        public void setSoundType(int soundType) {
            this.soundType = soundType;
        }

        public EmailNotification build() {
            return new EmailNotification(this);
        }
    }
}
