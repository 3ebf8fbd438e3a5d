/*
 * Matches an incoming mail message against the alert rules stored for the active profile, and for
 * each alert that fires it stores an encrypted copy of the message and passes it to the Notifier.
 * reloadAlerts queries the profile's alerts for this manager's message type into a long-lived
 * cursor, then copies each alert's triggers and schedules into tables keyed by alert id. Observers
 * on that cursor set pendingUpdate, and the next scanAlerts reloads before matching. scanAlerts
 * walks the alerts in descending fireOrder and checks each enabled alert in turn: schedule first,
 * then triggers through the caller's MatchCallback, then the contacts-only preferences. The
 * callback is kept in a field because the trigger tests read it.
 */
package app.alert;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.alert.Notifier;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.data.DaysFormatter;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.notification.NotificationSource;

import app.common.crypto.StringCipher;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * One instance serves one message type. It owns alertCursor, and the cursor, both caches and
 * profileId stay in step only through reloadAlerts.
 */
public class AlertManager {
    private static final String TAG = "e.d.a.b1.b";
    /**
     * Replaced on every scanAlerts call. matchesTrigger reads it, so it must be set before any
     * trigger is tested.
     */
    private MatchCallback  matchCallback;
    private final Handler handler;
    private final Context context;
    private final SharedPreferences prefs;
    private final ContentResolver resolver;
    /**
     * Shared cursor over the alert rows. Every walk rewinds it first. closeCursor and reloadAlerts
     * close it and replace it.
     */
    private Cursor alertCursor;
    /**
     * Overwritten from the cacheAlerts preference (default true) on every schedule and trigger
     * check, so a preference change takes effect on the next message.
     */
    private boolean cacheAlerts=false;
    /**
     * A value of 1 selects type-1 alerts in reloadAlerts, and any other value selects type 0. It
     * is also stored as the type of each inserted message row.
     */
    private final int messageType;
    /**
     * Schedule rows per alert _id. An alert with no schedules has no entry, and get returns null,
     * which means no time restriction.
     */
    private Hashtable<Integer,Vector<ContentValues>> scheduleCache;
    /**
     * Trigger rows per alert _id. An alert with no triggers has no entry, which matchesTriggers
     * treats as a match.
     */
    private Hashtable<Integer,Vector<ContentValues>> triggerCache;
    private String profileName;
    /**
     * Stays 0 until reloadAlerts reads the active_profile_id preference.
     */
    private int profileId;
    /**
     * A null projection makes each query return all columns.
     */
    private static final String[] PROJECTION = null;
    /**
     * Set from observer callbacks and read by scanAlerts, so volatile makes the flag visible
     * across threads.
     */
    private volatile boolean pendingUpdate;
    private final Notifier notifier;

    /**
     * Supplied for each scan and wraps the message being checked. The matches and is methods back
     * the trigger codes, and the getters supply the values stored and shown for a fired alert.
     */
    public interface MatchCallback {
        boolean matchesDomain(String value);

        boolean matchesBody(String value);

        void setAccountId(int accountId);

        void setMessage(Message message);

        void clear();

        boolean isNotFromAccount();

        boolean matchesSubject(String value);

        String getBody();

        Message getMessage();

        boolean matchesSenderNumber(String value);

        boolean isSenderStarredContact();

        boolean matchesAccount(String value);

        String getRawBody();

        String getFrom();

        void setSubject(String subject);

        String getExtraInfo();

        String getSubject();

        String getAccessoryBody(boolean localOnly);

        boolean matchesSender(String value);

        boolean isSenderContact();

        int getPriority();

        void setReplyTo(String replyTo);

        String getSenderAddress();

        int getAccountId();

        String getSenderName();

        void setFolderName(String folderName);

        boolean matchesRecipient(String value);

        String getReplyTo();

        NotificationSource getNotificationSource();

        void setSenderName(String senderName);
    }

    /**
     * Runs no query. Alerts are loaded by reloadAlerts, called directly or from scanAlerts.
     */
    public AlertManager(Context ctx, Handler handler, String profileName, int alarmType) {
        context = ctx;
        this.handler = handler;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        resolver = context.getContentResolver();
        this.profileName=profileName;
        messageType=alarmType;
        notifier=Notifier.getInstance(ctx);
        Log.d(TAG, "Active Profile name: " + this.profileName+":"+this.profileId);
    }

