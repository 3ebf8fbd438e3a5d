/*
 * Backs up the alert provider's data into one file on external storage and restores it: accounts
 * with their folders, profiles with their alerts, triggers and schedules, the whitelist, history
 * and training emails. backup queries each table through a ContentResolver, turns every row into a
 * JSONObject of string values with toJson, and nests child rows under their parent. It writes the
 * whole object, normally encrypted with StringCipher, followed by a marker, then appends each
 * training email as its own chunk plus marker. importBackup reads the chunks back through
 * readImportFile and readUntilMarker, checks the version header, then inserts rows parent first so
 * each child gets the id its parent was newly given. The static preferences field is set by backup
 * and importBackup before importProfiles reads it, and progressListener gets a running count of
 * training emails in both directions.
 */
package app.alerts.transfer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.log.Logger;
import app.common.crypto.StringCipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state and methods are static, so one backup flag, one preferences reference and one listener
 * are shared by every caller in the process.
 */
public class AlertBackupManager {

    private static final String TAG = "e.d.a.o0";

    /**
     * Assigned at the start of backup and importBackup; importProfiles reads it, so it must only
     * run after importBackup has assigned it.
     */
    private static SharedPreferences preferences;
    /**
     * Each projection is null, and a null projection makes ContentResolver.query return every
     * column, so every column of every table goes into the backup.
     */
    private static final String[] accountProjection = null;
    private static final String[] profileProjection = null;
    private static final String[] alertProjection = null;
    private static final String[] triggerProjection = null;
    private static final String[] scheduleProjection = null;
    private static final String[] folderProjection = null;
    private static final String[] trainingProjection = null;
    private static final String[] historyProjection = null;
    private static final String[] whitelistProjection = null;
    /**
     * Set while backup runs and cleared in its finally block, so a backup request made while one
     * is in progress returns without doing anything.
     */
    private static boolean backingUp = false;
    /**
     * Receives a running count of training emails, from exportTrainingEmails on backup and from
     * readImportFile on import; null means no one is told.
     */
    private static ProgressListener progressListener;

    public interface ProgressListener {

        void onProgress(int progress);
    }

    /**
     * Used on account rows before export: drops the row id and the four per-device columns, so a
     * restored account starts without them and the provider gives it a new id.
     */
    private static void removeSyncFields(ContentValues alert) {

        alert.remove("lastScanTime");
        alert.remove("disconnects");
        alert.remove("shownDisconnects");
        alert.remove("hidden");
        alert.remove("_id");
    }

    /**
     * The id is captured by the caller before this runs, because getTriggers and getSchedules
     * still need it to find the child rows.
     */
    private static void stripAlertId(ContentValues alarm) {

        alarm.remove("_id");
    }

    private static void stripProfileId(ContentValues profile) {

        profile.remove("_id");
    }

    /**
     * Overwrites the file with data, which is encrypted unless the user disabled encryption.
     */
    private static void saveFile(Context context, String descriptor, String data) {

        appendOrSaveFile(context, descriptor, data, false);
    }

    /**
     * Always asks for encryption; writeToFile still skips it when transfer_disable_encryption is
     * set.
     */
    private static void appendOrSaveFile(Context context, String descriptor, String data, boolean append) {

        writeToFile(context, descriptor, data, append, true);
    }

