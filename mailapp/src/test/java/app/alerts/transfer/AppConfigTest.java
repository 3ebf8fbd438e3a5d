package app.alerts.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import app.alerts.transfer.intent.IntentActions;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** MailAppServiceStarter, Notifier and MailAppService name one action under two names. */
    @Test
    public void eachSenderActionIsTheOneItsReceiverMatches() {
        assertEquals(AppConfig.widgetProviderName, AppConfig.ACTION_SHUTDOWN);
        assertEquals(AppConfig.deviceIdCache, AppConfig.ACTION_DEVICE_ID_FILENAME);
        assertEquals(AppConfig.lastCheckTime, AppConfig.EXTRA_BATTERY_LEVEL);
        assertEquals(AppConfig.wearAppName, AppConfig.ACTION_WEAR_FILENAME);
        assertEquals(AppConfig.ttsVoiceName, AppConfig.ACTION_TTS_VOICE_FILENAME);
        assertEquals(AppConfig.languageTag, AppConfig.ACTION_SCAN_COMPLETE_PREF_FILENAME);
        assertEquals(AppConfig.fgColorKey, AppConfig.ACTION_UNINSTALLED_PREF_FILENAME);
        assertEquals(AppConfig.analyticsId, AppConfig.ACTION_SETTINGS_UPDATED_PREF_FILENAME);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, AppConfig.currentAccount);
    }

    @Test
    public void theActionsOfDifferentJobsDiffer() {
        List<String> actions = Arrays.asList(AppConfig.widgetProviderName, AppConfig.deviceIdCache,
                AppConfig.wearAppName, AppConfig.ttsVoiceName, AppConfig.languageTag,
                AppConfig.fgColorKey, AppConfig.analyticsId, AppConfig.currentAccount,
                AppConfig.ACTION_REFRESH_CACHE_FILENAME, AppConfig.ACTION_DIAG_FILENAME,
                AppConfig.contactsFile, AppConfig.adUnitId, AppConfig.whitelistFile,
                AppConfig.profileName, AppConfig.bgColorKey, AppConfig.blacklistFile,
                AppConfig.cacheDirName, AppConfig.dbName, AppConfig.supportUrl,
                AppConfig.restoreFileUrl, AppConfig.feedbackUrl, LegalLinks.privacyUrl,
                LegalLinks.termsUrl);
        assertEquals(actions.size(), new HashSet<>(actions).size());
    }

    /** MainActivity looks for it in a lower-cased URI; TransferFragment imports only "ent" paths. */
    @Test
    public void theBackupFileNamePassesTheImportChecks() {
        assertEquals(AppConfig.exportFileName.toLowerCase(Locale.ROOT), AppConfig.exportFileName);
        assertTrue(AppConfig.exportFileName.contains("ent"));
    }

    @Test
    public void theMailAppForwardsNoMailBySms() {
        AppConfig.isWearEnabled = true;
        AppConfig.init(context);
        assertFalse(AppConfig.isWearEnabled);
        assertEquals("com.pelvofen.mailapplib", AppConfig.packageName);
    }

    /** WearReplyActivity sends getCommandAction; CommandReceiver tells the commands apart. */
    @Test
    public void watchCommandsReachTheCommandReceiver() {
        assertEquals(IntentActions.commandAction(context), IntentActions.getCommandAction(context));
        List<String> actions = Arrays.asList(IntentActions.commandAction(context),
                IntentActions.notificationAction(context), IntentActions.deleteAction(context),
                IntentActions.dismissAction(context), IntentActions.replyAction(context),
                IntentActions.doneAction(context), IntentActions.wearReplyAction(context),
                IntentActions.wearCommandAction(context), IntentActions.cleanAction(context),
                IntentActions.flagAction(context), IntentActions.markAction(context),
                IntentActions.toggleAlertsAction(context), IntentActions.snoozeAction(context),
                IntentActions.refreshAction(context));
        assertEquals(actions.size(), new HashSet<>(actions).size());
    }
}
