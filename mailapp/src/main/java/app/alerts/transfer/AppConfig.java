/*
 * Holds the build's constants and intent actions, every action being one shared prefix plus its
 * name, and two fields set at run time by init: packageName and forwardEtsMail. The edition flags
 * are final constants, so the code that tests them is fixed when it is compiled; only the fields
 * set by init vary with the app that runs. Until init runs, packageName holds pkg and
 * forwardEtsMail is false.
 */
package app.alerts.transfer;

import android.content.Context;

import com.pelvofen.mailapplib.R;

/**
 * The configuration of the build, shared by the mail-alert app and the gateway app, which runs the
 * same compiled code. A value that differs between the two apps is not a constant here: init reads
 * it from the running app's resources (values/edition.xml, which the gateway's res overrides).
 */
public final class AppConfig {

    /**
     * Prefix of every action below, so an action string is always this prefix followed by its
     * name.
     */
    private static final String ACTION = "com.pelvofen.mailapplib.action.";

    // Intent actions of MailAppServiceStarter and MailAppService.

    /** stop everything: the starter sends it to MailAppService and WearAppSendService */
    public static final String ACTION_SHUTDOWN = ACTION + "SHUTDOWN";
    /** battery level changed, with the level in the int extra EXTRA_BATTERY_LEVEL */
    public static final String ACTION_BATTERY_LEVEL = ACTION + "BATTERY_LEVEL";
    /**
     * Extra that carries the level with ACTION_BATTERY_LEVEL; BatteryMonitor treats -1 as no
     * level.
     */
    public static final String EXTRA_BATTERY_LEVEL = "battery_level";
    /** stop the sound that is playing */
    public static final String ACTION_STOP_PLAY = ACTION + "STOP_PLAY";
    /** the repeat-notification alarm */
    public static final String ACTION_REPEAT_NOTIFICATION = ACTION + "REPEAT_NOTIFICATION";
    /** stop the play notification: the service clears its repeats */
    public static final String ACTION_STOP_PLAY_NOTIFICATION = ACTION + "STOP_PLAY_NOTIFICATION";
    /** a forced sync */
    public static final String ACTION_SYNC = ACTION + "SYNC";
    /** an incoming SMS, with the extras "number" and "text", handed on to the SMS alerts */
    public static final String ACTION_SMS_RECEIVED = ACTION + "SMS_RECEIVED";
    public static final String ACTION_REFRESH = ACTION + "REFRESH";
    public static final String ACTION_DIAG = ACTION + "DIAG";
    public static final String ACTION_CHECK_MAIL = ACTION + "CHECK_MAIL";
    public static final String ACTION_SCHEDULED_SCAN = ACTION + "SCHEDULED_SCAN";
    public static final String ACTION_RESTART = ACTION + "RESTART";
    public static final String ACTION_START_ENVIRONMENT = ACTION + "START_ENVIRONMENT";
    public static final String ACTION_ENVIRONMENT_ALARM = ACTION + "ENVIRONMENT_ALARM";
    public static final String ACTION_STOP_ENVIRONMENT = ACTION + "STOP_ENVIRONMENT";
    public static final String ACTION_ENSURE_ENVIRONMENT = ACTION + "ENSURE_ENVIRONMENT";
    public static final String ACTION_FORWARD = ACTION + "FORWARD";
    /** open an account's notification settings: extras "account_id" and "package" */
    public static final String ACTION_OPEN_NOTIFICATION_SETTINGS = ACTION + "OPEN_NOTIFICATION_SETTINGS";
    /** lite edition: back up the settings for the full edition */
    public static final String ACTION_BACKUP_FOR_UPGRADE = ACTION + "BACKUP_FOR_UPGRADE";
    /** full edition: import the backup the lite edition made */
    public static final String ACTION_IMPORT_UPGRADE_BACKUP = ACTION + "IMPORT_UPGRADE_BACKUP";

    // The edition: the full one, with its licence, trial and purchase checks in force.

    /** the lite edition: ads, no licence check */
    public static final boolean isFirstRun = false;
    /** with isFirstRun: the lite edition stops once the full one (pkg) is installed */
    public static final boolean isDebug = false;
    /** screens check the licence */
    public static final boolean isEnabled = true;
    /** the mail service checks the licence */
    public static final boolean isServiceLicensed = true;
    /** the trial allowance of the mail service is counted */
    public static final boolean isTrialActive = true;
    /** the SMS features (SMS alerts, SMS app) are offered */
    public static final boolean isSmsOffered = true;
    /** incoming mail goes through the spam filter */
    public static final boolean isSpamFilterEnabled = true;
    /** mail whose subject starts with the prefix ("ets:") is sent on by SMS; set by init */
    public static boolean forwardEtsMail;
    /** with the setting save_as_draft, forwarded SMS open in the SMS app instead of being sent */
    public static final boolean isSaveAsDraftEnabled = true;
    /** SMS are sent through the separate SMS plug-in app (smsPluginPackage) */
    public static final boolean isSmsPluginUsed = false;
    /** the popups hide their command rows */
    public static final boolean isPopupCommandsHidden = false;
    /** the vibration chooser offers recorded vibrations */
    public static final boolean isRecordedVibrationOffered = true;

    /** the name of the backup file in the external storage root; lower case, and it holds "ent" */
    public static final String exportFileName = "mailalert_settings.ent";
    public static final String SENDER_NAME = "Mail Alert";
    /** the package of the full edition */
    public static final String pkg = "com.pelvofen.mailapplib";
    /** the package of the running app; set by init */
    public static String packageName = pkg;
    public static final String accountName = "Mail Alert";
    public static final String faqUrl = "file:///android_asset/faq.html";
    public static final String guideUrl = "file:///android_asset/guide.html";
    /** the community page */
    public static final String communityUrl = "https://www.example.com/mailalert/community";
    public static final String supportEmail = "support@company.example";
    public static final String smsPluginPackage = "com.pelnozo.sms_plugin";
    /**
     * NotificationFactory makes this channel at minimum importance, with no sound and no badge.
     */
    public static final String channelForegroundId = "service";
    public static final String serviceName = "Mail service";
    /**
     * Prefix of the alert channel ids; refreshChannels deletes every channel whose id starts with
     * it plus a dash, so no other channel may use that prefix.
     */
    public static final String channelMainId = "alerts";
    /**
     * The name every alert channel shows in the system settings.
     */
    public static final String appDisplayName = "Mail Alert";
    /** the popup style chosen when none is */
    public static final int defaultPopupId = 1;
    /**
     * Like defaultPopupId, the id used when none is chosen.
     */
    public static final int defaultAccountId = 1;

    private AppConfig() {
    }

    /**
     * Reads the values that differ between the apps. Called first of all in the app's process, by
     * the content provider's onCreate.
     */
    public static void init(Context context) {
        // Read from the running app, so shared code sees the gateway's own package when it runs
        // there.
        packageName = context.getPackageName();
        // Read from the running app's resources, so each app's value wins over the one in the
        // shared code.
        forwardEtsMail = context.getResources().getBoolean(R.bool.forward_ets_mail);
    }

    /** the page that gets the user started: the full edition */
    public static String getFullEditionUrl() {
        return "https://www.example.com/mailalert";
    }

    /** the link in the message that shares the app */
    public static String getShareLink() {
        return "https://www.example.com/mailalert";
    }

    /** the name in the message that shares the app */
    public static String getShareName() {
        return "Mail Alert";
    }

    /** whether the upgrade to the full edition is offered (in the lite edition) */
    public static boolean isSupported() {
        // Always true here, whichever app runs.
        return true;
    }
}