    /**
     * Rebuilds scheduleCache from scratch. For each alert row it queries that alert's schedules,
     * copies every row into ContentValues so the cursor can be closed, and stores the list under
     * the alert id.
     */
    private void cacheSchedules() {
        Logger.verbose(TAG, "Caching schedules");
        if(scheduleCache!=null){
            scheduleCache.clear();
            scheduleCache = null;
        }
        scheduleCache = new Hashtable<Integer, Vector<ContentValues>>();
        // With no alert cursor the table is left empty, not null, so isWithinSchedule finds no
        // entry and lets each alert through.
        if(alertCursor==null){
            return;
        }
        // Rewinds the shared cursor, because a previous walk may have left it at the end, where
        // moveToNext would return false at once.
        alertCursor.moveToPosition(-1);
        while (alertCursor.moveToNext()) {
            int id = alertCursor.getInt(alertCursor.getColumnIndex("_id"));
            try(Cursor schedules = resolver.query(
                    AlertContract.SCHEDULES_URI, null, "alert_id=?",
                    new String[]{Integer.toString(id)},
                    "fireOrder DESC"
            )){
                // A null or empty result adds no key, so the lookup later yields null.
                if(schedules==null||schedules.getCount() == 0){
                    Log.i(TAG,"No schedules");
                } else {
                    Log.i(TAG, "Schedules: " + schedules.getCount());
                    Vector<ContentValues> rowVec = new Vector<ContentValues>(schedules.getCount());
                    while (schedules.moveToNext()) {
                        ContentValues content = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(schedules, content);
                        rowVec.add(content);
                    }
                    scheduleCache.put(id, rowVec);
                }
            }
        }
    }

    /**
     * Same rebuild as cacheSchedules, applied to trigger rows, which are kept in descending
     * fireOrder as matchesTriggers expects.
     */
    private void cacheTriggers() {
        Logger.verbose(TAG, "Caching triggers");
        if(triggerCache!=null){
            triggerCache.clear();
            triggerCache = null;
        }
        triggerCache = new Hashtable<Integer, Vector<ContentValues>>();

        // An empty table here means that each lookup returns null, so every alert counts as
        // matching its triggers.
        if(alertCursor==null){
            Logger.info(TAG,"main alert cursor null");
            return;
        }
        alertCursor.moveToPosition(-1);
        while (alertCursor.moveToNext()) {
            int id = alertCursor.getInt(alertCursor.getColumnIndex("_id"));
            try(Cursor triggers = resolver.query(
                    AlertContract.TRIGGERS_URI, PROJECTION, "alert_id=?",
                    new String[]{Integer.toString(id)},
                    "fireOrder DESC")){
                if(triggers==null||triggers.getCount() == 0){
                    Log.i(TAG,"No triggers");
                } else {
                    Log.i(TAG, "Triggers: " + triggers.getCount());
                    Vector<ContentValues> rowVec = new Vector<ContentValues>(triggers.getCount());
                    while (triggers.moveToNext()) {
                        ContentValues content = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(triggers, content);
                        rowVec.add(content);
                    }
                    triggerCache.put(id, rowVec);
                }
            }
        }
    }

    // for debugging
    private void dumpAlerts() {
        // Called only when the logAlerts preference is on. It reads triggers and schedules
        // directly from the provider, not from the caches, so the dump shows the current stored
        // rows.
        Logger.verbose(TAG, ">>> Start alert dump");
        alertCursor.moveToPosition(-1);
        while (alertCursor.moveToNext()) {
            String alertId = alertCursor.getString(alertCursor
                    .getColumnIndex("_id"));
            String alertName = alertCursor.getString(alertCursor
                    .getColumnIndex("name"));
            Logger.verbose(TAG, "AlertId: " + alertId + ", Alert Name: " + alertName);
            List<ContentValues> triggers = getTriggers(alertId);
            if (triggers != null) {
                for (ContentValues trigger : triggers) {
                    int triggerType = trigger
                            .getAsInteger("triggerType");
                    String triggerValue = trigger.getAsString("triggerValue");
                    // Turns the numeric trigger type and its value into readable text for the log.
                    String desc = AlertContract.Triggers.TriggerFormatter.describe(context, triggerType,
                                    triggerValue);
                    Logger.verbose(TAG, desc);
                }
            }
            Log.i(TAG,"AlertId: " + alertId + ", Alert Name: " + alertName);
            List<ContentValues> schedules = getSchedules(alertId);
            if (schedules != null) {
                for (ContentValues schedule : schedules) {
                    String startHour = schedule.getAsString("startHour");
                    String startMin = schedule.getAsString("startMin");
                    String endHour = schedule.getAsString("endHour");
                    String endMin = schedule.getAsString("endMin");
                    int days = schedule.getAsInteger("days");
                    // days is passed whole to DaysFormatter, which renders it as text.
                    String daysStr = DaysFormatter.format(context, days);
                    Logger.verbose(TAG, "start: " + startHour + ":" + startMin
                            + ", end: " + endHour + ":" + endMin + ", " + daysStr);
                }
            }
        }
        Logger.verbose(TAG, ">>> End alert dump");
    }

