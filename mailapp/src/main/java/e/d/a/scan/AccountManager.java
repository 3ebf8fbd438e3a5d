/*
 * Runs mail scans on a single worker thread and keeps the state needed to start, queue, cancel and
 * stop them. open() must come first: it creates the executor and the AlertManager, and shutdown()
 * relies on both. startScan either posts a delayed request on the main handler or queues a scan
 * directly; at most one scan waits while another runs, because pendingScan is cleared only when a
 * scan begins. The worker takes a snapshot of the account list and walks it, checking the volatile
 * cancelled flag between steps. cancelScans also closes the open MailHelper so that blocking I/O
 * fails quickly.
 */
package e.d.a.scan;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.mail.MailUtil;
import com.sun.mail.pop3.POP3Folder;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import app.alert.AlertManager;
import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.ews.EwsDriver;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.notification.NotificationSource;
import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;

/**
 * Owns the mail accounts and scans them, one scan at a time on its own thread: each visible
 * account whose scan window is open (ScanScheduler) is opened with MailHelper, and every message
 * it has not seen before goes through the e-mail alerts (AlertManager). What the scans of an account
 * have seen is kept in its scan state row (AlertContract.SCAN_STATE_URI): per IMAP folder the UID
 * validity and the last UID, for POP3 the UIDs on the server; an Exchange account keeps its pull
 * subscription in its own row. The first scan of a folder only takes note of what is there. A
 * failed scan counts a disconnect on the account and, once per outage, shows it.
 */
public class AccountManager {

    /**
     * The tag that every Logger call in this class writes under.
     */
    private static final String TAG = AccountManager.class.getName();
    /** The key of the account columns that are stored encrypted. */
    private static final String CIPHER_KEY = "CIPHER_KEY_PLACEHOLDER";
    /** A delayed scan waits this long, so that the connections of cancelled scans are closed. */
    private static final long SCAN_DELAY = 5000;
    /**
     * The notification tag; with the account _id it names one disconnect notification, which
     * clearError cancels.
     */
    private static final String DISCONNECT_TAG = "disconnect";

    /** The event of the listener: a scan has ended. */
    public static final int SCAN_COMPLETE = 1;

    public interface Listener {
        void onAccountEvent(int type);
    }

    private final Context context;
    private final Listener listener;
    private final ScanScheduler scheduler;
    /**
     * The main-thread handler that delayed scans are posted to; it is also given to AlertManager.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can find and drop a delayed post.
     */
    private final Runnable delayedScan = this::submitScan;
    /**
     * Swapped whole under the lock by refresh. The rows themselves change during a scan: isDue
     * stamps lastScanTime, and updateAccount copies in the error counters.
     */
    private List<ContentValues> accounts = new ArrayList<>();
    private ExecutorService executor;
    private AlertManager alertManager;
    /**
     * The scan that has been submitted but has not begun. runScan clears it on entry, so one more
     * scan can queue behind a running one.
     */
    private volatile Future<?> pendingScan;
    private boolean open;
    private volatile boolean delayed;
    private volatile boolean running;
    /**
     * Set by cancelScans and reset when each scan begins, so it only stops the scan that is
     * running.
     */
    private volatile boolean cancelled;
    /**
     * The helper of the account being scanned, so that cancelScans on another thread can close its
     * connection.
     */
    private volatile MailHelper current;

    public AccountManager(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.scheduler = new ScanScheduler(this.context);
    }

