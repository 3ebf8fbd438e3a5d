/*
 * Drives CommandReceiver the way the app's notifications and watch do, and checks what each
 * command leaves behind. Each test stores a message row through AlertContract and shows its
 * notification with EmailNotification's builder. It then fires a command, either through the
 * notification's own PendingIntents or by calling onReceive with the cmd_id, notification_id and
 * notification_info_id extras. The assertions cover the message's flags on the MailFixture server,
 * whether the notification and the row are gone, which activity or service was started, and
 * preference values. setUp grants the notification permission before anything is shown, and
 * tearDown stops the fixture after every test.
 */
package com.pelvofen.mailapplib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.intent.IntentActions;
import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;
import app.launch.MailFixture;
import app.launch.Ui;
import com.pelvofen.mailapplib.activity.ClientActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.androidnotification.EmailNotification;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;

/** The commands of the notifications (and watches) that CommandReceiver runs. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CommandReceiverTest {

    /**
     * The Robolectric application, shared by the preferences, the content resolver and the shadow
     * lookups, so every helper sees the same state.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private MailFixture mail;

    @Before
    public void setUp() throws Exception {
        // Granted first because every test reads the notifications back from the shadow
        // NotificationManager after message() posts them.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A fresh fixture per test; its accountId is the account every stored message row points
        // at.
        mail = new MailFixture(context);
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    /** A stored message (type 0 mail, 1 SMS) with its status-bar notification; returns its id. */
    private int message(int type, String msgId) throws Exception {
        ContentValues row = new ContentValues();
        row.put("accountId", mail.accountId);
        row.put("type", type);
        row.put("folder", "INBOX");
        row.put("msgId", msgId);
        row.put("replyTo", type == 0 ? "bob@example.com" : "+15550100");
        // The body is written encrypted with StringCipher, the form a stored message row holds.
        row.put("data4", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "Server down"));
        Uri uri = context.getContentResolver().insert(AlertContract.MESSAGES_URI, row);
        int id = Integer.parseInt(uri.getLastPathSegment());
        EmailNotification.NotificationBuilder builder = new EmailNotification.NotificationBuilder();
        builder.setContext(context);
        builder.setId(id);
        builder.setMessageType(type);
        builder.setSender("bob@example.com");
        builder.setSubject("Server down");
        // show() posts the notification that the tests later find through shadowOf(manager()).
        builder.build().show();
        return id;
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sends the intent a notification action carries. notification_id is derived from the row id
     * through EmailNotification.notificationId, while notification_info_id is the row id itself.
     * onReceive runs on the calling thread, so effects that are not asynchronous can be asserted
     * right after the call.
     */
    private void command(int cmd, int id) {
        Intent intent = new Intent(IntentActions.commandAction(context));
        intent.putExtra("cmd_id", cmd);
        intent.putExtra("notification_id", EmailNotification.notificationId(context, id));
        intent.putExtra("notification_info_id", id);
        new CommandReceiver().onReceive(context, intent);
    }

    /**
     * True only when exactly one row has that _id; the cursor is closed by try-with-resources.
     */
    private boolean stored(int id) {
        try (Cursor cursor = context.getContentResolver().query(AlertContract.MESSAGES_URI, null, "_id=?",
                new String[] { Integer.toString(id) }, null)) {
            return cursor.getCount() == 1;
        }
    }

    @Test
    public void notificationButtonRunsItsCommandAndClearsTheNotification() throws Exception {
        // The mail is delivered to the fixture's server first, so that the row's msgId names a
        // real server message that a command can flag.
        String msgId = mail.deliver("bob@example.com", "Server down", "It is down.").getMessageID();
        // Written before message() builds the notification, so its first action button carries
        // command 3; the SEEN assertion below shows that command 3 marks the message read.
        prefs.edit().putInt("status_command1", 3).commit();
        int id = message(0, msgId);
        Notification shown = shadowOf(manager()).getAllNotifications().get(0);
        // actions[0] is the button chosen by status_command1.
        PendingIntent markRead = shown.actions[0].actionIntent;

        markRead.send();
        Ui.idle();

        // Ui.await polls because the flag change reaches the server off the test thread; both the
        // notification and the row must be gone before the test ends.
        Ui.await(() -> mail.inboxFlags().contains(Flags.Flag.SEEN));
        Ui.await(() -> shadowOf(manager()).size() == 0 && !stored(id));
    }

    @Test
    public void tapOpensTheMessageDoneClearsItAndRefreshChecksTheMail() throws Exception {
        int id = message(0, "<t@example.com>");
        // contentIntent is the tap on the notification body rather than an action button.
        shadowOf(manager()).getAllNotifications().get(0).contentIntent.send();
        Ui.idle();
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), open.getComponent().getClassName());
        // The tap opens ClientActivity with the row id, and it also removes the notification and
        // the row.
        assertEquals(id, open.getIntExtra("notification_info_id", -1));
        assertEquals(0, shadowOf(manager()).size());
        assertFalse(stored(id));

        int done = message(0, "<u@example.com>");
        // Command 2 removes the notification and the row without starting any activity.
        command(2, done);
        assertEquals(0, shadowOf(manager()).size());
        assertFalse(stored(done));
        assertNull(shadowOf(context).getNextStartedActivity());

        // Cleared so that getNextStartedService returns the service started by command 16 and not
        // one queued earlier.
        shadowOf(context).clearStartedServices();
        // The row for done is already deleted, so command 16 does not need its message to exist;
        // it only starts the mail check.
        command(16, done);
        assertEquals(AppConfig.ACTION_CHECK_MAIL, shadowOf(context).getNextStartedService().getAction());
    }

    @Test
    public void stateCommandsSnoozeToggleSwitchProfileAndSyncTheWatch() throws Exception {
        int id = message(0, "<a@example.com>");
        // Command 12 toggles the snooze: the first call sets an end 15 minutes ahead, so a call at
        // time t stores about t plus 900000, and the assertion allows 5000 ms of drift. The second
        // call sets it back to 0.
        command(12, id);
        long end = prefs.getLong("snooze", 0);
        assertTrue(Math.abs(end - System.currentTimeMillis() - 15 * 60 * 1000) < 5000);
        command(12, id);
        assertEquals(0, prefs.getLong("snooze", -1));

        // The assertion's default is true, so a missing key would fail the test; command 17 must
        // write false.
        command(17, id);
        assertFalse(prefs.getBoolean("alerts_enabled", true));

        ContentValues profile = new ContentValues();
        profile.put("name", "Night");
        // Inserts four profile rows, giving five profiles to move between; the loop counter only
        // counts the inserts.
        for (int i = 2; i <= 5; i++) {
            context.getContentResolver().insert(AlertContract.PROFILES_URI, profile);
        }
        // From profile 1, command 14 lands on 5, and from 5, command 13 lands back on 1.
        command(14, id);
        assertEquals(5, prefs.getInt("active_profile_id", 1));
        command(13, id);
        assertEquals(1, prefs.getInt("active_profile_id", 5));

        // Command 15 starts WearAppSendService with op 5.
        command(15, id);
        Intent watch = shadowOf(context).getNextStartedService();
        assertEquals(WearAppSendService.class.getName(), watch.getComponent().getClassName());
        assertEquals(5, watch.getIntExtra("op", -1));
        // none of them is about the message, so its notification stays
        assertEquals(1, shadowOf(manager()).size());
    }

    @Test
    public void openingCommandsStartTheirScreenAndTheQuickReplyReachesTheSender() throws Exception {
        // Command 8 on the first button opens the reply screen.
        prefs.edit().putInt("status_command1", 8).commit();
        int id = message(0, "<b@example.com>");
        shadowOf(manager()).getAllNotifications().get(0).actions[0].actionIntent.send();
        Ui.idle();
        Intent reply = shadowOf(context).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(0, shadowOf(manager()).size());
        // The same tap also starts a service carrying op 4.
        Intent dismissAll = shadowOf(context).getNextStartedService();
        assertEquals(4, dismissAll.getIntExtra("op", -1));
        // the quick reply goes to the sender of the message
        ReplyActivity screen = Robolectric.buildActivity(ReplyActivity.class, reply).setup().get();
        // The reply screen takes its title from the row's replyTo.
        assertEquals("bob@example.com", screen.getTitle().toString());
        ((EditText) screen.findViewById(IdIds.edt)).setText("On my way");
        screen.findViewById(IdIds.btn_send).performClick();
        // Sending goes out over the fixture's SMTP server off the test thread, so the test waits
        // for one received message.
        Ui.await(() -> mail.greenMail.getReceivedMessages().length == 1);
        MimeMessage sent = mail.greenMail.getReceivedMessages()[0];
        assertEquals("bob@example.com", sent.getAllRecipients()[0].toString());
        assertTrue(sent.getContent().toString().contains("On my way"));

        int other = message(0, "<c@example.com>");
        // Command 90 opens MainActivity and still clears the message's notification.
        command(90, other);
        assertEquals(MainActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void textReplyIsSentAndClearsTheNotification() throws Exception {
        // Type 1 makes replyTo the phone number; a null msgId is enough because no mail server is
        // involved.
        int id = message(1, null);
        // The watch path uses wearCommandAction with is_wear_app_cmd set to 1 and carries the
        // reply text in string_data.
        Intent intent = new Intent(IntentActions.wearCommandAction(context));
        intent.putExtra("cmd_id", 100);
        intent.putExtra("notification_id", EmailNotification.notificationId(context, id));
        intent.putExtra("notification_info_id", id);
        intent.putExtra("is_wear_app_cmd", 1);
        intent.putExtra("string_data", "On my way");
        new CommandReceiver().onReceive(context, intent);

        // The SMS is sent off the test thread, so the test waits until the shadow SmsManager
        // records it.
        Ui.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("+15550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        Ui.await(() -> shadowOf(manager()).size() == 0);
        // Unlike the notification reply, this path starts no service.
        assertNull(shadowOf(context).getNextStartedService());
    }
}