    /**
     * Returns the alert's schedule rows in descending fireOrder, or null when there are none. If
     * SQLiteCantOpenDatabaseException is caught, it returns whatever rowVec held at that point,
     * which is null when the query itself failed. Callers treat null as always in schedule.
     */
    private List<ContentValues> getSchedules(String id) {
        Vector<ContentValues> rowVec = null;
        try (Cursor schedules = resolver.query(AlertContract.SCHEDULES_URI, null, "alert_id=?",
                new String[]{id}, "fireOrder DESC"
        )) {
            if(schedules==null||schedules.getCount()==0){
                Log.i(TAG,"No schedules");
                return null;
            } else {
                rowVec = new Vector<>(schedules.getCount());
                Log.i(TAG,"Schedules: " + schedules.getCount());
                while (schedules.moveToNext()) {
                    ContentValues content = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(schedules,content);
                    rowVec.add(content);
                }
                return rowVec;
            }
       } catch (SQLiteCantOpenDatabaseException exc) {
            Logger.error(TAG, "Cannot open DB, app moved to external storage? No permission? " + exc.getMessage());
            exc.printStackTrace();
        }
        return rowVec;
    }

    /**
     * Returns trigger rows in descending fireOrder, or null for none. No exception is caught here.
     */
    private List<ContentValues> getTriggers(String id) {
        try (Cursor triggers = resolver.query(
                AlertContract.TRIGGERS_URI, null, "alert_id=?",
                new String[]{id}, "fireOrder DESC")) {
            if (triggers == null || triggers.getCount() == 0) {
                Log.i(TAG, "No triggers");
            } else {
                Vector<ContentValues> rowVec = new Vector<>(triggers.getCount());
                Log.i(TAG, "Triggers: " + triggers.getCount());
                while (triggers.moveToNext()) {
                    ContentValues content = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(triggers, content);
                    rowVec.add(content);
                }
                return rowVec;
            }
        }
        return null;
    }


    // triggerType is the type code stored with the trigger row
    private boolean matchesTrigger(int triggerType,  String value) {

        // Codes 8 and 10 both test the body. Codes 6, 9 and 11 ignore value. Code 5 and any
        // unlisted code fall through to false.
        switch (triggerType) {
            case 0:
                // Each case delegates to the callback that holds the current message. value is the
                // trigger row's triggerValue string.
                return matchCallback.matchesDomain(value);
            case 1:
                return matchCallback.matchesAccount(value);
            case 2:
                return matchCallback.matchesSender(value);
            case 3:
                return matchCallback.matchesSubject(value);
            case 4:
                return matchCallback.matchesRecipient(value);
            case 6:
                return matchCallback.isNotFromAccount();
            case 7:
                return matchCallback.matchesSenderNumber(value);
            case 8:
            case 10:
                return matchCallback.matchesBody(value);
            case 9:
                return matchCallback.isSenderContact();
            case 11:
                return matchCallback.isSenderStarredContact();
        }
        // Because unknown codes yield false, such a trigger blocks an alert in mode 0 and never
        // counts as a hit in mode 1.
        return false;
    }

    private boolean isActiveProfile(){
        // The preference defaults to 1, so before reloadAlerts sets profileId (0), this check
        // fails unless the preference stores 0.
        int id = prefs.getInt("active_profile_id", 1);
        return profileId==id;
    }

