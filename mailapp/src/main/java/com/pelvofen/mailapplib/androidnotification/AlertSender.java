/*
 * Static helpers that push one alert to a wearable or companion app, each through its own Android
 * channel: an implicit broadcast, an explicit service or activity start, or a call into a manager
 * object. The methods share no state except the default shared preferences, where the int
 * "current_accessory" decides which of the Pebble methods act. Most methods catch every exception
 * and only log it, so a missing receiving app never reaches the caller. The two watch-app methods
 * at the end have no catch; they only start WearAppSendService, which reads the same action, op
 * codes and extra keys in its onStartCommand.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.pebble.PebbleManager;
import app.obbedor.SonyNotificationExt;
import app.toq.ToqManager;
import app.liveview.plugin.core.service.LiveViewService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Support class to contain alert sender methods.
 *
 * This class is present for projects that have alert receiver applications such as Pebble,
 * Sony watches, and Metawatch applications.
 *
 */
@SuppressWarnings("JavaDoc")
public class AlertSender {

    private static final String TAG = "com.pelvofen.mailapplib.androidnotification.a";

    /**
     * Send metawatch alert. to Metrawatch.
     *
     * @param context Context.
     * @param title Title of message.
     * @param text Text of message.
     * @param vibrateOn Vibrate on.
     * @param vibrateOff Vibrate off.
     * @param vibrateCycles Vibrate cycles.
     */
    public static void sendMetaWatchAlert(
            Context context, String title, String text, int vibrateOn, int vibrateOff,
                    int vibrateCycles) {
        // The extras go out on an implicit broadcast, so every receiver registered for this action
        // gets them; with none registered the broadcast is simply dropped and nothing is logged.
        try {
            Intent metaWatchIntent = new Intent("org.metawatch.manager.NOTIFICATION");
            metaWatchIntent.putExtra("title", title);
            metaWatchIntent.putExtra("text", text);
            metaWatchIntent.putExtra("vibrate_on", vibrateOn);
            metaWatchIntent.putExtra("vibrate_off", vibrateOff);
            metaWatchIntent.putExtra("vibrate_cycles", vibrateCycles);
            context.sendBroadcast(metaWatchIntent);

        } catch (Exception ex) {
            Logger.error(TAG, "Error Cannot send metawatch alert: " + ex.getMessage());
        }
    }

