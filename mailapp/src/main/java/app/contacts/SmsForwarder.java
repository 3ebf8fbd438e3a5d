package app.contacts;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.log.Logger;

import app.common.crypto.StringCipher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Forwards messages by SMS.
 */
public class SmsForwarder {

    private static final String TAG = "e.d.a.e1.c";

    private final Context context;

    private final SharedPreferences prefs;

    /**
     * Static, so it is shared by every instance and task. The ack receiver sets it and pingPlugin
     * clears it.
     */
    private static boolean pluginAcked = false;

    public SmsForwarder(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /*
     * Splits the comma-separated destinations and resolves each one to a phone number.
     */
    private List<Recipient> parseRecipients(String rawDestinations) {
        List<Recipient> result = new ArrayList<>();
        // Spaces around each comma go with it, so "a, b" yields "a" and "b". split always returns
        // at least one entry, so the list is never empty.
        String[] recipients = rawDestinations.trim().split("\\s*,\\s*");
        for (String rawRecipient : recipients) {
            String number = resolveNumber(rawRecipient);
            Recipient recipient = new Recipient();
            recipient.rawAddress = rawRecipient;
            recipient.number = number;
            result.add(recipient);
        }
        return result;
    }

    private boolean sendSms(String number, String text) {
        AppUtils.sendSms(context, number, text);
        return true;
    }

    private void sendSmsToEach(List<Recipient> recipients, String text)  {
        for (Recipient recipient : recipients) {
            String address = recipient.rawAddress;
            String number = recipient.number;
            // Exceptions are caught per recipient, so one failed send does not stop the rest.
            try {
                sendSms(number, text);
                // The address equals the resolved number only when the alias and contact lookups did
                // not change it. The record then shows a generic label instead of repeating the
                // number.
                if (address.equals(number)) {
                    address = "Phone number";
                }
                int draftId = saveSmsDraft(context, number, number, text);
                AppUtils.recordHistory(context, null, null, address, number, 0x00000100, 0, draftId);
            } catch (Exception mex) {
                mex.printStackTrace();
                Logger.error(TAG, "Exception during failed SMS send: " + mex.getMessage());
            }
        }
    }

    private void openSmsComposer(String sendTo, String message) {
        Intent smsapp = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + sendTo));
        smsapp.putExtra("sms_body", message);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        smsapp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(smsapp);
    }

    private void composeGroupDraft(List<Recipient> recipients, String text) {
        StringBuilder addresses = new StringBuilder();
        for (Recipient recipient : recipients) {
            addresses.append(recipient.number).append(";");
        }
        // Drops the trailing ';'. This relies on parseRecipients never returning an empty list.
        // With no recipients, substring(0, -1) would throw.
        String sendTo = addresses.substring(0, addresses.length() - 1);
        openSmsComposer(sendTo, text);

        // One stored record covers the whole group, with the joined address string as both sender
        // and reply-to.
        int draftId = saveSmsDraft(context, sendTo, sendTo, text);
        AppUtils.recordHistory(context, null, null, sendTo, sendTo, 0x00000100, 0, draftId);
    }

    private String resolveNumber(String destination) {
        // Resolution order is alias table, then contact name search, then the raw destination
        // unchanged.
        String target = AlertContract.AliasDatabaseHelper.lookupNumber(context, destination);
        if (target == null) {
            target = ContactUtils.lookupPhoneByName(context, destination);
        }
        if (target == null) {
            target = destination;
        }
        return target;
    }

    private class Recipient {
        String rawAddress;
        String number;
    }

    /**
     * Stores the sent message.
     * @return id of the stored message, or -1 if storing failed
     */
    private int saveSmsDraft(Context context, String destination, String address, String text) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("profileName", "Default");
        long now = System.currentTimeMillis();
        values.put("date", now);
        // Null or empty text, or a failed encryption, leaves data4 unset. The row is still
        // inserted.
        if (!TextUtils.isEmpty(text)) {
            try {
                String encryptedText = StringCipher.encrypt(
                    this.context,
                    "CIPHER_KEY_PLACEHOLDER",
                    text
                );
                values.put("data4", encryptedText);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        values.put("remoteId", 0);
        values.put("senderName", destination);
        values.put("replyTo", address);
        values.put("type", 1);
        Uri inserted = resolver.insert(AlertContract.MESSAGES_URI, values);

        int result = -1;
        if (inserted != null) {
            String segment = inserted.getLastPathSegment();
            // The inserted URI must end in a numeric id, or parseInt throws NumberFormatException.
            result = Integer.parseInt(segment);
        } else {
            Log.e(TAG, "failed: " + values.toString());
        }
        return result;
    }

    /*
     * Forwards a message by SMS to the given destinations.
     */

    public void forward(String rawDestinations, String text) {
        BillingManager billableUser = new BillingManager(context);
        // When isFeatureLockedFor(7) returns false, the text is cut to its first 80 characters. A
        // 100-character text becomes 80.
        if (!billableUser.isFeatureLockedFor(7)) {
            Logger.v(TAG, "Forward(): User has not upgraded to long messages");
            if (text.length() > 80) {
                text = text.substring(0, 80);
                Logger.v(TAG, "Forward(): ** Warning ** Message too long to send without upgrade");
            }
        } else {
            Logger.v(TAG, "Forward(): User has upgraded to long messages");
        }

        String prefix = prefs.getString("prefix", "ets");
        // Every "<prefix>:" is removed, in any letter case. For example, with the default prefix
        // "ets", "ets:555,ETS:777" becomes "555,777".
        String cleanDestinations = rawDestinations.replaceAll("(?i)" + Pattern.quote(prefix + ":"), "");
        List<Recipient> recipients = parseRecipients(cleanDestinations);
        // Offline mode with save_as_draft (default true) opens the composer instead of sending.
        // Pro goes through the plugin asynchronously. Otherwise messages are sent on the calling
        // thread.
        if (AppConfig.isSaveAsDraftEnabled && prefs.getBoolean("save_as_draft", true)) {
            composeGroupDraft(recipients, text);
        } else {
            if (AppConfig.isSmsPluginUsed) {
                (new ForwardTask(recipients, text)).execute();
            } else {
                sendSmsToEach(recipients, text);
            }
        }
        Logger.verbose(TAG, "Sent SMS message(s)");
    }

    static String getTag() { return TAG; }

    class ForwardTask extends AsyncTask<Void, Void, Void> {

        private final List<Recipient> recipients;
        private final String message;

        ForwardTask(List<Recipient> recipients, String message) {
            this.recipients = recipients;
            this.message = message;
        }

        private void launchPluginApp()  {
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(AppConfig.smsPluginPackage);
            // null when the plugin is not installed
            if (launchIntent == null) {
                return;
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }

        private void sendPluginBroadcast(Context context, List<Recipient> recipients, String message) {
            ArrayList<String> numbers = new ArrayList<String>();
            for (Recipient recipient:recipients) {
                numbers.add(recipient.number);
            }

            Intent in = new Intent();
            in.setAction("com.pelnozo.sms_plugin.send_sms");
            in.setPackage(AppConfig.smsPluginPackage);
            in.putExtra("number_list", numbers);
            in.putExtra("message", message);
            context.sendBroadcast(in);
        }

        private void pingPlugin(final Context context) {
            final CountDownLatch latch = new CountDownLatch(1);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)  {
                    pluginAcked = true;
                    latch.countDown();
                    Logger.debug(getTag(), "Plugin active: not starting");
                }
            };
            try {
                // The plugin sends the ack, so the receiver is exported on Android 13 and later.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(
                        receiver,
                        new IntentFilter("com.pelnozo.sms_plugin.ping.ack"),
                        Context.RECEIVER_EXPORTED
                    );
                } else {
                    context.registerReceiver(
                        receiver,
                        new IntentFilter("com.pelnozo.sms_plugin.ping.ack")
                    );
                }
                Intent intent = new Intent();
                intent.setAction("com.pelnozo.sms_plugin.ping");
                context.sendBroadcast(intent);
                // The await result is ignored. pluginAcked alone decides whether to launch the
                // plugin.
                latch.await(1000, TimeUnit.MILLISECONDS);
                context.unregisterReceiver(receiver);
                if (!pluginAcked) {
                    launchPluginApp();
                    // Gives the freshly launched plugin 2 seconds to start before the broadcast is
                    // sent.
                    Thread.sleep(2000);
                } else {
                    // Cleared after reading because the flag is static, so the next ping starts
                    // unacknowledged.
                    pluginAcked = false;
                }
                Logger.debug(getTag(), "Plugin inactive: needs to be started");
            } catch (java.lang.InterruptedException interrupted) {
                interrupted.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The ping comes first so the plugin is running before the send broadcast. This runs
            // off the main thread because the ping can block for up to 3 seconds.
            pingPlugin(context);
            sendPluginBroadcast(context, recipients, message);
            return null;
        }
    }
}
