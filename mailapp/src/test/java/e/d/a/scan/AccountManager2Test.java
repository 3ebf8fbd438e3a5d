package e.d.a.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.mail.TestMailPorts;
import com.pelvofen.mailapplib.service.mail.MailAppService;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

import javax.mail.internet.MimeMessage;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;
import standin.exchange.ExchangeStandIn;

/**
 * Mail checks of IMAP, POP3 and Exchange accounts on local servers. "Check now" goes through the
 * starter to the service, whose licence check (the stand-in refuses) ends it there; the scan behind
 * that check is run as the service runs it. Alerts are counted by the messages the alerts record.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountManager2Test {

    private static final int IMAP = 1;
    private static final int POP3 = 2;
    private static final int EXCHANGE = 3;

    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private GreenMail greenMail;
    private GreenMailUser user;
    private ExchangeStandIn exchange;
    private AccountManager2 manager;
    private int events;

    @Before
    public void start() throws Exception {
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
        greenMail.start();
        user = greenMail.setUser("alice@example.com", "alice", "secret");
        TestMailPorts.set("imap", greenMail.getImap().getPort());
        TestMailPorts.set("pop3", greenMail.getPop3().getPort());
        exchange = new ExchangeStandIn("alice", "secret");
        manager = new AccountManager2(context, type -> events++);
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
        values.put("userName", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "alice"));
        values.put("password", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", password));
        values.put("emailAddress", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "alice@example.com"));
        return Integer.parseInt(resolver.insert(AlertContract.ACCOUNTS_URI, values).getLastPathSegment());
    }

    private void deliver(int serverType, String subject) throws Exception {
        if (serverType == EXCHANGE) {
            exchange.deliver("bob@example.com", "Bob", subject, "Body of " + subject);
            return;
        }
        MimeMessage message = new MimeMessage((javax.mail.Session) null);
        message.setFrom("Bob <bob@example.com>");
        message.setRecipients(MimeMessage.RecipientType.TO, "alice@example.com");
        message.setSubject(subject);
        message.setText("Body of " + subject);
        message.saveChanges();
        user.deliver(message);
    }

    /** The scan that a start of the service runs once past its licence check, to its end. */
    private void scan() throws InterruptedException {
        manager.refresh();
        manager.startScan(false);
        for (int i = 0; i < 400 && manager.isScanning(); i++) {
            Thread.sleep(50);
        }
        assertTrue(!manager.isScanning());
    }

    /** "Check now" as the screens send it, a scan interval later than the last one; returns the new alerts. */
    private int checkNow() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        int before = alerts();
        new MailAppServiceStarter().onReceive(context, new Intent(AppConfig.contactsFile));
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(AppConfig.contactsFile, start.getAction());
        assertEquals(MailAppService.class.getName(), start.getComponent().getClassName());
        scan();
        return alerts() - before;
    }

    private int alerts() {
        try (Cursor cursor = resolver.query(AlertContract.MESSAGES_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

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
}
