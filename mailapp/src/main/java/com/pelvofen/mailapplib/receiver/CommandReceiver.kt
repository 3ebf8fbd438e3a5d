/*
 * Receives command broadcasts from notification buttons, the watch app and elsewhere in the app,
 * and carries out the command named by the integer cmd_id extra. For every broadcast, onReceive
 * loads the default preferences, keeps the application context and calls AppUtils.clearAll. It
 * then passes the intent to handleCommand only when its action is one of fourteen IntentActions
 * values. handleCommand reads the notification id, notification info id, wear flag and optional
 * text from the extras and dispatches on cmd_id. Most handlers end in finishNotification. Archive,
 * delete, mark, high-priority and text commands run on new threads, and the first four report
 * their outcome through a ResultToastThread. The preferences, appContext and isWearAppCommand
 * fields are set per broadcast and read later by the handlers, including on those background
 * threads.
 */
package com.pelvofen.mailapplib.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import app.alerts.transfer.AppUtils
import app.alerts.transfer.StringIds
import app.alerts.transfer.alert.LegacyAlertHandler
import app.alerts.transfer.provider.AlertContract
import app.alerts.transfer.intent.IntentActions
import app.alerts.transfer.log.Logger
import app.common.util.ActivityLauncher
import com.pelvofen.mailapplib.activity.MainActivity
import com.pelvofen.mailapplib.activity.ReplyActivity
import com.pelvofen.mailapplib.androidnotification.AlertSender
import com.pelvofen.mailapplib.androidnotification.WearAppSendService

/*
 * Handles messages from the watch app, command buttons in the notification
 * and elsewhere in the app.
 */
class CommandReceiver : BroadcastReceiver() {
    /**
     * Assigned at the start of onReceive and dereferenced with !! in finishNotification and
     * disablePopups, so those must run only after onReceive has set it.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Read only by openMainActivity, to build its launch intent.
     */
    private var appContext: Context? = null
    /**
     * Set in handleCommand only when the is_wear_app_cmd extra is exactly 1. finishNotification
     * reads it to decide whether to tell the watch app.
     */
    private var isWearAppCommand = false // true if the command is received from the wear app

