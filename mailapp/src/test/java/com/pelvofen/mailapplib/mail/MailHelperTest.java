/*
 * Opens IMAP and POP3 stores through MailHelper against a GreenMail server that is started fresh
 * for each test with one user, one delivered message and an extra Archive folder. The tests cover
 * folder listing, reading the inbox, closing, a wrong password, SSL with and without the two
 * accept-all-certificates options, and a login with no password that uses an OAuth token from
 * AccountManager. The open helper sets mUsePassword from whether a password was given, so passing
 * null selects the token path.
 */
package com.pelvofen.mailapplib.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import app.launch.TestMailPorts;

/**
 * IMAP and POP3 accounts opened through MailHelper on a local GreenMail server (whose SSL servers need
 * the JDK's TLS, not Conscrypt).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailHelperTest {

    /**
     * Protocol codes passed as the type argument of MailHelper.open.
     */
    private static final int IMAP = 1;
    private static final int POP3 = 2;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private GreenMailUser user;

    @Before
    public void startServer() throws Exception {
        greenMail = TestMailPorts.start(ServerSetup.PROTOCOL_IMAP, ServerSetup.PROTOCOL_IMAPS,
                ServerSetup.PROTOCOL_POP3, ServerSetup.PROTOCOL_POP3S);
        user = greenMail.setUser("alice@example.com", "alice", "secret");
        // Built without a session because deliver puts it straight into the user's mailbox and it
        // is never sent.
        MimeMessage message = new MimeMessage((javax.mail.Session) null);
        message.setFrom("bob@example.com");
        message.setSubject("Server down");
        message.setText("The server is down.");
        user.deliver(message);
        // The extra folder lets the IMAP test tell a real folder list from a list that holds only
        // the inbox.
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Archive");
    }

    @After
    public void stopServer() {
        // Stops the server after each test so the next startServer begins with a new one.
        greenMail.stop();
    }

    /**
     * Always connects to the loopback server as "alice" and sets mUsePassword here, so callers
     * fill in only the options under test.
     */
    private MailHelper open(int type, boolean secure, MailHelper.MailHelperProperties props, String password) {
        props.mUsePassword = (password != null);
        MailHelper helper = new MailHelper("127.0.0.1", "alice", password, null, null);
        helper.open(ctx, type, secure, props);
        return helper;
    }

    /**
     * Asserts that the inbox holds exactly the one delivered message and returns its subject.
     */
    private static String inboxSubject(MailHelper helper) throws MessagingException {
        Folder inbox = helper.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message[] messages = inbox.getMessages();
        assertEquals(1, messages.length);
        return messages[0].getSubject();
    }

    private static List<String> folderNames(MailHelper helper) throws MessagingException {
        List<String> names = new ArrayList<>();
        for (Folder folder : helper.getFolderList()) names.add(folder.getFullName());
        return names;
    }

    @Test
    public void imapAccountListsFoldersAndReadsInbox() throws Exception {
        MailHelper helper = open(IMAP, false, new MailHelper.MailHelperProperties(), "secret");
        // IMAP may list other folders too, so the test requires only that both expected names are
        // present.
        assertTrue(folderNames(helper).containsAll(List.of("INBOX", "Archive")));
        assertEquals("Server down", inboxSubject(helper));
        helper.close(false);
        // close(false) must leave the store disconnected.
        assertFalse(helper.getStore().isConnected());
    }

    @Test
    public void pop3AccountListsInboxAndReadsIt() throws Exception {
        MailHelper helper = open(POP3, false, new MailHelper.MailHelperProperties(), "secret");
        // POP3 has only an inbox, so the list must be exactly INBOX, without Archive.
        assertEquals(List.of("INBOX"), folderNames(helper));
        assertEquals("Server down", inboxSubject(helper));
        helper.close(false);
    }

    @Test
    public void wrongPasswordFailsWithAuthenticationFailed() {
        for (int type : new int[]{IMAP, POP3}) {
            try {
                open(type, false, new MailHelper.MailHelperProperties(), "wrong");
                // fail throws an AssertionError, which is not an Exception, so it escapes the
                // catch below and ends the test.
                fail("logged in with a wrong password");
            } catch (Exception ex) {
                // Only AuthenticationFailedException passes; any other failure, such as a refused
                // connection, fails here and shows its text.
                assertTrue(ex.toString(), ex instanceof AuthenticationFailedException);
            }
        }
    }

    @Test
    public void acceptAllCertificatesTrustsTheServersSelfSignedCertificate() throws Exception {
        for (int type : new int[]{IMAP, POP3}) {
            try {
                open(type, true, new MailHelper.MailHelperProperties(), "secret");
                fail("trusted a self-signed certificate without the option");
            } catch (Exception ex) {
                // Without either option, the SSL connection must fail with a MessagingException.
                assertTrue(ex.toString(), ex instanceof MessagingException);
            }
            MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
            props.mAcceptAllCertificates = true;
            // mAcceptAllCertificates alone is enough to read the inbox over SSL.
            assertEquals("Server down", inboxSubject(open(type, true, props, "secret")));
            // the second option trusts every host, under the properties of the account's protocol
            props = new MailHelper.MailHelperProperties();
            props.mAcceptAllCertificates2 = true;
            assertEquals("Server down", inboxSubject(open(type, true, props, "secret")));
        }
    }

    @Test
    public void imapWithoutPasswordLogsInWithTheDevicesGoogleToken() throws Exception {
        try {
            open(IMAP, false, new MailHelper.MailHelperProperties(), null);
            fail("logged in without a token");
        } catch (Exception ex) {
            // With no password and no Google account on the device, open must fail with exactly
            // this message.
            assertEquals("no OAuth access token available on device", ex.getMessage());
        }
        Account account = new Account("alice", "com.google");
        // Adds a com.google account named like the mail user, with a token for the mail scope; the
        // token is the same string as the server user's password.
        Shadows.shadowOf(AccountManager.get(ctx)).addAccount(account);
        AccountManager.get(ctx).setAuthToken(account, "oauth2:https://mail.google.com/", "secret");
        assertEquals("Server down", inboxSubject(open(IMAP, false, new MailHelper.MailHelperProperties(), null)));
    }
}
