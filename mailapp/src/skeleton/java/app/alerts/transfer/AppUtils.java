// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.util.Log;
import android.view.View;

import java.util.List;

import javax.mail.Flags;

import app.alerts.transfer.ews.EwsDriver;
import app.alerts.transfer.mail.MailAccount;

public final class AppUtils {

    private static final String TAG = AppUtils.class.getName();

    /** Token type of IMAP access to Gmail in the device's account manager. */
    private static final String GMAIL_TOKEN_TYPE = "oauth2:https://mail.google.com/";

    private AppUtils() {
    }

    /**
     * Returns the OAuth 2 access token (for XOAUTH2) of the device's Google account named user, or
     * null when the device has no such account or gives no token. Blocks: call it off the main thread.
     */
    public static String getOAuthToken(Context ctx, String user) {
        AccountManager manager = AccountManager.get(ctx);
        for (Account account : manager.getAccountsByType("com.google")) {
            if (account.name.equalsIgnoreCase(user)) {
                try {
                    return manager.blockingGetAuthToken(account, GMAIL_TOKEN_TYPE, true);
                } catch (Exception ex) {
                    Log.e(TAG, "no access token for " + user, ex);
                    return null;
                }
            }
        }
        return null;
    }

    public static boolean archiveAlert(Context context, String messageId) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean archiveMessage(Context context, String messageId) { throw new UnsupportedOperationException("skeleton"); }
    public static Intent buildNotificationIntent(Context context, int accountId, String packageName, int notificationInfoId, boolean newTask) { throw new UnsupportedOperationException("skeleton"); }
    public static void cancelAlerts(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void refreshAlerts(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void refresh(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void checkForUpdates(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void startCheck(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void processMail(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void cancelRepeatNotification(Activity activity) { throw new UnsupportedOperationException("skeleton"); }
    public static void showSyncPrompt(Activity activity) { throw new UnsupportedOperationException("skeleton"); }
    public static void clearAll(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void clearNotification(Context context, int notificationInfoId) { throw new UnsupportedOperationException("skeleton"); }
    public static void dismissNotification(Context context, String id) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean deleteAlert(Context context, String messageId) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean deleteMessage(Context context, String messageId) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean deleteMessage(Context context, String accountId, String folder, String msgId) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean markAsRead(Context context, String messageId) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean markNotification(Context context, String id) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean markMessageRead(Context context, String accountId, String folder, String msgId, Flags flags) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean markHighPriority(Context context, String messageId) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean flagNotification(Context context, String id) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean markMessageImportant(Context context, String accountId, String folder, String msgId, String header, String value) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean cleanNotification(Context context, String id) { throw new UnsupportedOperationException("skeleton"); }
    public static void markNotificationDone(Context context, String id) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean syncNotification(Context context, String id) { throw new UnsupportedOperationException("skeleton"); }
    public static void moveToSpam(Context context, String accountId, String folder, String uid, String msgId) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean sendReply(Context context, Object unused, String messageId, String text) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean sendText(Context context, Object unused, String id, String text) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean sendMail(Context context, Object unused, String accountId, List<String> to, List<String> cc, String subject, String htmlBody, int notificationInfoId) { throw new UnsupportedOperationException("skeleton"); }
    public static void sendSmtpReply(Context context, int accountType, String host, String port, boolean tls, String user, String password, String from, String to, String subject, String body) throws Exception  { throw new UnsupportedOperationException("skeleton"); }
    public static void sendAutoResponseMail(Context context, int accountType, String host, String port, boolean tls, String user, String password, String from, String to, String subject, String body) throws Exception  { throw new UnsupportedOperationException("skeleton"); }
    public static void sendEwsReply(EwsDriver driver, String to, String subject, String body) { throw new UnsupportedOperationException("skeleton"); }
    public static void sendSms(Context context, String number, String text) { throw new UnsupportedOperationException("skeleton"); }
    public static void sendSmsReply(Context context, String number, String text) { throw new UnsupportedOperationException("skeleton"); }
    public static void sendSmsAutoResponse(Context context, String number, String text) { throw new UnsupportedOperationException("skeleton"); }
    public static void prepareAutoResponse(MailAccount account, String to, String subject, String body) { throw new UnsupportedOperationException("skeleton"); }
    public static void recordHistory(Context context, String profile, String alertName, String sender, String subject, int type, int overrideSilent, int notificationInfoId) { throw new UnsupportedOperationException("skeleton"); }
    public static void postReplyAction(Context context, String profile, String alertName, String sender, String subject, int type, int overrideSilent, int notificationInfoId) { throw new UnsupportedOperationException("skeleton"); }
    public static void recordSentMessage(Context context, String profile, String alertName, String sender, String subject, int type, int overrideSilent, int notificationInfoId) { throw new UnsupportedOperationException("skeleton"); }
    public static void notifyResult(Context context, boolean succeeded) { throw new UnsupportedOperationException("skeleton"); }
    public static void notifyCommandResult(Context context, boolean succeeded) { throw new UnsupportedOperationException("skeleton"); }
    public static void handleActionResult(Context context, boolean succeeded) { throw new UnsupportedOperationException("skeleton"); }
    public static void onCommandReceived(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void onCommandStarted(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void prepareSession(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void refreshSession(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void openAlert(Context context, int notificationInfoId, int type) { throw new UnsupportedOperationException("skeleton"); }
    public static void openMessage(Context context, String id) { throw new UnsupportedOperationException("skeleton"); }
    public static void openEmailViewer(Activity activity, int notificationInfoId, boolean displayHomeAsUp) { throw new UnsupportedOperationException("skeleton"); }
    public static void openSmsViewer(Activity activity, int notificationInfoId) { throw new UnsupportedOperationException("skeleton"); }
    public static void openMailApp(Context context, int accountId, String packageName, int notificationInfoId, boolean newTask) { throw new UnsupportedOperationException("skeleton"); }
    public static void launchEmailClient(Activity activity, int accountId, String packageName, int notificationInfoId) { throw new UnsupportedOperationException("skeleton"); }
    public static void launchMailApp(Context context, int accountId, String packageName, int notificationInfoId) { throw new UnsupportedOperationException("skeleton"); }
    public static void launchSmsApp(Context context, String packageName) { throw new UnsupportedOperationException("skeleton"); }
    public static void openReplyCompose(Context context, String[] to, String[] cc, String subject, String body) { throw new UnsupportedOperationException("skeleton"); }
    public static void startComposer(Context context, String[] to, String[] cc, String subject, String body) { throw new UnsupportedOperationException("skeleton"); }
    public static void openForwardCompose(Context context, String to, String subject, String body) { throw new UnsupportedOperationException("skeleton"); }
    public static void showPopupAlert(Context context, int notificationInfoId, String from, String replyTo, String subject, String body, int accountId, String packageName, int messageType) { throw new UnsupportedOperationException("skeleton"); }
    public static void touchActivity(Activity activity) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean shouldShowStatusBar(Context context, boolean overrideNotif, boolean alertFlag) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean shouldShowPopup(Context context, boolean overrideNotif, boolean alertFlag) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean shouldShowAccessory(Context context, boolean overrideNotif, boolean alertFlag) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean isDoNotDisturb(SharedPreferences prefs) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean isInSchedule(int startHour, int startMin, int endHour, int endMin, int days) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean isContact(Context context, String address, boolean starredOnly) { throw new UnsupportedOperationException("skeleton"); }
    public static void ensureChannels(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void syncDefaults(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean isPackageInstalled(Context context, String packageName) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean hasAccount(Context context, String accountName) { throw new UnsupportedOperationException("skeleton"); }
    public static Uri getContactPhotoUri(Context context, String email) { throw new UnsupportedOperationException("skeleton"); }
    public static Uri lookupContactUri(Context context, String email) { throw new UnsupportedOperationException("skeleton"); }
    public static Uri lookupContactPhotoUri(Context context, String phone) { throw new UnsupportedOperationException("skeleton"); }
    public static String resolveDisplayName(Context context, String address) { throw new UnsupportedOperationException("skeleton"); }
    public static int getSelectionColor(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static String[] getReplyOptions(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static List<ResolveInfo> getEmailClients(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static List<ResolveInfo> getSmsClients(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static List<ResolveInfo> getInstalledApps(Context context, boolean all) { throw new UnsupportedOperationException("skeleton"); }
    public static List<ResolveInfo> getFilteredApps(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static String getAppName(Context context, String packageName) { throw new UnsupportedOperationException("skeleton"); }
    public static String getAppLabel(Context context, String packageName) { throw new UnsupportedOperationException("skeleton"); }
    public static List<ContentValues> getTriggers(Context context, String alertId) { throw new UnsupportedOperationException("skeleton"); }
    public static List<ContentValues> getSchedules(Context context, String alertId) { throw new UnsupportedOperationException("skeleton"); }
    public static Spanned fromHtml(String html) { throw new UnsupportedOperationException("skeleton"); }
    public static String toHtml(Spanned text) { throw new UnsupportedOperationException("skeleton"); }
    public static void playVibration(Context context, String millisCsv, int repeat) { throw new UnsupportedOperationException("skeleton"); }
    public static void vibrate(Context context, long[] pattern, int repeat) { throw new UnsupportedOperationException("skeleton"); }
    public static String processReplyText(Context context, String text) { throw new UnsupportedOperationException("skeleton"); }
    public static void pingServer(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean shouldCheckLicense(Activity activity) { throw new UnsupportedOperationException("skeleton"); }
    public static void showMessage(Context context, String title, String message) { throw new UnsupportedOperationException("skeleton"); }
    public static void showNotice(Activity activity, String title, String message) { throw new UnsupportedOperationException("skeleton"); }
    public static AlertDialog showMessageDialog(Activity activity, String title, String message) { throw new UnsupportedOperationException("skeleton"); }
    public static void showRateAppDialog(Activity activity) { throw new UnsupportedOperationException("skeleton"); }
    public static void refreshWidgets(Context context) { throw new UnsupportedOperationException("skeleton"); }

    public static final class Compatibility {
        public static boolean isSupported() { throw new UnsupportedOperationException("skeleton"); }
    }

    public static final class StorageUtils {
        public static String getExternalDirectory(Context context) { throw new UnsupportedOperationException("skeleton"); }
    }

    public static final class Support {
        public static boolean check() { throw new UnsupportedOperationException("skeleton"); }
    }

    /** Factory of the non-data rows of the lists (headers, spacers, footers, setting rows). */
    public static final class FooterViewBuilder {
        public static View spacer(Context context) { throw new UnsupportedOperationException("skeleton"); }
        public static View createSpacer(Context context) { throw new UnsupportedOperationException("skeleton"); }
        public static View createSpacerView(Context context) { throw new UnsupportedOperationException("skeleton"); }
        public static View create(Context context) { throw new UnsupportedOperationException("skeleton"); }
        public static View createHeaderView(Context context) { throw new UnsupportedOperationException("skeleton"); }
        public static View header(Context context, int titleRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createHeader(Context context, int titleRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createHeader(Context context, String text) { throw new UnsupportedOperationException("skeleton"); }
        public static View build(Context context, int titleRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createTitleView(Context context, String title) { throw new UnsupportedOperationException("skeleton"); }
        public static View divider(Context context) { throw new UnsupportedOperationException("skeleton"); }
        public static View instructions(Context context, int textRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View row(Context context, int textRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View footerRow(Context context, int textRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createFooter(Context context, int textRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createFooterView(Context context, int textRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createTextFooter(Context context, int textRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createLabel(Context context, int textRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createTextRow(Context context, int textRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createTextRow(Context context, int titleRes, String preview, int hintRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View valueRow(Context context, int titleRes, String value, int hintRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createPreviewRow(Context context, int titleRes, String value, int hintRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View summaryRow(Context context, int titleRes, String summary, int hintRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View textRow(Context context, int titleRes, String value) { throw new UnsupportedOperationException("skeleton"); }
        public static View previewRow(Context context, int titleRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View colorRow(Context context, int titleRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View switchRow(Context context, int titleRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View checkRow(Context context, int titleRes, int hintRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createCheckRow(Context context, int titleRes, int hintRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createCheckboxRow(Context context, int titleRes, int hintRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createCheckView(Context context, int titleRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View linkRow(Context context, int titleRes, int hintRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createRow(Context context, int titleRes, int hintRes) { throw new UnsupportedOperationException("skeleton"); }
        public static View createDetailRow(Context context, int titleRes, String hint, String detail, String detail2) { throw new UnsupportedOperationException("skeleton"); }
    }
}
