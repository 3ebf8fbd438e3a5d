package app.alert;

import java.util.Locale;

import javax.mail.Message;

import app.alerts.transfer.notification.NotificationSource;

/** A message as the scanner hands it to AlertManager (in both apps): its fields and the trigger tests on them. */
class TestMessage implements AlertManager.MatchCallback {

    String from;
    String senderName;
    String to = "me@example.com";
    String subject;
    String body;
    String replyTo;
    int accountId = 1;
    boolean highPriority;
    Message message;
    NotificationSource source;

    TestMessage(String from, String subject, String body) {
        this.from = from;
        this.replyTo = from;
        this.subject = subject;
        this.body = body;
    }

    private static boolean has(String text, String part) {
        return text != null && part != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    @Override public boolean matchesTo(String value) { return has(to, value); }
    @Override public boolean matchesFrom(String value) { return has(from, value); }
    @Override public void setRemoteId(int remoteId) { accountId = remoteId; }
    @Override public void setMessage(Message message) { this.message = message; }
    @Override public void clear() { }
    @Override public boolean matchesNotFrom() { return from == null; }
    @Override public boolean matchesNotBcc(String value) { return true; }
    @Override public String getBody() { return body; }
    @Override public Message getMessage() { return message; }
    @Override public boolean matchesNotTo(String value) { return !has(to, value); }
    @Override public boolean isPriorityHigh() { return highPriority; }
    @Override public boolean matchesCc(String value) { return false; }
    @Override public String getRawBody() { return body; }
    @Override public String getFrom() { return from; }
    @Override public void setSubject(String value) { subject = value; }
    @Override public String getExtraInfo() { return null; }
    @Override public String getSubject() { return subject; }
    @Override public String getAccessoryBody(boolean localOnly) { return body; }
    @Override public boolean matchesSubject(String value) { return has(subject, value); }
    @Override public boolean isPriorityNormal() { return !highPriority; }
    @Override public int getPriority() { return highPriority ? 1 : 3; }
    @Override public void setReplyTo(String value) { replyTo = value; }
    @Override public String getSenderAddress() { return from; }
    @Override public int getAccountId() { return accountId; }
    @Override public String getSenderName() { return senderName; }
    @Override public void setFolderName(String value) { }
    @Override public boolean matchesNotSubject(String value) { return !has(subject, value); }
    @Override public String getReplyTo() { return replyTo; }
    @Override public NotificationSource getNotificationSource() { return source; }
    @Override public void setSenderName(String value) { senderName = value; }
}
