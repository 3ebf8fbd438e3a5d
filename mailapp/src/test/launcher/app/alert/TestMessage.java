package app.alert;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.robolectric.RuntimeEnvironment;

import e.d.a.scan.AccountManager;

/** A mail as the scan hands it to AlertManager (in both apps): the scan's own MessageMatch over the message. */
final class TestMessage {

    private TestMessage() {
    }

    /** A message of the account, as its scan hands it on. */
    static AccountManager.MessageMatch of(Message message, int accountId) {
        AccountManager.MessageMatch match =
                new AccountManager.MessageMatch(RuntimeEnvironment.getApplication(), null, null);
        match.setMessage(message);
        match.setAccountId(accountId);
        return match;
    }

    /** A mail to me@example.com of account 1. */
    static AccountManager.MessageMatch mail(String from, String subject, String body) {
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(from);
            message.setRecipients(Message.RecipientType.TO, "me@example.com");
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            message.saveChanges();
            return of(message, 1);
        } catch (MessagingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