    companion object {
        private val TAG = CommandReceiver::class.java.name

        private fun clearAll(context: Context) {
            AppUtils.clearAll(context)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        appContext = context.applicationContext
        // Runs for every broadcast before the action is checked, so even unmatched actions trigger
        // it.
        clearAll(context)
        
        // Any other action is ignored after the clear above. The action never selects the command;
        // only cmd_id does.
        if (action == IntentActions.commandAction(context) ||
            action == IntentActions.notificationAction(context) ||
            action == IntentActions.deleteAction(context) ||
            action == IntentActions.dismissAction(context) ||
            action == IntentActions.replyAction(context) ||
            action == IntentActions.doneAction(context) ||
            action == IntentActions.wearReplyAction(context) ||
            action == IntentActions.wearCommandAction(context) ||
            action == IntentActions.cleanAction(context) ||
            action == IntentActions.flagAction(context) ||
            action == IntentActions.markAction(context) ||
            action == IntentActions.toggleAlertsAction(context) ||
            action == IntentActions.snoozeAction(context) ||
            action == IntentActions.refreshAction(context)) {
            if (action == IntentActions.wearReplyAction(context) || action == IntentActions.wearCommandAction(context)) {
                Log.i(TAG, "")
            }
            handleCommand(context, intent)
            return
        }
    }

    private fun handleCommand(context: Context, intent: Intent) {
        // if user chose a command from the status bar notification, handle the command
        val notificatonId = intent.getIntExtra("notification_id", -1)
        // -2 marks a missing cmd_id, because -1 is a real command meaning no command.
        val cmdId = intent.getIntExtra("cmd_id", -2)
        isWearAppCommand = intent.getIntExtra("is_wear_app_cmd", 0) == 1
        if (cmdId == -2) {
            // fail - no command given
            Logger.error(TAG, "status action: bad cmd")
            return
        }
        val notificationInfoId = intent.getIntExtra("notification_info_id", -1)
        // A missing notification info id is only logged, and the command still runs with -1 as the
        // id.
        if (notificationInfoId == -1) {
            // fail - no message info
            Logger.warn(TAG, "status action: no notification info ID")
        }
        // An intent without extras has already returned at the cmd_id check, since it reads as -2.
        // The text defaults to empty, and only command 100 uses it.
        val stringData =
            if (intent.extras!!.containsKey("string_data")) intent.getStringExtra(
                "string_data"
            ) else ""
        // Ids not listed here do nothing, and 1 and 10 both go to handleDelete. For example,
        // cmd_id 6 deletes the message on a new thread and then finishes the notification.
        when (cmdId) {
            -1 -> handleNoCommand(context, notificatonId, notificationInfoId)
            1 -> handleDelete(context, notificatonId, notificationInfoId)
            13 -> applyModeOne(context)
            6 -> handleDeleteMessageAsync(context, notificatonId, notificationInfoId)
            100 -> handleTextAsync(context, notificatonId, notificationInfoId, stringData)
            8 -> openReplyActivity(context, notificatonId, notificationInfoId)
            5 -> handleHighPriorityAsync(context, notificatonId, notificationInfoId)
            3 -> handleMarkAsync(context, notificatonId, notificationInfoId)
            0 -> handleOpenMessage(context, notificatonId, notificationInfoId)
            15 -> sendWatchAppCommand(context)
            17 -> toggleAlerts(context)
            12 -> toggleSnooze(context)
            90 -> openMainActivity(context, notificatonId, notificationInfoId)
            16 -> handleRefreshCommand(context)
            2 -> handleDoneCommand(context, notificatonId, notificationInfoId)
            14 -> applyModeFive(context)
            9 -> handleArchiveAsync(context, notificatonId, notificationInfoId)
            10 -> handleDelete(context, notificatonId, notificationInfoId)
            11 -> disablePopups(context, notificatonId, notificationInfoId)
        }
    }

    /**
     * Cancels the status-bar notification, drops its stored record (unless keepRecord) and clears
     * the saved message id. Watch apps get a dismiss-all only for commands that did not come from them.
     */
    private fun finishNotification(context: Context, notificatonId: Int, notificationInfoId: Int, keepRecord: Boolean = false) {
        // remove notification for the message
        val notificationManager = NotificationManagerCompat.from(context)
        // The status-bar notification is cancelled in every case, even when the stored record is
        // kept.
        notificationManager.cancel(notificatonId)
        if (!keepRecord) AlertContract.NotificationInfoStore.remove(context, notificationInfoId)
        // The saved current id is cleared whether or not the record was kept.
        preferences!!.edit().remove("curr_notification_info_id").apply()

        // tell the watch app unless the command came from it
        if (!isWearAppCommand) {
            AlertSender.sendWatchAppDismissAll(context)
        }
    }

    /*
	 * Shows a toast with the result of an asynchronous operation
	 */
    inner class ResultToastThread(private val appContext: Context, private val succeeded: Boolean) :
        Thread() {
        override fun run() {
            // A Toast shown from a background thread needs a Looper on that thread, so one is
            // prepared before the toast is shown.
            Looper.prepare()
            if (succeeded) {
                ActivityLauncher.showToast(appContext, appContext.getString(StringIds.success), Toast.LENGTH_SHORT)
            } else {
                ActivityLauncher.showToast(appContext, appContext.getString(StringIds.failed), Toast.LENGTH_SHORT)
            }
            // The same result is also passed to AppUtils.notifyResult after the toast is queued.
            AppUtils.notifyResult(appContext, succeeded)
            // Quits once the short toast has been shown and hidden, so the thread ends.
            Handler(Looper.myLooper()!!).postDelayed({ Looper.myLooper()!!.quitSafely() }, 4000)
            // Blocks until then so the toast's queued messages are handled.
            Looper.loop()
        }
    }

    /**
     * Command 9. runArchiveAsync only starts the toast thread and returns, so finishNotification
     * runs without waiting for the toast.
     */
    private fun handleArchiveAsync(context: Context, notificatonId: Int, notificationInfoId: Int) {
        // run the command on a background thread
        // the stored record is dropped once the command has read it
        val r = Runnable { runArchiveAsync(context, notificationInfoId, this); finishNotification(context, notificatonId, notificationInfoId) }
        val t = Thread(r)
        t.start()
    }

    private fun runArchiveAsync(context: Context, notificationInfoId: Int, receiver: CommandReceiver) {
        // The info id is passed as a decimal string, so 42 becomes "42". The Boolean result picks
        // the success or failure toast.
        val rv = AppUtils.archiveAlert(context, notificationInfoId.toString())
        val t = receiver.ResultToastThread(context, rv)
        t.start()
    }

    /**
     * Commands 1 and 10 only dismiss the notification and drop its record; no message operation is
     * called.
     */
    private fun handleDelete(context: Context, notificatonId: Int, notificationInfoId: Int) {
        Log.i(TAG, "handleDelete: notification info id: $notificationInfoId")
        finishNotification(context, notificatonId, notificationInfoId)
    }

    /**
     * Command 6 follows the same thread pattern as archive, with AppUtils.deleteAlert as the
     * operation.
     */
    private fun handleDeleteMessageAsync(context: Context, notificatonId: Int, notificationInfoId: Int) {
        // run the command on a background thread
        // the stored record is dropped once the command has read it
        val r = Runnable { runDeleteMessageAsync(context, notificationInfoId, this); finishNotification(context, notificatonId, notificationInfoId) }
        val t = Thread(r)
        t.start()
    }

    private fun runDeleteMessageAsync(context: Context, notificationInfoId: Int, receiver: CommandReceiver) {
        val rv = AppUtils.deleteAlert(context, notificationInfoId.toString())
        val t = receiver.ResultToastThread(context, rv)
        t.start()
    }

    private fun toggleAlerts(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The value defaults to true, so the first toggle with no stored value writes false.
        val alertsEnabled = prefs.getBoolean("alerts_enabled", true)
        // flip that preference value
        prefs.edit().putBoolean("alerts_enabled", !alertsEnabled).apply()
    }

    /**
     * Command 3 marks the message read on a new thread, then finishes the notification.
     */
    private fun handleMarkAsync(context: Context, notificatonId: Int, notificationInfoId: Int) {
        // run the command on a background thread
        // the stored record is dropped once the command has read it
        val r = Runnable { runMarkAsync(context, notificationInfoId, this); finishNotification(context, notificatonId, notificationInfoId) }
        val t = Thread(r)
        t.start()
    }

    private fun runMarkAsync(context: Context, notificationInfoId: Int, receiver: CommandReceiver) {
        val rv = AppUtils.markAsRead(context, notificationInfoId.toString())
        val t = receiver.ResultToastThread(context, rv)
        t.start()
    }

    /**
     * Command 5 marks the message high priority on a new thread, then finishes the notification.
     */
    private fun handleHighPriorityAsync(context: Context, notificatonId: Int, notificationInfoId: Int) {
        // run the command on a background thread
        // the stored record is dropped once the command has read it
        val r = Runnable { runHighPriorityAsync(context, notificationInfoId, this); finishNotification(context, notificatonId, notificationInfoId) }
        val t = Thread(r)
        t.start()
    }

    private fun runHighPriorityAsync(context: Context, notificationInfoId: Int, receiver: CommandReceiver) {
        val rv = AppUtils.markHighPriority(context, notificationInfoId.toString())
        val t = receiver.ResultToastThread(context, rv)
        t.start()
    }

    private fun disablePopups(context: Context, notificatonId: Int, notificationInfoId: Int) {
        // Command 11. Nothing in this receiver turns popups back on.
        preferences!!.edit().putBoolean("show_popup_nofications", false).apply()
        finishNotification(context, notificatonId, notificationInfoId)
    }

    /**
     * Command -1 does nothing beyond finishing the notification.
     */
    private fun handleNoCommand(context: Context, notificatonId: Int, notificationInfoId: Int) {
        Log.d(TAG, "No command issued")
        finishNotification(context, notificatonId, notificationInfoId)
    }

    /**
     * Command 0 opens the message, then finishes the notification.
     */
    private fun handleOpenMessage(context: Context, notificatonId: Int, notificationInfoId: Int) {
        AppUtils.openMessage(context, notificationInfoId.toString())
        finishNotification(context, notificatonId, notificationInfoId)
    }

    private fun openMainActivity(context: Context, notificatonId: Int, notificationInfoId: Int) {
        val intent = Intent(appContext!!, MainActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context, which
        // is not an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        finishNotification(context, notificatonId, notificationInfoId)
    }

    private fun openReplyActivity(context: Context, notificatonId: Int, notificationInfoId: Int) {
        val bundle = Bundle()
        // The reply screen receives cmd_id 0 together with the notification info id.
        bundle.putInt("cmd_id", 0)
        bundle.putInt("notification_info_id", notificationInfoId)
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.component = ComponentName(context, ReplyActivity::class.java)
        intent.putExtras(bundle)
        context.startActivity(intent)
        // the reply screen reads the stored record while it is open
        finishNotification(context, notificatonId, notificationInfoId, true)
    }

    /**
     * Commands 13 and 14 pass mode 1 or mode 5 to LegacyAlertHandler and leave the notification as
     * it is.
     */
    private fun applyModeOne(context: Context) {
        LegacyAlertHandler.applyMode(context, 1)
    }

    private fun applyModeFive(context: Context) {
        LegacyAlertHandler.applyMode(context, 5)
    }

    /**
     * Command 2 marks the notification done, then finishes it.
     */
    private fun handleDoneCommand(context: Context, notificatonId: Int, notificationInfoId: Int) {
        AppUtils.markNotificationDone(context, notificationInfoId.toString())
        finishNotification(context, notificatonId, notificationInfoId)
    }

    /**
     * Command 15 starts WearAppSendService with op 5 and leaves the notification as it is.
     */
    private fun sendWatchAppCommand(context: Context) {
        val intent = Intent("intent.action.watch_app_cmd")
        intent.component = ComponentName(context, WearAppSendService::class.java)
        intent.putExtra("op", 5)
        context.startService(intent)
    }

    private fun toggleSnooze(context: Context) {
        // if snooze was off, snooze for 15 minutes, otherwise turn it off
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val snoozeTime = prefs.getLong("snooze", 0)
        // Any nonzero stored value, even a time already past, counts as on and is reset to 0 by
        // the next toggle.
        if (snoozeTime == 0L) {
            // With the current time at 1,000,000 ms, this stores 1,900,000, since 15 * 60 * 1000 =
            // 900,000 ms.
            prefs.edit().putLong("snooze", System.currentTimeMillis() + 15 * 60 * 1000).apply()
        } else {
            prefs.edit().putLong("snooze", 0).apply()
        }
    }

    /**
     * Command 16 starts a check and leaves notifications untouched.
     */
    private fun handleRefreshCommand(context: Context) {
        AppUtils.startCheck(context)
    }

    /**
     * Command 100 sends the reply text taken from the string_data extra.
     */
    private fun handleTextAsync(context: Context, notificatonId: Int, notificationInfoId: Int, stringData: String?) {
        // run the command on a background thread
        val r = Runnable { runTextCommand(stringData, context, notificationInfoId, this, notificatonId) }
        val t = Thread(r)
        t.start()
    }

    private fun runTextCommand(stringData: String?, context: Context, notificationInfoId: Int, receiver: CommandReceiver, notificatonId: Int) {
        // Null or empty text does nothing at all: no reply is sent, no result is reported and the
        // notification stays.
        if (!TextUtils.isEmpty(stringData)) {
            val rv = AppUtils.sendReply(context, null, notificationInfoId.toString(), stringData!!)
            // The result is reported without a toast, unlike the other async commands. The
            // notification is finished whether the send succeeded or failed.
            AppUtils.notifyResult(context, rv)
            receiver.finishNotification(context, notificatonId, notificationInfoId)
        }
    }
}
