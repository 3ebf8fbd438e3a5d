/*
 * Turns app alerts into smartwatch events through the extension framework and carries out the
 * command the user picks on the watch. An intent with the add action becomes a row in the
 * framework's event provider, with ids, reply data and a command map packed as JSON into the
 * friend_key column. A watch action arrives in onViewEvent as an index from 1 to 3. handleAction
 * then reads the row back on a new thread, turns the index into a command number and sends it to
 * an open, delete, reply, mark or archive handler. The static pendingType and hasReplyTo are
 * rewritten on every add intent, and debugEnabled, set once in onCreate, gates the Logger calls.
 */
package app.obbedor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelvofen.mailapplib.mail.MailHelper;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.ews.EwsDriver;
import app.alerts.transfer.log.Logger;

import app.common.crypto.StringCipher;
import com.sonyericsson.extras.liveware.aef.notification.Notification.Event;

import javax.mail.Flags;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Service driven by the extension framework: add intents come in through onStart or
 * onStartCommand, and watch actions come back through onViewEvent.
 */
public class SonyNotificationExt extends ExtensionService {
    private static final String TAG = SonyNotificationExt.class.getName();

    /**
     * Holds the type from the most recent add intent, which is then stored in the event's JSON;
     * the handlers treat 0 as mail and any other value as the SMS route for reply and launch.
     */
    public static int pendingType = 0;
    /**
     * Becomes true only in onCreate when show_accessory is true and current_accessory is 1; until
     * then every Logger call in this class is skipped, while the plain Log calls still run.
     */
    private boolean debugEnabled = false;
    /**
     * Rewritten on each add intent to record whether its extras contained replyTo.
     */
    public static boolean hasReplyTo = false;

    /**
     * Create the example LiveWare extension service.
     */
    public SonyNotificationExt() {
        super("com.pelvofen.mailapplib");
    }

