/*
 * Guards constants that other parts of the app rely on: intent actions in AppConfig, TabActions
 * and IntentActions must not collide, the export file name must pass the import checks, and
 * AppConfig.init must force this app's settings. A collision is found by comparing a list's size
 * with the size of a HashSet built from the same strings, since any duplicate makes the set
 * smaller.
 */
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

    @Test
    public void theActionsOfDifferentJobsDiffer() {
        // Intent.ACTION_BOOT_COMPLETED is in the list, so no app action may reuse the system boot
        // action.
        List<String> actions = Arrays.asList(AppConfig.ACTION_SHUTDOWN, AppConfig.ACTION_BATTERY_LEVEL,
                AppConfig.ACTION_STOP_PLAY, AppConfig.ACTION_REPEAT_NOTIFICATION,
                AppConfig.ACTION_STOP_PLAY_NOTIFICATION, AppConfig.ACTION_SYNC, AppConfig.ACTION_SMS_RECEIVED,
                Intent.ACTION_BOOT_COMPLETED, AppConfig.ACTION_REFRESH, AppConfig.ACTION_DIAG,
                AppConfig.ACTION_CHECK_MAIL, AppConfig.ACTION_SCHEDULED_SCAN, AppConfig.ACTION_RESTART,
                AppConfig.ACTION_START_ENVIRONMENT, AppConfig.ACTION_ENVIRONMENT_ALARM,
                AppConfig.ACTION_STOP_ENVIRONMENT, AppConfig.ACTION_ENSURE_ENVIRONMENT, AppConfig.ACTION_FORWARD,
                AppConfig.ACTION_OPEN_NOTIFICATION_SETTINGS, AppConfig.ACTION_BACKUP_FOR_UPGRADE,
                AppConfig.ACTION_IMPORT_UPGRADE_BACKUP, TabActions.ACTION_SHOW_HISTORY, TabActions.ACTION_SHOW_ALERTS);
        assertEquals(actions.size(), new HashSet<>(actions).size());
    }

    /** MainActivity looks for it in a lower-cased URI; TransferFragment imports only "ent" paths. */
    @Test
    public void theBackupFileNamePassesTheImportChecks() {
        // The name is already lower case, so it still matches a URI after that URI is lowered.
        assertEquals(AppConfig.exportFileName.toLowerCase(Locale.ROOT), AppConfig.exportFileName);
        assertTrue(AppConfig.exportFileName.contains("ent"));
    }

    @Test
    public void theMailAppForwardsNoMailBySms() {
        // Set to true first, so the test shows that init turns it off rather than relying on the
        // default.
        AppConfig.forwardEtsMail = true;
        AppConfig.init(context);
        assertFalse(AppConfig.forwardEtsMail);
        // init also sets packageName to the library package.
        assertEquals("com.pelvofen.mailapplib", AppConfig.packageName);
    }

    /** WearReplyActivity sends commandAction; CommandReceiver tells the commands apart. */
    @Test
    public void watchCommandsReachTheCommandReceiver() {
        // Each action is built with the context; two equal strings would leave the receiver unable
        // to tell their commands apart.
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
