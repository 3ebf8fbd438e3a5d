/*
 * Checks that AlertBackupManager writes the alert database to the export file in external storage,
 * and that importBackup reads it back, returning 0 on success and other codes for older, newer,
 * malformed or damaged files. A file is a JSON document followed by MARKER; with training data a
 * second JSON part follows. Unless transfer_disable_encryption is set, the saved text does not
 * show the data in clear. The helpers insert provider rows from column and value pairs, read
 * single values and count rows, so each test builds data, backs it up, clears or keeps tables,
 * then imports the same file.
 */
package app.alerts.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;
import app.launch.Ui;

@RunWith(RobolectricTestRunner.class)
public class AlertBackupManagerTest {

    /**
     * Separates the parts of a backup file; the split in optionBitsChooseTheParts uses it as a
     * regex, so the caret there is escaped.
     */
    private static final String MARKER = "===br3^k===";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The one path that backups are written to and imported from; each test overwrites it.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), AppConfig.exportFileName);

    /**
     * Arguments must come in column, value pairs; each value is stored in its String form, and the
     * new row's _id is returned.
     */
    private String insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return resolver.insert(uri, values).getLastPathSegment();
    }

    /**
     * Returns the given column of the first matching row, or null when no row matches.
     */
    private String value(Uri uri, String column, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, new String[] { column }, selection, args, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private String saved() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void backupOfAccountsAndProfilesComesBackAfterTheDatabaseIsCleared() throws Exception {
        // The user name is stored encrypted, so decrypting it after import checks that the
        // ciphertext survives the round trip.
        String user = StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", "ann");
        for (String name : new String[] { "Work mail", "Home mail" }) {
            // lastScanTime is set to 99 so that the import can be shown to reset it to "0".
            String account = insert(AlertContract.ACCOUNTS_URI, "description", name, "userName", user,
                    "lastScanTime", 99);
            insert(AlertContract.folderUri, "account_id", account, "name", "INBOX");
        }
        String profile = insert(AlertContract.PROFILES_URI, "name", "Weekend");
        String alert = AlertContract.AlertCreator.createAlert(context, Integer.parseInt(profile), 8, "boss@example.com",
                1, 0).getLastPathSegment();
        // Schedule days 65 on this alert must come back on the alert's new id after import.
        insert(AlertContract.SCHEDULES_URI, "alert_id", alert, "days", 65);

        // With options 6 and encryption on by default, neither a profile name nor the header key
        // db_version appears in the saved text.
        AlertBackupManager.backup(context, 6);
        assertFalse("encrypted", saved().contains("Weekend") || saved().contains("db_version"));

        // All six tables are emptied, so every row found after import comes from the file.
        for (Uri uri : new Uri[] { AlertContract.ACCOUNTS_URI, AlertContract.folderUri, AlertContract.PROFILES_URI,
                AlertContract.ALERTS_URI, AlertContract.TRIGGERS_URI, AlertContract.SCHEDULES_URI }) {
            resolver.delete(uri, null, null);
        }
        assertEquals(0, AlertBackupManager.importBackup(context, Uri.fromFile(file)));

        assertEquals(2, AlertContract.AccountCounter.count(context));
        // Imported rows get new ids, so the account is found by its description and its folder
        // through that id; this shows the import rewrites the account_id links.
        String home = value(AlertContract.ACCOUNTS_URI, "_id", "description=?", "Home mail");
        assertEquals("INBOX", value(AlertContract.folderUri, "name", "account_id=?", home));
        assertEquals("ann", StringCipher.decrypt(context, "CIPHER_KEY_PLACEHOLDER",
                value(AlertContract.ACCOUNTS_URI, "userName", "_id=?", home)));
        assertEquals("0", value(AlertContract.ACCOUNTS_URI, "lastScanTime", "_id=?", home));
        assertEquals(2, count(AlertContract.PROFILES_URI));
        String weekend = value(AlertContract.PROFILES_URI, "_id", "name=?", "Weekend");
        assertEquals(3, count(AlertContract.ALERTS_URI));
        String newAlert = value(AlertContract.ALERTS_URI, "_id", "profile_id=? AND type=0", weekend);
        assertEquals("boss@example.com", value(AlertContract.TRIGGERS_URI, "triggerValue", "alert_id=?", newAlert));
        assertEquals("65", value(AlertContract.SCHEDULES_URI, "days", "alert_id=?", newAlert));
    }

    @Test
    public void olderNewerDamagedAndMalformedFilesGiveTheirCodes() throws Exception {
        assertEquals(2, importText("{\"header\":{\"db_version\":57}}" + MARKER));
        assertEquals(4, importText("{\"header\":{\"db_version\":59}}" + MARKER));
        assertEquals(3, importText("this is not a backup"));
        assertEquals(1, importText("{\"header\":{\"db_version\":58},\"accounts\":5}" + MARKER));
    }

    /**
     * Writes raw text over the export file and returns the code importBackup gives for it.
     */
    private int importText(String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return AlertBackupManager.importBackup(context, Uri.fromFile(file));
    }

    @Test
    public void optionBitsChooseTheParts() throws Exception {
        // Encryption is off so the saved JSON can be parsed directly.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("transfer_disable_encryption", true).commit();
        insert(AlertContract.ACCOUNTS_URI, "description", "Work mail");
        insert(AlertContract.whitelistUri, "address", "friend@example.com");
        insert(AlertContract.HISTORY_CONTENT_URI, "subject", "Hello", "type", 8);
        insert(AlertContract.trainingUri, "subject", "Cheap pills", "isSpam", 1);

        // Options 8 and 16 together: the first part has whitelist and history but not accounts or
        // profiles, and the training mail is written after MARKER.
        AlertBackupManager.backup(context, 8 | 16);
        String[] parts = saved().split("===br3\\^k===");
        JSONObject json = new JSONObject(parts[0]);
        assertEquals(58, json.getJSONObject("header").getInt("db_version"));
        assertTrue(json.has("whitelist") && json.has("history"));
        assertFalse(json.has("accounts") || json.has("profiles"));
        // parts[1] is the training entry as its own JSON object.
        assertEquals("Cheap pills", new JSONObject(parts[1]).getString("subject"));

        // the training e-mails come back without a progress listener
        resolver.delete(AlertContract.trainingUri, null, null);
        // Only the training rows were deleted, so a count of 1 shows the part after MARKER was
        // read back.
        assertEquals(0, AlertBackupManager.importBackup(context, Uri.fromFile(file)));
        assertEquals(1, count(AlertContract.trainingUri));
    }

    @Test
    public void autoBackupRunsEveryTwoDays() throws Exception {
        // With no recorded backup time, a backup is due.
        assertTrue(AlertBackupManager.isBackupDue(context));
        AlertBackupManager.runAutoBackup(context);
        // runAutoBackup works in the background; the file is complete once it ends with MARKER.
        Ui.await(() -> file.exists() && saved().endsWith(MARKER));
        assertFalse(AlertBackupManager.isBackupDue(context));
        // 172800000 ms is 48 hours; setting the last backup that far back makes a backup due
        // again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("transfer_last_auto_backup_time",
                System.currentTimeMillis() - 172800000L).commit();
        assertTrue(AlertBackupManager.isBackupDue(context));
    }

    @Test
    public void aSecondImportOfAPlainBackupAddsTheAccountsAgainWithTheirFoldersAndAccents() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("transfer_disable_encryption", true).commit();
        // Accented names check that text survives the UTF-8 file round trip.
        String account = insert(AlertContract.ACCOUNTS_URI, "description", "Café Zoë");
        insert(AlertContract.folderUri, "account_id", account, "name", "Reçus");

        AlertBackupManager.backup(context, 2);
        // Importing into tables that still hold the rows adds to them instead of replacing them,
        // so there are two accounts, each linked by its own id to its own Reçus folder.
        assertEquals(0, AlertBackupManager.importBackup(context, Uri.fromFile(file)));

        try (Cursor accounts = resolver.query(AlertContract.ACCOUNTS_URI, new String[] { "_id", "description" },
                null, null, null)) {
            assertEquals(2, accounts.getCount());
            while (accounts.moveToNext()) {
                assertEquals("Café Zoë", accounts.getString(1));
                assertEquals("Reçus", value(AlertContract.folderUri, "name", "account_id=?", accounts.getString(0)));
            }
        }
    }
}