    /**
     * Inserts an event into the Live Ware Manager database and thereby showing
     * a new event in the LiveWare UI.
     */
    private void insertNotificationEvent(int type,
                                         String notificationId, String accountId, String title, String message,
                                         String folder, String msgId, String replyTo, String subject) {
        // This is specific to an event
        long publishedTime = System.currentTimeMillis();

        // Make sure we have a valid source ID before inserting events.
        long sourceId = com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil.getSourceId(this,
                "EXTENSION_SPECIFIC_ID_SAMPLE_NOTIFICATION");
        // A source id of -1 means none was found for the extension-specific key, so the method
        // returns without inserting and the caller gets no signal.
        if (sourceId == -1L) {
            if (debugEnabled) {
                Logger.debug("SampleNotificationExt", "getSourceId failed: "
                        + "Sony extension device connected?");
            }
            return;
        }

        // First send the information to be presented in the Live Ware Manager.
        ContentValues values = new ContentValues();
        // The event starts unread and marked personal, with publishedTime taken at the moment of
        // insertion.
        values.put("readStatus", false);
        values.put("display_name", title);
        values.put("message", message);
        values.put("personal", 1);
        values.put("publishedTime", publishedTime);
        values.put("sourceId", sourceId);
        // The values the handlers need later are serialized here and stored in friend_key;
        // handleAction parses that column back to find the account, folder, message, reply address
        // and command map.
        JSONObject object = new JSONObject();
        try {
            object.put("notificationInfoId", notificationId);
            object.put("accountId", accountId);
            object.put("replyTo", replyTo);
            object.put("subject", subject);
            object.put("type", type);
            object.put("folder", folder);
            object.put("msgId", msgId);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The command preferences are copied into each event when it is inserted, so changing
            // them later does not affect events already on the watch; with the defaults, action 1
            // maps to 0 (open), action 2 to 9 (archive) and action 3 to 2 (reply).
            object.put("cmd1", pref.getInt("command1", 0));
            object.put("cmd2", pref.getInt("command2", 9));
            object.put("cmd3", pref.getInt("command3", 2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put("friend_key", object.toString());

        // Insert failures are only logged and never reach the caller; the SecurityException case
        // is logged as a hint that the manager app may be missing.
        try {
            getContentResolver().insert(Event.URI, values);
        } catch (IllegalArgumentException e) {
            Log.e("SampleNotificationExt", "Failed to insert event", e);
        } catch (SQLException e) {
            Log.e("SampleNotificationExt", "Failed to insert event", e);
        } catch (SecurityException e) {
            Log.e("SampleNotificationExt", "Failed to insert event, is Live Ware Manager installed?", e);
        }
    }

    /**
     * Runs the whole lookup and dispatch on a new thread, because it does content provider queries
     * and mail or SMS calls; each watch action starts its own thread, so two quick actions can run
     * at the same time.
     */
    private void handleAction(final int eventId, final int actionIndex) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Both AppUtils calls run before the event lookup on every action, whatever
                // command is later chosen.
                AppUtils.prepareSession(getApplicationContext());
                AppUtils.clearAll(getApplicationContext());

                Cursor cursor = null;
                try {
                    // Get info from database
                    cursor = getContentResolver().query(Event.URI, null,
                            "_id = " + eventId, null, null);
                    if ((cursor != null) && cursor.moveToFirst()) {
                        String keyString = cursor.getString(cursor.getColumnIndex("friend_key"));
                        JSONObject object = new JSONObject(keyString);
                        int command = getCommand(actionIndex, object);
                        // Command numbers: 0 open the client, 1 remove only the watch event, 2
                        // reply, 3 mark read, 4 remove all events, 5 mark important, 6 delete the
                        // message, 9 archive; 7, 8 or any other value does nothing and reports no
                        // result.
                        switch (command) {
                            case 0:
                                launchMailClient(eventId, actionIndex, object);
                                break;
                            case 1:
                                deleteNotification(eventId, true);
                                break;
                            case 2:
                                handleReply(eventId, actionIndex, object);
                                break;
                            case 3:
                                handleMarkRead(eventId, object);
                                break;
                            case 4:
                                deleteAllNotifications();
                                break;
                            case 5:
                                handleMarkImportant(object);
                                break;
                            case 6:
                                handleDelete(eventId, object);
                                break;
                            case 9:
                                handleArchive(eventId, object);
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (debugEnabled) {
                            Logger.warn("SampleNotificationExt", "reply info missing");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Maps action index 1, 2 or 3 to the stored cmd1, cmd2 or cmd3; any other index gives 0
     * (open). When the key is missing or not a number, actions 1 and 2 fall back to reply (2) and
     * action 3 to open (0).
     */
    private int getCommand(int actionIndex, JSONObject friendKey) {
        int cmd = 0;
        try {
            if (actionIndex == 1) {
                cmd =friendKey.getInt("cmd1");
            } else if (actionIndex == 2) {
                cmd =friendKey.getInt("cmd2");
            } else if (actionIndex == 3) {
                cmd =friendKey.getInt("cmd3");
            }
        } catch (JSONException e) {
            if ((actionIndex == 1) || (actionIndex == 2)) {
                cmd = 2;
            } else {
                cmd = 0;
            }
        }

        return cmd;
    }

    /**
     * Removes the watch event first without reporting, then archives only type 0 alerts by
     * notificationInfoId; for other types or a missing id the result stays false, and notifyResult
     * is called once at the end.
     */
    private void handleArchive(int eventId, JSONObject object) {
        deleteNotification(eventId, false);
        boolean result = false;

        int type = 0;
        if (object.has("type")) {
            try {
                type = object.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (object.has("notificationInfoId")) {
            String notificationInfoId = null;
            try {
                notificationInfoId = object.getString("notificationInfoId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (type == 0) {
                if (debugEnabled) {
                    Logger.debug(TAG, "Sony: Attempting to archive");
                }
                try {
                    result = AppUtils.archiveAlert(getApplicationContext(), notificationInfoId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        AppUtils.notifyResult(getApplicationContext(), result);
    }

    /**
     * Deletes the event by _id, and exactly one deleted row counts as success; callers that report
     * their own outcome pass reply false so that notifyResult is not called twice for one action.
     */
    private void deleteNotification(int eventId, boolean reply) {
        // Clear notification
        int rows = 0;
        rows = getContentResolver().delete(Event.URI,
                "_id=?",
                new String[]{Integer.toString(eventId)});
        if (rows == 1) {
            if (debugEnabled) {
                Logger.debug(TAG, "Deleted Sony notification: " + eventId);
            }
            if (reply) {
                AppUtils.notifyResult(getApplicationContext(), true);
            }
        } else {
            if (debugEnabled) {
                Logger.error(TAG, "Cannot delete Sony notification: " + eventId);
            }
            if (reply) {
                AppUtils.notifyResult(getApplicationContext(), false);
            }
        }
    }

    private void deleteAllNotifications() {
        // deleteAllEvents returns -1 on failure; any other count, 0 included, is reported as
        // success.
        int rows = com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil.deleteAllEvents(getApplicationContext());
        if (rows != -1) {
            if (debugEnabled) {
                Logger.debug(TAG, "Sony watch: Delete all success: mDeleted");
            }
            AppUtils.notifyResult(getApplicationContext(), true);
        } else {
            if (debugEnabled) {
                Logger.error(TAG, "Sony watch: Delete all failed");
            }
            AppUtils.notifyResult(getApplicationContext(), false);
        }
    }

    /**
     * Removes the watch event, then deletes the mail message only for type 0 and only when
     * accountId, folder and msgId are all stored; every other case reports false.
     */
    private void handleDelete(int eventId, JSONObject object) {
        deleteNotification(eventId, false);
        boolean result = false;

        int type = 0;
        if (object.has("type")) {
            try {
                type = object.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (type == 0) {
            if (debugEnabled) {
                Logger.debug(TAG, "Sony: Attempting to delete the message");
            }
            try {
                if (object.has("accountId") && object.has("folder") && object.has("msgId")) {
                    String accountId = object.getString("accountId");
                    String msgId = object.getString("msgId");
                    String folder = object.getString("folder");
                    result = AppUtils.deleteMessage(getApplicationContext(), accountId, folder, msgId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            if (debugEnabled) {
                Logger.debug(TAG, "Sony: Delete message not supported for SMS");
            }
        } else {
            if (debugEnabled) {
                Logger.debug(TAG, "Sony: Delete message not supported");
            }
        }

        AppUtils.notifyResult(getApplicationContext(), result);
    }

    /**
     * Removes the event and then sets flag Flags.Flag.SEEN on the message. This happens only for type 0
     * with accountId, folder and msgId all present.
     */
    private void handleMarkRead(int eventId, JSONObject object) {
        // The event is removed before the mail call, so it disappears from the watch even when
        // marking the message fails.
        deleteNotification(eventId, false);
        boolean result = false;

        int type = 0;
        if (object.has("type")) {
            try {
                type = object.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (type == 0) {
            if (debugEnabled) {
                Logger.debug(TAG, "Sony: Attempting to mark message as read");
            }
            try {
                if (object.has("accountId") && object.has("folder") && object.has("msgId")) {
                    String accountId = object.getString("accountId");
                    String msgId = object.getString("msgId");
                    String folder = object.getString("folder");
                    Flags flags = new Flags();
                    flags.add(Flags.Flag.SEEN);
                    result = AppUtils.markMessageRead(getApplicationContext(), accountId, folder, msgId, flags);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppUtils.notifyResult(getApplicationContext(), result);
    }

    /**
     * Unlike the other message handlers, this leaves the watch event in place and only asks
     * AppUtils to set a header on a type 0 message whose account, folder and id are all stored.
     */
    private void handleMarkImportant(JSONObject object) {
        boolean result = false;

        int type = 0;
        if (object.has("type")) {
            try {
                type = object.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (type == 0) {
            if (debugEnabled) {
                Logger.debug(TAG, "Sony: Attempting to mark message as read");
            }
            try {
                if (object.has("accountId") && object.has("folder") && object.has("msgId")) {
                    String accountId = object.getString("accountId");
                    String msgId = object.getString("msgId");
                    String folder = object.getString("folder");
                    // The header name and value are passed as a pair, X-Priority set to 1.
                    result = AppUtils.markMessageImportant(getApplicationContext(), accountId, folder, msgId, "X-Priority", "1");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppUtils.notifyResult(getApplicationContext(), result);
    }

    /**
     * Type 0 looks up the account's clientPackageName and opens that mail app at
     * notificationInfoId; any other type opens the SMS app named in the sms_package_name
     * preference. The result reported is true whatever the launch outcome, because launch failures
     * are caught and only logged.
     */
    private void launchMailClient(int eventId, int actionIndex, JSONObject object) {
        Log.i(TAG, "" + eventId + ":" + actionIndex + object);

        int type = 0;
        if (object.has("type")) {
            try {
                type = object.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (type == 0) {
            // "1" is used as the account id when none is stored; a non-numeric id makes parseInt
            // throw inside the launch try, so no app is opened.
            String accountId = "1";
            try {
                accountId = object.getString("accountId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Cursor cursor = null;
            String packageName = "";
            // notificationInfoId was stored as a string; getInt converts a numeric string such as
            // "42" to 42, and any other value leaves -1.
            int notificationInfoId = -1;

            try {
                notificationInfoId = object.getInt("notificationInfoId");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                cursor = getContentResolver().query(AlertContract.ACCOUNTS_URI,
                        null, "_id=?",
                        new String[]{accountId}, null);
                // packageName stays empty when the query or the column read fails, and that empty
                // name is still passed to launchMailApp.
                if (cursor != null) {
                    cursor.moveToFirst();
                    packageName = cursor.getString(cursor.getColumnIndex("clientPackageName"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            try {
                AppUtils.launchMailApp(getApplicationContext(), Integer.parseInt(accountId), packageName, notificationInfoId);
            } catch (Exception e) {
                if (debugEnabled) {
                    Logger.debug(TAG, "cannot launch email client: " + packageName);
                }
            }
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String smsClient = pref.getString("sms_package_name", "");
            try {
                AppUtils.launchSmsApp(getApplicationContext(), smsClient);
            } catch (Exception e) {
                if (debugEnabled) {
                    Logger.debug(TAG, "cannot launch email client: " + smsClient);
                }
            }
        }

        AppUtils.notifyResult(getApplicationContext(), true);
    }

    /**
     * Type 0 replies by email and any other type by SMS; in both cases the watch event stays in
     * place and only the outcome is reported.
     */
    private void handleReply(int eventId, int actionIndex, JSONObject object) {
        int type = 0;
        if (object.has("type")) {
            try {
                type = object.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean result;
        if (type == 0) {
            result = replyByEmail(eventId, actionIndex, object);
        } else {
            result = replyBySms(actionIndex, object);
        }

        AppUtils.notifyResult(getApplicationContext(), result);
    }

    /**
     * Only the add action is handled; a null intent, a null action or any other action string is
     * ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }


        if ("com.pelvofen.mailapplib.sony.action.add".equals(action)) {
            Bundle bundle = intent.getExtras();
            String title = bundle.getString("title");
            String message = bundle.getString("message");
            // Optional extras that are absent become empty strings, so the JSON always holds these
            // keys even when the sender gave no value.
            String folder = "";
            if (bundle.containsKey("folder")) {
                folder = bundle.getString("folder");
            }
            String msgId = "";
            if (bundle.containsKey("msgId")) {
                msgId = bundle.getString("msgId");
            }
            String notificationId = "";
            if (bundle.containsKey("notificationInfoId")) {
                notificationId = bundle.getString("notificationInfoId");
            }

            // getInt returns 0 when the type extra is absent, so such events are treated as mail.
            SonyNotificationExt.pendingType = bundle.getInt("type");

            String accountId = "";
            String replyTo = "";
            String subject = "";
            // accountId, replyTo and subject are read only when replyTo is present; without it,
            // all three stay empty and a later reply would use an empty address.
            if (bundle.containsKey("replyTo")) {
                SonyNotificationExt.hasReplyTo = true;
                accountId = bundle.getString("accountId");
                replyTo = bundle.getString("replyTo");
                subject = bundle.getString("subject");
            } else {
                SonyNotificationExt.hasReplyTo = false;
            }

            // Registration is refreshed before inserting, because insertNotificationEvent needs a
            // source id and drops the event without one.
            registerOrUpdate(false);
            Log.d("SampleNotificationExt", "onStart action: INTENT_ACTION_ADD");
            insertNotificationEvent(SonyNotificationExt.pendingType,
                    notificationId, accountId, title, message, folder, msgId, replyTo, subject);
            stopSelfCheck();

            return;
        }
    }

    /**
     * Sends a canned reply, chosen by action index, to the stored replyTo using the account's row:
     * server type 3 goes through EWS and every other type through SMTP. The result is true
     * whenever no exception was thrown, and that includes a failed checkAccount and a null cursor
     * on the SMTP branch.
     */
    private boolean replyByEmail(int eventId, int actionIndex, final JSONObject object) {
        if (debugEnabled) {
            Logger.info("SampleNotificationExt", "Sony reply: " + eventId);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean result = false;
        Cursor cursor = null;
        try {
            String accountId = object.getString("accountId");
            // The subject is always prefixed, so "Meeting" becomes "Re: Meeting" and "Re: Meeting"
            // becomes "Re: Re: Meeting".
            String subject = "Re: " + object.getString("subject");
            String replyTo = object.getString("replyTo");

            // Get email account
            cursor = getContentResolver().query(AlertContract.ACCOUNTS_URI,
                    null, "_id=?",
                    new String[]{accountId}, null);
            // When the query returns no cursor, type stays 1, so the SMTP branch runs and sends
            // nothing because the cursor is null.
            int type = 1;
            if (cursor != null) {
                cursor.moveToFirst();
                type = cursor.getInt(cursor.getColumnIndex("serverType"));
            }

            String body = "";
            // Action 1 and action 2 use their own preference, and any other index uses the action
            // 3 text; an empty body is still sent, unlike in replyBySms.
            if (actionIndex == 1) {
                body = sp.getString("accessory_action1_data", "");
            } else if (actionIndex == 2) {
                body = sp.getString("accessory_action2_data", "");
            } else {
                body = sp.getString("accessory_action3_data", "");
            }

            // Server type 3 is sent through EWS, everything else through SMTP
            if (type == 3) {
                // The cursor cannot be null here, because type can only be 3 when it was read from
                // the cursor.
                String service = cursor.getString(cursor.getColumnIndex("host"));
                String user = cursor.getString(cursor.getColumnIndex("userName"));
                // userName, emailAddress and a non-empty password are decrypted with StringCipher
                // before use; an empty password is passed on as it is.
                user = StringCipher.decrypt(getApplicationContext(), "CIPHER_KEY_PLACEHOLDER", user);
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                String password = cursor.getString(cursor.getColumnIndex("password"));
                if (!TextUtils.isEmpty(password)) {
                    password = StringCipher.decrypt(getApplicationContext(), "CIPHER_KEY_PLACEHOLDER", password);
                }
                String serviceUrl = cursor.getString(cursor.getColumnIndex("serviceUrl"));

                MailHelper helper = new MailHelper(
                        service, user, password, domain, serviceUrl);
                MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
                // The server type passed to open is the same value 3 that chose this branch.
                helper.open(getApplicationContext(), 3, false, props);

                EwsDriver driver = helper.getEwsDriver();

                // HTML is reduced to plain text only on the EWS branch; the SMTP branch sends the
                // preference text unchanged.
                body =  Jsoup.parse(body).text();
                if (driver.checkAccount()) {
                    AppUtils.sendEwsReply(driver, replyTo, subject, body);

                    // Each sent reply is recorded in history under the name of the active profile,
                    // with profile id 1 used when none is set.
                    int profileId = sp.getInt("active_profile_id", 1);
                    String profileName = AlertContract.Profiles.getProfileName(getApplicationContext(), Integer.toString(profileId));
                    AppUtils.recordHistory(getApplicationContext(), profileName, null,
                            replyTo, subject, 128, 0, -1);
                } else {
                    if (debugEnabled) {
                        Logger.warn("SampleNotificationExt", "EWS: checkAccount failed");
                    }
                }
            } else {
                if (cursor != null) {
                    int accountType = cursor.getInt(cursor.getColumnIndex("type"));
                    String smtpHost = cursor.getString(cursor.getColumnIndex("smtp_host"));
                    String smtpPort = cursor.getString(cursor.getColumnIndex("smtp_port"));
                    String userName = cursor.getString(cursor.getColumnIndex("userName"));
                    userName = StringCipher.decrypt(getApplicationContext(), "CIPHER_KEY_PLACEHOLDER", userName);
                    String userPass = cursor.getString(cursor.getColumnIndex("password"));
                    if (!TextUtils.isEmpty(userPass)) {
                        userPass = StringCipher.decrypt(getApplicationContext(), "CIPHER_KEY_PLACEHOLDER", userPass);
                    }
                    String userMail = cursor.getString(cursor.getColumnIndex("emailAddress"));
                    userMail = StringCipher.decrypt(getApplicationContext(), "CIPHER_KEY_PLACEHOLDER", userMail);
                    // A use_tls value of 1 turns TLS on; any other value turns it off.
                    boolean useTls = cursor.getInt(cursor.getColumnIndex("use_tls")) == 1;

                    AppUtils.sendSmtpReply(getApplicationContext(), accountType, smtpHost, smtpPort,
                            useTls, userName, userPass, userMail, replyTo, subject, body);

                    int profileId = sp.getInt("active_profile_id", 1);
                    String profileName = AlertContract.Profiles.getProfileName(getApplicationContext(), Integer.toString(profileId));
                    AppUtils.recordHistory(getApplicationContext(), profileName, null,
                            replyTo, subject, 128,0, -1);
                }
            }

            result = true;
        } catch (SQLException e) {
            if (debugEnabled) {
                Logger.warn("SampleNotificationExt", "Caught specific exception: " + e.getMessage());
            }
        } catch (SecurityException e) {
            if (debugEnabled) {
                Logger.warn("SampleNotificationExt", "Caught specific exception: " + e.getMessage());
            }
        } catch (IllegalArgumentException e) {
            if (debugEnabled) {
                Logger.warn("SampleNotificationExt", "Caught specific exception: " + e.getMessage());
            }
        } catch (JSONException e) {
            if (debugEnabled) {
                Logger.warn("SampleNotificationExt", "Caught specific exception: " + e.getMessage());
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Logger.warn("SampleNotificationExt", e.getMessage());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Sends the stored text for the action index to the number in replyTo. An index outside 1 to 3
     * leaves the body empty, and an empty body sends nothing and returns false.
     */
    private boolean replyBySms(int actionIndex, final JSONObject object) {
        boolean result = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {
            String telNumber = object.getString("replyTo");
            String body = "";
            if (actionIndex == 1) {
                body = sp.getString("accessory_action1_data", "");
            } else if (actionIndex == 2) {
                body = sp.getString("accessory_action2_data", "");
            } else if (actionIndex == 3) {
                body = sp.getString("accessory_action3_data", "");
            }

            if (!TextUtils.isEmpty(body)) {
                // HTML is reduced to plain text before sending.
                body = Jsoup.parse(body).text();
                AppUtils.sendSmsReply(getApplicationContext(), telNumber, body);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (debugEnabled) {
                Logger.warn(TAG, "Sony watch cannot reply to sms");
            }
        }

        return result;
    }

    /**
     * Only on API level 26 and higher is a channel created and the service moved to the
     * foreground; on older levels nothing happens here.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AppConfig.channelMainId,
                    AppConfig.appDisplayName, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, AppConfig.channelMainId);

            mBuilder.setSmallIcon(DrawableIds.ic_launcher_small_icon);
            mBuilder.setContentTitle("Sony Watch Extension");
            mBuilder.setContentText("Enabling smartwatch commands");
            // The channel has high importance, but this notification turns off default sound and
            // vibration, and setLights with all zeros turns off the light.
            mBuilder.setDefaults(0);

            mBuilder.setLights(0, 0, 0);

            Notification notification = mBuilder.build();

            // Foreground id 1 is removed again by stopForeground(true) in onDestroy.
            startForeground(1, notification);
        }
    }

    @Override
    protected RegistrationInformation getRegistrationInformation() {
        return new SampleRegistrationInfo(this);
    }

    @Override
    protected void onRefreshRequest() {
    }

    @Override
    protected boolean keepRunningWhenConnected() {
        return true;
    }

    /*
     * onCreate is only called once so do services initialization stuff here.
     */
    @Override
    public void onCreate() {
        // Start a foreground notification before the extension starts.
        startForegroundNotification();
        super.onCreate();
        Log.d("SampleNotificationExt", "onCreate");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Debug logging turns on only when show_accessory is true and current_accessory is 1; the
        // default of -1 keeps it off.
        if (pref.getBoolean("show_accessory", false)) {
            int index = pref.getInt("current_accessory",-1);
            if (index == 1) {
                debugEnabled = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        Log.d("SampleNotificationExt", "onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The intent is handled after the base class has processed it.
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        // handleIntent also runs from this entry point, and the base class's return value is
        // passed back unchanged.
        handleIntent(intent);
        return result;
    }

    /**
     * Registration result callback.
     */
    @Override
    public void onRegisterResult(boolean registered) {
        super.onRegisterResult(registered);
        Log.d("SampleNotificationExt", "onRegisterResult");
    }

    @Override
    protected void onViewEvent(Intent intent) {
        // Get action and event ID from intent
        String action = intent.getStringExtra("action");
        // The event id is -1 when the extra is missing.
        int eventId = intent.getIntExtra("event_id", -1);

        // Only the three action strings map to indexes 1 to 3; any other action is ignored.
        if ("action_1".equals(action)) {
            handleAction(eventId, 1);
        } else if ("action_2".equals(action)) {
            handleAction(eventId, 2);
        } else if ("action_3".equals(action)) {
            handleAction(eventId, 3);
        }
    }
}