    /**
     * Returns true when the alert has no schedule data. Otherwise it returns true as soon as one
     * schedule accepts the current time, so multiple schedules combine as OR. For example, with
     * windows 9:00–12:00 and 14:00–18:00, a message at 15:00 passes on the second window.
     */
    private boolean isWithinSchedule(int alertId, String alertName) {
        List<ContentValues> schedules;
        cacheAlerts = prefs.getBoolean("cacheAlerts", true);
        if (cacheAlerts) {
            // A missing cache table lets every alert through rather than blocking it.
            if (scheduleCache == null) {
                Logger.debug(TAG, "No alert schedules cached [" + alertName + "]");
                return true;
            }
            schedules = scheduleCache.get(alertId);
        } else {
            Logger.verbose(TAG, "Not using cached schedule");
            // Without caching, the provider is queried for every alert on every message.
            schedules = getSchedules(Integer.toString(alertId));
        }
        if (schedules == null) {
            Logger.debug(TAG, "Alert [" + alertName + "] has no schedules");
            return true;
        }

        Logger.debug(TAG, "Alert [" + alertName + "] num schedules: " + schedules.size());
        for (ContentValues schedule : schedules) {
            // getAsInteger results are unboxed to int, so each of these five columns must hold a
            // value in every schedule row.
            int startHour = schedule.getAsInteger("startHour");
            int startMin = schedule.getAsInteger("startMin");
            int endHour = schedule.getAsInteger("endHour");
            int endMin = schedule.getAsInteger("endMin");
            int days = schedule.getAsInteger("days");
            if (AppUtils.isInSchedule(startHour, startMin, endHour, endMin, days)) {
                return true;
            }
        }
        Logger.debug(TAG, "Not alerting -- outside schedule: " + alertId);
        return false;
    }

    private boolean shouldFetchBody(ContentValues alert) {
        // Always true, so scanAlerts always asks the callback for all three body variants.
        return true;
    }

    /**
     * triggerMode 0 requires every trigger to match, and mode 1 requires any one. Example in mode
     * 0 with triggers [sender ok, subject fails]: the loop returns false at the subject. In mode 1
     * with [sender fails, subject ok]: it returns true at the subject. Any other mode never exits
     * early and ends in false.
     */
    private boolean matchesTriggers(int alertId, String alertName, int triggerMode) {

        List<ContentValues> triggers;
        cacheAlerts = prefs.getBoolean("cacheAlerts", true);

        // The same cache rules as isWithinSchedule apply: a missing table, or no entry for this
        // alert, counts as a match.
        if (cacheAlerts) {
            if (triggerCache == null) {
                Logger.debug(TAG, "There are no triggers");
                return true;
            }
            triggers = triggerCache.get(alertId);
        } else {
            Logger.verbose(TAG, "Not using cached triggers");
            triggers = getTriggers(Integer.toString(alertId));
        }

        if (triggers == null) {
            Logger.debug(TAG, "Alert [" + alertName + "] has no triggers");
            return true;
        }

        // check each alert trigger
        for (ContentValues trigger : triggers) {
            int triggerType = trigger.getAsInteger("triggerType");
            String value = trigger.getAsString("triggerValue");
            boolean match = matchesTrigger(triggerType, value);
            if (!match && triggerMode == 0) {
                // not matched, mode 0 requires all triggers to match
                return false;
            }
            if (match && triggerMode == 1) {
                return true;
            }
            Logger.debug(TAG, "[OK] Alert matched with trigger: " + value);
        }
        // mode 0: every trigger matched; mode 1: none matched
        return triggerMode == 0 ;
    }

