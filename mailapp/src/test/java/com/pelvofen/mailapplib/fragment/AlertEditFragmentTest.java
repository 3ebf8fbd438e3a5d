/*
 * Drives the alert editor screen the way a user would and then checks the result against real
 * message matching. An alert row is created through AlertContract and AlertEditActivity is opened
 * on its id. Through the editor's dialogs a second trigger, the AND rule and a weekday schedule
 * are added, then the menu save is clicked. A second editor instance is opened to check what was
 * stored. Built e-mails and SMS texts are then passed through AlertManager and SmsScanner, and the
 * newest history row shows which alert fired. The static helpers open, mailFires and firedAlert
 * are package-visible, so the order test reuses them on the same provider.
 */
package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AlertEditActivity;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.alert.AlertManager;
import app.alert.SmsScanner;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.notification.NotificationSource;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Screens;
import app.launch.Ui;
import e.d.a.scan.AccountManager;

/**
 * An alert made as the alert profiles tab makes it, then edited: a second trigger, the AND rule
 * and a weekday schedule; saved, reopened, and matched by AlertManager as a scanner calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertEditFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds AlertEditActivity for an existing alert and takes it through create, start and resume
     * with setup(). Profile 1 and is_default_alert 0 are fixed, so only the alert id and the
     * message type vary; the tests pass 0 for their e-mail alerts and 1 for their SMS alert.
     */
    static AlertEditActivity open(Context context, int alertId, int messageType) {
        Intent intent = new Intent(context, AlertEditActivity.class)
                .putExtra("alert_id", alertId)
                .putExtra("profile_id", 1)
                .putExtra("is_default_alert", 0)
                .putExtra("alert_type", messageType);
        return Robolectric.buildActivity(AlertEditActivity.class, intent).setup().get();
    }

    /** Adds a trigger through the trigger dialog: the item with that label, then its value. */
    private static void addTrigger(AlertEditActivity activity, String label, String value) {
        // The button shows the trigger kinds as a DialogFragment tagged trigger_dialog_tag; idling
        // first lets that fragment transaction commit before the tag lookup.
        activity.findViewById(R.id.btn_add_trigger).performClick();
        Ui.idle();
        DialogFragment kinds = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("trigger_dialog_tag");
        AlertDialog list = (AlertDialog) kinds.getDialog();
        // Kinds are matched on their visible label text, and every position whose label equals the
        // given label is clicked.
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (label.equals(list.getListView().getItemAtPosition(i).toString())) {
                shadowOf(list).clickOnItem(i);
            }
        }
        Ui.idle();
        // Choosing a kind opens a second AlertDialog for the value, and it is reached as the
        // latest dialog recorded by ShadowAlertDialog.
        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) input.findViewById(IdIds.edt)).setText(value);
        // The positive button hands the value to the editor; the idle after it lets the trigger
        // list redraw before callers read it.
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    /** Monday to Friday, 00:00 to 23:59. */
    private static void addWeekdaySchedule(AlertEditActivity activity) {
        // The schedule dialog is taken as the latest shown dialog straight after the click, with
        // no idle in between.
        activity.findViewById(R.id.btn_add_schedule).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // lyt_days holds one CheckBox per day. Only the first and seventh children are unchecked
        // and the others keep the state the dialog gave them. Only the start hour is set, so the
        // end hour stays at the dialog's own value, which the reopen check expects to be 23.
        LinearLayout days = dialog.findViewById(R.id.lyt_days);
        ((CheckBox) days.getChildAt(0)).setChecked(false);
        ((CheckBox) days.getChildAt(6)).setChecked(false);
        ((TimePicker) dialog.findViewById(R.id.tmp_start)).setHour(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    /** The name of the alert that last fired, from the history it leaves. */
    static String firedAlert(Context context) {
        // Sorting by _id descending puts the latest firing first; null comes back only when no
        // history row exists at all.
        try (Cursor cursor = context.getContentResolver().query(AlertContract.HISTORY_CONTENT_URI,
                new String[] { "alert_name" }, null, null, "_id DESC")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A new mail from the sender with the subject, through the e-mail alerts as the mail scanner runs it. */
    static String mailFires(Context context, String from, String subject) throws Exception {
        // A bare JavaMail message on a Session with empty properties, carrying only a sender, a
        // subject and a plain text body.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setSubject(subject);
        message.setText("text");
        // The source id 1 and the key "1" are fixed; MessageMatch wraps the message so
        // AlertManager can test it against the e-mail alerts.
        NotificationSource source = new NotificationSource();
        source.id = 1;
        AccountManager.MessageMatch match = new AccountManager.MessageMatch(context, source, "1");
        match.setMessage(message);
        // The history is read as soon as scanAlerts returns, so the result depends on the chosen
        // alert's history row being written by then.
        new AlertManager(context, new Handler(Looper.getMainLooper()), "Default", 0).scanAlerts(match);
        return firedAlert(context);
    }

    /** A received SMS, through the SMS alerts. */
    private String smsFires(String number, String text) {
        // Same history read as mailFires, but the text arrives through SmsScanner with the sender
        // number and body.
        new SmsScanner().scan(context, number, text);
        return firedAlert(context);
    }

    /** Returns whether today is in the weekday schedule, and so whether a message matching both triggers alerts. */
    private boolean editSaveAndReopen(int messageType, int firstType, String firstValue, String second,
            String secondValue) {
        // The new alert belongs to profile 1 and starts with a single trigger of firstType. The
        // returned content URI ends in the new row id, which the editor is opened with and which
        // the schedule query uses.
        Uri uri = AlertContract.AlertCreator.createAlert(context, 1, firstType, firstValue, 1, messageType);
        int alertId = Integer.parseInt(uri.getLastPathSegment());

        AlertEditActivity activity = open(context, alertId, messageType);
        addTrigger(activity, second, secondValue);
        ((RadioButton) activity.findViewById(R.id.rbn_and)).setChecked(true);
        addWeekdaySchedule(activity);
        // Saving finishes the activity, so isFinishing shows that the save went through.
        shadowOf(activity).clickMenuItem(IdIds.menu_save);
        assertTrue(activity.isFinishing());

        // A fresh editor reads everything back from the provider, so the checks below prove the
        // trigger and the AND rule were stored and not just held by the first activity.
        activity = open(context, alertId, messageType);
        List<String> texts = Screens.visibleTexts(activity.findViewById(R.id.lyt_triggers));
        assertEquals(2, texts.size());
        // Row 1 is the added trigger, shown as its label followed by ": " and the value, for
        // example "<label>: report".
        assertTrue(texts.get(1), texts.get(1).endsWith(": " + secondValue));
        assertTrue(((RadioButton) activity.findViewById(R.id.rbn_and)).isChecked());
        // Exactly one schedule row must hold the day set and the hours entered in the dialog.
        try (Cursor cursor = context.getContentResolver().query(AlertContract.SCHEDULES_URI, null,
                "alert_id=? AND days=62 AND startHour=0 AND endHour=23", new String[] { uri.getLastPathSegment() }, null)) {
            assertEquals(1, cursor.getCount());
        }

        // The schedule covers only weekdays, so the expected match depends on the day the test
        // runs. The day is returned to the caller rather than failing on a weekend.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return today != Calendar.SATURDAY && today != Calendar.SUNDAY;
    }

    @Test
    public void emailAlertWithSenderAndSubjectTriggersOnWeekdays() throws Exception {
        // made as the alert profiles tab makes a sender alert: trigger type 2 with the address
        boolean weekday = editSaveAndReopen(0, 2, "boss@example.com", context.getString(StringIds.subject), "report");
        // When no edited alert matches, the history records the default alert under this name.
        String fallback = context.getString(StringIds.default_alert);
        // The edited alert is named after its first trigger value, so a mail with both the sender
        // and "report" in the subject fires it on weekdays.
        assertEquals(weekday ? "boss@example.com" : fallback, mailFires(context, "boss@example.com", "Monthly report"));
        // Under AND, the right sender with another subject, or the subject from another sender,
        // always falls to the default.
        assertEquals(fallback, mailFires(context, "boss@example.com", "Lunch"));
        assertEquals(fallback, mailFires(context, "ann@example.com", "Monthly report"));
    }

    @Test
    public void smsAlertWithNumberAndTextTriggersOnWeekdays() {
        // made as the alert profiles tab makes a sender SMS alert: trigger type 7 with the number
        boolean weekday = editSaveAndReopen(1, 7, "+15550100", context.getString(StringIds.message_text), "call me");
        String fallback = context.getString(StringIds.default_alert);
        // Same pattern for SMS: the number and text containing "call me" fire the alert named
        // after the number, while a wrong number or other text falls back.
        assertEquals(weekday ? "+15550100" : fallback, smsFires("+15550100", "Please call me"));
        assertEquals(fallback, smsFires("+15550199", "Please call me"));
        assertEquals(fallback, smsFires("+15550100", "Hello"));
    }

    @Test
    public void theSoundLinkOpensTheSoundChooserOnThisAlert() {
        // An e-mail alert with the sender trigger type used in the first test, opened straight
        // away with no edits.
        Uri uri = AlertContract.AlertCreator.createAlert(context, 1, 2, "boss@example.com", 1, 0);
        AlertEditActivity activity = open(context, Integer.parseInt(uri.getLastPathSegment()), 0);
        activity.findViewById(IdIds.txt_sound).performClick();
        // The link starts ChooseSoundActivity, and the alert id travels as a string extra named
        // id, unlike the int alert_id the editor itself takes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseSoundActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(uri.getLastPathSegment(), chooser.getStringExtra("id"));
    }
}