    public synchronized void open() {
        // A new single-thread executor on each open, so scans run one after another in the order
        // they were submitted.
        executor = Executors.newSingleThreadExecutor();
        // The active profile id defaults to 1 and chooses which profile name AlertManager is built
        // with.
        int profileId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1);
        alertManager = new AlertManager(context, handler,
                AlertContract.Profiles.getProfileName(context, Integer.toString(profileId)), 0);
        open = true;
        // Loads the accounts now, so the first scan has a list to walk.
        refresh();
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /** Reads the visible accounts again, so that the next scans take their current settings. */
    public void refresh() {
        // The query runs outside the lock; only the swap is synchronized. A scan already running
        // keeps the list it took, and the rows come back in _id order, which is the order they are
        // scanned in.
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(AlertContract.ACCOUNTS_URI, null, "hidden=0",
                null, "_id")) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        synchronized (this) {
            accounts = rows;
        }
    }

    /** Makes every account due, then reads them again. */
    public void refreshAll() {
        // Clearing the times in storage is not enough: the rows in memory still carry the old
        // lastScanTime until refresh reads them again.
        scheduler.clearLastScanTimes();
        refresh();
    }

    /** After boot: the scan times of the last session mean nothing now, so every account is due. */
    public void reset() {
        ScanScheduler.resetAllScanTimes(context);
        refresh();
    }

    /** Stops the scan that runs, at its next step; it sets no alarm. */
    public void cancelScans() {
        // The loops check this flag between steps. Closing the helper makes any blocking call
        // fail, and scanAccount does not count that failure because the flag is already set.
        cancelled = true;
        // Reads the volatile field once, so the null check and close act on the same helper.
        MailHelper helper = current;
        if (helper != null) {
            helper.close(false);
        }
    }

    /** Drops the scans that wait (delayed or queued) and the scan alarm. */
    public synchronized void cancelPendingScans() {
        handler.removeCallbacks(delayedScan);
        delayed = false;
        // cancel(false) fails once the task has begun, and runScan then clears the field itself.
        // It never interrupts a scan that is running.
        if (pendingScan != null && pendingScan.cancel(false)) {
            pendingScan = null;
        }
        scheduler.cancelAlarm();
    }

    public synchronized void startScan(boolean isDelayed) {
        if (isDelayed) {
            delayed = true;
            // Posting again while a delayed post waits adds a second post; submitScan drops it if
            // a scan is still queued by then.
            handler.postDelayed(delayedScan, SCAN_DELAY);
        } else {
            submitScan();
        }
    }

    private synchronized void submitScan() {
        // Cleared here so isScanning stops counting a delayed post once it has been queued or
        // dropped. Before open or after shutdown the executor check drops the request.
        delayed = false;
        // A scan still waiting to run will find the accounts as they are then.
        if (pendingScan != null || executor == null || executor.isShutdown()) {
            return;
        }
        pendingScan = executor.submit(this::runScan);
    }

    public boolean isScanning() {
        // Reads volatile fields without the lock. It is true from a delayed startScan until the
        // scan ends, with brief gaps possible between the states.
        return running || delayed || pendingScan != null;
    }

    public synchronized void shutdown() {
        // Precondition: open() has run, because alertManager is only set there. shutdownNow
        // interrupts the worker and discards a queued scan.
        cancelScans();
        handler.removeCallbacks(delayedScan);
        delayed = false;
        if (executor != null) {
            executor.shutdownNow();
        }
        pendingScan = null;
        alertManager.closeCursor();
        open = false;
    }

    private void runScan() {
        List<ContentValues> rows;
        // Under the lock, so startScan cannot queue against a stale pendingScan. Resetting
        // cancelled here means a cancel that came before this point does not stop this pass.
        synchronized (this) {
            pendingScan = null;
            running = true;
            cancelled = false;
            rows = accounts;
        }
        try {
            for (ContentValues account : rows) {
                if (cancelled) {
                    break;
                }
                // isDue stamps the time before the scan, so an account that fails still waits a
                // full interval before the next try.
                if (isDue(account)) {
                    scanAccount(account);
                }
            }
            if (!cancelled) {
                // The alarm is planned from the times that isDue has just stored. A cancelled pass
                // sets none.
                scheduler.scheduleFromDatabase();
            }
        } catch (Exception e) {
            // Failures of one account are caught in scanAccount, so only other errors end the pass
            // here.
            Logger.error(TAG, "Scan failed: " + e);
        } finally {
            running = false;
            // Always reached, even after a failure or a cancel. It runs on the worker thread, not
            // the main thread.
            listener.onAccountEvent(SCAN_COMPLETE);
        }
    }

    /** Due when never scanned (or reset), or when its window is open; stamps the scan time if so. */
    private boolean isDue(ContentValues account) {
        // -1 means the account uses the shared idle_retry preference instead; with that preference
        // unset, the interval is 300000.
        int interval = account.getAsInteger("checkInterval");
        if (interval == -1) {
            interval = PreferenceManager.getDefaultSharedPreferences(context).getInt("idle_retry", 300000);
        }
        long lastScanTime = account.getAsLong("lastScanTime");
        String name = account.getAsString("description");
        // A lastScanTime of 0 means never scanned or reset, so the account is due whatever the
        // window says.
        if (lastScanTime != 0 && !scheduler.isScanWindowOpen(name, interval, lastScanTime)) {
            return false;
        }
        // The time is written both into this pass's row copy and into the database through
        // ScanScheduler.
        long now = SystemClock.elapsedRealtime();
        account.put("lastScanTime", now);
        ScanScheduler.updateLastScanTime(context, account.getAsInteger("_id"), now);
        return true;
    }

    private void scanAccount(ContentValues account) {
        int id = account.getAsInteger("_id");
        int serverType = account.getAsInteger("serverType");
        MailHelper helper = null;
        try {
            NotificationSource source = toSource(account);
            helper = new MailHelper(source.host, source.userName, source.password, source.domain, source.serviceUrl);
            // Set before the cancel check: a cancelScans that runs at this moment either sees the
            // helper and closes it, or sets the flag that the next line reads.
            current = helper;
            if (cancelled) {
                return;
            }
            if (serverType == 3) {
                // The stored Exchange subscription is handed over before open so the pull
                // continues where the last scan left off.
                helper.setEwsSessionState(account.getAsString("subscription"), account.getAsString("watermark"));
            }
            helper.open(context, serverType, account.getAsInteger("secure") == 1, toProperties(account));
            if (serverType == 3) {
                scanExchange(helper.getEwsDriver(), source, account);
            } else {
                scanFolders(helper, source, serverType == 2);
            }
            // Reached whenever the scan returns without an exception, including after a cancel
            // ended the folder loop early.
            clearError(account);
        } catch (Exception e) {
            // Errors after a cancel come from the forced close and are neither logged nor counted.
            if (!cancelled) {
                Logger.error(TAG, "Account " + id + " failed: " + e);
                recordError(account, e);
            }
        } finally {
            current = null;
            // The connection is always closed, including on the early return for a cancel.
            if (helper != null) {
                helper.close(false);
            }
        }
    }

    /**
     * A decrypt failure throws here, and scanAccount counts it as a failed scan of the account.
     */
    private NotificationSource toSource(ContentValues account) throws Exception {
        NotificationSource source = new NotificationSource();
        source.id = account.getAsInteger("_id");
        source.type = account.getAsInteger("type");
        source.serverType = account.getAsInteger("serverType");
        source.host = account.getAsString("host");
        source.domain = account.getAsString("domain");
        source.serviceUrl = account.getAsString("serviceUrl");
        source.smtpHost = account.getAsString("smtp_host");
        source.smtpPort = account.getAsString("smtp_port");
        source.useTls = account.getAsInteger("use_tls") == 1;
        source.userName = decrypt(account.getAsString("userName"));
        source.password = decrypt(account.getAsString("password"));
        source.emailAddress = decrypt(account.getAsString("emailAddress"));
        return source;
    }

    private String decrypt(String value) throws Exception {
        // Null or empty values are passed on unchanged and never decrypted.
        return TextUtils.isEmpty(value) ? value : StringCipher.decrypt(context, CIPHER_KEY, value);
    }

    private static MailHelper.MailHelperProperties toProperties(ContentValues account) {
        MailHelper.MailHelperProperties properties = new MailHelper.MailHelperProperties();
        // Each flag is true only when its column holds 1.
        properties.mAcceptAllCertificates = account.getAsInteger("accept_all_certs") == 1;
        properties.mAcceptAllCertificates2 = account.getAsInteger("accept_all_certs2") == 1;
        properties.mDisableAuthPlain = account.getAsInteger("disable_auth_plain") == 1;
        properties.mDisableAuthNtlm = account.getAsInteger("disable_auth_ntlm") == 1;
        properties.mUsePassword = account.getAsInteger("use_password") == 1;
        return properties;
    }

    /** The enabled folders of an IMAP account (the inbox when it names none); POP3 has only the inbox. */
    private List<String> folderNames(int accountId, boolean pop3) {
        List<String> names = new ArrayList<>();
        // Tracks whether the account has any folder rows at all. With rows that are all disabled,
        // the list stays empty and no folder is scanned; INBOX is used only when there are no
        // rows.
        boolean any = false;
        if (!pop3) {
            try (Cursor cursor = context.getContentResolver().query(AlertContract.folderUri,
                    new String[] { "name", "enabled" }, "account_id=?", new String[] { Integer.toString(accountId) },
                    null)) {
                while (cursor != null && cursor.moveToNext()) {
                    any = true;
                    if (cursor.getInt(1) == 1) {
                        names.add(cursor.getString(0));
                    }
                }
            }
        }
        if (!any) {
            names.add("INBOX");
        }
        return names;
    }

    private void scanFolders(MailHelper helper, NotificationSource source, boolean pop3) throws Exception {
        // Keyed by folder name; each value is that folder's state string, in the form scanImap or
        // scanPop3 returns.
        JSONObject seen = loadSeen(source.id);
        try {
            for (String name : folderNames(source.id, pop3)) {
                if (cancelled) {
                    break;
                }
                Folder folder = helper.getFolder(name);
                folder.open(Folder.READ_ONLY);
                try {
                    String state = seen.has(name) ? seen.getString(name) : null;
                    // The state is replaced only when the folder scan returns. If it throws, the
                    // folder keeps its old state and the loop stops.
                    seen.put(name, pop3 ? scanPop3(folder, state, source) : scanImap(folder, state, source));
                } finally {
                    if (folder.isOpen()) {
                        // false: nothing is expunged on close.
                        folder.close(false);
                    }
                }
            }
        } finally {
            // Saved even after a failure, so folders that finished keep their new state and their
            // messages are not alerted again.
            saveSeen(source.id, seen);
        }
    }

    /** Alerts the messages past the last UID of state ("validity:last UID"); returns the new state. */
    private String scanImap(Folder folder, String state, NotificationSource source)
            throws MessagingException, IOException {
        UIDFolder uids = (UIDFolder) folder;
        long validity = uids.getUIDValidity();
        // For example "1234:57" is UID validity 1234 and last UID 57. A missing or other-shaped
        // state falls to the else branch.
        String[] parts = (state == null) ? new String[0] : state.split(":");
        long last;
        // When the validity has changed, the old UIDs mean nothing, so the folder is treated as
        // new: its newest UID is recorded and nothing is alerted.
        if (parts.length == 2 && Long.parseLong(parts[0]) == validity) {
            last = Long.parseLong(parts[1]);
            // Keeps the order in which the server returned the messages, so last ends at the final
            // UID that was alerted.
            Map<Long, Message> read = new LinkedHashMap<>();
            // The messages are fetched by UID from last + 1 up to the newest.
            for (Message message : uids.getMessagesByUID(last + 1, UIDFolder.LASTUID)) {
                long uid = uids.getUID(message);
                // "last+1:*" also gives the newest message when no UID is above last
                if (uid > last) {
                    // read whole before any is alerted: one moved to spam renumbers those after it
                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    // Copies the whole message into memory while the folder's numbering still
                    // holds.
                    message.writeTo(raw);
                    // The empty subclass is needed because MimeMessage's constructor taking a
                    // folder, a stream and a number is protected.
                    read.put(uid, new MimeMessage(folder, new ByteArrayInputStream(raw.toByteArray()),
                            message.getMessageNumber()) { });
                }
            }
            for (Map.Entry<Long, Message> message : read.entrySet()) {
                if (cancelled) {
                    // The rest are skipped without moving last, so they stay above it and are
                    // alerted on the next scan.
                    continue;
                }
                alert(message.getValue(), source, folder.getName(), Long.toString(message.getKey()));
                // For example, with last 57 and messages 58 and 59 read, a cancel after 58 returns
                // "1234:58", and 59 is alerted next time.
                last = message.getKey();
            }
        } else {
            int count = folder.getMessageCount();
            // An empty folder records 0, so every message that arrives later counts as new.
            last = (count == 0) ? 0 : uids.getUID(folder.getMessage(count));
        }
        return validity + ":" + last;
    }

    /** Alerts the messages whose UID is not in state (the UIDs seen, space separated); returns the new state. */
    private String scanPop3(Folder folder, String state, NotificationSource source) throws MessagingException {
        POP3Folder pop3 = (POP3Folder) folder;
        // On a first scan before is null, so every UID is recorded and none is alerted. A state of
        // "" from an empty mailbox gives a set holding only "", so all messages found now are
        // alerted.
        Set<String> before = (state == null) ? null : new HashSet<>(Arrays.asList(state.split(" ")));
        Message[] messages = folder.getMessages();
        FetchProfile profile = new FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        // Fetches all UIDs in one batch instead of one request per message.
        folder.fetch(messages, profile);
        List<String> now = new ArrayList<>();
        for (Message message : messages) {
            String uid = pop3.getUID(message);
            if (before != null && !before.contains(uid)) {
                // one not alerted yet stays unseen, for the next scan
                if (cancelled) {
                    continue;
                }
                alert(message, source, folder.getName(), uid);
            }
            // Only UIDs still on the server are kept, so deleted messages drop out of the state.
            now.add(uid);
        }
        // An empty mailbox gives "", which the next scan reads as a known state with no UIDs in
        // it.
        return TextUtils.join(" ", now);
    }

    private void scanExchange(EwsDriver driver, NotificationSource source, ContentValues account)
            throws IOException, MessagingException {
        // The callback writes the new subscription and watermark to the account row before any
        // item is handled, so they are kept even if a later item fails; the copy in memory is
        // updated too.
        List<String> ids = driver.getNewItems((subscription, watermark) -> {
            ContentValues values = new ContentValues();
            values.put("subscription", subscription);
            values.put("watermark", watermark);
            context.getContentResolver().update(AlertContract.ACCOUNTS_URI, values, "_id=?",
                    new String[] { Integer.toString(source.id) });
            account.putAll(values);
        });
        for (String id : ids) {
            if (cancelled) {
                break;
            }
            EwsDriver.Item item = driver.getItem(id);
            // Each item is rebuilt as a MimeMessage so that the alerts can treat it like any other
            // mail.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            try {
                message.setFrom(new InternetAddress(item.senderAddress, item.senderName));
            } catch (IOException e) {
                Logger.warn(TAG, "Sender: " + e.getMessage());
            }
            message.setSubject(item.subject);
            message.setText(item.body == null ? "" : item.body);
            // the item id is what the mail commands act on
            message.setHeader("Message-ID", id);
            // The folder name is always "Inbox", and the extra info is the item id.
            alert(message, source, "Inbox", id);
        }
    }

    /** Runs one new message through the e-mail alerts. */
    private void alert(Message message, NotificationSource source, String folder, String uid) {
        // A new match for each message. setFolderName must come after setMessage, because
        // setMessage clears the folder name.
        MessageMatch match = new MessageMatch(context, source, uid);
        match.setMessage(message);
        match.setAccountId(source.id);
        match.setFolderName(folder);
        try {
            alertManager.scanAlerts(match);
        } catch (Exception e) {
            // A failing alert is only logged. The scan goes on, and the message still counts as
            // seen.
            Logger.error(TAG, "Alert failed: " + e);
        }
    }

    private JSONObject loadSeen(int accountId) throws JSONException {
        // The scan state row has the same _id as the account.
        try (Cursor cursor = context.getContentResolver().query(AlertContract.SCAN_STATE_URI, new String[] { "seen" },
                "_id=?", new String[] { Integer.toString(accountId) }, null)) {
            // A missing row or a null value gives an empty object, so every folder has its first
            // scan.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new JSONObject(cursor.getString(0));
            }
        }
        return new JSONObject();
    }

    private void saveSeen(int accountId, JSONObject seen) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("seen", seen.toString());
        // Tries an update first; the first save for an account finds no row and inserts one with
        // its _id.
        if (resolver.update(AlertContract.SCAN_STATE_URI, values, "_id=?",
                new String[] { Integer.toString(accountId) }) == 0) {
            values.put("_id", accountId);
            resolver.insert(AlertContract.SCAN_STATE_URI, values);
        }
    }

    /** Counts a disconnect; the first of an outage is shown, unless the user turned that off. */
    private void recordError(ContentValues account, Exception error) {
        int id = account.getAsInteger("_id");
        ContentValues values = new ContentValues();
        // Counted from the copy in memory, which updateAccount keeps in step with the row.
        values.put("disconnects", account.getAsInteger("disconnects") + 1);
        // shownDisconnects is 0 when nothing has been shown since the last good scan. Setting it
        // to 1 keeps later failures of the same outage quiet until clearError resets it.
        boolean show = account.getAsInteger("shownDisconnects") == 0
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_disconnects", true);
        if (show) {
            values.put("shownDisconnects", 1);
        }
        updateAccount(account, values);
        if (show) {
            String name = account.getAsString("description");
            // Makes sure the channel exists before a notification is posted on channelMainId.
            AppUtils.ensureChannels(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConfig.channelMainId)
                    .setSmallIcon(DrawableIds.ic_launcher_small_icon)
                    .setContentTitle(context.getString(StringIds.disconnect_notification_title))
                    .setContentText(context.getString(StringIds.disconnect_notification_text, name, error.getMessage()))
                    .setTicker(context.getString(StringIds.disconnect_notification_ticker_text, name))
                    .setAutoCancel(true);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tag plus account id give one notification per account, so a new one replaces the
            // old.
            manager.notify(DISCONNECT_TAG, id, builder.build());
        }
    }

    private void clearError(ContentValues account) {
        // When nothing was recorded there is nothing to write or cancel.
        if (account.getAsInteger("disconnects") == 0 && account.getAsInteger("shownDisconnects") == 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("disconnects", 0);
        values.put("shownDisconnects", 0);
        updateAccount(account, values);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the disconnect notification once the account scans cleanly again.
        manager.cancel(DISCONNECT_TAG, account.getAsInteger("_id"));
    }

    private void updateAccount(ContentValues account, ContentValues values) {
        // The copy in memory is updated first, then only the given columns are written to the row.
        account.putAll(values);
        context.getContentResolver().update(AlertContract.ACCOUNTS_URI, values, "_id=?",
                new String[] { account.getAsString("_id") });
    }

    /**
     * One message as the alerts see it: the source is the account it came from (null for an SMS),
     * the extra info its UID on the server. The trigger type codes mean what the alert screens offer
     * (AlertProfileFragment, TriggerDialog, SmsTriggerDialog); AlertManager asks each code through
     * the method named after it:
     * 0 sender domain, 1 account, 2 sender address, 3 subject, 4 To/Cc, 6 not from the account,
     * 7 SMS sender number, 8 and 10 text or body, 9 sender is a contact, 11 a starred contact.
     */
    public static class MessageMatch implements AlertManager.MatchCallback {

        /**
         * May be null; the contact checks then answer false.
         */
        private final Context context;
        private final NotificationSource source;
        private final String extraInfo;
        private Message message;
        private int accountId;
        private String subject;
        private String replyTo;
        private String senderName;
        private String folderName;
        /**
         * Filled lazily by readBody and emptied by clear, so parsing happens at most once per
         * message.
         */
        private String body;
        private String rawBody;

        public MessageMatch(Context context, NotificationSource source, String extraInfo) {
            this.context = context;
            this.source = source;
            this.extraInfo = extraInfo;
        }

        @Override
        public void setMessage(Message message) {
            // Clearing first means no field from the previous message survives; accountId is not
            // cleared.
            clear();
            this.message = message;
            try {
                setSubject(message.getSubject());
                Address[] reply = message.getReplyTo();
                // Only the first Reply-To address, and only when it is an InternetAddress.
                if (reply != null && reply.length > 0 && reply[0] instanceof InternetAddress) {
                    setReplyTo(((InternetAddress) reply[0]).getAddress());
                }
                InternetAddress from = from();
                if (from != null) {
                    setSenderName(from.getPersonal());
                }
            } catch (MessagingException e) {
                // After a header error the fields not yet set stay null; the subject and reply-to
                // getters turn null into "".
                Logger.warn(TAG, "Headers: " + e.getMessage());
            }
        }

        @Override
        public void clear() {
            message = null;
            subject = null;
            replyTo = null;
            senderName = null;
            folderName = null;
            body = null;
            rawBody = null;
        }

        @Override
        public Message getMessage() {
            return message;
        }

        @Override
        public void setAccountId(int accountId) {
            this.accountId = accountId;
        }

        @Override
        public int getAccountId() {
            return accountId;
        }

        @Override
        public void setSubject(String subject) {
            this.subject = subject;
        }

        @Override
        public String getSubject() {
            return (subject == null) ? "" : subject;
        }

        @Override
        public void setReplyTo(String replyTo) {
            this.replyTo = replyTo;
        }

        @Override
        public String getReplyTo() {
            return (replyTo == null) ? "" : replyTo;
        }

        @Override
        public void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        /**
         * Unlike the subject, this can return null when the From address has no personal name.
         */
        @Override
        public String getSenderName() {
            return senderName;
        }

        @Override
        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }

        @Override
        public String getExtraInfo() {
            return extraInfo;
        }

        @Override
        public NotificationSource getNotificationSource() {
            return source;
        }

        private InternetAddress from() throws MessagingException {
            Address[] from = message.getFrom();
            // Only the first From address counts.
            return (from != null && from.length > 0 && from[0] instanceof InternetAddress)
                    ? (InternetAddress) from[0] : null;
        }

        @Override
        public String getFrom() {
            try {
                InternetAddress from = from();
                return (from == null) ? "" : from.getAddress();
            } catch (MessagingException e) {
                // No address and a read error both give "", which the matchers then compare
                // against.
                return "";
            }
        }

        @Override
        public String getSenderAddress() {
            return getFrom();
        }

        private Address[] recipients(Message.RecipientType type) {
            try {
                return message.getRecipients(type);
            } catch (MessagingException e) {
                return null;
            }
        }

        private static boolean contains(String text, String value) {
            // Case-insensitive in the default locale, and an empty value never matches: "invoice"
            // matches "Your INVOICE".
            return !TextUtils.isEmpty(value) && text != null
                    && text.toLowerCase(Locale.getDefault()).contains(value.toLowerCase(Locale.getDefault()));
        }

        /** Code 0: the sender's domain. */
        @Override
        public boolean matchesDomain(String value) {
            if (TextUtils.isEmpty(value)) {
                return false;
            }
            String domain = value.trim().toLowerCase(Locale.ROOT);
            domain = domain.startsWith("@") ? domain : "@" + domain;
            return getFrom().toLowerCase(Locale.ROOT).endsWith(domain);
        }

        /** Code 7: the SMS sender's number. */
        @Override
        public boolean matchesSenderNumber(String value) {
            // PhoneNumberUtils.compare decides whether the two strings are the same number; an
            // empty value never matches.
            return !TextUtils.isEmpty(value) && PhoneNumberUtils.compare(getFrom(), value);
        }

        /** Code 1: the account the message came to. */
        @Override
        public boolean matchesAccount(String value) {
            // Matches either the account's email address or its user name, ignoring case; an SMS
            // never matches.
            return source != null && !TextUtils.isEmpty(value)
                    && (value.equalsIgnoreCase(source.emailAddress) || value.equalsIgnoreCase(source.userName));
        }

        /** Code 3: the subject contains the value. */
        @Override
        public boolean matchesSubject(String value) {
            return contains(getSubject(), value);
        }

        /** Codes 8 and 10: the text or body contains the value. */
        @Override
        public boolean matchesBody(String value) {
            return contains(getBody(), value);
        }

        /** Code 6: not sent from the account's own address (always true for an SMS). */
        @Override
        public boolean isNotFromAccount() {
            try {
                // A read error also counts as not from the account.
                return source == null || !MailUtil.matchAddressList(message.getFrom(), source.emailAddress);
            } catch (MessagingException e) {
                return true;
            }
        }

        /** Code 2: the sender's address. */
        @Override
        public boolean matchesSender(String value) {
            try {
                return MailUtil.matchAddressList(message.getFrom(), value);
            } catch (MessagingException e) {
                return false;
            }
        }

        /** Code 4: an address in To or Cc. */
        @Override
        public boolean matchesRecipient(String value) {
            return MailUtil.matchAddressList(recipients(Message.RecipientType.TO), value)
                    || MailUtil.matchAddressList(recipients(Message.RecipientType.CC), value);
        }

        /** 1 (highest) to 5 (lowest) from X-Priority, or from Importance / X-MSMail-Priority; 3 when none. */
        @Override
        public int getPriority() {
            try {
                String[] priority = message.getHeader("X-Priority");
                // Only the first character counts: "2 (High)" gives 2.
                if (priority != null && !priority[0].trim().isEmpty() && Character.isDigit(priority[0].trim().charAt(0))) {
                    return priority[0].trim().charAt(0) - '0';
                }
                for (String name : new String[] { "Importance", "X-MSMail-Priority" }) {
                    String[] value = message.getHeader(name);
                    if (value != null) {
                        String level = value[0].trim().toLowerCase(Locale.ROOT);
                        // The first of these headers present decides, so X-MSMail-Priority is used
                        // only when there is no Importance. "High" gives 1, "low" gives 5, and any
                        // other value gives 3.
                        return level.equals("high") ? 1 : level.equals("low") ? 5 : 3;
                    }
                }
            } catch (MessagingException e) {
                Logger.warn(TAG, "Priority: " + e.getMessage());
            }
            return 3;
        }

        /** Code 11: the sender is a starred contact. */
        @Override
        public boolean isSenderStarredContact() {
            // With no context the answer is false rather than a lookup.
            return context != null && AppUtils.isContact(context, getFrom(), true);
        }

        /** Code 9: the sender is a contact. */
        @Override
        public boolean isSenderContact() {
            return context != null && AppUtils.isContact(context, getFrom(), false);
        }

        private void readBody() {
            // A non-null body means the message has already been read.
            if (body != null) {
                return;
            }
            String plain = null;
            String html = null;
            try {
                plain = text(message, "text/plain");
                // If the plain lookup throws, html is never tried, and both fall back to the
                // defaults below.
                html = text(message, "text/html");
            } catch (MessagingException | IOException e) {
                Logger.warn(TAG, "Body: " + e.getMessage());
            }
            // Plain text wins; HTML alone becomes its text through Jsoup. For an HTML-only
            // message, body is the extracted text and rawBody the HTML; with neither, both are "".
            body = (plain != null) ? plain : (html != null) ? Jsoup.parse(html).text() : "";
            rawBody = (html != null) ? html : body;
        }

        /** The first part of that type, looking into multiparts. */
        private static String text(Part part, String type) throws MessagingException, IOException {
            if (part.isMimeType(type)) {
                // The content's string form is returned as it is.
                return String.valueOf(part.getContent());
            }
            // Depth first, so the first matching part in document order wins, even inside nested
            // multiparts.
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    String text = text(multipart.getBodyPart(i), type);
                    if (text != null) {
                        return text;
                    }
                }
            }
            return null;
        }

        @Override
        public String getBody() {
            readBody();
            return body;
        }

        @Override
        public String getRawBody() {
            readBody();
            return rawBody;
        }

        /** The text in one run, its white space folded, for watches and speech. */
        @Override
        public String getAccessoryBody(boolean localOnly) {
            // For example, "Hi\n\n  there " becomes "Hi there".
            return getBody().replaceAll("\\s+", " ").trim();
        }
    }
}
