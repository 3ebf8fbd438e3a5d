/*
 * A plain mutable record of one account's connection and sign-in values, filled field by field.
 * Nothing here validates them: unset strings stay null and unset ints stay 0.
 */
package app.alerts.transfer.mail;

/**
 * The account a message came from, with what is needed to answer from it (auto responses): the
 * values of its accounts row, user name, password and address decrypted.
 */
public class MailAccount {

    public int id;
    /** Account type code (accounts column "type"). */
    public int type;
    /** 1 IMAP, 2 POP3, 3 Exchange Web Services. */
    public int serverType;
    public String host;
    public String domain;
    public String serviceUrl;
    public String smtpHost;
    public String smtpPort;
    public boolean useTls;
    public String userName;
    public String password;
    public String emailAddress;
}
