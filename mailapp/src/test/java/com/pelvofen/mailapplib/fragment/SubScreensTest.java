/*
 * Walks the screens reached from settings end to end under Robolectric: the watch and accessory
 * setup up to a canned reply sent as SMS from a simulated Toq watch, the log screen, and backup
 * export and import through TransferFragment. Each screen is built with Robolectric.buildActivity
 * and its fragment is fetched by tag. The tests then tap through the UI and wait with Ui.await for
 * work that is not finished when the tap returns. All backups go to one file in the external
 * storage directory, which the export and import tests share, so storage permissions are granted
 * before every test.
 */
package com.pelvofen.mailapplib.fragment;

import static e.d.a.scan.AdvancedSettingsTest.choose;
import static e.d.a.scan.AdvancedSettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;
import com.pelvofen.mailapplib.activity.LogActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.OldSmartwatchesActivity;
import com.pelvofen.mailapplib.activity.TransferActivity;
import com.pelvofen.mailapplib.androidnotification.AlertSender;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.alerts.transfer.AlertBackupManager;
import app.alerts.transfer.AppConfig;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;
import app.toq.ToqManager;

/** The settings sub-screens as a user goes through them: watches, accessories, the log, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class SubScreensTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Every export, every AlertBackupManager.backup call and every import here uses this path, so
     * the share-intent check and the file reads below all point at the same file.
     */
    private final File backup = new File(Environment.getExternalStorageDirectory(), AppConfig.exportFileName);

    @Before
    public void setUp() {
        // Export and import write and read the backup file under external storage and need both
        // permissions in the shadow application.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Depth-first collection in layout order that does not search inside a match; this order
     * decides which EditText is the label and which is the message in the action dialog.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void accessoryCommandAndCannedActionReachTheToqWatch() throws Exception {
        // Turns on accessory notifications, picks the first accessory and opens the watch-commands
        // screen; the intent that screen was started with is then used to build it, so it gets the
        // same extras.
        FragmentActivity watches = Robolectric.buildActivity(OldSmartwatchesActivity.class).setup().get();
        tap(watches, "AdvancedFragment", context.getString(StringIds.accessory_notifications));
        tap(watches, "AdvancedFragment", context.getString(StringIds.accessory));
        choose(0);
        tap(watches, "AdvancedFragment", context.getString(StringIds.watch_commands));
        FragmentActivity commands = Robolectric.buildActivity(ConfigureAccessoriesActivity.class,
                shadowOf(watches).getNextStartedActivity()).setup().get();
        tap(commands, "configureAccessoriesFragment", context.getString(StringIds.command_1));
        choose(3);
        // The dialog opened by choose(3) holds two text fields: the first is the label shown on
        // the watch, and the second is the text sent when the label is picked.
        AlertDialog action = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new ArrayList<>();
        collect(action.getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(0)).setText("On my way");
        ((EditText) fields.get(1)).setText("Be there soon");
        action.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // Both choices are stored as ints: 0 for the accessory and 2 for command 1.
        assertEquals(0, prefs.getInt("current_accessory", -1));
        assertEquals(2, prefs.getInt("command1", 0));

        // A message row of type 1 with a reply number is the alert the watch card refers to; its
        // id, the last segment of the inserted uri, ties together the card, the menu choice and
        // the reply.
        ContentValues sms = new ContentValues();
        sms.put("type", 1);
        sms.put("replyTo", "+15550100");
        String id = context.getContentResolver().insert(AlertContract.MESSAGES_URI, sms).getLastPathSegment();
        // The applet is installed first so the deck exists when sendToqAlert adds the card to it.
        assertTrue(ToqManager.getInstance(context).installApplet(context));
        AlertSender.sendToqAlert(context, id, "bob", "Lunch?", "Are you coming?");
        DeckOfCardsManager toq = DeckOfCardsManager.getInstance(context);
        // The card's JSON must hold the quoted label "On my way", which shows the canned action
        // was copied onto the watch card.
        assertTrue(toq.getInstalledDeckForTest().getListCard().toJson().toString().contains("\"On my way\""));
        // Picking the label on the watch must send the message text "Be there soon", not the
        // label; the test polls for the sent SMS and does not expect it to be sent within the
        // call.
        toq.selectMenuOptionForTest(id, "On my way");
        Ui.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null
                && "Be there soon".equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()));
    }

    /**
     * Joins the log list's items one per line, so a test can search the text shown on screen.
     */
    private static String shown(LogFragment log) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < log.getListView().getCount(); i++) {
            lines.append(log.getListView().getItemAtPosition(i)).append('\n');
        }
        return lines.toString();
    }

    @Test
    public void logListsRecentEntriesAndClears() {
        // Logged before the screen is built so the entry is in the list when the fragment loads;
        // it appears as level letter, tag and message: "I/Scan: Alert scan: start".
        Logger.info("Scan", "Alert scan: start");
        FragmentActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        LogFragment log = (LogFragment) screen.getSupportFragmentManager().findFragmentByTag("logFragment");
        assertTrue(shown(log).contains("I/Scan: Alert scan: start"));
        // The clear item must empty the list while the screen stays open.
        log.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_clear));
        assertFalse(shown(log).contains("I/Scan: Alert scan: start"));
        // The log-alerts item must switch logAlerts on; it reads as false when unset.
        log.onOptionsItemSelected(new RoboMenuItem(R.id.menu_log_alerts));
        assertTrue(prefs.getBoolean("logAlerts", false));
    }

    /**
     * Passes the given intent through, so a test can open the screen with an empty intent or with
     * the one MainActivity forwarded.
     */
    private TransferFragment openTransfer(Intent intent) {
        FragmentActivity screen = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        return (TransferFragment) screen.getSupportFragmentManager().findFragmentByTag("transferFragment");
    }

    /**
     * Lists every account description followed by ';', so one account "Work mail" gives "Work
     * mail;" and an empty table gives ""; try-with-resources closes the cursor.
     */
    private String accountNames() {
        StringBuilder names = new StringBuilder();
        try (Cursor cursor = context.getContentResolver().query(AlertContract.ACCOUNTS_URI,
                new String[] { "description" }, null, null, null)) {
            while (cursor.moveToNext()) {
                names.append(cursor.getString(0)).append(';');
            }
        }
        return names.toString();
    }

    /** Taps export and waits for the file to be offered to share. */
    private String export(TransferFragment transfer) throws Exception {
        transfer.getView().findViewById(IdIds.btn_export).performClick();
        // The export is not finished when the click returns, so the test polls until an activity
        // has been started before taking it.
        Ui.await(() -> shadowOf(transfer.getActivity()).peekNextStartedActivity() != null);
        // The started intent is a chooser that carries the share intent in EXTRA_INTENT, and the
        // share intent's EXTRA_STREAM must be the backup file uri.
        Intent share = shadowOf(transfer.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(backup), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Returns the file's UTF-8 text so callers can search it for account data in plain text.
        return new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportWithTheChosenOptionsEncryptedOrNotThenImportBack() throws Exception {
        ContentValues account = new ContentValues();
        account.put("description", "Work mail");
        context.getContentResolver().insert(AlertContract.ACCOUNTS_URI, account);
        TransferFragment transfer = openTransfer(new Intent());
        // With the account-data option tapped and encryption still on, the description must not
        // appear in the file.
        tap(transfer.getActivity(), "transferFragment", context.getString(StringIds.account_data));
        assertFalse(export(transfer).contains("Work mail"));
        // After the disable-encryption item the same export contains "Work mail" in plain text,
        // which shows the first file held the account in encrypted form.
        transfer.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_disable_encryption));
        assertTrue(export(transfer).contains("Work mail"));

        // The accounts are deleted so that only the import can bring back "Work mail;".
        context.getContentResolver().delete(AlertContract.ACCOUNTS_URI, null, null);
        transfer.getView().findViewById(IdIds.btn_import).performClick();
        Activity screen = transfer.getActivity();
        // The import button starts a file picker; passing RESULT_OK with the backup uri back for
        // that request answers it as if the user had chosen the file.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(backup)));
        Ui.await(() -> accountNames().equals("Work mail;"));
    }

    @Test
    public void aPickedFileWithoutEntInItsPathIsRefused() {
        TransferFragment transfer = openTransfer(new Intent());
        // The result uses the import's request code with a .txt path the fragment refuses; the
        // only response must be a toast, and no dialog may open.
        transfer.onActivityResult(21, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/backup.txt")));
        assertEquals("Not a valid backup file", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aBackupOpenedFromAnotherAppIsImported() throws Exception {
        ContentValues account = new ContentValues();
        account.put("description", "Home mail");
        context.getContentResolver().insert(AlertContract.ACCOUNTS_URI, account);
        // Writes a real backup holding the single account, then deletes the account so the import
        // is the only source of "Home mail".
        AlertBackupManager.backup(context, 2);
        context.getContentResolver().delete(AlertContract.ACCOUNTS_URI, null, null);
        // The start-up flags and the phone-state permission are set before MainActivity is built;
        // the test then expects the backup's VIEW intent to be forwarded to TransferActivity.
        prefs.edit().putBoolean("show_welcome", false).putInt("show_upgrade", Integer.MAX_VALUE)
                .putBoolean("show_battery_optimizations_warning", false).commit();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup))).setup().get();
        Intent transfer = shadowOf(main).getNextStartedActivity();
        assertEquals(TransferActivity.class.getName(), transfer.getComponent().getClassName());
        // Opening TransferActivity with the forwarded intent must import the file without any tap.
        openTransfer(transfer);
        Ui.await(() -> accountNames().equals("Home mail;"));
    }

    @Test
    public void anOlderBackupIsImportedWhenTheUserProceedsPastTheVersionWarning() throws Exception {
        ContentValues account = new ContentValues();
        account.put("description", "Old mail");
        context.getContentResolver().insert(AlertContract.ACCOUNTS_URI, account);
        // Encryption is turned off so the backup is plain JSON and the version field can be edited
        // as text.
        prefs.edit().putBoolean("transfer_disable_encryption", true).commit();
        AlertBackupManager.backup(context, 2);
        // Lowering db_version by one makes the file look older than the current database.
        String older = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8)
                .replace("\"db_version\":58", "\"db_version\":57");
        Files.write(backup.toPath(), older.getBytes(StandardCharsets.UTF_8));
        context.getContentResolver().delete(AlertContract.ACCOUNTS_URI, null, null);

        TransferFragment transfer = openTransfer(new Intent());
        transfer.onActivityResult(21, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        String warning = context.getString(StringIds.warning_export_file_old);
        Ui.await(() -> ShadowDialog.getLatestDialog() != null
                && warning.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        // Nothing is imported while the warning is open; the import goes on only after the
        // positive button.
        assertEquals("", accountNames());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.await(() -> accountNames().equals("Old mail;"));
    }

    @Test
    public void automaticBackupIsSwitchedOnFromTheMenu() {
        TransferFragment transfer = openTransfer(new Intent());
        // Automatic backup is off by default, and switching it on from the menu makes a backup due
        // at once.
        assertFalse(AlertBackupManager.isAutoBackupEnabled(context));
        transfer.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_auto_backup));
        assertTrue(AlertBackupManager.isAutoBackupEnabled(context));
        assertTrue(AlertBackupManager.isBackupDue(context));
    }
}
