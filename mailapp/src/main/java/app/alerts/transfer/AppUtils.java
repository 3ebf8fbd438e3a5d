/*
 * Static helpers with no state of their own beyond the default shared preferences and the provider
 * tables. Mail actions and replies follow one path: a messages or accounts row is loaded and its
 * encrypted columns decrypted, a MailHelper is opened on the account's server, the action runs,
 * and folder and helper are closed in finally blocks, so a failure is logged and returns false. A
 * successful reply or sent mail then adds a history row. The other helpers turn settings into
 * decisions (schedules, do-not-disturb, popup blocking), start activities and services, and
 * inflate settings list rows.
 */
package app.alerts.transfer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ClientActivity;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.androidnotification.EmailNotification;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;
import com.sun.mail.imap.IMAPFolder;

import org.jsoup.Jsoup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.MessageIDTerm;


import app.alert.SoundPlayer;
import app.alerts.transfer.alert.Notifier;
import app.alerts.transfer.ews.EwsDriver;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.mail.MailAccount;
import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;
import app.common.util.ActivityLauncher;
import app.contacts.ContactUtils;

/**
 * The app's shared helpers. The mail actions (mark read, flag, delete, archive, move to spam)
 * act on the server of the message's account: IMAP and POP3 through JavaMail, Exchange through
 * EwsDriver. A message is named either by its row of the messages table ("notification info" id,
 * whose accountId, folder and msgId columns locate it) or by account id, folder and Message-ID; for
 * Exchange accounts msgId (or uid) holds the EWS item id. Replies go out over SMTP with the
 * account's smtp_host/smtp_port/use_tls, by EWS for Exchange accounts, and by SMS for SMS messages.
 */
public final class AppUtils {

    /**
     * The log tag is the fully qualified class name, shared by every Log and Logger call here.
     */
    private static final String TAG = AppUtils.class.getName();

    /** Token type of IMAP access to Gmail in the device's account manager. */
    private static final String GMAIL_TOKEN_TYPE = "oauth2:https://mail.google.com/";

    /** The key of the encrypted columns of the account and message rows. */
    private static final String CIPHER_KEY = "CIPHER_KEY_PLACEHOLDER";

    /** Server types of the accounts rows. */
    private static final int POP3 = 2;
    private static final int EXCHANGE = 3;
    /** Account type code of Gmail, whose accounts may sign in with the device's Google token. */
    private static final int GMAIL = 1;

    /** History types: a reply sent (other rows carry the alert's sound type or 256, a sent SMS). */
    private static final int HISTORY_REPLY = 128;

    /** Mail actions on a message. */
    private static final int SET_FLAGS = 0;
    private static final int DELETE = 1;
    private static final int ARCHIVE = 2;
    /**
     * SPAM is never compared directly: onMailbox sends every action other than DELETE, SET_FLAGS
     * and ARCHIVE to the spam folders, and the default branch of onExchange moves to junkemail.
     */
    private static final int SPAM = 3;

    /** Where the IMAP archive and spam folders are looked for: special-use attribute, then names. */
    private static final String[] ARCHIVE_FOLDERS = { "\\Archive", "Archive", "Archives", "[Gmail]/All Mail" };
    /**
     * In each list the first entry is matched only against IMAP folder attributes and the others
     * only against full folder names, with earlier names winning. The second entry is also the
     * folder that is created when nothing matches.
     */
    private static final String[] SPAM_FOLDERS = { "\\Junk", "Spam", "Junk", "Junk E-mail", "Junk Email",
            "Bulk Mail", "[Gmail]/Spam" };

    /** Background of a checked list row. */
    private static final int SELECTION_COLOR = 0x4033B5E5;

    /** The newest Android version (API level) this build is known to work on. */
    private static final int NEWEST_SUPPORTED_SDK = 35;

    /**
     * Never instantiated; every member is static.
     */
    private AppUtils() {
    }

    /**
     * Every setting in this class is read from the app's default shared preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the OAuth 2 access token (for XOAUTH2) of the device's Google account named user, or
     * null when the device has no such account or gives no token. Blocks: call it off the main thread.
     */
    public static String getOAuthToken(Context ctx, String user) {
        // Only accounts of type com.google are searched, and the name match ignores case, so a
        // stored user name in a different case still finds the device account.
        AccountManager manager = AccountManager.get(ctx);
        for (Account account : manager.getAccountsByType("com.google")) {
            if (account.name.equalsIgnoreCase(user)) {
                try {
                    // Passing true for notifyAuthFailure lets the system post a notification when
                    // the user has to grant access, and no token comes back in that case. Any
                    // AccountManager failure (cancelled, I/O, authenticator) is caught below and
                    // also yields null.
                    return manager.blockingGetAuthToken(account, GMAIL_TOKEN_TYPE, true);
                } catch (Exception ex) {
                    Log.e(TAG, "no access token for " + user, ex);
                    return null;
                }
            }
        }
        // Reached when the device has no Google account with that name.
        return null;
    }

    // --------------------------------------------------------------------------------------------
    // The account and message rows

