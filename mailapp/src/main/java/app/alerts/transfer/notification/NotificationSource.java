package app.alerts.transfer.notification;

import app.alerts.transfer.mail.MailAccount;

/**
 * The source of a matched message, as AlertManager.MatchCallback reports it: the account it was
 * read from, which Notifier answers from.
 */
public class NotificationSource extends MailAccount {
}
