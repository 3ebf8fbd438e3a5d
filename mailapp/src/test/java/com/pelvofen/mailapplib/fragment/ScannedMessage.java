package com.pelvofen.mailapplib.fragment;

import java.util.Locale;

import javax.mail.Message;

import app.alert.AlertManager;
import app.alerts.transfer.notification.NotificationSource;

/**
 * A message or SMS as a scanner hands it to AlertManager, answering each trigger test for the
 * trigger types as the alert screens store them: 2 the sender's address, 3 the subject, 7 an
 * SMS's number, 8 and 10 the text. The other tests do not match.
 */
class ScannedMessage implements AlertManager.MatchCallback {

    private final String from;
    private final String subject;
    private final String body;

    ScannedMessage(String from, String subject, String body) {
        this.from = from;
        this.subject = subject;
        this.body = body;
    }

    private static boolean has(String text, String part) {
        return text != null && part != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    // type 2 (e-mail sender) and 7 (SMS number)
    @Override public boolean matchesSubject(String value) { return has(from, value); }
    @Override public boolean matchesNotTo(String value) { return has(from, value); }
    // type 3 (subject)
    @Override public boolean matchesNotBcc(String value) { return has(subject, value); }
    // types 8 and 10 (text)
    @Override public boolean matchesFrom(String value) { return has(body, value); }

    @Override public boolean matchesTo(String value) { return false; }
    @Override public boolean matchesCc(String value) { return false; }
    @Override public boolean matchesNotSubject(String value) { return false; }
    @Override public boolean matchesNotFrom() { return false; }
    @Override public boolean isPriorityNormal() { return false; }
    @Override public boolean isPriorityHigh() { return false; }
    @Override public void setRemoteId(int remoteId) { }
    @Override public void setMessage(Message message) { }
    @Override public void clear() { }
    @Override public String getBody() { return body; }
    @Override public Message getMessage() { return null; }
    @Override public String getRawBody() { return body; }
    @Override public String getFrom() { return from; }
    @Override public void setSubject(String value) { }
    @Override public String getExtraInfo() { return null; }
    @Override public String getSubject() { return subject; }
    @Override public String getAccessoryBody(boolean localOnly) { return body; }
    @Override public int getPriority() { return 3; }
    @Override public void setReplyTo(String value) { }
    @Override public String getSenderAddress() { return from; }
    @Override public int getAccountId() { return 1; }
    @Override public String getSenderName() { return null; }
    @Override public void setFolderName(String value) { }
    @Override public String getReplyTo() { return from; }
    @Override public NotificationSource getNotificationSource() { return null; }
    @Override public void setSenderName(String value) { }
}
