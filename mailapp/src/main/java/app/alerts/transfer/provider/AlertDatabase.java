/*
 * Defines the SQLite schema behind AlertProvider as data. TABLES pairs each table name with its
 * column list. onCreate builds every table with an autoincrement _id and seeds the default rows,
 * and onUpgrade adds what later versions need. Android's open helper calls onCreate on a fresh
 * file and onUpgrade when the stored version is below VERSION. Seeded ids matter: profile 1,
 * alerts 1 and 2, vibrations 1 to 5 and popup style 1 are what column defaults and preferences
 * point at.
 */
package app.alerts.transfer.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind AlertProvider: one table per path of AlertContract's URIs. Every table has
 * "_id INTEGER PRIMARY KEY AUTOINCREMENT". Version 58 is the db_version of the backup files
 * (AlertBackupManager imports only backups of that version); 59 added the scan state.
 */
final class AlertDatabase extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing installs, whose steps must then cover every version
     * in between.
     */
    static final int VERSION = 59;

    /**
     * These sound columns are shared by the alerts, battery and data tables, so each gets the same
     * defaults, including vibrateId 1, the first seeded pattern.
     */
    private static final String SOUND = "displayName TEXT, soundType INTEGER DEFAULT 64, "
            + "soundFile TEXT DEFAULT 'content://settings/system/notification_sound', "
            + "vibrateId INTEGER DEFAULT 1, vibrateOnSound INTEGER DEFAULT 0, enabled INTEGER DEFAULT 1";

    /** Table names and their columns after _id. */
    static final String[][] TABLES = {
        { "accounts", "hidden INTEGER DEFAULT 0, description TEXT, type INTEGER DEFAULT 7, "
            + "serverType INTEGER DEFAULT 1, host TEXT, domain TEXT, serviceUrl TEXT, smtp_host TEXT, "
            + "smtp_port TEXT, use_tls INTEGER DEFAULT 0, secure INTEGER DEFAULT 1, userName TEXT, "
            + "password TEXT, emailAddress TEXT, use_password INTEGER DEFAULT 1, "
            + "disable_auth_plain INTEGER DEFAULT 0, disable_auth_ntlm INTEGER DEFAULT 0, "
            + "clientPackageName TEXT, secondaryClientPackageName TEXT, checkInterval INTEGER DEFAULT -1, "
            + "lastScanTime INTEGER DEFAULT 0, disconnects INTEGER DEFAULT 0, shownDisconnects INTEGER DEFAULT 0, "
            + "accept_all_certs INTEGER DEFAULT 0, accept_all_certs2 INTEGER DEFAULT 0, "
            + "accept_all_certs_warnings INTEGER DEFAULT 0, icon INTEGER DEFAULT 7, subscription TEXT, "
            + "watermark TEXT" },
        { "folders", "account_id INTEGER, name TEXT, enabled INTEGER DEFAULT 1" },
        { "profiles", "name TEXT" },
        { "alerts", "name TEXT, profile_id INTEGER, messageType INTEGER DEFAULT 0, type INTEGER DEFAULT 0, "
            + "fireOrder INTEGER DEFAULT 0, trigger_mode INTEGER DEFAULT 0, "
            + "replace_sender INTEGER DEFAULT 0, sender_replacement TEXT, replace_subject INTEGER DEFAULT 0, "
            + "subject_replacement TEXT, isSpam INTEGER DEFAULT 0, " + SOUND + ", "
            + "accessoryVibrateId INTEGER DEFAULT 1, accessoryIsVibrate INTEGER DEFAULT 0, "
            + "overrideNotifications INTEGER DEFAULT 0, overrideSilent INTEGER DEFAULT 0, "
            + "showSystemTray INTEGER DEFAULT 1, showPopup INTEGER DEFAULT 1, showAccessory INTEGER DEFAULT 1, "
            + "repeat INTEGER DEFAULT 0, repeatCount INTEGER DEFAULT -1, repeatInterval INTEGER DEFAULT -1, "
            + "auto_respond INTEGER DEFAULT 0, auto_response TEXT, ttsSpeed INTEGER DEFAULT 2, "
            + "ttsPauses INTEGER DEFAULT 2, ttsPitch INTEGER DEFAULT 2, ttsBefore TEXT, "
            + "ttsReadSender INTEGER DEFAULT 1, ttsPreSender TEXT, ttsReadSubject INTEGER DEFAULT 1, "
            + "ttsPreSubjecct TEXT, ttsReadBody INTEGER DEFAULT 0, ttsPreBody TEXT, "
            + "ttsBodyN INTEGER DEFAULT -1, ttsAfter TEXT" },
        { "triggers", "alert_id INTEGER, fireOrder INTEGER DEFAULT 0, triggerType INTEGER, triggerValue TEXT" },
        { "schedules", "alert_id INTEGER, fireOrder INTEGER DEFAULT 0, startHour INTEGER DEFAULT 0, "
            + "startMin INTEGER DEFAULT 0, endHour INTEGER DEFAULT 23, endMin INTEGER DEFAULT 59, "
            + "days INTEGER DEFAULT 127" },
        { "messages", "profileName TEXT, accountId INTEGER, date INTEGER, data2 TEXT, data3 TEXT, data4 TEXT, "
            + "body TEXT, accessoryBody TEXT, folder TEXT, msgId TEXT, remoteId INTEGER, senderName TEXT, "
            + "replyTo TEXT, type INTEGER DEFAULT 0, changeKey TEXT, spam_status INTEGER DEFAULT 0, "
            + "highPriority INTEGER DEFAULT 0" },
        { "addresses", "notificationId INTEGER, addressType INTEGER, address TEXT" },
        { "history", "type INTEGER, overrode_silent INTEGER DEFAULT 0, profile TEXT, alert_name TEXT, "
            + "date INTEGER, sender TEXT, subject TEXT, notification_id INTEGER" },
        { "battery", "triggerLevel INTEGER DEFAULT 15, " + SOUND },
        { "data", "triggerType INTEGER DEFAULT 0, triggerLevel INTEGER, planSize INTEGER, "
            + "resetDay INTEGER DEFAULT 1, " + SOUND },
        { "canned", "message TEXT" },
        { "vibrations", "name TEXT, pattern TEXT, user_created INTEGER DEFAULT 0, repeat_index INTEGER DEFAULT -1" },
        { "popups", "desc TEXT, bg_file TEXT DEFAULT '0', bg_file_type INTEGER DEFAULT 0, "
            + "bg_transparency INTEGER DEFAULT 255, button_color INTEGER, button_text_color INTEGER, "
            + "separator_color INTEGER, subject_text_color INTEGER, subject_text_size INTEGER DEFAULT 3, "
            + "message_text_color INTEGER, message_text_size INTEGER DEFAULT 3, sender_text_color INTEGER, "
            + "sender_text_size INTEGER DEFAULT 3, corners INTEGER DEFAULT 1, button_row_style INTEGER DEFAULT 1, "
            + "button_style INTEGER DEFAULT 0" },
        { "responses", "alert_id INTEGER, subject TEXT, response_date INTEGER" },
        { "whitelist", "address TEXT" },
        { "training", "subject TEXT, body TEXT, isSpam INTEGER DEFAULT 0" },
        { "spam_log", "alert_id INTEGER, action INTEGER, probability REAL, reason INTEGER" },
        { "aliases", "alias TEXT, mobile_phone_number TEXT" },
        // what the scans of an account have seen, its _id the account's (version 59)
        { "scan_state", "seen TEXT" },
    };

    /** The system vibration patterns: name, then milliseconds off/on from a leading pause. */
    private static final String[][] VIBRATIONS = {
        { "Short", "0,300" },
        { "Long", "0,1000" },
        { "Double", "0,300,200,300" },
        { "Triple", "0,200,150,200,150,200" },
        { "Heartbeat", "0,150,100,150,600,150,100,150" },
    };

    /**
     * Kept for the string resources that defaultAlertValues reads during onCreate.
     */
    private final Context context;

    AlertDatabase(Context context) {
        // A single file, alerts.db, opened with the default cursor factory.
        super(context, "alerts.db", null, VERSION);
        this.context = context;
    }

    static boolean hasTable(String name) {
        // A linear, case-sensitive scan of TABLES: "alerts" is found, "Alerts" is not.
        for (String[] table : TABLES) {
            if (table[0].equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            // Tables are created in TABLES order, and all of them exist before any seed row is
            // inserted below.
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table[1] + ")");
        }
        // profile 1 with its default e-mail alert (row 1, the "default sound") and SMS alert (row 2)
        ContentValues values = new ContentValues();
        // The profile name is a fixed literal, unlike the default alerts' names, which come from
        // resources.
        values.put("name", "Default");
        // On a fresh table this row gets _id 1, which the default alerts below refer to.
        db.insert("profiles", null, values);
        for (int messageType = 0; messageType < 2; messageType++) {
            // messageType 0 (e-mail) and 1 (SMS) give alerts rows 1 and 2, both of type 1.
            db.insert("alerts", null, AlertContract.defaultAlertValues(context, 1, messageType));
        }
        for (String[] vibration : VIBRATIONS) {
            values.clear();
            // Rows are seeded in array order, so Short gets _id 1, the vibrateId default, and
            // Heartbeat gets 5; user_created stays 0.
            values.put("name", vibration[0]);
            values.put("pattern", vibration[1]);
            db.insert("vibrations", null, values);
        }
        // popup style 1, the default of the active_popup_id preference
        values.clear();
        values.put("desc", "Default");
        // Colors are ARGB ints with full alpha; text sizes, corners and the background take their
        // column defaults.
        values.put("button_color", 0xFF424242);
        values.put("button_text_color", 0xFFFFFFFF);
        values.put("separator_color", 0xFF33B5E5);
        values.put("subject_text_color", 0xFFFFFFFF);
        values.put("message_text_color", 0xFFDDDDDD);
        values.put("sender_text_color", 0xFFFFFFFF);
        db.insert("popups", null, values);
    }

    /**
     * The open helper runs upgrades inside a transaction, so a failing CREATE leaves the stored
     * version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 58 is the first version of this schema
        if (oldVersion < 59) {
            // Only the last TABLES entry is created here, so scan_state must remain the final
            // entry of TABLES.
            String[] table = TABLES[TABLES.length - 1];
            // This is the same statement as in onCreate, so upgraded and fresh databases get
            // identical scan_state columns.
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table[1] + ")");
        }
    }
}
