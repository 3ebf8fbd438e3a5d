/*
 * Runs AppUtils mail actions against test servers that are started before each test and stopped
 * after it: GreenMail for IMAP and SMTP, and ExchangeStandIn for the EWS side. An account row
 * points at both servers with encrypted credentials, and its serverType chooses which one AppUtils
 * uses. Message rows link an alert to a server message by msgId and folder. Each test calls
 * AppUtils with row ids, then checks the servers' folders, the messages row or the history table.
 */
package app.alerts.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;
import app.launch.TestMailPorts;
import standin.exchange.ExchangeStandIn;

/**
 * AppUtils' mail actions and replies on the account of a message: IMAP and SMTP on GreenMail,
 * Exchange on the Exchange stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsMailTest {

    /**
     * Used for every value these rows store encrypted: credentials, address and subject.
     */
    private static final String KEY = "CIPHER_KEY_PLACEHOLDER";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private GreenMailUser alice;
    private ExchangeStandIn exchange;

    @Before
    public void startServers() throws Exception {
        // A new GreenMail for each test, with alice and an Archive folder; no Spam folder is
        // created, which the spam case relies on.
        greenMail = TestMailPorts.start(ServerSetup.PROTOCOL_IMAP, ServerSetup.PROTOCOL_SMTP);
        alice = greenMail.setUser("alice@example.com", "alice", "secret");
        greenMail.getManagers().getImapHostManager().createMailbox(alice, "Archive");
        exchange = new ExchangeStandIn("alice", "secret");
    }

    @After
    public void stopServers() {
        greenMail.stop();
        exchange.stop();
    }

    /**
     * Both the IMAP host and the serviceUrl are filled in, so one helper serves any serverType;
     * the SMTP port is read from the running server.
     */
    private String account(int serverType) throws Exception {
        ContentValues values = new ContentValues();
        values.put("serverType", serverType);
        values.put("secure", 0);
        values.put("host", "127.0.0.1");
        values.put("serviceUrl", exchange.getUrl());
        values.put("domain", "");
        values.put("smtp_host", "127.0.0.1");
        values.put("smtp_port", Integer.toString(greenMail.getSmtp().getPort()));
        values.put("userName", StringCipher.encrypt(ctx, KEY, "alice"));
        values.put("password", StringCipher.encrypt(ctx, KEY, "secret"));
        values.put("emailAddress", StringCipher.encrypt(ctx, KEY, "alice@example.com"));
        return ctx.getContentResolver().insert(AlertContract.ACCOUNTS_URI, values).getLastPathSegment();
    }

    /** The messages row of a mail that an alert matched. */
    private String message(String accountId, String msgId, String subject) throws Exception {
        ContentValues values = new ContentValues();
        values.put("accountId", accountId);
        values.put("folder", "INBOX");
        values.put("msgId", msgId);
        values.put("type", 0);
        values.put("replyTo", "bob@example.com");
        values.put("data4", StringCipher.encrypt(ctx, KEY, subject));
        return ctx.getContentResolver().insert(AlertContract.MESSAGES_URI, values).getLastPathSegment();
    }

    private void deliver(String msgId, String subject) {
        // The Message-ID header is the msgId stored in the row, which is how the action finds the
        // server message.
        alice.deliver(GreenMailUtil.newMimeMessage("Message-ID: " + msgId + "\r\nFrom: bob@example.com\r\n"
                + "To: alice@example.com\r\nSubject: " + subject + "\r\n\r\nText\r\n"));
    }

    private List<StoredMessage> folder(String name) {
        // Messages marked deleted are left out, so a deleted or moved mail no longer counts in a
        // folder.
        return greenMail.getManagers().getImapHostManager().getFolder(alice, name).getNonDeletedMessages();
    }

    private static String subject(StoredMessage message) throws Exception {
        return message.getMimeMessage().getSubject();
    }

    @Test
    public void mailActionsChangeTheImapMessageOfTheRow() throws Exception {
        String account = account(1);
        String[] subjects = { "Read me", "Flag me", "Delete me", "Archive me", "Spam" };
        List<String> rows = new ArrayList<>();
        for (String subject : subjects) {
            // hashCode gives each subject its own Message-ID; the spam call rebuilds the same
            // expression.
            deliver("<" + subject.hashCode() + "@example.com>", subject);
            rows.add(message(account, "<" + subject.hashCode() + "@example.com>", subject));
        }

        assertTrue(AppUtils.markAsRead(ctx, rows.get(0)));
        assertTrue(AppUtils.markHighPriority(ctx, rows.get(1)));
        assertTrue(AppUtils.deleteAlert(ctx, rows.get(2)));
        assertTrue(AppUtils.archiveAlert(ctx, rows.get(3)));
        // the account has no spam folder yet: one is made
        AppUtils.moveToSpam(ctx, account, "INBOX", null, "<" + "Spam".hashCode() + "@example.com>");

        // Five delivered and three moved or deleted leaves two: "Read me" first, "Flag me" second.
        List<StoredMessage> inbox = folder("INBOX");
        assertEquals(2, inbox.size());
        assertTrue(inbox.get(0).isSet(Flags.Flag.SEEN));
        assertFalse(inbox.get(0).isSet(Flags.Flag.FLAGGED));
        assertTrue(inbox.get(1).isSet(Flags.Flag.FLAGGED));
        assertEquals("Archive me", subject(folder("Archive").get(0)));
        assertEquals("Spam", subject(folder("Spam").get(0)));
        // markHighPriority also writes highPriority 1 into the messages row, not only the server
        // flag.
        try (Cursor c = ctx.getContentResolver().query(AlertContract.MESSAGES_URI, new String[] { "highPriority" },
                "_id=?", new String[] { rows.get(1) }, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        // a message no longer on the server, and an account that is not there
        assertFalse(AppUtils.markAsRead(ctx, rows.get(2)));
        // Account "99" has no row, so deleteMessage returns false.
        assertFalse(AppUtils.deleteMessage(ctx, "99", "INBOX", "<" + "Read me".hashCode() + "@example.com>"));
    }

    @Test
    public void replyGoesOutOverSmtpFromTheAccountAndIntoTheHistory() throws Exception {
        // The reply takes its recipient, subject and sender from the row and its account.
        String row = message(account(1), "<1@example.com>", "Server down");

        assertTrue(AppUtils.sendReply(ctx, null, row, "On it.<br>Alice"));

        // Gives the SMTP delivery up to 5000 ms to arrive.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage reply = greenMail.getReceivedMessages()[0];
        assertEquals("Re: Server down", reply.getSubject());
        assertEquals("alice@example.com", reply.getFrom()[0].toString());
        assertEquals("bob@example.com", reply.getAllRecipients()[0].toString());
        // The body text goes out as given, HTML break included.
        assertTrue(GreenMailUtil.getBody(reply).contains("On it.<br>Alice"));
        try (Cursor c = ctx.getContentResolver().query(AlertContract.HISTORY_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // A sent reply is logged as type 128 with the original sender, the Re: subject and the
            // messages row id as notification_id.
            assertEquals(128, c.getInt(c.getColumnIndexOrThrow("type")));
            assertEquals("bob@example.com", c.getString(c.getColumnIndexOrThrow("sender")));
            assertEquals("Re: Server down", c.getString(c.getColumnIndexOrThrow("subject")));
            assertEquals(row, c.getString(c.getColumnIndexOrThrow("notification_id")));
        }
    }

    @Test
    public void replyWithAWrongPasswordFailsAndLeavesNoHistory() throws Exception {
        String account = account(1);
        ContentValues values = new ContentValues();
        // Only the password changes, so the SMTP login fails while everything else matches a
        // working account.
        values.put("password", StringCipher.encrypt(ctx, KEY, "wrong"));
        ctx.getContentResolver().update(AlertContract.ACCOUNTS_URI, values, "_id=?", new String[] { account });

        assertFalse(AppUtils.sendReply(ctx, null, message(account, "<1@example.com>", "Server down"), "On it."));
        try (Cursor c = ctx.getContentResolver().query(AlertContract.HISTORY_CONTENT_URI, null, null, null, null)) {
            // A failed send leaves the history table empty.
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void mailActionsAndRepliesOnExchangeGoThroughEws() throws Exception {
        // serverType 3 sends the actions to ExchangeStandIn, and deliver returns the item id that
        // is stored as msgId.
        String account = account(3);
        String read = exchange.deliver("bob@example.com", "Bob", "Read me", "");
        String archived = exchange.deliver("bob@example.com", "Bob", "Archive me", "");
        String spam = exchange.deliver("bob@example.com", "Bob", "Spam", "");
        String deleted = exchange.deliver("bob@example.com", "Bob", "Delete me", "");
        String readRow = message(account, read, "Read me");

        assertTrue(AppUtils.markAsRead(ctx, readRow));
        // markHighPriority returns false on this account type while the other actions succeed.
        assertFalse(AppUtils.markHighPriority(ctx, readRow));
        assertTrue(AppUtils.archiveAlert(ctx, message(account, archived, "Archive me")));
        // Here the item id goes in the fourth argument and the Message-ID is null, the reverse of
        // the IMAP call.
        AppUtils.moveToSpam(ctx, account, "INBOX", spam, null);
        assertTrue(AppUtils.deleteMessage(ctx, account, "INBOX", deleted));
        assertTrue(AppUtils.sendReply(ctx, null, readRow, "<p>On it.</p>"));

        List<ExchangeStandIn.Item> inbox = exchange.folder("inbox");
        // Of four delivered items three leave the inbox, leaving only the one marked read.
        assertEquals(1, inbox.size());
        assertTrue(inbox.get(0).read);
        assertEquals("Archive me", exchange.folder("archive").get(0).subject);
        assertEquals("Spam", exchange.folder("junkemail").get(0).subject);
        assertEquals("Delete me", exchange.folder("deleteditems").get(0).subject);
        ExchangeStandIn.Item reply = exchange.folder("sentitems").get(0);
        assertEquals("bob@example.com", reply.to);
        assertEquals("Re: Read me", reply.subject);
        // The body read back is "On it.", without the paragraph tags it was sent with.
        assertEquals("On it.", reply.body);
    }
}
