/*
 * Handles a reply from a wearable without showing any screen. onCreate reads the notification id
 * and the notification info id from the extras, then pulls the reply text from the RemoteInput
 * results under extra_reply. It passes the text through AppUtils.processReplyText and broadcasts
 * it to CommandReceiver. Once extras are present, the activity finishes right after this, whether
 * or not reply text was found.
 */
package com.pelvofen.mailapplib.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;

import com.pelvofen.mailapplib.receiver.CommandReceiver;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.intent.IntentActions;
import app.ui.base.BaseActivity;

/**
 * Handles a voice response from a wear device.
 * <p/>
 */
public class WearReplyActivity extends BaseActivity {

    /**
     * Retrieves the reply text from the intent
     *
     * @param intent the result intent
     * @return the reply text
     */
    private String getReplyText(Intent intent) {
        // Returns null if the intent has no RemoteInput results, lacks the extra_reply key, or
        // holds a null value there.
        Bundle bundle = RemoteInput.getResultsFromIntent(intent);

        if (bundle != null) {
            if (bundle.containsKey("extra_reply")) {
                CharSequence reply = bundle.getCharSequence("extra_reply");
                if (reply != null) {
                    return reply.toString();
                }
            }
        }
        return null;
    }

    /**
     * Send the command to the provided broadcast receiver
     *
     * @param notificationId     id (within app) of notification to be replied to
     * @param notificationInfoId database id (internal) of the notification info
     * @param message            the reply message
     */
    private void sendCommandToReceiver(int notificationId, int notificationInfoId, String message) {
        Log.i(TAG, "wear: cmd received on watch");
        Intent actionIntent = new Intent(IntentActions.commandAction(getApplicationContext()));
        // Naming the component makes the broadcast explicit, so it goes to CommandReceiver in this
        // app.
        ComponentName cn = new ComponentName(getApplicationContext(), CommandReceiver.class);
        actionIntent.setComponent(cn);
        actionIntent.setAction(IntentActions.commandAction(getApplicationContext()));
        actionIntent.putExtra("notification_id", notificationId);
        actionIntent.putExtra("notification_info_id", notificationInfoId);
        actionIntent.putExtra("string_data", message);
        // Every reply sent from here uses command id 100, alongside the two ids and the text in
        // string_data.
        actionIntent.putExtra("cmd_id", 100);

        sendBroadcast(actionIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            Logger.verbose(TAG, "WearReplyActivity: no intent");
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Logger.verbose(TAG, "WearReplyActivity: no extras");
            return;
        }

        // Both ids default to -1 when missing and are passed on as they are.
        int notificationId = bundle.getInt("notification_id", -1);
        Logger.verbose(TAG, "WearReplyActivity: info id: " + notificationId);
        int notificationInfoId = bundle.getInt("notification_info_id", -1);
        Logger.verbose(TAG, "WearReplyActivity: info id: " + notificationInfoId);

        String message = getReplyText(intent);
        if (message != null) {
            // A null result keeps the original text; otherwise the processed text is what gets
            // sent.
            String correctedMessage = AppUtils.processReplyText(getApplicationContext(), message);
            message = correctedMessage != null ?
                    correctedMessage :
                    message;

            if (message != null) {
                sendCommandToReceiver(notificationId, notificationInfoId, message);
            }
        }
        finish();
    }

}