    /**
     * Send liveview alert.
     *
     * @param context Context.
     * @param title Title of message.
     * @param message Text of message.
     */
    public static void sendLiveViewAlert(Context context, String title, String message)  {
        // Any failure from startService, such as a background start being refused on newer Android
        // releases, is logged and swallowed.
        try {
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.pelvofen.mailapplib.liveview.ACTION_ADD");
            // The explicit component pins delivery to LiveViewService inside this app's own
            // package, so the action string only tells that service what to do.
            msgIntent.setComponent(new ComponentName(context.getPackageName(), LiveViewService.class
                    .getName()));
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);
            msgIntent.putExtras(bundle);
            context.startService(msgIntent);

        } catch (Exception ex) {
            Logger.error(TAG, "Error Cannot send liveview alert: " + ex.getMessage());
        }
    }

    /**
     * Share a note with the smartwatch notes app.
     *
     * @param context Context.
     * @param title Title of note.
     * @param text Text of note.
     */
    public static void sendMotoActvAlert(Context context, String title, String text) {
        try {
            Intent i =  new Intent();
            // The component names a class in another app; if that app is not installed,
            // startActivity throws ActivityNotFoundException, which lands in the catch below and
            // is logged only at info level.
            i.setComponent(new ComponentName(
                    "ru.simthing.weardevice.sony.smartwatch.notes",
                            "ru.simthing.weardevice.sony.smartwatch.notes.util"
                                    + ".ShareNoteToDeviceFromThirdParty"
            ));

            i.setAction("android.intent.action.SEND");
            // NEW_TASK is needed because the context passed in need not be an Activity, and
            // starting an activity from a non-Activity context without it throws.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setType("text/plain");
            i.putExtra(
                    "ru.simthing.weardevice.sony.smartwatch.notes.extras.NOTIFICATION_TITLE",
                    title
            );
            i.putExtra(
                    Intent.EXTRA_TEXT, text
            );
            final int EXTRA_MOTOACTV = 1;
            i.putExtra(
                    "ru.simthing.weardevice.sony.smartwatch.notes.extras"
                            + ".SUPPORTED_DEVICES", EXTRA_MOTOACTV);
            context.startActivity(i);

        } catch (Exception ex) {
            Log.i(TAG, "Not sending motoactv alert: " + ex.getMessage());
        }
    }

    /**
     * Send pebble push notification.
     *
     * @param context Context.
     * @param title Title of message.
     * @param body Body of message.
     */
    public static void sendPebbleNotification(Context context, String title, String body) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    context);
            // -1 is the fallback when the preference was never written; like any value other than
            // 3, it lets the notification go out.
            int accessory = prefs.getInt("current_accessory",
                    -1);

            // accessory 3: Pebble + App
            if (accessory == 3) {
                Logger.debug(TAG, "Pebble: Not sending standard notification. "
                        + "Reason: User personalize preference currently set to Pebble + App");
                return;
            }

            Intent intent = new Intent("com.getpebble.action.SEND_NOTIFICATION");
            // The payload is a one-element JSON array holding an object with "title" and "body":
            // with title "Hi" and body "See you" the extra becomes a string like
            // [{"title":"Hi","body":"See you"}], though key order inside the object is not fixed
            // because it comes from a HashMap.
            Map data = new HashMap();
            data.put("title", title);
            data.put("body", body);
            JSONObject jsonData = new JSONObject(data);
            String notificationData = new JSONArray().put(jsonData).toString();

            intent.putExtra("messageType", "PEBBLE_ALERT");
            // Every notification from this app carries the same sender label from
            // AppConfig.SENDER_NAME.
            intent.putExtra("sender", AppConfig.SENDER_NAME);
            intent.putExtra("notificationData", notificationData);
            context.sendBroadcast(intent);

        } catch (Exception ex) {
            Logger.error(TAG, "Error Cannot send pebble alert: " + ex.getMessage());
        }
    }

    /**
     * Dismiss a Pebble notification.
     *
     * @param context Context.
     * @param notificationId The notification ID to dismiss (cancel).
     */
    public static void dismissPebbleNotification(Context context, int notificationId) {
        // This is the mirror image of sendPebbleNotification: dismissing goes ahead only when
        // current_accessory is 3, the one value for which the standard notification is skipped.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context);
        int accessory = prefs.getInt("current_accessory",
                -1);

        if (accessory != 3) {
            return;
        }
        try {
            PebbleManager mgr = PebbleManager.getInstance(context);
            mgr.setNotificationShown(notificationId, false);

        } catch (Exception ex) {
            Logger.error(TAG, "Error Cannot send pebble alert: " + ex.getMessage());
        }
    }

    /**
     * Show a Pebble notification that has been previously dismissed.
     *
     * @param context Context.
     * @param notificationId The notification Id to show.
     */
    public static void showPebbleNotification(Context context, int notificationId) {
        // Unlike dismissPebbleNotification, this does not read current_accessory, so it reaches
        // PebbleManager whatever accessory is selected.
        try {
            PebbleManager mgr = PebbleManager.getInstance(context);
            mgr.setNotificationShown(notificationId, true);

        } catch (Exception ex) {
            Logger.error(TAG, "Error Cannot send pebble alert: " + ex.getMessage());
        }
    }

    /**
     * Send sony alert to Sony watch with detailed information.
     *
     * @param context Context.
     * @param notificationInfoId NotificationInfoId.
     * @param accountId Android email account id.
     * @param title Title of message.
     * @param text Text of message.
     * @param folder Folder of message.
     * @param msgId Android message id.
     * @param subject Subject of message.
     * @param replyTo Reply address.
     */
    public static void sendSonyDetailedAlert(Context context, String notificationInfoId, String accountId,
                    String title, String text, String folder, String msgId, String replyTo,
                            String subject) {
        // The signature takes replyTo before subject, the reverse of the tag list above, so a
        // caller that follows the tags would swap those two bundle values.
        try {
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.pelvofen.mailapplib.sony.action.add");
            // Both sendSony methods start the same SonyNotificationExt component with the same
            // action; only the "type" value and the set of bundle keys tell a detailed alert from
            // a limited one.
            msgIntent.setComponent(new ComponentName(context.getPackageName(), SonyNotificationExt.class
                    .getName()));
            Bundle bundle = new Bundle();
            bundle.putString("notificationInfoId", notificationInfoId);
            // type 0: detailed alert
            bundle.putInt("type",  0);
            bundle.putString("title", title);
            bundle.putString("message", text);
            bundle.putString("folder", folder);
            bundle.putString("msgId", msgId);
            bundle.putString("accountId", accountId);
            bundle.putString("replyTo", replyTo);
            bundle.putString("subject", subject);
            msgIntent.putExtras(bundle);
            context.startService(msgIntent);

        } catch (Exception ex) {
            Logger.error(TAG, "Error Cannot send sony alert: " + ex.getMessage());
        }
    }

    /**
     * Send sony alert to Sony watch. This message has limited detail.
     *
     * @param context Context.
     * @param title Title of message.
     * @param text Text of message.
     */
    public static void sendSonyAlert(Context context, String title, String text)  {
        try {
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.pelvofen.mailapplib.sony.action.add");
            msgIntent.setComponent(new ComponentName(context.getPackageName(), SonyNotificationExt.class
                    .getName()));
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", text);
            // type 2: limited alert
            bundle.putInt("type",  2);
            msgIntent.putExtras(bundle);
            context.startService(msgIntent);

        } catch (Exception ex) {
            Logger.error(TAG, "Error Cannot send sony alert: " + ex.getMessage());
        }
    }

    /**
     * Send Toq notification.
     *
     * @param context Context.
     * @param title Title of notification message.
     * @param message Message of notification.
     * @param subject Subject of email message.
     * @param from From email adddress.
     */
    public static void sendToqAlert(Context context, String title, String message, String subject,
            String from) {

        try {
            ToqManager mgr = ToqManager.getInstance(context);

            // When ToqManager reports that it is not installed, the method returns quietly without
            // logging; only an exception is logged, at info level.
            if (!mgr.isInstalled()) {
                return;
            }
            mgr.showNotification(context, title, message, subject, from);

        } catch (Exception ex) {
            Log.i(TAG, "Not sending Toq alert: " + ex.getMessage());
        }
    }

    /**
     * Send a notification to the watch app.
     *
     * @param context Context of application.
     * @param notificationId The notification Id.
     * @param notificationInfoId A handle to a notification info record.
     * @param ticker The ticker message to use.
     * @param title The title of the notification.
     * @param text The body text of the notification.
     * @param vibratePattern The vibrate pattern to be used for this device.
     */
    public static void sendWatchAppNotification(Context context, int notificationId,
            int notificationInfoId,
            String ticker,
            String title, String text, String vibratePattern) {

        // The action and extra keys must match what WearAppSendService.onStartCommand reads; op 0
        // there routes to postNotification, and any extra it does not find falls back to -1 or
        // null.
        Intent intent = new Intent("intent.action.watch_app_cmd");
        intent.setComponent(new ComponentName(context, WearAppSendService.class));
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("op", 0);
        intent.putExtra("notification_info_id", notificationInfoId);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("vibrate_pattern", vibratePattern);

        // changing value so the intent is not cached
        intent.putExtra("prevent_caching", System.currentTimeMillis());
        // There is no catch here, so an exception from startService reaches the caller.
        context.startService(intent);
    }

    /**
     * Asks WearAppSendService, through op 4, to clear the watch's notifications; like
     * sendWatchAppNotification it has no catch, so a startService failure reaches the caller.
     */
    public static void sendWatchAppDismissAll(Context context) {
        Intent intent = new Intent("intent.action.watch_app_cmd");
        intent.setComponent(new ComponentName(context, WearAppSendService.class));
        intent.putExtra("op", 4);
        // 2048 means dismiss all notifications
        intent.putExtra("notification_id", 2048);
        context.startService(intent);
    }

}