    // stores the matched message and returns the new row id, or -1
    private int insertAlertMessage(Context context, int messageType, String senderName,
                                   String replyTo, int accountId, String from,
                                   String subject, String body, String rawBody,
                                   String accessoryBody, String folder, String msgId,
                                   String changeKey) {
        int retval;
        // The context parameter supplies the resolver, while encryption uses the field context.
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Each row records the profile name current when the alert fired, so later profile
        // switches do not relabel it.
        values.put("profileName", profileName);
        values.put("accountId", accountId);
        values.put("date", System.currentTimeMillis());
        // Each text field is encrypted only when non-empty, so null or empty values leave the
        // column absent. A failed encryption is only printed, which leaves that column unset, and
        // the insert still proceeds.
        if(!TextUtils.isEmpty(from)){
            try {
                // The sender string goes to data2. Subject, body, raw body and accessory body go
                // to data4, data3, body and accessoryBody, in the blocks below.
                values.put("data2", StringCipher.encrypt(this.context, "CIPHER_KEY_PLACEHOLDER", from));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(!TextUtils.isEmpty(subject)){
            try {
                values.put("data4", StringCipher.encrypt(this.context, "CIPHER_KEY_PLACEHOLDER", subject));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(!TextUtils.isEmpty(body)){
            try {
                values.put("data3", StringCipher.encrypt(this.context, "CIPHER_KEY_PLACEHOLDER", body));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(!TextUtils.isEmpty(rawBody)){
            try {
                values.put("body", StringCipher.encrypt(this.context, "CIPHER_KEY_PLACEHOLDER", rawBody));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(!TextUtils.isEmpty(accessoryBody)){
            try {
                values.put("accessoryBody", StringCipher.encrypt(this.context, "CIPHER_KEY_PLACEHOLDER", accessoryBody));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Plain columns are stored unencrypted as given, including null values.
        values.put("folder", folder);
        values.put("msgId", msgId);
        values.put("remoteId", 0);
        values.put("senderName", senderName);
        values.put("replyTo", replyTo);
        values.put("type", messageType);
        values.put("changeKey", changeKey);
        Uri uri = cr.insert(AlertContract.MESSAGES_URI, values);
        if (uri != null) {
            // Reads the new row id from the returned Uri's last path segment. A non-numeric
            // segment would throw NumberFormatException.
            retval = Integer.parseInt(uri.getLastPathSegment());
        } else {
            retval = -1;
            // A null Uri means the provider rejected the insert, and -1 is returned for the caller
            // to pass on.
            Log.e(TAG, "failed: " + values.toString());
        }
        return retval;
    }

    public void closeCursor(){
        // The reference is cleared only when this call closes the cursor. An already-closed cursor
        // stays referenced until reloadAlerts replaces it.
        if (alertCursor != null) {
            if(alertCursor.isClosed()){
                Log.w(TAG, "cursor already closed");
            }else {
                alertCursor.close();                
                alertCursor = null;
            }
        }
    }

    /**
     * Re-reads the active profile, replaces the alert cursor and rebuilds both caches from it. If
     * getProfileName throws, the previous profileName is kept.
     */
    public void reloadAlerts(){
        // Defaults to profile 1 when the preference is unset, matching isActiveProfile.
        profileId = prefs.getInt("active_profile_id", 1);
        try {
            profileName=AlertContract.Profiles.getProfileName(context,Integer.toString(profileId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.verbose(TAG, "Active Profile name: " + profileName + " , profile ID: " + profileId);
        Log.d(TAG,"alert manager open: Profile ID:"+profileId);
        // Closes the old cursor before replacing it, so at most one alert cursor is open per
        // manager.
        if(alertCursor!=null&&!alertCursor.isClosed()){
           alertCursor.close();
           alertCursor=null;
        }
        // A messageType of 1 loads type-1 alerts, and every other value loads type-0 alerts.
        String where = messageType==1 ? "profile_id=? AND messageType=1" : "profile_id=? AND messageType=0";
        Logger.verbose(TAG, "Caching alerts");
        // The descending fireOrder here is the order in which scanAlerts applies alerts, so it
        // decides which alert wins when one ends the scan.
        alertCursor = resolver.query(
                AlertContract.ALERTS_URI, PROJECTION, where,
                new String[]{Integer.toString(profileId)},
                "fireOrder DESC"
        );
        // With no alerts the caches are not rebuilt and no observers are registered. scanAlerts
        // returns early on this cursor anyway.
        if (alertCursor == null || alertCursor.getCount() == 0) {
            Log.e(TAG, "No alarms");
        } else {
            Log.i(TAG, "Alarms: " + alertCursor.getCount());
            // The caches are built only after the cursor is set, because both methods walk
            // alertCursor.
            cacheTriggers();
            cacheSchedules();
            // Changes only raise pendingUpdate, and the reload is deferred to the next scanAlerts.
            // Returning true from deliverSelfNotifications lets changes made by this process raise
            // it too.
            alertCursor.registerContentObserver(new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    Logger.verbose(TAG, "AlertManager: pending update");
                    pendingUpdate = true;
                }

                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }
            });
            // A second path to the same flag, raised when the cursor's data set reports a change.
            alertCursor.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    Logger.verbose(TAG, "AlertManager: pending update");
                    pendingUpdate = true;
                    super.onChanged();
                }
            });
        }
    }

    private boolean isPaused(){
        // Always false, so the early return below never happens.
        return false;
    }

    public void scanAlerts(MatchCallback matchCallback) {

        // A profile switch is detected lazily, on the first message after the preference changes.
        if(!isActiveProfile()){
            Logger.info(TAG,"Alert profile not current: switching");
            closeCursor();
            reloadAlerts();
        }

        if(isPaused())
            return;

        boolean logAlerts = prefs.getBoolean("logAlerts", false);
        if (logAlerts) {
            dumpAlerts();
        }

        Logger.verbose(TAG, "Alert scan: start: Profile = " + profileName+":"+profileId);
        // Reloads after an observer flagged a change. The flag is cleared only after the reload,
        // so a change that arrives during the reload is not lost.
        if(pendingUpdate){
            closeCursor();
            reloadAlerts();
            pendingUpdate=false;
        }

        // Must be set before the loop, because matchesTriggers reads it through matchesTrigger.
        this.matchCallback = matchCallback;

        if(alertCursor==null||alertCursor.getCount()==0){
            Logger.info(TAG,"AlertManager: no alerts");
            return;
        }

        // Rewinds the shared cursor, because dumpAlerts or a cache rebuild may have left it at the
        // end.
        alertCursor.moveToPosition(-1);
        while (alertCursor.moveToNext()) {
            int id = alertCursor.getInt(alertCursor.getColumnIndex("_id"));
            // If the name column cannot be read, the empty name is used only in log text.
            String alertName = "";
            try {
                alertName = alertCursor.getString(alertCursor.getColumnIndex("name"));
            }catch(Exception e){
                e.printStackTrace();
            }
            Logger.debug(TAG, "Checking alert [" + alertName + "]");

            // 0 = disabled, 2 = matches but is ignored,
            // 3 = non-final: later alerts are applied as well
            int enabled = alertCursor.getInt(
                    alertCursor.getColumnIndex("enabled")
            );
            if (enabled == 0) {
                Logger.verbose(TAG, "Alert disabled by user");
                continue;
            }

            // The schedule is checked before triggers, so alerts outside their time window never
            // call the callback's matchers.
            if (!isWithinSchedule(id, alertName)) {
                Logger.debug(TAG, "alert not scheduled: " + alertName+":"+id);
                continue;
            }
            Logger.debug(TAG, "Applying alert: " + alertName);

            int triggerMode = alertCursor.getInt(
                    alertCursor.getColumnIndex("trigger_mode")
            );

            if (!matchesTriggers(id, alertName, triggerMode)) {
                Logger.debug(TAG, "alert [" + alertName + "] does not match");
                continue;
            }
            Logger.debug(TAG, "Alert [" + alertName + "] matches");

            // break, not continue: a matching ignore alert also suppresses every later alert.
            // Example: A (fireOrder 5, enabled 2) and B (fireOrder 3, enabled 1) both match. A
            // comes first, and the scan ends with no notification.
            if (enabled == 2) {
                Logger.verbose(TAG, "Alert triggered, but set to ignore");
                break;
            }
            // check Contacts_only
            boolean contactsOnly    = prefs.getBoolean("contacts_only",false);
            boolean starOnly        = prefs.getBoolean("starred_contacts_only",false);
            boolean send = true;
            if(starOnly){
                send = AppUtils.isContact(context,matchCallback.getSenderAddress(),true);
            }else if(contactsOnly){
                send = AppUtils.isContact(context,matchCallback.getSenderAddress(),false);
            }
            if(send){
                String sender = matchCallback.getSenderName();
                // If the sender name is empty, the From value is used instead.
                if(TextUtils.isEmpty(sender)){
                    sender = matchCallback.getFrom();
                }
                // When replace_sender is 1, the alert's sender_replacement text replaces the
                // sender, even if that text is empty. subject_replacement works the same way for
                // the subject below.
                boolean replaceSender = (alertCursor.getInt(
                        alertCursor.getColumnIndex("replace_sender")) == 1);
                String senderReplType = alertCursor.getString(alertCursor.getColumnIndex("sender_replacement"));
                sender = pickSender(sender,replaceSender,senderReplType);

                String subject = matchCallback.getSubject();
                boolean replaceSubject = (alertCursor.getInt(
                        alertCursor.getColumnIndex("replace_subject")) == 1);
                String subjectReplType = alertCursor.getString(alertCursor.getColumnIndex("subject_replacement"));
                subject = pickSubject(subject,replaceSubject,subjectReplType);

                int accountId = matchCallback.getAccountId();
                String replyTo = matchCallback.getReplyTo();
                int priority= matchCallback.getPriority();
                String toAddress = matchCallback.getSenderAddress();
                // These defaults remain if any step below throws, for example when the message is
                // not a MimeMessage. Because of the catch, a failure here never stops the
                // notification.
                Address[] to = null;
                Address[] cc = null;
                String msgId = "";
                String changeKey = "";
                String folder = "";
                Message message = null;
                try {
                    Logger.verbose(TAG,"calling mMatchCallback.getMessage()");
                    message = matchCallback.getMessage();
                    to = ((MimeMessage) message).getRecipients(Message.RecipientType.TO);
                    cc = ((MimeMessage) message).getRecipients(Message.RecipientType.CC);
                    String[] arr = ((MimeMessage) message).getHeader("ChangeKey");
                    // A ChangeKey header is used only when exactly one is present.
                    if(arr!=null && arr.length==1){
                        changeKey = arr[0];
                    }
                    Logger.verbose(TAG,"calling mime.getMessageId");
                    msgId = ((MimeMessage)message).getMessageID();
                    // If the Message-ID is empty, the Content-ID is used instead.
                    if(TextUtils.isEmpty(msgId)){
                        msgId = ((MimeMessage)message).getContentID();
                    }
                    Logger.verbose(TAG,"calling getName() on folder");
                    folder = matchCallback.getMessage().getFolder().getName();
                } catch (Exception e) {
                    Logger.error(TAG,e.getMessage());
                    e.getStackTrace();
                }
                ContentValues values = new ContentValues();
                // Copies the whole matched alert row. shouldFetchBody, the notification label and
                // the Notifier all read it.
                DatabaseUtils.cursorRowToContentValues(alertCursor, values);
                String body = "";
                String accessoryBody = "";
                String rawBody = "";
                if(shouldFetchBody(values)){
                    body = matchCallback.getBody();
                    accessoryBody=matchCallback.getAccessoryBody(true);
                    rawBody = matchCallback.getRawBody();
                }else {
                    Logger.verbose(TAG, "Email body retrieval disabled");
                }
                // id is reused to hold the new message row id, which is -1 on failure. The
                // possibly-replaced sender is passed as both senderName and from, so the encrypted
                // data2 column holds it.
                id = insertAlertMessage(context,
                        messageType,
                        sender,
                        replyTo,
                        accountId,
                        sender,
                        subject,
                        body,
                        rawBody,
                        accessoryBody,
                        folder, msgId,
                        changeKey);
                // The TO and CC recipients are linked to the new message row, and stay null when
                // header parsing failed.
                AlertContract.Recipients.insert(context, id, to, cc);

                notifier.setMessage(matchCallback.getMessage());

                String alertLabel = values.getAsString("name");
                notifier.showNotification(
                        profileName,
                        alertLabel, values, id, messageType,
                        sender, replyTo, subject,
                        body, accessoryBody,
                        accountId, folder, msgId,
                        null,
                        matchCallback.getNotificationSource(),
                        false, matchCallback.getExtraInfo());
                // Only enabled == 3 lets later alerts fire on the same message. Any other enabled
                // value ends the scan after this notification. Example: alerts X (3) and Y (1)
                // both match, so both notify and the scan stops after Y.
                if (enabled != 3) {
                    break;
                }
                Logger.verbose(TAG, "Non final alert triggered, applying more alerts");
            } else {
                Logger.verbose(TAG, "Not sending notification: "
                        + (starOnly ? "Sender not starred contact" : "Sender not contact"));
                // A rejected sender stops the whole scan, so no later alert is tried.
                break;
            }
        }
        Logger.debug(TAG, "Alert scan: complete");
    }

    /**
     * When replace is true, the stored replacement is returned as is, including null. The same
     * rule holds for pickSubject.
     */
    private String pickSender(String sender, boolean replace, String senderReplType) {
        if(!replace){
            return  sender;
        }else{
            return senderReplType;
        }
    }

    /**
     * Returns the alert's subject_replacement text when replace is true, and the original subject
     * otherwise.
     */
    private String pickSubject(String subject,boolean replace, String subjectReplType) {
        if(!replace){
            return  subject;
        }else{
            return subjectReplType;
        }
    }
}