    /** The value of an encrypted column, or the stored text when it was not encrypted here. */
    private static String decrypt(Context context, String value) {
        // Null and empty values skip the cipher and come back unchanged.
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        try {
            return StringCipher.decrypt(context, CIPHER_KEY, value);
        } catch (Exception ex) {
            return value;
        }
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, which aborts the
     * whole row load. onServer and sendFromAccount run the load inside a try and turn that
     * exception into false.
     */
    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    /**
     * Only the value 1 counts as true; 0, 2 or any other number gives false.
     */
    private static boolean flag(Cursor cursor, String name) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(name)) == 1;
    }

    /** An accounts row, decrypted, with what it takes to open its server. */
    private static final class AccountRow extends MailAccount {
        /**
         * Passed to MailHelper.open as its secure argument. It is separate from useTls, which only
         * the SMTP path reads.
         */
        boolean secure;
        /**
         * Connection options copied from the row's flag columns. The two certificate flags are
         * also or'ed together into trustAll for SMTP.
         */
        final MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();

        /**
         * Returns null for an empty id or when no row has that _id. The cursor is closed by
         * try-with-resources on every path, including exceptions thrown by the column lookups.
         */
        static AccountRow load(Context context, String accountId) {
            if (TextUtils.isEmpty(accountId)) {
                return null;
            }
            try (Cursor c = context.getContentResolver().query(AlertContract.ACCOUNTS_URI, null, "_id=?",
                    new String[] { accountId }, null)) {
                // A provider may return a null cursor, so a null cursor and an empty result both
                // count as no account.
                if (c == null || !c.moveToFirst()) {
                    Logger.warn(TAG, "no account " + accountId);
                    return null;
                }
                AccountRow account = new AccountRow();
                account.id = c.getInt(c.getColumnIndexOrThrow("_id"));
                account.type = c.getInt(c.getColumnIndexOrThrow("type"));
                account.serverType = c.getInt(c.getColumnIndexOrThrow("serverType"));
                account.host = column(c, "host");
                account.domain = column(c, "domain");
                account.serviceUrl = column(c, "serviceUrl");
                account.smtpHost = column(c, "smtp_host");
                account.smtpPort = column(c, "smtp_port");
                account.useTls = flag(c, "use_tls");
                account.secure = flag(c, "secure");
                // Only the credentials and the address are decrypted; host, ports and flags are
                // read as stored.
                account.userName = decrypt(context, column(c, "userName"));
                account.password = decrypt(context, column(c, "password"));
                account.emailAddress = decrypt(context, column(c, "emailAddress"));
                account.props.mAcceptAllCertificates = flag(c, "accept_all_certs");
                account.props.mAcceptAllCertificates2 = flag(c, "accept_all_certs2");
                account.props.mDisableAuthPlain = flag(c, "disable_auth_plain");
                account.props.mDisableAuthNtlm = flag(c, "disable_auth_ntlm");
                account.props.mUsePassword = flag(c, "use_password");
                return account;
            }
        }

        /**
         * Opens a new connection on every call. The caller owns the returned helper and must close
         * it, as onServer and sendFromAccount do in finally.
         */
        MailHelper open(Context context) {
            MailHelper helper = new MailHelper(host, userName, password, domain, serviceUrl);
            helper.open(context, serverType, secure, props);
            return helper;
        }
    }

    /** A row of the messages table (the "notification info" of an alert). */
    private static final class MessageRow {
        /**
         * The _id of the row, passed on as notificationInfoId to the history and to openAlert.
         */
        int id;
        /**
         * 0 marks a mail. onMessage refuses any other type, and sendReply answers it by SMS.
         */
        int type;
        /**
         * Kept as text because it goes straight into AccountRow.load and the accounts query.
         */
        String accountId;
        String folder;
        /**
         * The Message-ID header for IMAP and POP3, and the EWS item id for Exchange.
         */
        String msgId;
        /**
         * The address or phone number that replies go to. An empty value makes sendReply and
         * openSmsViewer do nothing.
         */
        String replyTo;
        String subject;

        /**
         * Follows the same contract as AccountRow.load: null for an empty id or a missing row, and
         * the cursor is always closed.
         */
        static MessageRow load(Context context, String messageId) {
            if (TextUtils.isEmpty(messageId)) {
                return null;
            }
            try (Cursor c = context.getContentResolver().query(AlertContract.MESSAGES_URI, null, "_id=?",
                    new String[] { messageId }, null)) {
                if (c == null || !c.moveToFirst()) {
                    Logger.warn(TAG, "no message " + messageId);
                    return null;
                }
                MessageRow message = new MessageRow();
                message.id = c.getInt(c.getColumnIndexOrThrow("_id"));
                message.type = c.getInt(c.getColumnIndexOrThrow("type"));
                message.accountId = column(c, "accountId");
                message.folder = column(c, "folder");
                message.msgId = column(c, "msgId");
                message.replyTo = column(c, "replyTo");
                // The subject comes from data4, the only column of this row that is decrypted
                // here.
                message.subject = decrypt(context, column(c, "data4"));
                return message;
            }
        }
    }

    /**
     * Resolves the active profile id (1 when unset) to its name for history rows. The id is passed
     * as text because the lookup takes a string.
     */
    private static String activeProfileName(Context context) {
        return AlertContract.Profiles.getProfileName(context,
                Integer.toString(prefs(context).getInt("active_profile_id", 1)));
    }

    // --------------------------------------------------------------------------------------------
    // Mail actions on the server

    /** Runs a mail action on the message of a messages row; SMS messages have none. */
    private static boolean onMessage(Context context, String messageId, int action, Flags flags) {
        // SMS rows (any type other than 0) and missing rows return false before any connection is
        // made.
        MessageRow message = MessageRow.load(context, messageId);
        if (message == null || message.type != 0) {
            return false;
        }
        // uid is null here, so the message is always found by the stored msgId, which on Exchange
        // is used as the item id.
        return onServer(context, message.accountId, message.folder, null, message.msgId, action, flags);
    }

    /**
     * Runs a mail action on a message of an account: found by its IMAP UID when uid is given, else
     * by its Message-ID (on Exchange, uid or msgId is the item id). False when the account, the
     * message is missing, the server refuses, or the protocol has no such
     * action (POP3 only deletes; Exchange only marks read, not other flags).
     */
    private static boolean onServer(Context context, String accountId, String folder, String uid, String msgId,
            int action, Flags flags) {
        // Declared outside the try so that the outer finally can close it even when the folder or
        // action code throws.
        MailHelper helper = null;
        try {
            AccountRow account = AccountRow.load(context, accountId);
            if (account == null) {
                return false;
            }
            helper = account.open(context);
            if (account.serverType == EXCHANGE) {
                // Exchange needs no folder because the item id alone names the message. uid takes
                // precedence over msgId when it is given.
                return onExchange(helper.getEwsDriver(), TextUtils.isEmpty(uid) ? msgId : uid, action, flags);
            }
            // An empty folder column falls back to INBOX.
            Folder mailbox = helper.getFolder(TextUtils.isEmpty(folder) ? "INBOX" : folder);
            // READ_WRITE is needed because every action changes flags.
            mailbox.open(Folder.READ_WRITE);
            try {
                Message message = find(mailbox, uid, msgId);
                if (message == null) {
                    Logger.warn(TAG, "message not on the server: " + msgId);
                    return false;
                }
                // The return value is computed before the inner finally runs, so the DELETED flag
                // is already set when close(true) expunges.
                return onMailbox(helper, account.serverType, mailbox, message, action, flags);
            } finally {
                // expunges the messages marked deleted (deleted, archived or moved to spam)
                mailbox.close(true);
            }
        } catch (Exception ex) {
            // Any MessagingException, IOException or row-loading exception ends here, and the
            // action is reported as failed instead of being thrown to the caller.
            Logger.error(TAG, "mail action " + action + " failed: " + ex);
            return false;
        } finally {
            if (helper != null) {
                // Runs on every path once the helper was opened, including the early returns
                // above.
                helper.close(false);
            }
        }
    }

    /**
     * Looks up by UID first, when uid is set and the folder supports UIDs, and then by a
     * Message-ID search. A uid that is not a number, or one with no message, falls through to the
     * search. No uid and no msgId gives null.
     */
    private static Message find(Folder folder, String uid, String msgId) throws MessagingException {
        if (!TextUtils.isEmpty(uid) && folder instanceof UIDFolder) {
            try {
                // Long.parseLong throws NumberFormatException for a non-numeric uid such as an EWS
                // item id, and the catch below handles it.
                Message message = ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
                if (message != null) {
                    return message;
                }
            } catch (NumberFormatException ex) {
                // not an IMAP UID: look the message up by its Message-ID
            }
        }
        if (TextUtils.isEmpty(msgId)) {
            return null;
        }
        // The same Message-ID can appear more than once in a folder; only the first match is used.
        Message[] found = folder.search(new MessageIDTerm(msgId));
        return found.length == 0 ? null : found[0];
    }

    /**
     * Applies one action to a message already found in a folder opened READ_WRITE. The changes
     * reach the server when the caller closes the folder with expunge.
     */
    private static boolean onMailbox(MailHelper helper, int serverType, Folder mailbox, Message message, int action,
            Flags flags) throws MessagingException {
        // DELETE is tested before the POP3 check because it is the only action that POP3 supports.
        if (action == DELETE) {
            message.setFlag(Flags.Flag.DELETED, true);
            return true;
        }
        if (serverType == POP3) {
            return false;
        }
        if (action == SET_FLAGS) {
            // setFlags with true adds the given flags and leaves the message's other flags as they
            // are.
            message.setFlags(flags, true);
            return true;
        }
        // Archive and spam are a copy followed by a DELETED flag, and the expunge in onServer's
        // close(true) removes the original, so the pair acts as a move. If copyMessages throws,
        // the original is never flagged.
        Folder target = specialFolder(helper, action == ARCHIVE ? ARCHIVE_FOLDERS : SPAM_FOLDERS);
        mailbox.copyMessages(new Message[] { message }, target);
        message.setFlag(Flags.Flag.DELETED, true);
        return true;
    }

    /**
     * The folder with the special-use attribute names[0], else the first one of the other names
     * that the account has, else a new folder names[1].
     */
    private static Folder specialFolder(MailHelper helper, String[] names) throws MessagingException {
        Folder byName = null;
        // rank is the index of the best name match so far, and the inner loop only checks names
        // before it, so a later folder can replace byName only with a higher-priority name.
        // Example with SPAM_FOLDERS and folders Junk then Spam: Junk sets rank 2, then Spam
        // matches at index 1 and wins.
        int rank = names.length;
        // The folder list is walked once. A folder that carries the special-use attribute ends the
        // search at once, whatever names matched before it.
        for (Folder folder : helper.getFolderList()) {
            if (folder instanceof IMAPFolder) {
                for (String attribute : ((IMAPFolder) folder).getAttributes()) {
                    // names[0] is compared only here, so a folder whose name is literally \Archive
                    // or \Junk is never picked by its name.
                    if (names[0].equalsIgnoreCase(attribute)) {
                        return folder;
                    }
                }
            }
            for (int i = 1; i < rank; i++) {
                if (names[i].equalsIgnoreCase(folder.getFullName())) {
                    byName = folder;
                    rank = i;
                }
            }
        }
        // When nothing matched, names[1] (Archive or Spam) is opened and created if it is missing,
        // so the copy has a target unless the creation throws.
        if (byName == null) {
            byName = helper.getFolder(names[1]);
            if (!byName.exists()) {
                byName.create(Folder.HOLDS_MESSAGES);
            }
        }
        return byName;
    }

    /**
     * Maps the action codes to EWS calls on the item id. Among the flags, only SEEN is supported:
     * a Flags set without SEEN, such as FLAGGED from markHighPriority, returns false without any
     * call. When SEEN is present the item is marked read, and any other flags in the set are
     * ignored.
     */
    private static boolean onExchange(EwsDriver driver, String itemId, int action, Flags flags) throws IOException {
        switch (action) {
            case SET_FLAGS:
                if (!flags.contains(Flags.Flag.SEEN)) {
                    return false;
                }
                driver.markRead(itemId);
                return true;
            case DELETE:
                driver.deleteItem(itemId);
                return true;
            case ARCHIVE:
                driver.moveItem(itemId, "archive");
                return true;
            // The default branch covers SPAM and any other action code.
            default:
                driver.moveItem(itemId, "junkemail");
                return true;
        }
    }

    /**
     * Wraps a single system flag in a Flags set for SET_FLAGS.
     */
    private static Flags flags(Flags.Flag flag) {
        return new Flags(flag);
    }

    /** Command 3 of a notification: mark read. */
    public static boolean markAsRead(Context context, String messageId) {
        // Works on the row's account. On Exchange this is the only SET_FLAGS request that
        // succeeds.
        return onMessage(context, messageId, SET_FLAGS, flags(Flags.Flag.SEEN));
    }

    /** Command 5 of a notification: flags the message (high priority) on the server, and in its row. */
    public static boolean markHighPriority(Context context, String messageId) {
        // The row's highPriority column is set only after the server accepted the flag. On
        // Exchange and POP3 accounts onServer returns false, so the row stays unchanged.
        boolean done = onMessage(context, messageId, SET_FLAGS, flags(Flags.Flag.FLAGGED));
        if (done) {
            ContentValues values = new ContentValues();
            values.put("highPriority", 1);
            context.getContentResolver().update(AlertContract.MESSAGES_URI, values, "_id=?",
                    new String[] { messageId });
        }
        return done;
    }

    /** Command 6 of a notification: delete the message. */
    public static boolean deleteAlert(Context context, String messageId) {
        // On POP3 this is the only action that works. The message is removed when onServer closes
        // the folder with expunge.
        return onMessage(context, messageId, DELETE, null);
    }

    /** Command 9 of a notification: archive. */
    public static boolean archiveAlert(Context context, String messageId) {
        // IMAP copies the message to the folder chosen by specialFolder and then expunges it;
        // Exchange moves the item to archive; POP3 returns false.
        return onMessage(context, messageId, ARCHIVE, null);
    }

    /**
     * Same as deleteAlert, for callers that hold the account id, folder and Message-ID instead of
     * a messages row.
     */
    public static boolean deleteMessage(Context context, String accountId, String folder, String msgId) {
        return onServer(context, accountId, folder, null, msgId, DELETE, null);
    }

    /**
     * The flags are added to whatever the message already carries. On Exchange only a set that
     * contains SEEN succeeds.
     */
    public static boolean markMessageRead(Context context, String accountId, String folder, String msgId, Flags flags) {
        return onServer(context, accountId, folder, null, msgId, SET_FLAGS, flags);
    }

    /**
     * The header asks for the message to be marked important (X-Priority: 1). The header of a mail
     * kept on a server cannot be changed, so the mail gets the flag that mail apps show as
     * important: \Flagged.
     */
    public static boolean markMessageImportant(Context context, String accountId, String folder, String msgId,
            String header, String value) {
        // header and value are only logged; they do not change what is set.
        Logger.debug(TAG, "marking important (" + header + ": " + value + ")");
        return onServer(context, accountId, folder, null, msgId, SET_FLAGS, flags(Flags.Flag.FLAGGED));
    }

    /**
     * Unlike the other actions, the result is only logged and callers get no return value. On IMAP
     * a numeric uid is tried first; on Exchange a given uid is used as the item id.
     */
    public static void moveToSpam(Context context, String accountId, String folder, String uid, String msgId) {
        if (!onServer(context, accountId, folder, uid, msgId, SPAM, null)) {
            Logger.warn(TAG, "could not move the message to spam: " + msgId);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Sending

    private static String replySubject(String subject) {
        // A null subject becomes empty, so the reply subject is then just "Re: ".
        if (subject == null) {
            subject = "";
        }
        // The prefix test ignores case: "RE: Hi" and "re:hi" are kept, "Hi" becomes "Re: Hi", and
        // "Fwd: Hi" becomes "Re: Fwd: Hi".
        return subject.toLowerCase(Locale.ROOT).startsWith("re:") ? subject : "Re: " + subject;
    }

    /**
     * Replies to the message of a messages row: by SMS to an SMS message's sender, else from the
     * message's account (by EWS or SMTP) to its sender, with "Re: " and the subject. The text may
     * be HTML. A reply sent is added to the history. It is also the text command of a notification
     * (a reply typed or spoken on the watch).
     */
    public static boolean sendReply(Context context, Object unused, String messageId, String text) {
        // The row supplies the recipient, the subject and the account. A missing row or an empty
        // replyTo ends here with false before anything is sent.
        MessageRow message = MessageRow.load(context, messageId);
        if (message == null || TextUtils.isEmpty(message.replyTo)) {
            return false;
        }
        String subject = message.subject;
        boolean sent;
        // Non-mail rows are SMS. The HTML is flattened to plain text with Jsoup and sent in as
        // many parts as it needs, and the subject keeps its value without a Re: prefix for the
        // history row.
        if (message.type != 0) {
            try {
                sendSmsReply(context, message.replyTo, Jsoup.parse(text).text());
                sent = true;
            } catch (Exception ex) {
                Logger.error(TAG, "SMS reply failed: " + ex);
                sent = false;
            }
        } else {
            subject = replySubject(subject);
            // The reply goes only to replyTo, with no cc.
            sent = sendFromAccount(context, message.accountId, Collections.singletonList(message.replyTo), null,
                    subject, text);
        }
        if (sent) {
            // The history row gets replyTo as the sender, the active profile's name, no alert name
            // and type HISTORY_REPLY, and it is linked to the message row.
            recordHistory(context, activeProfileName(context), null, message.replyTo, subject, HISTORY_REPLY, 0,
                    message.id);
        }
        return sent;
    }

    /** Sends a mail written in the app from an account; it is added to the history as a reply. */
    public static boolean sendMail(Context context, Object unused, String accountId, List<String> to, List<String> cc,
            String subject, String htmlBody, int notificationInfoId) {
        // History is written only after a successful send. All to addresses are joined with ", "
        // as the sender; cc addresses are not recorded.
        boolean sent = sendFromAccount(context, accountId, to, cc, subject, htmlBody);
        if (sent) {
            recordHistory(context, activeProfileName(context), null, TextUtils.join(", ", to), subject,
                    HISTORY_REPLY, 0, notificationInfoId);
        }
        return sent;
    }

    /**
     * Sends one mail from an account, by EWS for Exchange and by SMTP for every other server type.
     * Returns true only when the send call returned without throwing. Any exception, including a
     * missing account or column, is logged and gives false.
     */
    private static boolean sendFromAccount(Context context, String accountId, List<String> to, List<String> cc,
            String subject, String htmlBody) {
        MailHelper helper = null;
        try {
            AccountRow account = AccountRow.load(context, accountId);
            if (account == null) {
                return false;
            }
            if (account.serverType == EXCHANGE) {
                // the Exchange client sends to one list of recipients, in plain text
                List<String> recipients = new ArrayList<>(to);
                // cc may be null; only to is required.
                if (cc != null) {
                    recipients.addAll(cc);
                }
                // The server connection is opened only for Exchange. The SMTP path builds its own
                // session, so helper stays null there and the finally has nothing to close.
                helper = account.open(context);
                sendEwsReply(helper.getEwsDriver(), TextUtils.join(",", recipients), subject,
                        Jsoup.parse(htmlBody).text());
            } else {
                // Either certificate flag of the account makes SMTP trust every host certificate.
                sendSmtp(context, account.type, account.smtpHost, account.smtpPort, account.useTls,
                        account.props.mAcceptAllCertificates || account.props.mAcceptAllCertificates2,
                        account.userName, account.password, account.emailAddress, TextUtils.join(",", to),
                        cc == null ? null : TextUtils.join(",", cc), subject, htmlBody);
            }
            return true;
        } catch (Exception ex) {
            Logger.error(TAG, "send failed: " + ex);
            return false;
        } finally {
            if (helper != null) {
                helper.close(false);
            }
        }
    }

    /**
     * Sends an HTML mail over SMTP: STARTTLS when tls (SSL from the start on port 465), signed in
     * with user and password, or for a Gmail account without password with the device's Google
     * token (XOAUTH2). The port defaults to 587 with TLS, else 25.
     */
    private static void sendSmtp(Context context, int accountType, String host, String port, boolean tls,
            boolean trustAll, String user, String password, String from, String to, String cc, String subject,
            String body) throws MessagingException {
        // Worked cases: tls true with no port gives 587 with STARTTLS, and tls false gives 25 in
        // plain text. An explicit 465 always turns on SSL from the start and skips STARTTLS,
        // whatever tls says.
        if (TextUtils.isEmpty(port)) {
            port = tls ? "587" : "25";
        }
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", host);
        props.setProperty("mail.smtp.port", port);
        // Connect and read timeouts are 60000 ms each, so a server that does not answer makes the
        // send fail in about a minute per stage.
        props.setProperty("mail.smtp.connectiontimeout", "60000");
        props.setProperty("mail.smtp.timeout", "60000");
        if ("465".equals(port)) {
            props.setProperty("mail.smtp.ssl.enable", "true");
        } else if (tls) {
            props.setProperty("mail.smtp.starttls.enable", "true");
        }
        if (trustAll) {
            // An ssl.trust of "*" accepts the certificate of any host, for both SSL and STARTTLS
            // connections.
            props.setProperty("mail.smtp.ssl.trust", "*");
        }
        // Only a Gmail account with no stored password, and only when a context is given, uses the
        // device token; prepareAutoResponse passes null and so never takes this path. The token is
        // then sent as the password over XOAUTH2. getOAuthToken blocks, so this path must not run
        // on the main thread.
        if (TextUtils.isEmpty(password) && accountType == GMAIL && context != null) {
            password = getOAuthToken(context, user);
            props.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
        }
        // Authentication is used only when both user and password (or token) are present. If no
        // token was found, auth is false and the mail is sent without signing in.
        boolean auth = !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password);
        props.setProperty("mail.smtp.auth", String.valueOf(auth));

        MimeMessage message = new MimeMessage(Session.getInstance(props));
        // The From address falls back to the user name when the account has no e-mail address.
        message.setFrom(new InternetAddress(TextUtils.isEmpty(from) ? user : from));
        // to and cc are comma-separated lists. InternetAddress.parse throws AddressException on a
        // malformed entry, and the callers catch it.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if (!TextUtils.isEmpty(cc)) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        message.setSubject(subject, "UTF-8");
        // The body is always sent as UTF-8 HTML, whatever text the caller passes.
        message.setContent(body, "text/html; charset=utf-8");
        message.setSentDate(new Date());
        if (auth) {
            // Transport.send with user and password opens its own connection, signs in, sends and
            // closes it.
            Transport.send(message, user, password);
        } else {
            Transport.send(message);
        }
    }

    public static void sendSmtpReply(Context context, int accountType, String host, String port, boolean tls,
            String user, String password, String from, String to, String subject, String body)
            throws MessagingException {
        // Public SMTP send with no cc and without trusting every certificate.
        sendSmtp(context, accountType, host, port, tls, false, user, password, from, to, null, subject, body);
    }

    public static void sendEwsReply(EwsDriver driver, String to, String subject, String body) throws IOException {
        // Recipients arrive as one comma-joined string. The callers here pass a plain-text body
        // made with Jsoup.
        driver.sendMessage(to, subject, body);
    }

    /** Sends the auto response from the account the message came from (by EWS or SMTP). */
    public static void prepareAutoResponse(MailAccount account, String to, String subject, String body) {
        // Failures are only logged, so the caller never learns of them.
        try {
            if (account.serverType == EXCHANGE) {
                // For Exchange, a connection is opened from the account's fields with a null
                // context, secure false and default MailHelperProperties.
                MailHelper helper = new MailHelper(account.host, account.userName, account.password, account.domain,
                        account.serviceUrl);
                helper.open(null, EXCHANGE, false, new MailHelper.MailHelperProperties());
                sendEwsReply(helper.getEwsDriver(), to, subject, Jsoup.parse(body).text());
            } else {
                // With a null context the Gmail token path of sendSmtp is skipped, so
                // authenticated sending depends on the stored password.
                sendSmtp(null, account.type, account.smtpHost, account.smtpPort, account.useTls, false,
                        account.userName, account.password, account.emailAddress, to, null, subject, body);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "auto response failed: " + ex);
        }
    }

    /**
     * Sends an SMS to a number: one message when the text fits, else in parts. The gateway's
     * setting ets_max_message_parts (6 unless set) limits the parts of a forwarded mail.
     */
    public static void sendSms(Context context, String number, String text) {
        // At least one part is always allowed: a setting of 0 or below becomes 1.
        sendSms(number, text, Math.max(1, prefs(context).getInt("ets_max_message_parts", 6)));
    }

    public static void sendSmsReply(Context context, String number, String text) {
        // Replies are never cut, because Integer.MAX_VALUE keeps every part.
        sendSms(number, text, Integer.MAX_VALUE);
    }

    @SuppressWarnings("deprecation")
    private static void sendSms(String number, String text, int maxParts) {
        SmsManager manager = SmsManager.getDefault();
        // calculateLength returns the number of parts first. A text of at most one part goes out
        // as a single message.
        if (SmsMessage.calculateLength(text, false)[0] <= 1) {
            manager.sendTextMessage(number, null, text, null, null);
            return;
        }
        // divided as the default SMS subscription (SIM) that getDefault() sends with divides it
        SmsManager subscription = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                ? SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())
                : manager;
        // divideMessage splits the text by the part size of its encoding.
        ArrayList<String> parts = subscription.divideMessage(text);
        // Parts beyond maxParts are dropped from the end. Example: a forward divided into 8 parts
        // with the default limit of 6 loses parts 7 and 8, so the text is cut rather than
        // rejected.
        while (parts.size() > maxParts) {
            parts.remove(parts.size() - 1);
        }
        // No sent or delivery intents are passed, so the outcome of the send is not reported back.
        manager.sendMultipartTextMessage(number, null, parts, null, null);
    }

    // --------------------------------------------------------------------------------------------
    // History

    /**
     * Adds a row to the history: type is the alert's sound type, 128 for a reply, 256 for a sent
     * SMS; overrideSilent 1 when the alert overrode silent mode; notificationInfoId the message row
     * it opens (-1 for none).
     */
    public static void recordHistory(Context context, String profile, String alertName, String sender, String subject,
            int type, int overrideSilent, int notificationInfoId) {
        // date is the time of insertion in epoch milliseconds, not the time the message arrived.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("overrode_silent", overrideSilent);
        values.put("profile", profile);
        values.put("alert_name", alertName);
        values.put("date", System.currentTimeMillis());
        values.put("sender", sender);
        values.put("subject", subject);
        values.put("notification_id", notificationInfoId);
        context.getContentResolver().insert(AlertContract.HISTORY_CONTENT_URI, values);
    }

    // --------------------------------------------------------------------------------------------
    // The mail service, the alert that plays, the notifications

    /** Hands an action to the mail service (none reaches it while alerts are off, but the shutdown). */
    private static void toMailService(Context context, String action) {
        // Each call builds a fresh Intent with only an action set, so the service receives no
        // extras.
        MailAppServiceStarter.getLauncher().startMailServiceInternal(context, new Intent(action));
    }

    /** Alerts switched on or their settings changed: the mail service starts again and scans. */
    public static void refreshAlerts(Context context) {
        // The env service is started as well, the same way pingServer does it.
        toMailService(context, AppConfig.ACTION_RESTART);
        MailAppServiceStarter.getLauncher().startEnvServiceInternal(context);
    }

    /** Alerts switched off: the mail service cancels its scans and stops, and the alert playing stops. */
    public static void cancelAlerts(Context context) {
        // The order is: the mail service gets the shutdown action, the env service is stopped, and
        // then clearAll stops any sound and repeats.
        toMailService(context, AppConfig.ACTION_SHUTDOWN);
        MailAppServiceStarter.getLauncher().shutdownEnvService(context);
        clearAll(context);
    }

    /** Check now (also command 16 of a notification): the mail service scans the accounts. */
    public static void startCheck(Context context) {
        // The check action is the only one here that makes the service scan immediately.
        toMailService(context, AppConfig.ACTION_CHECK_MAIL);
    }

    /** Makes sure the mail service runs (it refreshes its accounts without a scan). */
    public static void pingServer(Context context) {
        // Uses the refresh action rather than the check action, so no scan runs.
        toMailService(context, AppConfig.ACTION_REFRESH);
        MailAppServiceStarter.getLauncher().startEnvServiceInternal(context);
    }

    /**
     * The alert has been seen (the user is in the app or touched the popup, or a watch command came):
     * the alert sound (not a preview) stops, and so do the repeats.
     */
    public static void clearAll(Context context) {
        // The stop is guarded by canStop(false), so only a sound the player agrees to stop is cut.
        SoundPlayer player = SoundPlayer.getInstance(context);
        if (player.canStop(false)) {
            player.stopSound();
        }
        // Notifier.getInstance receives the application context, not the caller's own context.
        Notifier.getInstance(context.getApplicationContext()).clearRepeats();
    }

    public static void cancelRepeatNotification(Activity activity) {
        Notifier.getInstance(activity.getApplicationContext()).clearRepeats();
    }

    /** Before a watch command: the database is open. */
    public static void prepareSession(Context context) {
        // Must run before a watch command reads or writes the provider.
        AlertContract.initialize(context);
    }

    /** Takes the status-bar notification of a message away. */
    public static void clearNotification(Context context, int notificationInfoId) {
        // The message row id is mapped through EmailNotification.notificationId before cancelling.
        // Cancelling an id that has no notification does nothing.
        NotificationManagerCompat.from(context).cancel(EmailNotification.notificationId(context, notificationInfoId));
    }

    /** Command 2 of a notification: done with the message, its notification goes. */
    public static void markNotificationDone(Context context, String id) {
        try {
            // A non-numeric id is logged and otherwise ignored.
            clearNotification(context, Integer.parseInt(id));
        } catch (NumberFormatException ex) {
            Logger.warn(TAG, "no message " + id);
        }
    }

    /**
     * The result of a command: with the watch app on, the watch vibrates once for success, three
     * times for failure.
     */
    public static void notifyResult(Context context, boolean succeeded) {
        // Nothing is sent unless the watch app setting is on, and it is off by default.
        if (prefs(context).getBoolean("enable_watch_app", false)) {
            Intent intent = new Intent("intent.action.watch_app_cmd");
            intent.setComponent(new ComponentName(context, WearAppSendService.class));
            intent.putExtra("op", 1);
            // A pattern is comma-separated milliseconds that starts with a pause. "0,200" is one
            // 200 ms pulse; the failure pattern is three 200 ms pulses with 150 ms between them.
            intent.putExtra("vibrate_pattern", succeeded ? "0,200" : "0,200,150,200,150,200");
            // WearAppSendService is started with op 1 and the pattern as extras.
            context.startService(intent);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Rules

    /**
     * True when now is inside the window start..end (both minutes included; end before start means
     * a window over midnight) on a day of the mask (bit 0 Sunday ... bit 6 Saturday). The part of
     * a window after midnight belongs to the day it started on.
     */
    public static boolean isInSchedule(int startHour, int startMin, int endHour, int endMin, int days) {
        // Tests against the current local time of the default calendar.
        return isInSchedule(startHour, startMin, endHour, endMin, days, Calendar.getInstance());
    }

    /**
     * Takes the moment to test as a Calendar; the public overload passes the current time.
     */
    static boolean isInSchedule(int startHour, int startMin, int endHour, int endMin, int days, Calendar now) {
        // Times become minutes since midnight: 22:30 is 1350 and 06:00 is 360.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = startHour * 60 + startMin;
        int end = endHour * 60 + endMin;
        // day bit of today, and of yesterday for the part of a window after midnight
        int today = now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // yesterday wraps around: Sunday (0) gives 6, which is Saturday's bit.
        int yesterday = (today + 6) % 7;
        // This is a window that does not cross midnight. Start equal to end is a single minute.
        if (start <= end) {
            return minute >= start && minute <= end && (days & (1 << today)) != 0;
        }
        // This is a window over midnight. Example: 22:00 to 06:30 with only Monday set (days 2).
        // On Monday at 23:00, minute 1380 is at or after 1320 and today's bit 1 is set, so the
        // result is true. On Tuesday at 02:00, minute 120 is at or before 390 and yesterday's bit
        // is Monday's, so true. On Monday at 02:00 yesterday is Sunday, which is not set, so
        // false.
        return (minute >= start && (days & (1 << today)) != 0)
                || (minute <= end && (days & (1 << yesterday)) != 0);
    }

    /** Do-not-disturb is switched on and now is inside its window on one of its days. */
    public static boolean isDoNotDisturb(SharedPreferences prefs) {
        // Defaults: off, a window of 00:00 to 00:00 (only the minute of midnight), and days 127,
        // which sets all seven bits from Sunday to Saturday.
        return prefs.getBoolean("enable_do_not_disturb", false)
                && isInSchedule(prefs.getInt("do_not_disturb_start_hour", 0), prefs.getInt("do_not_disturb_start_min", 0),
                        prefs.getInt("do_not_disturb_end_hour", 0), prefs.getInt("do_not_disturb_end_min", 0),
                        prefs.getInt("do_not_disturb_days", 127));
    }

    /**
     * An alert that overrides the notification settings decides by its own flag; otherwise the
     * global setting decides.
     */
    private static boolean shouldShow(boolean overrideNotif, boolean alertFlag, boolean globalSetting) {
        // Example: an alert that overrides with its own flag false hides the item even when the
        // global setting is on.
        return overrideNotif ? alertFlag : globalSetting;
    }

    public static boolean shouldShowStatusBar(Context context, boolean overrideNotif, boolean alertFlag) {
        // The global status bar setting defaults to on; the popup and accessory settings default
        // to off.
        return shouldShow(overrideNotif, alertFlag,
                prefs(context).getBoolean("show_system_tray_notifications", true));
    }

    public static boolean shouldShowPopup(Context context, boolean overrideNotif, boolean alertFlag) {
        return shouldShow(overrideNotif, alertFlag, prefs(context).getBoolean("show_popup_nofications", false));
    }

    public static boolean shouldShowAccessory(Context context, boolean overrideNotif, boolean alertFlag) {
        return shouldShow(overrideNotif, alertFlag, prefs(context).getBoolean("show_accessory", false));
    }

    /** The licence check runs in the full edition, whose screens check it. */
    public static boolean shouldCheckLicense(Activity activity) {
        // The activity argument is not read; the result depends only on the two AppConfig flags.
        return !AppConfig.isFirstRun && AppConfig.isEnabled;
    }

    // --------------------------------------------------------------------------------------------
    // Settings, rows and the device

    /** Creates the channel of the alert notifications (Android 8 and later). */
    public static void ensureChannels(Context context) {
        // Channels exist only from Android 8 (API 26), and earlier versions skip this. Creating a
        // channel that already exists keeps the user's changes to it, so calling this again does
        // no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AppConfig.channelMainId, AppConfig.appDisplayName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    /** Makes sure the database, the active profile and its default alerts exist. */
    public static void syncDefaults(Context context) {
        // Runs before the alert calls below, which read and write provider tables.
        AlertContract.initialize(context);
        SharedPreferences prefs = prefs(context);
        // The profile id is written only when it is missing, so an earlier choice is kept. 1 is
        // the fallback in either case.
        if (!prefs.contains("active_profile_id")) {
            prefs.edit().putInt("active_profile_id", 1).apply();
        }
        int profile = prefs.getInt("active_profile_id", 1);
        // Makes sure the active profile has a default alert of kind 0 and one of kind 1.
        AlertContract.AlertCreator.ensureDefaultAlert(context, profile, 0);
        AlertContract.AlertCreator.ensureDefaultAlert(context, profile, 1);
    }

    /**
     * Copies every row of the table with that alert_id into its own ContentValues, ordered by
     * fireOrder, so the result stays valid after the cursor closes. An alert with no rows gives an
     * empty list.
     */
    private static List<ContentValues> rowsOf(Context context, Uri table, String alertId) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(table, null, "alert_id=?", new String[] { alertId },
                "fireOrder")) {
            while (c != null && c.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                rows.add(values);
            }
        }
        return rows;
    }

    /** The trigger rows of an alert, in their order. */
    public static List<ContentValues> getTriggers(Context context, String alertId) {
        return rowsOf(context, AlertContract.TRIGGERS_URI, alertId);
    }

    /** The schedule rows of an alert, in their order. */
    public static List<ContentValues> getSchedules(Context context, String alertId) {
        return rowsOf(context, AlertContract.SCHEDULES_URI, alertId);
    }

    /**
     * The preset replies for the watch, as plain text: the canned replies, or the built-in ones
     * while there are none.
     */
    public static String[] getReplyOptions(Context context) {
        List<String> replies = new ArrayList<>();
        // Only the message column is read, in _id order.
        try (Cursor c = context.getContentResolver().query(AlertContract.cannedUri, new String[] { "message" }, null,
                null, "_id")) {
            while (c != null && c.moveToNext()) {
                if (!TextUtils.isEmpty(c.getString(0))) {
                    // HTML in a canned reply is flattened to its text for the watch, and empty
                    // messages are skipped.
                    replies.add(Jsoup.parse(c.getString(0)).text());
                }
            }
        }
        // The five built-in replies are used only when no canned row has any text.
        if (replies.isEmpty()) {
            for (int res : new int[] { StringIds.canned_quick_reply_default_1, StringIds.canned_quick_reply_default_2,
                    StringIds.canned_quick_reply_default_3, StringIds.canned_quick_reply_default_4,
                    StringIds.canned_quick_reply_default_5 }) {
                replies.add(context.getString(res));
            }
        }
        return replies.toArray(new String[0]);
    }

    /** A spoken reply tidied: trimmed, with a capital first letter; null when nothing is left. */
    public static String processReplyText(Context context, String text) {
        // Null or blank input gives null.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String trimmed = text.trim();
        // Example: "  ok thanks " becomes "Ok thanks". The capital follows the device locale,
        // which matters for letters such as the Turkish i.
        return trimmed.substring(0, 1).toUpperCase(Locale.getDefault()) + trimmed.substring(1);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // An empty name counts as not installed; otherwise the package manager's lookup decides.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /** A device account of that name exists. */
    public static boolean hasAccount(Context context, String accountName) {
        // The name is compared exactly, case included, unlike in getOAuthToken. Without permission
        // to read accounts, the SecurityException is logged and false is returned.
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (account.name.equals(accountName)) {
                    return true;
                }
            }
        } catch (SecurityException ex) {
            Logger.warn(TAG, "no access to the device accounts");
        }
        return false;
    }

    /** The photo of the contact with that e-mail address, or null. */
    public static Uri getContactPhotoUri(Context context, String email) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        // Looks up e-mail data rows with exactly that address and returns the first non-empty
        // photo. Query failures, such as a missing contacts permission, are logged and give null.
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] { ContactsContract.Data.PHOTO_URI },
                ContactsContract.CommonDataKinds.Email.ADDRESS + "=?", new String[] { email }, null)) {
            return photoOf(c);
        } catch (Exception ex) {
            Logger.warn(TAG, "no contact photo: " + ex);
            return null;
        }
    }

    /** The photo of the contact with that phone number, or null. */
    public static Uri lookupContactPhotoUri(Context context, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        // The number is URL-encoded into the PhoneLookup filter path. The contacts provider
        // matches it the way it matches phone numbers, so formatting differences can still find
        // the contact.
        try (Cursor c = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
                new String[] { ContactsContract.PhoneLookup.PHOTO_URI }, null, null, null)) {
            return photoOf(c);
        } catch (Exception ex) {
            Logger.warn(TAG, "no contact photo: " + ex);
            return null;
        }
    }

    /**
     * Reads column 0 of each row and parses the first non-empty value. A null cursor or no such
     * row gives null.
     */
    private static Uri photoOf(Cursor c) {
        while (c != null && c.moveToNext()) {
            if (!TextUtils.isEmpty(c.getString(0))) {
                return Uri.parse(c.getString(0));
            }
        }
        return null;
    }

    /**
     * Returns the same constant colour on every call; the context is not read.
     */
    public static int getSelectionColor(Context context) {
        return SELECTION_COLOR;
    }

    /** The sender (an e-mail address or a phone number) is a visible contact, or a starred one. */
    public static boolean isContact(Context context, String address, boolean starredOnly) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        // An address without '@' is a phone number: with starredOnly it must be a starred number,
        // otherwise any contact name will do. With '@' it is an e-mail address that must belong to
        // a starred contact or a visible one.
        if (address.indexOf('@') < 0) {
            return starredOnly ? ContactUtils.isStarredNumber(context, address)
                    : ContactUtils.hasContactName(context, address);
        }
        return starredOnly ? ContactUtils.isStarredContact(context, address)
                : ContactUtils.isVisibleContact(context, address);
    }

    /** The contact name of a phone number, or null. */
    public static String resolveDisplayName(Context context, String address) {
        try {
            String name = ContactUtils.getDisplayName(context, address);
            // An empty name becomes null, so a blank name is never returned; any exception also
            // gives null.
            return TextUtils.isEmpty(name) ? null : name;
        } catch (Exception ex) {
            return null;
        }
    }

    // --------------------------------------------------------------------------------------------
    // Apps

    /** A list entry for a choice that is not an app: "None" stands for the system's chooser. */
    private static ResolveInfo entry(String packageName) {
        // A ResolveInfo whose package and activity name are both the given text, naming no real
        // component. buildNotificationIntent and launchSmsApp recognise "None" before any package
        // lookup.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName;
        return info;
    }

    /** The apps that handle the intents, one entry a package, this app left out. */
    private static List<ResolveInfo> appsFor(Context context, Intent... intents) {
        // This app's own package is put into seen first, so it never appears. When a package
        // answers several intents or activities, only the first ResolveInfo found is kept, in the
        // order of the intents. The list is then sorted by display label.
        PackageManager pm = context.getPackageManager();
        Set<String> seen = new HashSet<>();
        seen.add(context.getPackageName());
        List<ResolveInfo> apps = new ArrayList<>();
        for (Intent intent : intents) {
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                if (seen.add(info.activityInfo.packageName)) {
                    apps.add(info);
                }
            }
        }
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        return apps;
    }

    /** The mail apps, after the entry "None" (the system's chooser). */
    public static List<ResolveInfo> getEmailClients(Context context) {
        List<ResolveInfo> clients = appsFor(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_EMAIL));
        // "None" is inserted after sorting, so it always stays first.
        clients.add(0, entry("None"));
        return clients;
    }

    /**
     * Same lookup as getEmailClients, without the "None" entry.
     */
    public static List<ResolveInfo> getSmsClients(Context context) {
        return appsFor(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MESSAGING));
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The apps of the launcher; this app only when includeSelf. */
    public static List<ResolveInfo> getInstalledApps(Context context, boolean includeSelf) {
        // appsFor always leaves this app out. With includeSelf, this app's launcher activities are
        // appended after the sorted list, unsorted.
        List<ResolveInfo> apps = appsFor(context, launcherIntent());
        if (includeSelf) {
            apps.addAll(context.getPackageManager().queryIntentActivities(
                    launcherIntent().setPackage(context.getPackageName()), 0));
        }
        return apps;
    }

    /** The apps of the launcher that the user installed (no system apps). */
    public static List<ResolveInfo> getFilteredApps(Context context) {
        List<ResolveInfo> apps = new ArrayList<>();
        for (ResolveInfo info : getInstalledApps(context, false)) {
            // Apps with FLAG_SYSTEM are left out, including system apps that were updated.
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.add(info);
            }
        }
        return apps;
    }

    /** The label of an installed app, or null. */
    public static String getAppName(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        try {
            // A package that is not found gives null.
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /** Brings every home-screen widget of this app up to date. */
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // getInstance can return null on devices without widget support, which ends the refresh.
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // Only providers of this package are updated, each with the ids of its placed widgets
            // in one broadcast. A provider with no placed widgets still gets a broadcast with an
            // empty id array.
            if (info.provider.getPackageName().equals(context.getPackageName())) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(info.provider));
                context.sendBroadcast(intent);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Starting other apps

    /** Starts the activity, in a new task from a context that is not an activity. */
    private static boolean start(Context context, Intent intent) {
        // An activity starts the new screen in its own task. Any other context (service, receiver,
        // application) needs FLAG_ACTIVITY_NEW_TASK, without which startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            // Only ActivityNotFoundException is caught; other exceptions propagate to the caller.
            Logger.warn(TAG, "no app for " + intent);
            return false;
        }
    }

    /** Opens the user's mail app on a new mail. */
    public static void openReplyCompose(Context context, String[] to, String[] cc, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // EXTRA_EMAIL gets an empty array instead of null when there are no recipients. The
        // mailto: ACTION_SENDTO limits the choice to mail apps.
        intent.putExtra(Intent.EXTRA_EMAIL, to == null ? new String[0] : to);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent);
    }

    public static void openForwardCompose(Context context, String to, String subject, String body) {
        // An empty address opens the compose screen with no recipient.
        openReplyCompose(context, TextUtils.isEmpty(to) ? null : new String[] { to }, null, subject, body);
    }

    /**
     * The intent that opens the mail app chosen for an account: none chosen (empty) opens the
     * choice of apps (ClientActivity, which keeps the choice, as the secondary one when
     * secondary); "None" or "generic" the system's mail app; an app no longer installed the choice
     * again.
     */
    public static Intent buildNotificationIntent(Context context, int accountId, String packageName,
            int notificationInfoId, boolean secondary) {
        // Worked cases: "None" or "generic" opens the system's selector for the mail app, and an
        // installed package opens its launch intent. An empty, null or uninstalled package
        // (getLaunchIntentForPackage gives null) opens ClientActivity with type 0 so that the user
        // can choose.
        Intent intent = null;
        if ("None".equals(packageName) || "generic".equals(packageName)) {
            intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
        } else if (!TextUtils.isEmpty(packageName)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            intent = new Intent(context, ClientActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("account_id", accountId);
            intent.putExtra("notification_info_id", notificationInfoId);
            intent.putExtra("remember_secondary", secondary);
        }
        // NEW_TASK is added to every result, so the intent also works from a notification or a
        // service.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void openMailApp(Context context, int accountId, String packageName, int notificationInfoId,
            boolean secondary) {
        start(context, buildNotificationIntent(context, accountId, packageName, notificationInfoId, secondary));
    }

    public static void launchMailApp(Context context, int accountId, String packageName, int notificationInfoId) {
        openMailApp(context, accountId, packageName, notificationInfoId, false);
    }

    /** The app picked in the choice of mail apps opens, and the choice closes. */
    public static void launchEmailClient(Activity activity, int accountId, String packageName,
            int notificationInfoId) {
        // finish runs once the start has been attempted, whether or not an app was found.
        openMailApp(activity, accountId, packageName, notificationInfoId, false);
        activity.finish();
    }

    /** Opens an SMS app: the choice of apps when none is given, the system's for "generic". */
    public static void launchSmsApp(Context context, String packageName) {
        Intent intent = null;
        if ("None".equals(packageName) || "generic".equals(packageName)) {
            intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING);
        } else if (!TextUtils.isEmpty(packageName)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            // ClientActivity gets type 1 here, while the mail path passes 0.
            intent = new Intent(context, ClientActivity.class).putExtra("type", 1);
        }
        start(context, intent);
        // When called from the choice screen itself, that screen closes after the app starts.
        if (context instanceof ClientActivity) {
            ((Activity) context).finish();
        }
    }

    /** The conversation with a number, in the SMS app of the settings when one is set. */
    private static void openSms(Context context, String number) {
        // The number is URL-encoded into the smsto: URI, so characters such as + and spaces
        // survive.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        String packageName = prefs(context).getString("sms_package_name", "");
        // The package from the settings is used only while it is installed; otherwise the system
        // picks the SMS app.
        if (isPackageInstalled(context, packageName)) {
            intent.setPackage(packageName);
        }
        start(context, intent);
    }

    /**
     * Opens an alert's message: a mail in the mail app of its account, an SMS in the SMS app;
     * other alerts (battery, connection) open the app.
     */
    public static void openAlert(Context context, int notificationInfoId, int type) {
        // The row is loaded once for both branches, and it may be null.
        MessageRow message = MessageRow.load(context, Integer.toString(notificationInfoId));
        if (type == 0) {
            // A missing row gives account id -1 and no package, which leads
            // buildNotificationIntent to ClientActivity.
            String accountId = message == null ? null : message.accountId;
            String packageName = null;
            if (accountId != null) {
                // The account's mail app comes from its clientPackageName column. An empty value
                // also leads to the choice of apps.
                try (Cursor c = context.getContentResolver().query(AlertContract.ACCOUNTS_URI,
                        new String[] { "clientPackageName" }, "_id=?", new String[] { accountId }, null)) {
                    packageName = c != null && c.moveToFirst() ? c.getString(0) : null;
                }
            }
            // accountId holds the account's _id as text and is parsed to an int here.
            openMailApp(context, accountId == null ? -1 : Integer.parseInt(accountId), packageName,
                    notificationInfoId, false);
        } else if (type == 1 && message != null) {
            // SMS alerts need a row; type 1 without a row falls through to the main screen.
            openSms(context, message.replyTo);
        } else {
            start(context, new Intent(context, MainActivity.class));
        }
    }

    /** Command 0 of a notification (its tap): open the message. */
    public static void openMessage(Context context, String id) {
        // A missing row ends without opening anything.
        MessageRow message = MessageRow.load(context, id);
        if (message != null) {
            openAlert(context, message.id, message.type);
        }
    }

    /** The message in the app's own viewer. */
    public static void openEmailViewer(Activity activity, int notificationInfoId, boolean displayHomeAsUp) {
        Intent intent = new Intent(activity, EmailViewerActivity.class);
        intent.putExtra("notification_info_id", notificationInfoId);
        intent.putExtra("display_home_as_up_enabled", displayHomeAsUp);
        // Passed through start, so it works only from an activity context, which it always gets
        // here.
        start(activity, intent);
    }

    /** The SMS conversation with the sender of the message. */
    public static void openSmsViewer(Activity activity, int notificationInfoId) {
        MessageRow message = MessageRow.load(activity, Integer.toString(notificationInfoId));
        // A missing row or an empty sender opens nothing.
        if (message != null && !TextUtils.isEmpty(message.replyTo)) {
            openSms(activity, message.replyTo);
        }
    }

    /**
     * Shows an alert in the popup: an open popup takes it at the front, else the popup opens. No
     * popup while an app of the popup blocker's list is in the foreground.
     */
    public static void showPopupAlert(Context context, int notificationInfoId, String from, String replyTo,
            String subject, String body, int accountId, String packageName, int messageType) {
        // The blocker check runs first, so a blocked alert neither opens the popup nor reaches a
        // popup that is already open.
        if (isPopupBlocked(context)) {
            Logger.info(TAG, "Popup blocked by the app in the foreground");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("type", messageType);
        intent.putExtra("notification_info_id", notificationInfoId);
        intent.putExtra("sender", from);
        intent.putExtra("subject", subject);
        intent.putExtra("body", body);
        intent.putExtra("reply_to", replyTo);
        intent.putExtra("email_client_package", packageName);
        intent.putExtra("account_id", accountId);
        // A non-zero lastOpenedTime counts as an open popup. The alert then goes to it as a
        // broadcast that setPackage limits to this app, instead of starting a second activity.
        if (PopupActivity.lastOpenedTime != 0) {
            intent.setAction(com.pelvofen.mailapplib.receiver.PopupAlertReceiver.action(context));
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            // Otherwise the same extras start PopupActivity, with NEW_TASK added when the context
            // is not an activity.
            start(context, intent.setClass(context, PopupActivity.class));
        }
    }

    /** The app in the foreground (as usage access lets the app see it) is on the popup blocker's list. */
    private static boolean isPopupBlocked(Context context) {
        Set<String> blocked = prefs(context).getStringSet("popup_blocker_list", null);
        // No list, an empty list, or Android before 5.1 means nothing is blocked.
        if (blocked == null || blocked.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false;
        }
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usage == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Only the last hour of usage events is read, and the last MOVE_TO_FOREGROUND in it names
        // the foreground app. Example: app A comes to the foreground, then app B, so B is taken.
        // With no such event in the hour, foreground stays null and the popup is shown.
        UsageEvents events = usage.queryEvents(now - 60 * 60 * 1000L, now);
        // One Event object is reused by every getNextEvent call, so its values are read before the
        // next call overwrites them.
        UsageEvents.Event event = new UsageEvents.Event();
        String foreground = null;
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.getPackageName();
            }
        }
        return foreground != null && blocked.contains(foreground);
    }

    // --------------------------------------------------------------------------------------------
    // Text, vibration, dialogs

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Null becomes empty text. From Android 7 the legacy mode is asked for explicitly,
        // separating block elements with blank lines as the older call does.
        String text = html == null ? "" : html;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(text);
    }

    @SuppressWarnings("deprecation")
    public static String toHtml(Spanned text) {
        // From Android 7, consecutive lines separated by newlines are each wrapped in their own
        // paragraph element.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE) : Html.toHtml(text);
    }

    /** Plays a vibration pattern (pause, on, pause, on ... in ms), repeating from index repeat (-1 once). */
    @SuppressWarnings("deprecation")
    public static void vibrate(Context context, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A missing vibrator, a null pattern or an empty pattern does nothing.
        if (vibrator == null || pattern == null || pattern.length == 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createWaveform takes the same pattern and repeat index. repeat must be -1 or a valid
            // index into pattern, otherwise it throws.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        } else {
            vibrator.vibrate(pattern, repeat);
        }
    }

    /** Plays a pattern written as milliseconds separated by commas. */
    public static void playVibration(Context context, String millisCsv, int repeat) {
        // The parsed pattern goes through the null and empty checks of vibrate.
        vibrate(context, AlertContract.PatternHelper.parse(millisCsv), repeat);
    }

    /** A message with an OK button; returns the dialog shown. */
    public static AlertDialog showMessageDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        // The title is set only when it is non-empty, so an empty title shows no title bar.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // show() both creates and shows the dialog, and the caller can dismiss the dialog it
        // returns.
        return builder.show();
    }

    /** A message dialog on an activity, a toast from any other context. */
    public static void showMessage(Context context, String title, String message) {
        // A dialog needs an activity window. From any other context only the message is shown, as
        // a long toast, and the title is dropped.
        if (context instanceof Activity) {
            showMessageDialog((Activity) context, title, message);
        } else {
            ActivityLauncher.showToast(context, message, Toast.LENGTH_LONG);
        }
    }

    /** Asks the user to rate the app; yes opens its page in the store. */
    public static void showRateAppDialog(final Activity activity) {
        // The store page is opened with a market: URI. When no app handles it, start logs the
        // failure and nothing opens.
        new AlertDialog.Builder(activity).setTitle(StringIds.title_rate_app).setMessage(StringIds.message_rate_app)
                .setPositiveButton(StringIds.button_rate_app, (dialog, which) -> start(activity,
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // --------------------------------------------------------------------------------------------
    // Nested helpers

    /** Whether this build runs on the device's Android version. */
    public static final class Compatibility {
        public static boolean isSupported() {
            // Versions above NEWEST_SUPPORTED_SDK report false, and every older version reports
            // true.
            return Build.VERSION.SDK_INT <= NEWEST_SUPPORTED_SDK;
        }
    }

    public static final class StorageUtils {
        /** The folder of the user's recordings, or null when the external storage is not there. */
        public static String getExternalDirectory(Context context) {
            // External storage must be mounted for reading and writing (MEDIA_MOUNTED).
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return null;
            }
            // The app-specific notifications folder is created when it is missing. A null folder
            // or a failed mkdirs gives null.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                return null;
            }
            return dir.getAbsolutePath();
        }
    }

    /**
     * The rows of the lists that show no data: spacers, dividers, headers, footers and the rows of
     * settings (a title with an optional hint, a preview value, a check box or a colour).
     */
    public static final class FooterViewBuilder {

        private static View inflate(Context context, int layout) {
            // Inflating with a null parent means the layout's root layout_ attributes are not
            // applied to the row.
            return LayoutInflater.from(context).inflate(layout, null, false);
        }

        /**
         * Every layout used here must contain a TextView with id txt; any other view type fails on
         * the cast.
         */
        private static View text(Context context, int layout, CharSequence text) {
            View view = inflate(context, layout);
            ((TextView) view.findViewById(IdIds.txt)).setText(text);
            return view;
        }

        /** A row with title and, unless hint is empty, the hint shown under it. */
        private static View row(Context context, int layout, int titleRes, CharSequence hint) {
            // The hint view, txt_hint, is made visible only when there is text; otherwise it keeps
            // the visibility from its layout.
            View view = text(context, layout, context.getString(titleRes));
            if (!TextUtils.isEmpty(hint)) {
                TextView txtHint = view.findViewById(IdIds.txt_hint);
                txtHint.setText(hint);
                txtHint.setVisibility(View.VISIBLE);
            }
            return view;
        }

        private static CharSequence hint(Context context, int hintRes) {
            // Both 0 and -1 mean there is no hint resource.
            return hintRes == 0 || hintRes == -1 ? null : context.getString(hintRes);
        }

        /** A value row: title, the value under it (shown even when empty) and the hint. */
        private static View valueRow(Context context, int titleRes, CharSequence value, CharSequence hint) {
            View view = row(context, R.layout.row_value, titleRes, hint);
            TextView preview = view.findViewById(IdIds.txt_preview);
            // Unlike the hint, the preview line is made visible even for an empty or null value.
            preview.setText(value);
            preview.setVisibility(View.VISIBLE);
            return view;
        }

        public static View createSpacer(Context context) {
            return inflate(context, R.layout.row_spacer);
        }

        public static View createHeader(Context context, String text) {
            return text(context, R.layout.row_header, text);
        }

        public static View createHeader(Context context, int titleRes) {
            return createHeader(context, context.getString(titleRes));
        }

        public static View divider(Context context) {
            return inflate(context, R.layout.row_divider);
        }

        public static View createFooter(Context context, int textRes) {
            return text(context, R.layout.row_footer, context.getString(textRes));
        }

        public static View createRow(Context context, int titleRes, int hintRes) {
            return row(context, R.layout.row_value, titleRes, hint(context, hintRes));
        }

        public static View createTextRow(Context context, int textRes) {
            // A hintRes of 0 makes a row with only a title.
            return createRow(context, textRes, 0);
        }

        /** A row with txt_hint, for the caller to fill and show. */
        public static View previewRow(Context context, int titleRes) {
            return row(context, R.layout.row_value, titleRes, null);
        }

        public static View valueRow(Context context, int titleRes, String value, int hintRes) {
            return valueRow(context, titleRes, value, hint(context, hintRes));
        }

        /** A value row whose hint the caller fills and shows. */
        public static View textRow(Context context, int titleRes, String value) {
            // The (CharSequence) cast picks the private overload that takes a hint, so the hint
            // stays hidden.
            return valueRow(context, titleRes, value, (CharSequence) null);
        }

        /** A value row of two lines: detail, then detail2. */
        public static View createDetailRow(Context context, int titleRes, String hint, String detail, String detail2) {
            // Example: detail "Inbox" and detail2 "every 5 min" give two lines, while an empty
            // detail2 shows detail alone. The hint string is used as it is.
            return valueRow(context, titleRes, TextUtils.isEmpty(detail2) ? detail : detail + "\n" + detail2, hint);
        }

        /** A row with a colour swatch, lyt_preview (a TextView), for the caller to colour. */
        public static View colorRow(Context context, int titleRes) {
            return row(context, R.layout.row_color, titleRes, null);
        }

        /** A row with a check box, chk; the row's click is the caller's to toggle it. */
        public static View createCheckRow(Context context, int titleRes, int hintRes) {
            return row(context, R.layout.row_check, titleRes, hint(context, hintRes));
        }

        public static View createCheckView(Context context, int titleRes) {
            return createCheckRow(context, titleRes, 0);
        }

        /** A check row whose hint the caller fills; it is shown. */
        public static View switchRow(Context context, int titleRes) {
            View view = createCheckRow(context, titleRes, 0);
            // The hint is made visible with no text, for the caller to set.
            view.findViewById(IdIds.txt_hint).setVisibility(View.VISIBLE);
            return view;
        }
    }
}
