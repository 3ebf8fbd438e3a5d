package app.launch;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;

/** A local IMAP and SMTP server with user alice, her account row and her messages. */
public final class MailFixture {

    public final GreenMail greenMail = TestMailPorts.start(ServerSetup.PROTOCOL_IMAP, ServerSetup.PROTOCOL_SMTP);
    public GreenMailUser user;
    public int accountId;
    private final Context context;

    public MailFixture(Context context) throws Exception {
        this.context = context;
        user = greenMail.setUser("alice@example.com", "alice", "secret");
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Spam");
        ContentValues account = new ContentValues();
        account.put("description", "Alice");
        account.put("type", 7);
        account.put("serverType", 1);
        account.put("host", "127.0.0.1");
        account.put("secure", 0);
        account.put("smtp_host", "127.0.0.1");
        account.put("smtp_port", Integer.toString(greenMail.getSmtp().getPort()));
        account.put("userName", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "alice"));
        account.put("password", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "secret"));
        account.put("emailAddress", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "alice@example.com"));
        Uri row = context.getContentResolver().insert(AlertContract.ACCOUNTS_URI, account);
        accountId = Integer.parseInt(row.getLastPathSegment());
    }

    /** A mail from bob stored for her account, as an alert stores it (in her inbox when msgId is given); returns its id. */
    public int message(String subject, String msgId) throws Exception {
        ContentValues row = new ContentValues();
        row.put("accountId", accountId);
        row.put("folder", "INBOX");
        row.put("msgId", msgId);
        row.put("replyTo", "bob@example.com");
        row.put("data4", StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", subject));
        return Integer.parseInt(context.getContentResolver().insert(AlertContract.MESSAGES_URI, row).getLastPathSegment());
    }

    /** Delivers a mail to alice's inbox; returns it (with its Message-ID). */
    public MimeMessage deliver(String from, String subject, String text) throws Exception {
        MimeMessage message = new MimeMessage((javax.mail.Session) null);
        message.setFrom(from);
        message.setSubject(subject, "UTF-8");
        message.setText(text);
        message.saveChanges();
        user.deliver(message);
        return message;
    }

    /** The flags of alice's inbox messages, or null when the inbox is empty. */
    public Flags inboxFlags() throws Exception {
        javax.mail.Store store = greenMail.getImap().createStore();
        store.connect("alice", "secret");
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            Message[] messages = inbox.getMessages();
            Flags flags = messages.length == 0 ? null : messages[0].getFlags();
            inbox.close(false);
            return flags;
        } finally {
            store.close();
        }
    }

    public void stop() {
        greenMail.stop();
    }
}
