/*
 * Runs a GreenMail server with IMAP, POP3 and SMTP next to an ExchangeStandIn instance. Accounts
 * are inserted through AlertContract and checked by a real AccountManager. The AccountManager is
 * built with a callback that counts events; scan() waits for exactly one more, and that count is
 * how the end of a scan is seen. checkNow() advances the main looper by five minutes, sends
 * ACTION_CHECK_MAIL through the starter, checks the service intent it queues, runs the scan
 * directly, and returns how many rows the messages table gained. setUp and tearDown pair open()
 * with shutdown() and stop both servers after every test.
 */
package e.d.a.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.service.mail.MailAppEnvService;
import com.pelvofen.mailapplib.service.mail.MailAppService;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.notification.NotificationSource;
import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;
import app.launch.TestMailPorts;
import app.launch.Ui;
import standin.exchange.ExchangeStandIn;

/**
 * Mail checks of IMAP, POP3 and Exchange accounts on local servers. "Check now" goes through the
 * starter to the service, whose licence check (the stand-in refuses) ends it there; the scan behind
 * that check is run as the service runs it. Alerts are counted by the messages the alerts record.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountManagerTest {

    /**
     * Server type codes written to the account's serverType column; deliver() also uses them to
     * pick which server gets the mail.
     */
    private static final int IMAP = 1;
    private static final int POP3 = 2;
    private static final int EXCHANGE = 3;

    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private GreenMail greenMail;
    private GreenMailUser user;
    private ExchangeStandIn exchange;
    private AccountManager manager;
    /**
     * volatile because the AccountManager callback may bump it on a scan thread while the test
     * thread polls it in Ui.await.
     */
    private volatile int events;

    @Before
    public void start() throws Exception {
        greenMail = TestMailPorts.start(ServerSetup.PROTOCOL_IMAP, ServerSetup.PROTOCOL_POP3,
                ServerSetup.PROTOCOL_SMTP);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        user = greenMail.setUser("alice@example.com", "alice", "secret");
        exchange = new ExchangeStandIn("alice", "secret");
        // The callback ignores its type argument and only counts.
        manager = new AccountManager(context, type -> events++);
        manager.open();
    }

    @After
    public void stop() {
        manager.shutdown();
        greenMail.stop();
        exchange.stop();
    }

    private int addAccount(int serverType, String password) throws Exception {
        ContentValues values = new ContentValues();
        values.put("description", "Work");
        values.put("serverType", serverType);
        values.put("host", "127.0.0.1");
        values.put("secure", 0);
        values.put("serviceUrl", exchange.getUrl());
        values.put("smtp_host", "127.0.0.1");
        values.put("smtp_port", Integer.toString(greenMail.getSmtp().getPort()));
        values.put("userName", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "alice"));
        values.put("password", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", password));
        values.put("emailAddress", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "alice@example.com"));
        return Integer.parseInt(resolver.insert(AlertContract.ACCOUNTS_URI, values).getLastPathSegment());
    }

    private void deliver(int serverType, String subject) throws Exception {
        deliver(serverType, "Bob <bob@example.com>", subject);
    }

    private void deliver(int serverType, String from, String subject) throws Exception {
        // Exchange mail goes through the ExchangeStandIn's own deliver, not through GreenMail.
        if (serverType == EXCHANGE) {
            exchange.deliver("bob@example.com", "Bob", subject, "Body of " + subject);
            return;
        }
        // A null session is enough because the message is only built and handed to the GreenMail
        // user. saveChanges fills in the headers JavaMail derives, such as Message-ID, before
        // delivery.
        MimeMessage message = new MimeMessage((javax.mail.Session) null);
        message.setFrom(from);
        message.setRecipients(MimeMessage.RecipientType.TO, "alice@example.com");
        message.setSubject(subject);
        message.setText("Body of " + subject);
        message.saveChanges();
        user.deliver(message);
    }

    /** The scan that a start of the service runs once past its licence check, to its end. */
    private void scan() throws Exception {
        int before = events;
        // refresh() comes first so that accounts inserted or updated since the last scan are
        // loaded. Exactly one new event is required, so a scan that fires two callbacks fails the
        // test.
        manager.refresh();
        manager.startScan(false);
        Ui.await(() -> events > before);
        assertEquals(before + 1, events);
        assertFalse(manager.isScanning());
    }

    /** "Check now" as the screens send it, a scan interval later than the last one; returns the new alerts. */
    private int checkNow() throws Exception {
        // Moving the main looper's clock five minutes ahead also runs any tasks posted for that
        // span before the check starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        int before = alerts();
        new MailAppServiceStarter().onReceive(context, new Intent(AppConfig.ACTION_CHECK_MAIL));
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(AppConfig.ACTION_CHECK_MAIL, start.getAction());
        assertEquals(MailAppService.class.getName(), start.getComponent().getClassName());
        scan();
        return alerts() - before;
    }

    /**
     * Counts every message row, whatever account it belongs to.
     */
    private int alerts() {
        try (Cursor cursor = resolver.query(AlertContract.MESSAGES_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Mail that was on the server before the account's first check counts as already there, so it
     * gives 0. Two new mails give 2, an immediate repeat gives 0, and one more mail gives 1.
     */
    private void newMailIsAlertedOnce(int serverType) throws Exception {
        addAccount(serverType, "secret");
        deliver(serverType, "Before the account");
        assertEquals(0, checkNow());
        deliver(serverType, "Server down");
        deliver(serverType, "Disk full");
        assertEquals(2, checkNow());
        assertEquals(0, checkNow());
        deliver(serverType, "Server up");
        assertEquals(1, checkNow());
        // the alert of the last one, with its sender and subject
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        Notification last = shown.get(shown.size() - 1);
        // The notification title is the display name from the From header, not the address; the
        // text is the subject.
        assertEquals("Bob", last.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Server up", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void imapNewMailIsAlertedOnce() throws Exception {
        newMailIsAlertedOnce(IMAP);
    }

    @Test
    public void pop3NewMailIsAlertedOnce() throws Exception {
        newMailIsAlertedOnce(POP3);
    }

    @Test
    public void exchangeNewMailIsAlertedOnce() throws Exception {
        newMailIsAlertedOnce(EXCHANGE);
    }

    /**
     * A new AccountManager over the same database, so anything the next check remembers must come
     * from stored state.
     */
    private void restart() {
        manager.shutdown();
        manager = new AccountManager(context, type -> events++);
        manager.open();
    }

    @Test
    public void whatWasSeenIsKeptInTheDatabaseAcrossRestarts() throws Exception {
        // Both accounts log in as the same GreenMail user, so one delivered message is seen
        // through IMAP and through POP3, giving 2 alerts.
        int pop3 = addAccount(POP3, "secret");
        int imap = addAccount(IMAP, "secret");
        assertEquals(0, checkNow());
        deliver(IMAP, "Server down");
        restart();
        // one message, seen on both accounts of the mailbox
        assertEquals(2, checkNow());
        restart();
        assertEquals(0, checkNow());
        // After one message, the IMAP account's seen column holds a JSON map whose INBOX value is
        // digits, a colon and 1.
        try (Cursor cursor = resolver.query(AlertContract.SCAN_STATE_URI, new String[] { "seen" }, "_id=?",
                new String[] { Integer.toString(imap) }, null)) {
            cursor.moveToFirst();
            assertTrue(cursor.getString(0).matches("\\{\"INBOX\":\"\\d+:1\"\\}"));
        }
        // a message taken off the POP3 server leaves the state
        greenMail.getManagers().getImapHostManager().getInbox(user).deleteAllMessages();
        // Emptying the inbox on the server empties it for POP3 too, and the POP3 account's INBOX
        // entry becomes the empty string.
        assertEquals(0, checkNow());
        try (Cursor cursor = resolver.query(AlertContract.SCAN_STATE_URI, new String[] { "seen" }, "_id=?",
                new String[] { Integer.toString(pop3) }, null)) {
            cursor.moveToFirst();
            assertEquals("{\"INBOX\":\"\"}", cursor.getString(0));
        }
    }

    /**
     * Reads one int column of an account row; the moveToFirst result is not checked, so the row
     * must exist.
     */
    private int column(int account, String name) {
        try (Cursor cursor = resolver.query(AlertContract.ACCOUNTS_URI, new String[] { name }, "_id=?",
                new String[] { Integer.toString(account) }, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void aWrongPasswordGivesTheAccountsErrorOnceAndNoCrash() throws Exception {
        // A wrong password yields no alerts, counts one disconnect and posts a notification tagged
        // "disconnect" under the account's id.
        int account = addAccount(IMAP, "wrong");
        NotificationManager notifications = notifications();
        assertEquals(0, checkNow());
        assertEquals(1, column(account, "disconnects"));
        assertNotNull(shadowOf(notifications).getNotification("disconnect", account));
        // After cancelAll, the second failure raises disconnects to 2 but posts no new
        // notification, so the error is shown only once.
        notifications.cancelAll();
        assertEquals(0, checkNow());
        assertEquals(2, column(account, "disconnects"));
        assertNull(shadowOf(notifications).getNotification("disconnect", account));

        ContentValues values = new ContentValues();
        values.put("password", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "secret"));
        // A null selection updates every account row, and here there is only one.
        resolver.update(AlertContract.ACCOUNTS_URI, values, null, null);
        assertEquals(0, checkNow());
        // A successful login resets disconnects to 0.
        assertEquals(0, column(account, "disconnects"));
        deliver(IMAP, "Server down");
        assertEquals(1, checkNow());
    }

    @Test
    public void theScanAlarmFollowsTheIntervalAndItsBroadcastStartsTheNextScan() throws Exception {
        int account = addAccount(IMAP, "secret");
        ContentValues values = new ContentValues();
        // 120000 ms is two minutes, written to every account row.
        values.put("checkInterval", 120000);
        resolver.update(AlertContract.ACCOUNTS_URI, values, null, null);
        checkNow();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Right after the check, the alarm is set for the current elapsed time plus 120000.
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarm.triggerAtTime);

        deliver(IMAP, "Server down");
        // Advancing two minutes makes the account due before the alarm's intent is replayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The starter turns the alarm's saved intent into an ACTION_SCHEDULED_SCAN start.
        new MailAppServiceStarter().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(AppConfig.ACTION_SCHEDULED_SCAN, shadowOf(context).getNextStartedService().getAction());
        scan();
        assertEquals(1, alerts());
        // After that scan, a next alarm is scheduled again.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootReachesTheServiceWhichScansEveryAccountAtOnce() throws Exception {
        addAccount(IMAP, "secret");
        checkNow();
        deliver(IMAP, "Server down");
        // not due yet
        scan();
        // No alert, because the account's interval has not passed since the checkNow() just
        // before.
        assertEquals(0, alerts());

        // Boot queues the service start with ACTION_BOOT_COMPLETED first, then the env service.
        new MailAppServiceStarter().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Intent.ACTION_BOOT_COMPLETED, shadowOf(context).getNextStartedService().getAction());
        assertEquals(MailAppEnvService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        // the service's boot branch, behind its licence check
        manager.reset();
        scan();
        assertEquals(1, alerts());
    }

    @Test
    public void spamAmongNewMailIsMovedAndTheOtherMailsAreReadAsThemselves() throws Exception {
        addAccount(IMAP, "secret");
        ContentValues away = new ContentValues();
        away.put("auto_respond", 1);
        away.put("auto_response", "I am away");
        // Turns on auto respond with a fixed text for the alert row with _id 1.
        resolver.update(AlertContract.ALERTS_URI, away, "_id=1", null);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("spam_block_cyrillic", true).commit();
        assertEquals(0, checkNow());
        deliver(IMAP, "Ann <ann@example.com>", "Server down");
        deliver(IMAP, "Spam <spam@bad.example>", "\u041f\u0440\u0438\u0432\u0435\u0442");
        deliver(IMAP, "Carl <carl@example.com>", "Disk full");

        checkNow();
        List<String> history = new ArrayList<>();
        // Ordered by _id, so the list keeps the order in which rows were written.
        try (Cursor cursor = resolver.query(AlertContract.HISTORY_CONTENT_URI, new String[] { "sender", "subject" },
                null, null, "_id")) {
            while (cursor.moveToNext()) {
                history.add(cursor.getString(0) + " / " + cursor.getString(1));
            }
        }
        List<String> replies = new ArrayList<>();
        // Keeps only messages whose subject starts with "Re: ", so the mails delivered straight to
        // the user drop out.
        for (MimeMessage sent : greenMail.getReceivedMessages()) {
            if (sent.getSubject().startsWith("Re: ")) {
                replies.add(sent.getAllRecipients()[0] + " / " + sent.getSubject());
            }
        }
        // each mail's auto response and alert, in order
        assertEquals(List.of("ann@example.com / Re: Server down", "Ann / Re: Server down",
                "carl@example.com / Re: Disk full", "Carl / Re: Disk full"), history);
        // The bad.example sender gets neither an auto reply nor a history row. The other two keep
        // their own sender and subject, so no message's data ended up on another's reply or alert.
        assertEquals(List.of("ann@example.com / Re: Server down", "carl@example.com / Re: Disk full"), replies);
        // Moving to the Spam folder finishes off the test thread, so the test waits until the
        // folder exists and holds one message.
        Ui.await(() -> greenMail.getManagers().getImapHostManager().getFolder(user, "Spam") != null
                && greenMail.getManagers().getImapHostManager().getFolder(user, "Spam").getMessageCount() == 1);
    }

    @Test
    public void eachTriggerCodeAsksItsQuestionOfTheMessage() throws Exception {
        // Built in memory with no server: the From domain is in mixed case, there is a Cc and an
        // X-Priority header, and the body is an alternative multipart with only an HTML part.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("Bob <bob@Example.com>");
        message.setRecipients(MimeMessage.RecipientType.TO, "alice@example.com");
        message.setRecipients(MimeMessage.RecipientType.CC, "carol@example.com");
        message.setSubject("Server down");
        message.setHeader("X-Priority", "1 (Highest)");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<p>The <b>disk</b> is full</p>", "text/html; charset=utf-8");
        message.setContent(new MimeMultipart("alternative", html));
        message.saveChanges();
        NotificationSource source = new NotificationSource();
        source.emailAddress = "alice@example.com";
        AccountManager.MessageMatch match = new AccountManager.MessageMatch(context, source, "7");
        match.setMessage(message);

        assertEquals("Bob", match.getSenderName());
        // The priority is 1, read from the X-Priority value "1 (Highest)".
        assertEquals(1, match.getPriority());
        // 0 the sender's domain, 1 the account, 4 To or Cc, 10 the text (of the HTML when there is no plain part)
        assertTrue(match.matchesDomain("example.com"));
        // The domain must match whole: "ample.com" is a suffix of "example.com" and still fails.
        // The match ignores case, since the From header has "Example.com".
        assertFalse(match.matchesDomain("ample.com"));
        assertTrue(match.matchesAccount("alice@example.com"));
        assertTrue(match.matchesRecipient("carol@example.com"));
        // The sender's address is not counted among the recipients.
        assertFalse(match.matchesRecipient("bob@example.com"));
        // The tags are stripped, so "<p>The <b>disk</b> is full</p>" yields the text "disk is
        // full".
        assertTrue(match.matchesBody("disk is full"));
        // 6 not sent from the account itself
        assertTrue(match.isNotFromAccount());
        message.setFrom("alice@example.com");
        // setMessage is called again because the match reads the From address only when a message
        // is set.
        match.setMessage(message);
        assertFalse(match.isNotFromAccount());
    }
}
