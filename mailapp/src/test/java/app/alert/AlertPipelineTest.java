/*
 * Runs alert 1 of profile 1 through real scans under Robolectric and checks what comes out: posted
 * notifications, history rows, the started popup activity, spoken text, vibration and repeat
 * alarms. Each test first shapes the alert by writing its columns through the content resolver,
 * adding triggers with AlertContract.AlertEmails.addAddress, or saving changes on
 * AlertEditActivity. It then hands built messages to a fresh AlertManager through scan. Results
 * are read back through the history row count, the shadow notification and alarm managers, and the
 * Notifier reached through getInstance. Tests that send replies or need a real inbox start a
 * MailFixture and always stop it in finally.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.alert.Notifier;
import app.alerts.transfer.provider.AlertContract;
import app.launch.MailFixture;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AlertEditActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import e.d.a.scan.AccountManager;

/**
 * A message that matches an alert of the active profile, from AlertManager.scanAlerts as the
 * scanner calls it, through Notifier: notification, history, popup, player and repeats, and the
 * rules that decide whether it alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertPipelineTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, filled in setUp and changed by tests before a scan so the alert
     * rules read the new values.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Grants the notification permission so posted notifications reach the shadow manager, and
        // reports exact alarms as allowed for the alarm scheduling that the repeat tests read
        // back.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Popups are on for every test, which is why the first test can expect PopupActivity as
        // the next started activity; commit writes synchronously, so the value is stored before
        // any scan.
        prefs.edit().putBoolean("show_popup_nofications", true).commit();
    }

    /** Alert 1 (the default e-mail alert of profile 1) with a subject trigger (code 3). */
    private void alertOn(String subjectWord, ContentValues changes) {
        // An empty set of changes skips the update and leaves alert 1's columns as they are;
        // "_id=1" limits any update to alert 1.
        if (changes.size() > 0) {
            context.getContentResolver().update(AlertContract.ALERTS_URI, changes, "_id=1", null);
        }
        // The trigger is added after any column update, with profile id "1" passed as a string and
        // code 3 for the subject.
        AlertContract.AlertEmails.addAddress(context, "1", 3, subjectWord);
    }

    /** Alert 1's editor, as the alert list opens it: the changes are made on its screen and saved. */
    private void editAlert(Consumer<View> changes) {
        editAlert(1, 0, changes);
    }

    /** The editor of the default alert of the type (0 e-mail, 1 SMS). */
    private void editAlert(int alertId, int type, Consumer<View> changes) {
        // The extras name alert, profile 1, the default-alert flag and the type, so the editor
        // loads the stored alert before the changes are applied to its views.
        Intent intent = new Intent(context, AlertEditActivity.class).putExtra("alert_id", alertId)
                .putExtra("profile_id", 1).putExtra("is_default_alert", 1).putExtra("alert_type", type);
        // setup() takes the activity through create, start and resume, so its views already hold
        // the stored values when the changes are made.
        AlertEditActivity editor = Robolectric.buildActivity(AlertEditActivity.class, intent).setup().get();
        changes.accept(editor.getWindow().getDecorView());
        // Only clicking the save item stores what was changed on the screen; without it the edits
        // made by the consumer are lost.
        shadowOf(editor).clickMenuItem(IdIds.menu_save);
    }

    private void scan(AccountManager.MessageMatch message) {
        // A new AlertManager per scan: what carries over between scans is only in the provider,
        // the preferences and the Notifier instance.
        new AlertManager(context, new Handler(Looper.getMainLooper()), "Default", 0).scanAlerts(message);
    }

    private List<Notification> notifications() {
        // Every notification posted so far in the test, so counts include those from earlier
        // scans.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private int count(Uri uri) {
        // Counts all rows at the uri; the cursor is closed by try-with-resources, and a null
        // cursor would fail here with a NullPointerException.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void matchingMessageNotifiesRecordsPopsUpPlaysAndRepeats() {
        ContentValues alert = new ContentValues();
        // TTS sound with vibration, so the player is expected both to speak the subject and to
        // start the vibrator.
        alert.put("soundType", SoundPlayer.SOUND_TTS);
        alert.put("vibrateOnSound", 1);
        alertOn("invoice", alert);
        // The repeat is set on the editor screen in seconds; the alarm checked below shows that 60
        // here becomes 60000 ms.
        editAlert(screen -> {
            ((CheckBox) screen.findViewById(R.id.chk_repeat)).setChecked(true);
            ((EditText) screen.findViewById(R.id.edt_repeat_count)).setText("2");
            ((EditText) screen.findViewById(R.id.edt_repeat_interval)).setText("60");
        });

        // The subject "Invoice 42" is expected to match the lower-case trigger word "invoice".
        scan(TestMessage.mail("ann@example.com", "Invoice 42", "Please pay by Friday"));

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("ann@example.com", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Invoice 42", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Three action buttons are expected on the notification.
        assertEquals(3, notification.actions.length);
        // One history row per alert that went off.
        assertEquals(1, count(AlertContract.HISTORY_CONTENT_URI));

        Intent popup = shadowOf(context).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine's init result is delivered by hand before reading what was spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(tts.getSpokenTextList().contains("Invoice 42"));
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // After the first alert, one repeat is still pending on the shared notifier.
        assertTrue(Notifier.getInstance(context).hasRepeats());
        ShadowAlarmManager.ScheduledAlarm repeat = shadowOf(context.getSystemService(android.app.AlarmManager.class))
                .getNextScheduledAlarm();
        assertEquals(AppConfig.ACTION_REPEAT_NOTIFICATION, shadowOf(repeat.operation).getSavedIntent().getAction());
        // Expected trigger time is now plus 60 × 1000 = 60000 ms of elapsed realtime, with 1000 ms
        // allowed for time spent in the test.
        assertEquals(SystemClock.elapsedRealtime() + 60000, repeat.triggerAtTime, 1000);
    }

    @Test
    public void repeatsReplayTheAlertUntilTheirCountIsSpent() {
        ContentValues alert = new ContentValues();
        alert.put("repeat", 1);
        alert.put("repeatCount", 2);
        // The column is written directly in milliseconds, the unit the editor's 60 seconds turned
        // into in the previous test.
        alert.put("repeatInterval", 60000);
        alertOn("invoice", alert);
        scan(TestMessage.mail("ann@example.com", "Invoice 42", "Please pay"));
        // History count after the first alert, the base the replays are measured against.
        int shown = count(AlertContract.HISTORY_CONTENT_URI);

        Notifier notifier = Notifier.getInstance(context);
        // what the repeat alarm carries to the mail service, which hands it to the notifier
        Bundle args = shadowOf(shadowOf(context.getSystemService(android.app.AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getExtras();
        // The alarm's extras are replayed three times against a count of 2: the first leaves a
        // repeat pending, the second spends it, and the third adds nothing, so history grows by
        // exactly 2.
        notifier.repeatNotification(args);
        assertTrue(notifier.hasRepeats());
        notifier.repeatNotification(args);
        assertFalse(notifier.hasRepeats());
        notifier.repeatNotification(args);
        assertEquals(shown + 2, count(AlertContract.HISTORY_CONTENT_URI));
    }

    @Test
    public void theSwitchesOfTheAlertsEditorDecideWhereItShows() {
        // No column changes, only the subject trigger; all display choices come from the editor
        // below.
        alertOn("invoice", new ContentValues());
        // the alert's own switches count when it overrides the notification settings
        editAlert(screen -> {
            ((CheckBox) screen.findViewById(R.id.chk_override_notifications)).setChecked(true);
            ((CheckBox) screen.findViewById(R.id.chk_status_bar)).setChecked(false);
            ((CheckBox) screen.findViewById(R.id.chk_popup)).setChecked(false);
            ((CheckBox) screen.findViewById(R.id.chk_accessory)).setChecked(false);
        });
        // Clears activities started earlier so the assertNull below only sees what this scan
        // starts.
        shadowOf(context).clearNextStartedActivities();
        scan(TestMessage.mail("ann@example.com", "Invoice 42", "text"));
        // With status bar, popup and accessory off, nothing is posted and no popup starts, yet the
        // alert is still recorded in history.
        assertEquals(0, notifications().size());
        assertNull(shadowOf(context).getNextStartedActivity());
        assertEquals(1, count(AlertContract.HISTORY_CONTENT_URI));
    }

    @Test
    public void alertsOffSnoozedOrDoNotDisturbGiveNone() {
        alertOn("invoice", new ContentValues());
        // Alerts switched off, then snoozed until 60 s from now: neither scan may post or record
        // anything.
        prefs.edit().putBoolean("alerts_enabled", false).commit();
        scan(TestMessage.mail("ann@example.com", "Invoice 1", "text"));
        prefs.edit().putBoolean("alerts_enabled", true).putLong("snooze", System.currentTimeMillis() + 60000).commit();
        scan(TestMessage.mail("ann@example.com", "Invoice 2", "text"));
        assertEquals(0, notifications().size());
        assertEquals(0, count(AlertContract.HISTORY_CONTENT_URI));

        // Snooze 0 ends the snooze; do not disturb is enabled with an end of 23:59, which the test
        // expects the current time to fall before.
        prefs.edit().putLong("snooze", 0).putBoolean("enable_do_not_disturb", true)
                .putInt("do_not_disturb_end_hour", 23).putInt("do_not_disturb_end_min", 59).commit();
        scan(TestMessage.mail("ann@example.com", "Invoice 3", "text"));
        assertEquals(0, count(AlertContract.HISTORY_CONTENT_URI));

        prefs.edit().putBoolean("enable_do_not_disturb", false).commit();
        // With every switch back off, the fourth message alerts, showing the earlier zeros came
        // from the switches and not from the trigger.
        scan(TestMessage.mail("ann@example.com", "Invoice 4", "text"));
        assertEquals(1, count(AlertContract.HISTORY_CONTENT_URI));
    }

    @Test
    public void triggersAllMatchInModeAndAndOneInModeOr() {
        alertOn("invoice", new ContentValues());
        // A second trigger, code 2, that ann's message does not satisfy.
        AlertContract.AlertEmails.addAddress(context, "1", 2, "bob@example.com");
        // With the default mode every trigger must match, so the subject match alone gives no
        // alert.
        scan(TestMessage.mail("ann@example.com", "Invoice 1", "text"));
        assertEquals(0, count(AlertContract.HISTORY_CONTENT_URI));

        ContentValues or = new ContentValues();
        // trigger_mode 1 lets one matching trigger suffice: "Invoice 2" alerts, "Lunch" matches
        // neither trigger and stays silent.
        or.put("trigger_mode", 1);
        context.getContentResolver().update(AlertContract.ALERTS_URI, or, "_id=1", null);
        scan(TestMessage.mail("ann@example.com", "Invoice 2", "text"));
        assertEquals(1, count(AlertContract.HISTORY_CONTENT_URI));
        scan(TestMessage.mail("ann@example.com", "Lunch", "text"));
        assertEquals(1, count(AlertContract.HISTORY_CONTENT_URI));
    }

    @Test
    public void schedulesAlertOnTheirDaysOnly() {
        alertOn("invoice", new ContentValues());
        // Sunday is bit 0 and Saturday bit 6; on a Wednesday DAY_OF_WEEK is 4, so today = 1 << 3 =
        // 8.
        int today = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
        ContentValues schedule = new ContentValues();
        schedule.put("alert_id", 1);
        // 127 sets all seven day bits, so removing today's bit (127 & ~8 = 119 on a Wednesday)
        // schedules every day except today.
        schedule.put("days", 127 & ~today);
        // The returned uri's last segment is the schedule's id, used to update the same row below.
        Uri other = context.getContentResolver().insert(AlertContract.SCHEDULES_URI, schedule);
        scan(TestMessage.mail("ann@example.com", "Invoice 1", "text"));
        assertEquals(0, count(AlertContract.HISTORY_CONTENT_URI));

        // A schedule for today only lets the next message alert.
        schedule.put("days", today);
        context.getContentResolver().update(AlertContract.SCHEDULES_URI, schedule, "_id=?",
                new String[] { other.getLastPathSegment() });
        scan(TestMessage.mail("ann@example.com", "Invoice 2", "text"));
        assertEquals(1, count(AlertContract.HISTORY_CONTENT_URI));
    }
    @Test
    public void spamChecksMoveTheMessageToSpamAndLogIt() throws Exception {
        // A real mail account and inbox for the spam check to act on; stopped in finally even when
        // an assertion fails.
        MailFixture mail = new MailFixture(context);
        try {
            prefs.edit().putBoolean("spam_block_cyrillic", true).commit();
            // The message is delivered to the fixture's inbox first, then wrapped with that
            // account's id for the scan.
            scan(TestMessage.of(mail.deliver("spam@bad.example", "\u041f\u0440\u0438\u0432\u0435\u0442", "text"),
                    mail.accountId));
            // Filtered: no notification, the spam counter at 1, spam log reason 7, and inbox flags
            // null for the delivered message.
            assertEquals(0, notifications().size());
            assertEquals(1, prefs.getInt("stat_spam_filtered", 0));
            assertEquals(7, spamReason());
            assertEquals(null, mail.inboxFlags());

            ContentValues friend = new ContentValues();
            friend.put("address", "@friends.example");
            // Whitelist entry by domain; a sender at that domain is expected to pass the same
            // check.
            context.getContentResolver().insert(AlertContract.whitelistUri, friend);
            // Same subject from the whitelisted domain: it notifies, and the spam log still gets
            // an entry, with reason 14.
            scan(TestMessage.mail("ann@friends.example", "\u041f\u0440\u0438\u0432\u0435\u0442", "text"));
            assertEquals(1, notifications().size());
            assertEquals(14, spamReason());

            // The phrase check catches this message: the notification count stays 1, the log shows
            // reason 10 and the counter reaches 2.
            prefs.edit().putBoolean("spam_spam_phrases", true).commit();
            scan(TestMessage.mail("shop@bad.example", "Cheap viagra", "Order now"));
            assertEquals(1, notifications().size());
            assertEquals(10, spamReason());
            assertEquals(2, prefs.getInt("stat_spam_filtered", 0));
        } finally {
            mail.stop();
        }
    }

    /**
     * Reason of the newest spam log row, by id descending, or -1 when the log is empty.
     */
    private int spamReason() {
        try (Cursor cursor = context.getContentResolver().query(AlertContract.SPAM_LOG_URI,
                new String[] { "reason" }, null, null, "_id DESC")) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    @Test
    public void autoResponseGoesOncePerSubjectByMailAndAlwaysBySms() throws Exception {
        MailFixture mail = new MailFixture(context);
        try {
            // Type 0 edits alert 1 (e-mail) and type 1 edits alert 2 (SMS); both get the same HTML
            // response.
            for (int type = 0; type <= 1; type++) {
                editAlert(type + 1, type, screen -> {
                    ((CheckBox) screen.findViewById(R.id.chk_auto_respond)).setChecked(true);
                    ((EditText) screen.findViewById(R.id.edt_auto_response)).setText("<p>I am away</p>");
                });
            }
            AccountManager.MessageMatch message = TestMessage.mail("bob@example.com", "Meeting", "At ten?");
            message.setAccountId(mail.accountId);
            // The same message scanned twice yields one reply, subject "Re: " plus the original,
            // sent to the original sender.
            scan(message);
            scan(message);
            javax.mail.internet.MimeMessage[] sent = mail.greenMail.getReceivedMessages();
            assertEquals(1, sent.length);
            assertEquals("Re: Meeting", sent[0].getSubject());
            assertEquals("bob@example.com", sent[0].getAllRecipients()[0].toString());

            // The SMS reply goes to the sending number with the HTML tags removed from the
            // response text.
            new SmsScanner().scan(context, "+15550100", "Call me");
            android.telephony.SmsManager manager = android.telephony.SmsManager.getDefault();
            assertEquals("+15550100", shadowOf(manager).getLastSentTextMessageParams().getDestinationAddress());
            assertEquals("I am away", shadowOf(manager).getLastSentTextMessageParams().getText());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void theRepeatAlarmCarriesTheNewestRepeatAndSkipsARemovedMessage() {
        ContentValues alert = new ContentValues();
        alert.put("repeat", 1);
        alert.put("repeatCount", 1);
        alert.put("repeatInterval", 60000);
        alertOn("invoice", alert);
        Notifier notifier = Notifier.getInstance(context);
        // Clears repeats pending on the shared notifier, so the alarm read below belongs to this
        // test's scans.
        notifier.clearRepeats();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(android.app.AlarmManager.class));
        // Count 1: the first message alerts once and its single repeat is replayed, giving two
        // history rows.
        scan(TestMessage.mail("ann@example.com", "Invoice 1", "Please pay"));
        notifier.repeatNotification(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getExtras());
        // Base for the checks below; the next message and its repeat should add two more.
        int shown = count(AlertContract.HISTORY_CONTENT_URI);

        // the alarm now carries the next message's repeat, not the spent one
        scan(TestMessage.mail("ann@example.com", "Invoice 2", "Please pay"));
        notifier.repeatNotification(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getExtras());
        assertEquals(shown + 2, count(AlertContract.HISTORY_CONTENT_URI));

        // the message was removed (its notification dismissed) before its repeat came due
        scan(TestMessage.mail("ann@example.com", "Invoice 3", "Please pay"));
        // The newest alarm's extras carry the third message's notification id, which is removed
        // before the replay.
        Bundle args = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getExtras();
        AlertContract.NotificationInfoStore.remove(context, args.getInt("notification_id"));
        notifier.repeatNotification(args);
        // Only the third message's alert is added; its repeat finds the message gone and records
        // nothing, and no repeats stay pending.
        assertEquals(shown + 3, count(AlertContract.HISTORY_CONTENT_URI));
        assertFalse(notifier.hasRepeats());
    }

    @Test
    public void autoResponseByMailWaitsADayAfterTheLatestResponse() throws Exception {
        MailFixture mail = new MailFixture(context);
        try {
            editAlert(screen -> {
                ((CheckBox) screen.findViewById(R.id.chk_auto_respond)).setChecked(true);
                ((EditText) screen.findViewById(R.id.edt_auto_response)).setText("<p>I am away</p>");
            });
            // a response to this subject went out two days ago
            ContentValues earlier = new ContentValues();
            // An earlier response to the same subject, dated 2 × 24 × 60 × 60 × 1000 = 172,800,000
            // ms ago.
            earlier.put("alert_id", 1);
            earlier.put("subject", "Re: Meeting");
            earlier.put("response_date", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
            context.getContentResolver().insert(AlertContract.RESPONSE_URI, earlier);
            AccountManager.MessageMatch message = TestMessage.mail("bob@example.com", "Meeting", "At ten?");
            message.setAccountId(mail.accountId);
            // The first scan replies because the recorded response is over a day old; the second
            // is held back by the reply just sent, so exactly one arrives.
            scan(message);
            scan(message);
            assertEquals(1, mail.greenMail.getReceivedMessages().length);
        } finally {
            mail.stop();
        }
    }
}