    /**
     * Writes data to the path newFile, either replacing the file or appending to it. Any exception
     * while opening, encrypting or writing is printed and swallowed, so callers never learn that a
     * write failed. The stream is closed in finally whether or not the write succeeded.
     */
    private static void writeToFile(Context context, String newFile, String data, boolean append,
        boolean shouldEncrypt) {

        File file = new File(newFile);

        // When not appending, an existing file is deleted first; if the delete fails only a log
        // line is written, and the non-append FileOutputStream below then truncates the file
        // instead.
        if (file.exists() && ! append) {
            if (! file.delete()) {
                Log.e(TAG, "error cannot delete existing file");
            }
        }

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(file, append);

            String input = new String(data.getBytes());

            // Read on every write, so a change to the preference takes effect for the next chunk
            // written.
            boolean disableEncryption = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("transfer_disable_encryption", false);

            // Markers are written with shouldEncrypt false and so stay plain text; readUntilMarker
            // depends on this to find them in the raw byte stream.
            if (shouldEncrypt && ! disableEncryption) {

                String encrypted = StringCipher.encrypt(context, "<backup-cipher-key>", input);

                fos.write(encrypted.getBytes());
            } else {
                fos.write(input.getBytes());
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        } finally {

            if (fos != null) {

                try {

                    fos.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the schedule rows whose alert_id matches, each as a JSONObject with its own _id and
     * alert_id still in it; importSchedules later drops the first and replaces the second. On a
     * query error the rows read so far are returned.
     */
    private static JSONArray getSchedules(Context context, String alertId) {

        ContentResolver resolver = context.getContentResolver();
        JSONArray items = new JSONArray();
        int index = 0;
        ContentValues content = new ContentValues();

        try (Cursor cursor = resolver.query(AlertContract.SCHEDULES_URI, scheduleProjection, "alert_id=?",
            new String[] { alertId }, null)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    // One ContentValues is reused for every row; cursorRowToContentValues only
                    // adds entries, so clearing first keeps columns from the previous row out.
                    content.clear();
                    DatabaseUtils.cursorRowToContentValues(cursor, content);

                    items.put(index++, toJson(content));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return items;
    }

    /**
     * Replaces any earlier listener; passing null stops progress reports.
     */
    public static void setProgressListener(ProgressListener progressListener) {

        AlertBackupManager.progressListener = progressListener;
    }

    /**
     * Same pattern as getSchedules, for the triggers of one alert.
     */
    private static JSONArray getTriggers(Context context, String alertId) {

        ContentResolver resolver = context.getContentResolver();
        JSONArray items = new JSONArray();
        int index = 0;
        ContentValues content = new ContentValues();

        try (Cursor cursor = resolver.query(AlertContract.TRIGGERS_URI, triggerProjection,
            "alert_id=?", new String[] { alertId }, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    content.clear();
                    DatabaseUtils.cursorRowToContentValues(cursor, content);

                    items.put(index++, toJson(content));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return items;
    }

    /**
     * Returns every whitelist row, with no filter, as a JSONArray of string-valued objects.
     */
    private static JSONArray getWhitelist(Context context) {

        ContentResolver resolver = context.getContentResolver();
        JSONArray items = new JSONArray();
        int index = 0;
        ContentValues content = new ContentValues();

        try (Cursor cursor = resolver.query(AlertContract.whitelistUri, whitelistProjection, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    content.clear();
                    DatabaseUtils.cursorRowToContentValues(cursor, content);

                    items.put(index++, toJson(content));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return items;
    }

    /**
     * options is a bit set: 2 adds accounts, 4 profiles, 16 the whitelist and 8 history plus
     * training emails. For example, options 26 (16 + 8 + 2) writes accounts, whitelist, history
     * and training emails but no profiles. The header is always written. Only JSONException is
     * caught; write errors are already swallowed in writeToFile.
     */
    public static synchronized void backup(Context context, int options) {

        // The method is synchronized, so this check stops only a call made again on the same
        // thread while a backup is already running.
        if (backingUp) {
            return;
        }

        backingUp = true;

        // Stored in the static field so later code, importProfiles in particular, reads the same
        // preferences object.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {

            String filename = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + AppConfig.exportFileName;

            JSONObject root = new JSONObject();

            // version header
            root.put("header", AlertBackupManager.getHeader());

            // Each bit is tested with a mask compared to itself; any combination works, and bits
            // other than these four are ignored.
            if ((options & 2) == 2) {

                root.put("accounts", AlertBackupManager.getAccounts(context));
            }

            if ((options & 4) == 4) {

                root.put("profiles", getProfiles(context));
            }

            if ((options & 16) == 16) {

                root.put("whitelist", getWhitelist(context));
            }

            if ((options & 8) == 8) {

                root.put("history", getHistory(context));
            }

            String content = root.toString();

            // The main object replaces any previous file; training emails are appended only after
            // the marker, so the first chunk is always the main object.
            AlertBackupManager.saveFile(context, filename, content);

            // write marker after the main object
            AlertBackupManager.writeToFile(context, filename, "===br3^k===", true, false);

            // Training emails are written after the main object and its marker because
            // readImportFile parses the first chunk as the main object and every later chunk as
            // one email.
            if ((options & 8) == 8) {

                exportTrainingEmails(filename, context);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        } finally {

            backingUp = false;
        }
    }

    /**
     * Exports only accounts whose hidden column is 0. For each one the row id is read before
     * removeSyncFields deletes it, and that id is used to nest the account's folders under
     * "folders".
     */
    private static JSONArray getAccounts(Context context) {

        ContentResolver resolver = context.getContentResolver();
        JSONArray items = new JSONArray();
        int index = 0;
        ContentValues content = new ContentValues();

        try (Cursor cursor = resolver.query(AlertContract.ACCOUNTS_URI, accountProjection,
            "hidden=0", null, null)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    content.clear();
                    DatabaseUtils.cursorRowToContentValues(cursor, content);

                    // Must be read before removeSyncFields, which removes _id.
                    String accountId = content.getAsString("_id");

                    removeSyncFields(content);

                    JSONObject item = toJson(content);

                    item.put("folders", getFolders(context, accountId));

                    items.put(index++, item);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return items;
    }

    /**
     * Returns the alerts of one profile, each without its _id and carrying its triggers and
     * schedules as nested arrays, read through the alert's old id.
     */
    private static JSONArray getAlerts(Context context, String profileId) {

        ContentResolver resolver = context.getContentResolver();
        JSONArray items = new JSONArray();
        int index = 0;
        ContentValues content = new ContentValues();

        try (Cursor cursor = resolver.query(AlertContract.ALERTS_URI, alertProjection,
            "profile_id=?", new String[] { profileId }, null)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    content.clear();
                    DatabaseUtils.cursorRowToContentValues(cursor, content);

                    String alertId = content.getAsString("_id");

                    stripAlertId(content);

                    JSONObject alert = toJson(content);

                    alert.put("triggers", getTriggers(context, alertId));
                    alert.put("schedules", getSchedules(context, alertId));

                    items.put(index++, alert);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return items;
    }

    /**
     * Copies every entry as a string through getAsString, so numbers travel as text and come back
     * as strings through toContentValues. A null column yields a null value, and put with a null
     * value removes the key, so null columns are left out of the JSON.
     */
    private static JSONObject toJson(ContentValues values) {

        Set<Map.Entry<String, Object>> entries = values.valueSet();
        JSONObject object = new JSONObject();

        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();

            try {
                object.put(key, values.getAsString(key));
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return object;
    }

    /**
     * Empties profiles, alerts, triggers and schedules, but not accounts, folders, whitelist,
     * history or training rows. It resets active_profile_id to -1, so importProfiles makes the
     * first profile it inserts the active one.
     */
    private static void clearDatabase(Context context) {

        ContentResolver resolver = context.getContentResolver();

        resolver.delete(AlertContract.PROFILES_URI, null, null);
        resolver.delete(AlertContract.ALERTS_URI, null, null);
        resolver.delete(AlertContract.TRIGGERS_URI, null, null);
        resolver.delete(AlertContract.SCHEDULES_URI, null, null);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("active_profile_id", - 1).apply();
    }

    /**
     * Runs backup on a new thread with options 6 (2 for accounts plus 4 for profiles), after
     * storing the current time as the last auto backup time. The time is stored before the backup
     * runs, so it is updated even if the backup fails or is skipped because one is already
     * running.
     */
    public static void runAutoBackup(final Context context) {

        Runnable backupRunnable = new Runnable() {

            @Override
            public synchronized void run() {

                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong("transfer_last_auto_backup_time",
                        System.currentTimeMillis()).apply();

                // accounts and profiles
                AlertBackupManager.backup(context, 6);
            }
        };

        Thread t = new Thread(backupRunnable);
        t.start();
    }

    /**
     * Returns the folders of one account, including their _id and account_id; importFolders drops
     * the _id and sets account_id to the account's new id.
     */
    private static JSONArray getFolders(Context context, String accountId) {

        ContentResolver resolver = context.getContentResolver();
        JSONArray items = new JSONArray();
        int index = 0;
        ContentValues content = new ContentValues();

        try (Cursor cursor = resolver.query(AlertContract.folderUri, folderProjection,
            "account_id=?", new String[] { accountId }, null)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    content.clear();
                    DatabaseUtils.cursorRowToContentValues(cursor, content);

                    items.put(index++, toJson(content));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return items;
    }

    /**
     * Builds the header object that importBackup compares with its own version number; the two
     * values must match for a plain import to pass the version check.
     */
    private static JSONObject getHeader() {

        JSONObject header = new JSONObject();

        try {

            header.put("db_version", 58);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return header;
    }

    /**
     * Returns every history row, unfiltered.
     */
    private static JSONArray getHistory(Context context) {

        ContentResolver resolver = context.getContentResolver();
        JSONArray items = new JSONArray();
        int index = 0;
        ContentValues content = new ContentValues();

        try (Cursor cursor = resolver.query(AlertContract.HISTORY_CONTENT_URI, historyProjection, null,
            null, null)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    content.clear();
                    DatabaseUtils.cursorRowToContentValues(cursor, content);

                    items.put(index++, toJson(content));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return items;
    }

    /**
     * Defaults to false when the preference was never set.
     */
    public static boolean isAutoBackupEnabled(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("transfer_auto_backup", false);
    }

    /**
     * Returns true when at least 172800000 ms (48 hours) have passed since the last auto backup.
     * If none was ever recorded the time defaults to 0, so the result is true at once.
     */
    public static boolean isBackupDue(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        long backupTime = preferences.getLong("transfer_last_auto_backup_time", 0l);

        // due two days after the last auto backup
        return (backupTime + 172800000L <= System.currentTimeMillis());
    }

    /**
     * Returns true only when the alerts table holds exactly two rows; importBackup uses this to
     * decide whether to clear the profile and alert tables before importing.
     */
    private static boolean hasDefaultAlerts(Context context) {

        Cursor cursor =
            context.getContentResolver().query(AlertContract.ALERTS_URI, null, null, null, null);

        try {

            if (cursor != null && cursor.getCount() == 2) {
                return true;
            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Inserts one training email row without its old _id and returns false when the provider
     * returns no URI.
     */
    private static boolean insertTrainingEmail(Context mContext, JSONObject json) {

        ContentResolver resolver = mContext.getContentResolver();
        json.remove("_id");

        ContentValues values = toContentValues(json);
        Uri uri = resolver.insert(AlertContract.trainingUri, values);

        if (uri == null) {

            Log.d(TAG, "insert failed " + values);

            return false;
        }

        return true;
    }

    /**
     * Inserts each account with its _id removed and hidden forced to 0, then its folders under the
     * id taken from the returned URI. A bad element is logged and skipped, and the loop goes on
     * with the next one. An account whose insert returns null gets no folders.
     */
    private static void importAccounts(Context mContext, JSONArray accounts) {

        ContentResolver resolver = mContext.getContentResolver();

        for (int i = 0; i < accounts.length(); ++i) {

            try {

                JSONObject json = accounts.getJSONObject(i);
                JSONArray folders = json.getJSONArray("folders");

                json.remove("folders");
                json.remove("_id");

                ContentValues values = toContentValues(json);

                values.put("hidden", 0);

                Uri uri = resolver.insert(AlertContract.ACCOUNTS_URI, values);
                if (uri != null) {

                    // The new row id is the last path segment of the returned URI; folders are
                    // linked to it, not to the id stored in the file.
                    String accountId = uri.getLastPathSegment();

                    importFolders(mContext, accountId, folders);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts each alert under profileId, which replaces the stored profile id, then its triggers
     * and schedules under the alert's new id. An alert whose insert fails is logged, and its
     * children are skipped.
     */
    private static void importAlerts(Context mContext, String profileId, JSONArray alerts) {

        ContentResolver resolver = mContext.getContentResolver();

        for (int i = 0; i < alerts.length(); ++i) {

            try {

                JSONObject json = alerts.getJSONObject(i);

                json.put("profile_id", profileId);
                json.remove("_id");

                JSONArray triggers = json.getJSONArray("triggers");
                JSONArray schedules = json.getJSONArray("schedules");

                json.remove("triggers");
                json.remove("schedules");

                ContentValues alertValues = toContentValues(json);

                boolean hasError = false;
                int alertId = 0;
                Uri alertUri = resolver.insert(AlertContract.ALERTS_URI, alertValues);
                if (alertUri == null) {

                    hasError = true;

                    Log.e(TAG, "insert failed: " + alertValues);
                } else {
                    // The new id is parsed as an int because importTriggers and importSchedules
                    // take an int alert id.
                    alertId = Integer.parseInt(alertUri.getLastPathSegment());
                }

                if (! hasError) {

                    importTriggers(mContext, alertId, triggers);
                    importSchedules(mContext, alertId, schedules);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Turns every key of the object into a string entry; getString coerces numbers and booleans to
     * text, so an int alert_id put by the importers becomes, for example, "42". A value getString
     * rejects is printed and left out.
     */
    private static ContentValues toContentValues(JSONObject object) {

        Iterator<String> iterator = object.keys();

        ContentValues values = new ContentValues();

        while (iterator.hasNext()) {
            String key = iterator.next();

            try {
                values.put(key, object.getString(key));
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return values;
    }

    /**
     * accountId is set after toContentValues, so it overrides any account_id stored in the file.
     */
    private static void importFolders(Context context, String accountId, JSONArray folders) {

        ContentResolver resolver = context.getContentResolver();

        for (int i = 0; i < folders.length(); ++i) {

            try {

                JSONObject json = folders.getJSONObject(i);
                json.remove("_id");
                ContentValues values = toContentValues(json);
                values.put("account_id", accountId);

                Uri uri = resolver.insert(AlertContract.folderUri, values);
                if (uri == null) {

                    Log.e(TAG, "insert failed: " + values);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts history rows with their _id dropped; a failed insert is only logged.
     */
    private static void importHistory(Context mContext, JSONArray history) {

        ContentResolver resolver = mContext.getContentResolver();

        for (int i = 0; i < history.length(); ++i) {

            try {

                JSONObject jobj = history.getJSONObject(i);

                jobj.remove("_id");

                ContentValues values = toContentValues(jobj);
                Uri uri = resolver.insert(AlertContract.HISTORY_CONTENT_URI, values);

                if (uri == null) {

                    Log.d(TAG, "insert failed " + values);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts each profile without its alerts array and _id, then its alerts under the new profile
     * id. The first profile inserted while active_profile_id is -1 becomes the active profile, and
     * later ones then see a value that is set. A profile whose insert fails is skipped together
     * with its alerts.
     */
    private static void importProfiles(Context context, JSONArray profiles) {

        ContentResolver resolver = context.getContentResolver();

        for (int i = 0; i < profiles.length(); ++i) {

            try {

                JSONObject json = profiles.getJSONObject(i);
                JSONArray alerts = json.getJSONArray("alerts");

                json.remove("alerts");
                json.remove("_id");

                ContentValues values = toContentValues(json);
                Uri uri = resolver.insert(AlertContract.PROFILES_URI, values);

                if (uri == null) {

                    continue;
                }

                String profileId = uri.getLastPathSegment();

                // Reads the static preferences field, which importBackup assigns before it calls
                // this method.
                int activeProfileId = preferences.getInt("active_profile_id", -1);

                if (activeProfileId == -1) {
                    preferences.edit()
                    .putInt("active_profile_id", Integer.parseInt(profileId))
                    .apply();
                }

                importAlerts(context, profileId, alerts);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts each schedule linked to the new alertId; the stored _id is dropped so the provider
     * assigns a fresh one.
     */
    private static void importSchedules(Context context, int alertId, JSONArray schedules) {

        ContentResolver resolver = context.getContentResolver();

        for (int i = 0; i < schedules.length(); ++i) {

            try {

                JSONObject json = schedules.getJSONObject(i);
                json.remove("_id");
                // alertId is put into the JSON before conversion, so toContentValues turns it into
                // its string form.
                json.put("alert_id", alertId);

                ContentValues values = toContentValues(json);

                Uri uri = resolver.insert(AlertContract.SCHEDULES_URI, values);
                if (uri == null) {

                    Log.e(TAG, "insert failed: " + values);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as importSchedules, for triggers.
     */
    private static void importTriggers(Context context, int alertId, JSONArray triggers) {

        ContentResolver resolver = context.getContentResolver();

        for (int i = 0; i < triggers.length(); ++i) {

            try {

                JSONObject json = triggers.getJSONObject(i);
                json.remove("_id");
                json.put("alert_id", alertId);

                ContentValues values = toContentValues(json);

                Uri uri = resolver.insert(AlertContract.TRIGGERS_URI, values);
                if (uri == null) {

                    Log.e(TAG, "insert failed: " + values);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts whitelist rows with their _id dropped; a failed insert is only logged.
     */
    private static void importWhitelist(Context mContext, JSONArray whitelist) {

        ContentResolver resolver = mContext.getContentResolver();

        for (int i = 0; i < whitelist.length(); ++i) {

            try {

                JSONObject jobj = whitelist.getJSONObject(i);

                jobj.remove("_id");

                ContentValues values = toContentValues(jobj);
                Uri uri = resolver.insert(AlertContract.whitelistUri, values);

                if (uri == null) {

                    Log.d(TAG, "insert failed " + values);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the backup, parses the first chunk as the main JSON object and inserts every later
     * chunk as a training email as it is read, before importBackup checks the header. Any
     * exception, including a stream that could not be opened, makes it return null, which
     * importBackup reports as 3.
     */
    private static JSONObject readImportFile(Context mContext, Uri uri) {

        JSONObject obj = null;
        boolean decrypt = true;
        InputStream fis = null;
        int emailCount = 0;

        try {

            try {
                fis = mContext.getApplicationContext().getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                String[] parts = uri.toString().split("%3A");
                if (parts.length >= 2) {

                    String path = "file://" + parts[1];
                    Uri pathUri = Uri.parse(path);
                    fis = mContext.getApplicationContext().getContentResolver().openInputStream(
                        pathUri);
                }
            }

            // Throws IllegalArgumentException when fis is null, which the outer catch turns into a
            // null result.
            String jsonBackup = readUntilMarker(fis);

            // Every backup header holds the key db_version, so finding it in the raw first chunk
            // means the file was written with encryption disabled; the flag then applies to every
            // later chunk as well.
            if (jsonBackup.contains("db_version")) {
                decrypt = false;
            }

            if (decrypt) {
                jsonBackup = StringCipher.decrypt(mContext, "<backup-cipher-key>", jsonBackup);
            }

            obj = new JSONObject(jsonBackup);

            // Each pass reads one training email chunk. The loop ends when readUntilMarker returns
            // an empty string, which happens at end of stream just after the final marker.
            for (;;) {

                jsonBackup = readUntilMarker(fis);

                if (TextUtils.isEmpty(jsonBackup)) {
                    Log.d(TAG, "found end");
                    break;
                } else {
                    if (decrypt) {
                        jsonBackup = StringCipher.decrypt(mContext, "<backup-cipher-key>", jsonBackup);
                        Log.d(TAG, "" + jsonBackup);
                    }

                    JSONObject jsonObject = new JSONObject(jsonBackup);

                    // A failed insert is logged and the loop goes on, so the progress count covers
                    // only emails that were inserted.
                    boolean success = insertTrainingEmail(mContext, jsonObject);

                    if (success) {

                        if (progressListener != null) progressListener.onProgress(++emailCount);
                    } else {

                        Logger.warn(TAG, "Importing training email failed: Trying next one");
                    }
                }
            }

        } catch (Exception e) {

            return null;
        } finally {

            if (fis != null) {

                try {

                    fis.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return obj;
    }

    /**
     * Appends each training row as its own chunk, then a plain marker, to the file backup has just
     * written, and reports the running count to progressListener after each row. Query or write
     * errors are printed and end the export.
     */
    private static void exportTrainingEmails(String filename, Context context) {

        int emailCount = 0;

        ContentResolver resolver = context.getContentResolver();

        ContentValues cv = new ContentValues();

        try (Cursor cursor = resolver.query(AlertContract.trainingUri, trainingProjection, null,
            null, null)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    cv.clear();
                    DatabaseUtils.cursorRowToContentValues(cursor, cv);

                    JSONObject json = toJson(cv);
                    String jsonStr = json.toString();

                    // Appended, not saved, so earlier chunks and the main object stay in the file.
                    appendOrSaveFile(context, filename, jsonStr, true);

                    // write marker between entries
                    writeToFile(context, filename, "===br3^k===", true, false);

                    if (progressListener != null) progressListener.onProgress(++emailCount);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns all profiles without their _id, each with its alerts nested under "alerts" and found
     * through the id read before stripping.
     */
    private static JSONArray getProfiles(Context context) {

        ContentResolver resolver = context.getContentResolver();
        JSONArray items = new JSONArray();
        int index = 0;
        ContentValues content = new ContentValues();

        try (Cursor cursor = resolver.query(AlertContract.PROFILES_URI, profileProjection, null,
            null, null)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    content.clear();
                    DatabaseUtils.cursorRowToContentValues(cursor, content);

                    // Read before stripProfileId removes _id, since getAlerts needs it.
                    String profileId = content.getAsString("_id");

                    stripProfileId(content);

                    JSONObject profile = toJson(content);

                    profile.put("alerts", getAlerts(context, profileId));

                    items.put(index++, profile);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return items;
    }

    /**
     * Imports accounts, profiles, whitelist and history from an app backup file.
     *
     * @param context
     * @param uri     an app backup file
     * @return 0 if the data was successfully imported, 1 for exception, 2 for older version, 3 for
     * invalid file, 4 for newer version.
     */
    public static int importBackup(Context context, Uri uri) {
        return importBackup(context, uri, false);
    }

    /** As above; anyVersion imports a file of another version too (after the user was warned). */
    public static int importBackup(Context context, Uri uri, boolean anyVersion) {

        // Must be assigned before readImportFile and importProfiles run; importProfiles reads this
        // static field.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        JSONObject json = readImportFile(context, uri);

        if (json == null) {

            Logger.error(TAG, "Transfer:loadJson object null");

            // readImportFile returns null for any failure, so an unreadable, undecryptable or
            // malformed file and a file that could not be opened all come out as 3.
            return 3;
        }

        // check for header
        if (!anyVersion && json.has("header")) {

            // If the header has no db_version, the JSONException is printed and the import goes on
            // as if the versions matched. For example, a header holding 57 returns 2 and one
            // holding 59 returns 4, before any table is touched.
            try {
                JSONObject header = json.getJSONObject("header");

                int ver = header.getInt("db_version");
                if (ver < 58) {
                    return 2;
                } else if (ver > 58){
                    return 4;
                }
            } catch (JSONException e1) {

                e1.printStackTrace();
            }
        }

        // replace the existing profiles and alerts
        boolean hasProfiles = json.has("profiles");
        // Existing profiles and alerts are replaced only when the table holds exactly two alerts
        // and the file brings profiles; otherwise imported profiles are added next to the ones
        // already there.
        boolean onlyDefaultAlerts = hasDefaultAlerts(context);
        if (onlyDefaultAlerts && hasProfiles) {
            clearDatabase(context);
        }

        // Sections are imported in a fixed order: accounts, profiles, whitelist, history. If a
        // section is not an array, the JSONException returns 1, and the sections imported before
        // it stay in the provider.
        try {

            if (json.has("accounts")) {

                JSONArray accounts = json.getJSONArray("accounts");
                importAccounts(context, accounts);
            }

            if (json.has("profiles")) {

                JSONArray profiles = json.getJSONArray("profiles");
                importProfiles(context, profiles);
            }

            if (json.has("whitelist")) {

                JSONArray whitelist = json.getJSONArray("whitelist");
                importWhitelist(context, whitelist);
            }

            if (json.has("history")) {

                JSONArray history = json.getJSONArray("history");
                importHistory(context, history);
            }
        } catch (JSONException e) {

            e.printStackTrace();

            return 1;
        }

        return 0;
    }

    /**
     * Reads byte by byte until the marker or end of stream and returns the bytes before the marker
     * as UTF-8. A sliding window holds the last marker-length chars; for the input
     * "{a}===br3^k===" the result holds 14 bytes when the window matches, and the first 14 − 11 =
     * 3 bytes, "{a}", are returned. At end of stream everything read is returned, which is empty
     * when nothing was left.
     */
    private static String readUntilMarker(InputStream in) throws IOException {

        String marker = "===br3^k===";

        // Turns an unopened stream into an exception that readImportFile's catch handles.
        if (in == null) {
            throw new IllegalArgumentException("was passed a null stream");
        }

        // The window holds bytes cast to chars one for one, which only matches correctly because
        // the marker is ASCII.
        StringBuilder window = new StringBuilder();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int c;

        while ((c = in.read()) >= 0) {
            window.append((char) c);

            // Keeps the window at most marker length, so the comparison is always against the most
            // recent 11 bytes.
            if (window.length() > marker.length()) {
                window.deleteCharAt(0);
            }

            result.write(c);

            // The marker ends with '=', so the string comparison runs only when the last byte
            // could complete it.
            if (window.charAt(window.length() - 1) == '=') {
                if (window.toString().equals(marker)) {
                    // the marker is ASCII, one byte a char
                    return new String(result.toByteArray(), 0, result.size() - marker.length(),
                        StandardCharsets.UTF_8);
                }
            }
        }

        // the backup is written as UTF-8
        return new String(result.toByteArray(), StandardCharsets.UTF_8);
    }
}
