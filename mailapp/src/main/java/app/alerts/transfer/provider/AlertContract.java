/*
 * Holds the content URIs of every provider table, all derived from one authority that setAuthority
 * can replace. Static helper groups insert, query or delete rows through the ContentResolver,
 * using ContentValues keyed by AlertDatabase's column names. Nested lookup classes turn stored
 * codes into drawable or string resource ids and fall back to a fixed index when a code is out of
 * range. No helper keeps state. All URI fields are reassigned together, so a Uri captured before
 * setAuthority keeps the old authority.
 */
package app.alerts.transfer.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import javax.mail.Address;

import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.StringIds;

/**
 * The content contract of the app: the URIs of AlertProvider's tables, and the helpers that read
 * and write them through the ContentResolver. A row inserted through a table URI comes back as
 * content://authority/table/id.
 */
public final class AlertContract {

    /** The provider's authority; each app's manifest declares its own (set by AlertProvider). */
    public static String AUTHORITY;

    /**
     * None of these fields is final, because setAuthority rebuilds them all.
     */
    public static Uri ACCOUNTS_URI;
    /** The scan state of each account (column "seen"), its _id the account's. */
    public static Uri SCAN_STATE_URI;
    public static Uri folderUri;
    public static Uri PROFILES_URI;
    public static Uri ALERTS_URI;
    public static Uri TRIGGERS_URI;
    public static Uri SCHEDULES_URI;
    /** The matched messages ("notification info"): the id AlertManager stores is passed everywhere. */
    public static Uri MESSAGES_URI;
    public static Uri ADDRESSES_URI;
    public static Uri HISTORY_CONTENT_URI;
    public static Uri BATTERY_URI;
    public static Uri DATA_URI;
    public static Uri cannedUri;
    public static Uri VIBRATIONS_URI;
    public static Uri POPUP_URI;
    public static Uri RESPONSE_URI;
    public static Uri whitelistUri;
    public static Uri trainingUri;
    public static Uri SPAM_LOG_URI;
    public static Uri ALIAS_CONTENT_URI;

    static {
        // Sets a default authority, so every URI is non-null before AlertProvider calls
        // setAuthority with the manifest's own.
        setAuthority("com.pelvofen.mailapplib.provider");
    }

    private AlertContract() {
    }

    static void setAuthority(String authority) {
        // AUTHORITY must be assigned before the tableUri calls below read it. Each path must equal
        // a table name in AlertDatabase.TABLES.
        AUTHORITY = authority;
        ACCOUNTS_URI = tableUri("accounts");
        SCAN_STATE_URI = tableUri("scan_state");
        folderUri = tableUri("folders");
        PROFILES_URI = tableUri("profiles");
        ALERTS_URI = tableUri("alerts");
        TRIGGERS_URI = tableUri("triggers");
        SCHEDULES_URI = tableUri("schedules");
        MESSAGES_URI = tableUri("messages");
        ADDRESSES_URI = tableUri("addresses");
        HISTORY_CONTENT_URI = tableUri("history");
        BATTERY_URI = tableUri("battery");
        DATA_URI = tableUri("data");
        cannedUri = tableUri("canned");
        VIBRATIONS_URI = tableUri("vibrations");
        POPUP_URI = tableUri("popups");
        RESPONSE_URI = tableUri("responses");
        whitelistUri = tableUri("whitelist");
        trainingUri = tableUri("training");
        SPAM_LOG_URI = tableUri("spam_log");
        ALIAS_CONTENT_URI = tableUri("aliases");
    }

    static Uri tableUri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    /** Opens (creating on first use) the database with its default rows. */
    public static void initialize(Context context) {
        // The cursor itself is never read and is closed at once; a null result is simply ignored.
        Cursor cursor = context.getContentResolver().query(PROFILES_URI, new String[] { "_id" }, null, null, null);
        if (cursor != null) {
            cursor.close();
        }
    }

    /** The row of a profile's default alert (type 1) of one message type. */
    static ContentValues defaultAlertValues(Context context, int profileId, int messageType) {
        // Type 1 marks the default alert, the type ensureDefaultAlert looks for. Columns left out
        // here take the alerts table defaults, such as soundType 64 and vibrateId 1.
        ContentValues values = new ContentValues();
        values.put("name", context.getString(StringIds.default_alert));
        values.put("profile_id", profileId);
        values.put("messageType", messageType);
        values.put("type", 1);
        values.put("fireOrder", 0);
        values.put("displayName", context.getString(StringIds.default_sound_name));
        return values;
    }

