/*
 * Starts every activity declared in the app's manifest, one after another, each with the extras
 * that its callers put in the intent. First the test creates an account and a message through the
 * provider and looks up an existing alert, so the extras can carry real row ids. Failures are
 * collected rather than thrown, so a single run reports each activity that failed, with its root
 * cause and top stack frame.
 */
package com.pelvofen.mailapplib.activity;

import static com.pelvofen.mailapplib.activity.MainScreen.app;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.alerts.transfer.ExtraKeys;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesStartTest {

    /** key, value, key, value...: ints, strings and booleans as the callers put them. */
    private static Bundle extras(Object... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            // Integers and Booleans keep their types and every other value is cast to String. A
            // value of another type throws, and an odd number of arguments runs past the array's
            // end.
            if (pairs[i + 1] instanceof Integer) {
                bundle.putInt(key, (Integer) pairs[i + 1]);
            } else if (pairs[i + 1] instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) pairs[i + 1]);
            } else {
                bundle.putString(key, (String) pairs[i + 1]);
            }
        }
        return bundle;
    }

    @Test
    public void everyActivityOfTheManifestStartsWithTheExtrasItsCallersPass() throws Exception {
        ContentValues account = new ContentValues();
        account.put("description", "Work");
        // The provider's insert returns a URI whose last path segment is the new row's id.
        int accountId = Integer.parseInt(app().getContentResolver().insert(AlertContract.ACCOUNTS_URI, account).getLastPathSegment());
        ContentValues message = new ContentValues();
        message.put("accountId", accountId);
        message.put("replyTo", "alice@example.com");
        message.put("date", System.currentTimeMillis());
        int messageId = Integer.parseInt(app().getContentResolver().insert(AlertContract.MESSAGES_URI, message).getLastPathSegment());
        int alertId;
        // No alert is inserted here. The test takes the first alert the provider already holds for
        // profile 1 with messageType 0 and type 1, and the result of moveToFirst is not checked.
        try (Cursor alert = app().getContentResolver().query(AlertContract.ALERTS_URI, null,
                "profile_id=1 AND messageType=0 AND type=1", null, null)) {
            alert.moveToFirst();
            alertId = alert.getInt(alert.getColumnIndex("_id"));
        }
        String alert = Integer.toString(alertId);

        // Each value must carry the type its caller uses, for example profile_id as a String here
        // but as an int for AlertEditActivity. A Bundle getter asked for another type returns its
        // default instead of the value.
        Map<String, Bundle> callers = new HashMap<>();
        callers.put("AccountEditActivity", extras("account_id", accountId));
        callers.put("AlertEditActivity", extras("alert_id", alertId, "profile_id", 1, "is_default_alert", 1, "alert_type", 0));
        callers.put("AlertOrderActivity", extras("profile_id", "1", "message_type", 0));
        callers.put("ChooseSoundActivity", extras("id", alert, "alert_type", 0, "name", "Sound", "type", 0,
                "tts_after", "", "tts_pre_sender", "", "tts_pre_subject", "", "tts_read_subject", 1,
                "vibrate_id", "1", "vibrate_on_sound", 0));
        callers.put("ChooseVibrationActivity", extras("id", alert, "vibrate_id", "1", "vibrate_on_sound", 0, "alert_type", 0));
        callers.put("ClientActivity", extras("account_id", accountId, "notification_info_id", messageId, "type", 0));
        callers.put("EditorActivity", extras("text", "<b>Thanks</b>", "id", "1"));
        callers.put("EmailComposeActivity", extras("cmd", 0, "notification_info_id", messageId));
        callers.put("EmailViewerActivity", extras("notification_info_id", messageId, "display_home_as_up_enabled", true));
        callers.put("PopupActivity", extras("type", 0, "notification_info_id", messageId, "sender", "Alice",
                "subject", "Hello", "body", "Hi", "reply_to", "alice@example.com", "account_id", accountId));
        callers.put("PopupEditorActivity", extras(ExtraKeys.ID, "1"));
        callers.put("RecordVibrationActivity", extras("extra_name", "Mine", "extra_pattern", "0,500,250", "extra_id1", "1"));
        callers.put("ReplyActivity", extras("notification_info_id", messageId));
        callers.put("TtsActivity", extras("id", alert, "alert_type", 0));
        callers.put("WearReplyActivity", extras("notification_id", 1, "notification_info_id", messageId));
        callers.put("WebActivity", extras("url", "file:///android_asset/widget.html"));

        StringBuilder failed = new StringBuilder();
        // The package manager's list of activities reflects the manifest, so a new activity is
        // covered automatically, starting with no extras until it gets an entry in callers.
        ActivityInfo[] activities = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(app(), info.name);
            // Entries are matched by simple class name, the text after the last dot.
            Bundle bundle = callers.get(info.name.substring(info.name.lastIndexOf('.') + 1));
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            try {
                // Ui.idle runs inside the try, so anything it throws is recorded against the
                // activity that was just set up.
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
                Ui.idle();
            } catch (Throwable e) {
                // The cause chain is followed to its end, so the report shows the innermost
                // exception and its first stack frame rather than a wrapper.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.append(info.name).append(": ").append(cause).append(" at ").append(cause.getStackTrace()[0]).append('\n');
            }
        }
        // An empty string means every activity started; otherwise the failure message lists one
        // line for each activity that failed.
        assertEquals("", failed.toString());
    }
}