    /**
     * Only _id is projected, since only the row count is used. A null cursor counts as 0, and
     * try-with-resources skips closing it. The args bind to the ? marks in order.
     */
    private static int count(Context context, Uri uri, String selection, String... args) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, selection, args,
                null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    public static final class AccountCounter {
        /** The number of visible (hidden=0) accounts. */
        public static int count(Context context) {
            // The filter has no ? marks, so no args are passed.
            return AlertContract.count(context, ACCOUNTS_URI, "hidden=0");
        }
    }

    public static final class Profiles {
        /** The name of profile profileId, or null when there is none. */
        public static String getProfileName(Context context, String profileId) {
            // profileId is bound as text. With no row or no cursor the result is null; with
            // several rows only the first name is read.
            try (Cursor cursor = context.getContentResolver().query(PROFILES_URI, new String[] { "name" },
                    "_id=?", new String[] { profileId }, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
    }

    public static final class AlertCreator {
        /** Inserts an alert of the profile with its first trigger (triggerType, name). */
        public static Uri createAlert(Context context, int profileId, int triggerType, String name,
                int fireOrder, int messageType) {
            // The alert is inserted first because its trigger needs the alert's id, taken as the
            // last path segment of the returned row URI. Example: with name "Boss" and triggerType
            // 8, the alert is called Boss and gets one From trigger whose value is Boss. type is
            // not set, so the row takes the table default 0, not the default-alert type 1.
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("profile_id", profileId);
            values.put("messageType", messageType);
            values.put("fireOrder", fireOrder);
            Uri alert = resolver.insert(ALERTS_URI, values);
            // A failed insert returns null; then no trigger is added and null goes back to the
            // caller.
            if (alert != null) {
                AlertEmails.addAddress(context, alert.getLastPathSegment(), triggerType, name);
            }
            return alert;
        }

        /** Creates the profile's default alert of the message type unless it has one. */
        public static boolean ensureDefaultAlert(Context context, int profileId, int messageType) {
            // An existing type 1 alert for this profile and message type counts as present, so the
            // method returns true without inserting.
            if (AlertContract.count(context, ALERTS_URI, "profile_id=? AND messageType=? AND type=1",
                    Integer.toString(profileId), Integer.toString(messageType)) > 0) {
                return true;
            }
            // Otherwise the result is whether the provider returned a row URI for the new alert.
            return context.getContentResolver().insert(ALERTS_URI,
                    defaultAlertValues(context, profileId, messageType)) != null;
        }
    }

    public static final class AlertEmails {
        /** Adds a trigger (type, value) to an alert. */
        public static void addAddress(Context context, String alertId, int type, String email) {
            // triggerValue holds the text that the trigger matches against, here the email
            // argument; fireOrder keeps its default 0.
            ContentValues values = new ContentValues();
            values.put("alert_id", alertId);
            values.put("triggerType", type);
            values.put("triggerValue", email);
            context.getContentResolver().insert(TRIGGERS_URI, values);
        }
    }

    public static final class AlertTypeUri {
        /** The alerts of a message type (0 e-mail, 1 SMS), or null for any other value. */
        public static Uri forAlertType(int alertType) {
            // For type 1 the URI is ALERTS_URI with the path type/1 appended. Any other value
            // gives null, so callers must check before querying.
            return alertType == 0 || alertType == 1
                    ? Uri.withAppendedPath(ALERTS_URI, "type/" + alertType) : null;
        }
    }

    public static final class Triggers {
        public static final class TriggerFormatter {
            /**
             * Indexed by trigger type: index 0 is To, 2 Subject and 8 From.
             */
            private static final String[] NAMES = { "To", "Cc", "Subject", "Not Bcc", "Not subject", "Name",
                    "Not from", "Not to", "From", "Normal priority", "From", "High priority" };

            public static String describe(Context context, int triggerType, String value) {
                // Example: type 2 with value "Invoice" gives "Subject: Invoice", a null value
                // gives just "Subject", and type 12 gives "Trigger 12".
                String name = triggerType >= 0 && triggerType < NAMES.length ? NAMES[triggerType]
                        : "Trigger " + triggerType;
                return value == null ? name : name + ": " + value;
            }
        }
    }

    public static final class Recipients {
        /** Stores the To (addressType 2) and Cc (4) addresses of a message. */
        public static void insert(Context context, int messageId, Address[] to, Address[] cc) {
            insert(context, messageId, 2, to);
            insert(context, messageId, 4, cc);
        }

        private static void insert(Context context, int messageId, int type, Address[] addresses) {
            // A null array adds no rows. Otherwise each address becomes its own row keyed by
            // messageId and stored in its toString form.
            if (addresses == null) {
                return;
            }
            for (Address address : addresses) {
                ContentValues values = new ContentValues();
                values.put("notificationId", messageId);
                values.put("addressType", type);
                values.put("address", address.toString());
                context.getContentResolver().insert(ADDRESSES_URI, values);
            }
        }
    }

    public static final class NotificationInfoStore {
        public static void remove(Context context, int notificationInfoId) {
            // Only the messages row is deleted here; its rows in the addresses table are not
            // touched by this call.
            context.getContentResolver().delete(MESSAGES_URI, "_id=?",
                    new String[] { Integer.toString(notificationInfoId) });
        }
    }

    public static final class Vibrations {
        /** The vibrations row of vibrateId (empty when there is none). */
        public static ContentValues getVibratePattern(Context context, String vibrateId) {
            // A null projection copies every column, keyed by column name, so a found row holds
            // keys such as pattern and repeat_index. An unknown id leaves the values empty, which
            // callers can detect with size().
            ContentValues values = new ContentValues();
            try (Cursor cursor = context.getContentResolver().query(VIBRATIONS_URI, null, "_id=?",
                    new String[] { vibrateId }, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                }
            }
            return values;
        }
    }

    public static final class PatternHelper {
        /** "0,500,250" gives {0, 500, 250}. */
        public static long[] parse(String pattern) {
            // Null or blank input gives an empty array. Parts are trimmed, so " 0, 300" gives {0,
            // 300}. split drops trailing empty parts, but an empty or non-numeric middle part
            // throws NumberFormatException.
            if (pattern == null || pattern.trim().isEmpty()) {
                return new long[0];
            }
            String[] parts = pattern.split(",");
            long[] millis = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                millis[i] = Long.parseLong(parts[i].trim());
            }
            return millis;
        }
    }

    public static final class SpamLog {
        /** action 1 = moved to spam, 2 = kept. */
        public static void log(Context context, String alertId, int action, double probability, int reason) {
            // Each call appends one spam_log row; nothing is merged or deduplicated.
            ContentValues values = new ContentValues();
            values.put("alert_id", alertId);
            values.put("action", action);
            values.put("probability", probability);
            values.put("reason", reason);
            context.getContentResolver().insert(SPAM_LOG_URI, values);
        }

        public static void logBlacklisted(Context context, String alertId, int reason) {
            // A blacklisted sender is logged as moved to spam with probability 1.0, keeping the
            // given reason code.
            log(context, alertId, 1, 1.0, reason);
        }
    }

    public static final class AliasDatabaseHelper {
        /**
         * Returns the new row's URI, or null when the insert fails. Duplicate aliases are not
         * checked here.
         */
        public static Uri insertAlias(Context context, String alias, String number) {
            ContentValues values = new ContentValues();
            values.put("alias", alias);
            values.put("mobile_phone_number", number);
            return context.getContentResolver().insert(ALIAS_CONTENT_URI, values);
        }

        /**
         * Returns the number of rows updated, which is 0 when no alias has this id.
         */
        public static int updateAlias(Context context, int id, String alias, String number) {
            ContentValues values = new ContentValues();
            values.put("alias", alias);
            values.put("mobile_phone_number", number);
            return context.getContentResolver().update(ALIAS_CONTENT_URI, values, "_id=?",
                    new String[] { Integer.toString(id) });
        }

        /** The phone number of an alias, or null. */
        public static String lookupNumber(Context context, String alias) {
            try (Cursor cursor = context.getContentResolver().query(ALIAS_CONTENT_URI,
                    new String[] { "mobile_phone_number" }, "alias=?", new String[] { alias }, null)) {
                // If several rows share the alias, only the first number is returned.
                return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
    }

    public static final class AlertIcons {
        /** The icon of a history row: its type is the alert's sound type, 128 a reply, 256 a sent SMS. */
        public static int get(int historyType, boolean overrodeSilent) {
            // The override icon wins over every history type. For example, type 128 with
            // overrodeSilent true shows ic_list_override, not the reply icon.
            if (overrodeSilent) {
                return DrawableIds.ic_list_override;
            }
            switch (historyType) {
                case 0:
                    return DrawableIds.ic_list_silent;
                case 128:
                    return DrawableIds.ic_menu_reply;
                case 256:
                    return DrawableIds.ic_list_sms;
                // Any other type, such as a nonzero sound type, gets the plain alert icon.
                default:
                    return DrawableIds.ic_list_alert;
            }
        }
    }

    public static final class Icons {
        /** Account icons, indexed by the account type code (see AccountOptions). */
        static final int[] ACCOUNT_ICONS = { DrawableIds.ic_list_exchange2, DrawableIds.ic_list_gmail2,
                DrawableIds.ic_list_yahoo2, DrawableIds.ic_list_aol2, DrawableIds.ic_list_icloud2,
                DrawableIds.ic_list_hotmail2, DrawableIds.ic_list_aim2, DrawableIds.ic_list_other2,
                DrawableIds.ic_list_3652, DrawableIds.ic_list_mail };

        public static int forType(int iconCode) {
            // Ten icons cover codes 0 to 9. The accounts table's default icon 7 gives
            // ic_list_other2, and codes outside the range fall back to ic_list_mail.
            return iconCode >= 0 && iconCode < ACCOUNT_ICONS.length ? ACCOUNT_ICONS[iconCode]
                    : DrawableIds.ic_list_mail;
        }
    }

    public static final class Backgrounds {
        private static final int[] DRAWABLES = { DrawableIds.bg_material_dark, DrawableIds.bg_material_light,
                DrawableIds.bg_abstract_navy, DrawableIds.bg_blue_galaxy, DrawableIds.bg_bright_fractal,
                DrawableIds.bg_broken_glass_dark, DrawableIds.bg_broken_glass_light, DrawableIds.bg_green_fireflys,
                DrawableIds.bg_grey_flowers, DrawableIds.bg_mountain_sky, DrawableIds.bg_pink_ballet,
                DrawableIds.bg_red_raindrops, DrawableIds.bg_silver_cubes, DrawableIds.bg_striking_colors,
                DrawableIds.bg_surreal_wisp, DrawableIds.bg_yellow_sunflower };

        /** The popup background (a bitmap) of the popup's bg_file index. */
        public static int drawableId(int index) {
            // Out-of-range indexes use entry 0. The sixteen backgrounds span 0 to 15, so 16 or -1
            // gives bg_material_dark.
            return DRAWABLES[index >= 0 && index < DRAWABLES.length ? index : 0];
        }

        public static final class TextSizes {
            private static final int[] SP = { 10, 12, 14, 16, 18, 22, 26 };

            /** The text size in sp of a popup size code (0 smallest ... 3 medium ... 6 largest). */
            public static int toSp(int sizeCode) {
                // Out-of-range codes fall back to 3, which is also the popups table default. For
                // example, code 5 gives 22 sp and code 9 gives 16 sp.
                return SP[sizeCode >= 0 && sizeCode < SP.length ? sizeCode : 3];
            }
        }
    }

    public static final class Accessories {
        public static final class Types {
            private static final int[] TITLES = { StringIds.toq, StringIds.sony_notifications, StringIds.pebble,
                    StringIds.pebble_app, StringIds.liveview, StringIds.metawatch, StringIds.motoactv,
                    StringIds.android_wear };

            /** The title of an accessory type (pref current_accessory: 0 Toq, 1 Sony, 3 Pebble + app ...). */
            public static int getTitleRes(int accessoryType) {
                // Out-of-range types fall back to entry 0. Index 3 is the "Pebble + app" accessory
                // that PebbleManager sends to.
                return TITLES[accessoryType >= 0 && accessoryType < TITLES.length ? accessoryType : 0];
            }
        }
    }

    /** Labels of the text-to-speech settings, whose values are 0 to 4 (2 the default). */
    public static final class Tts {
        private static int label(int[] labels, int value) {
            // Out-of-range values use index 2, the middle label, matching the alerts table default
            // of 2 for speed, pauses and pitch. For example, a speed of 7 shows normal.
            return labels[value >= 0 && value < labels.length ? value : 2];
        }

        public static final class Speed {
            public static int label(int value) {
                // The array is rebuilt on each call, and its order must run slowest to fastest to
                // match stored values 0 to 4.
                return Tts.label(new int[] { StringIds.very_slow, StringIds.slow, StringIds.normal,
                        StringIds.fast, StringIds.very_fast }, value);
            }
        }

        public static final class Pauses {
            public static int label(int value) {
                return Tts.label(new int[] { StringIds.very_short, StringIds.short_short, StringIds.medium_medium,
                        StringIds.long_long, StringIds.very_long_very_long }, value);
            }
        }

        public static final class Pitch {
            public static int label(int value) {
                return Tts.label(new int[] { StringIds.very_low, StringIds.low, StringIds.normal,
                        StringIds.high, StringIds.very_high }, value);
            }
        }
    }
}
