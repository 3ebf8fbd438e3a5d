package com.pelvofen.mailapplib.service.mail

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ForegroundServiceStartNotAllowedException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Telephony
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.alerts.transfer.AlertBackupManager
import app.alerts.transfer.AppConfig
import app.alerts.transfer.AppUtils
import app.alerts.transfer.log.Logger
import app.alerts.transfer.provider.AlertContract
import app.common.battery.BatteryUtils
import com.pelvofen.mailapplib.androidnotification.WearAppSendService
import java.io.File

/**
 * BroadcastReceiver that listens for events such as boot, screen, network, alarms, etc.,
 * and forwards them to the mail service and the environment service.
 */
class MailAppServiceStarter : BroadcastReceiver() {
    companion object {
        @JvmStatic
        val launcher = ServiceLauncher()

        private val logTag = MailAppServiceStarter::class.java.name
        private var lastBatteryLevel = -1

        private fun refreshInBackground(context: Context) {
            try {
                AlertBackupManager.backup(context, 6)
                context.sendBroadcast(Intent(AppConfig.ACTION_IMPORT_UPGRADE_BACKUP))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun deleteDefaultProfile(context: Context) {
            val externalStorage =
                Environment.getExternalStorageDirectory().absolutePath +
                    "/" + AppConfig.exportFileName
            AlertBackupManager.importBackup(context, Uri.fromFile(File(externalStorage)))
            val file: File = File(externalStorage)
            val success = file.delete()
            Logger.debug(logTag, "Existing file deleted? $success")

            val resolver = context.contentResolver
            resolver.query(
                /* uri = */
                AlertContract.PROFILES_URI,
                /* projection = */
                null,
                /* selection = */
                "name=?",
                /* selectionArgs = */
                arrayOf("Default"),
                /* sortOrder = */
                null,
            ).use { cursor ->
                if (cursor != null && cursor.count == 2) {
                    cursor.moveToFirst()

                    val key = cursor.getInt(cursor.getColumnIndex("_id"))
                    var deleteCount: Int =
                        resolver.delete(
                            /* uri = */
                            AlertContract.PROFILES_URI,
                            /* selection = */
                            "_id=?",
                            /* selectionArgs = */
                            arrayOf(key.toString()),
                        )
                    if (deleteCount != 1) {
                        Log.e(logTag, "Delete failed: $key")
                    }

                    cursor.moveToNext()
                    val activeProfileId = cursor.getInt(cursor.getColumnIndex("_id"))
                    PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putInt("active_profile_id", activeProfileId).apply()
                }
            }
        }
    }

    /**
     * Starts the main mail service with the initial intent action.
     */
    private fun startAppServices(context: Context) {
        val intent =
            Intent(context, MailAppService::class.java).apply {
                action = AppConfig.ACTION_SHUTDOWN
            }
        launcher.startMailServiceInternal(context, intent)
    }

    /**
     * Launches the Wear sync foreground service.
     */
    private fun sendWearService(context: Context) {
        val serviceIntent =
            Intent(context, WearAppSendService::class.java).apply {
                action = AppConfig.ACTION_SHUTDOWN
            }
        ContextCompat.startForegroundService(context, serviceIntent)
    }

    /**
     * Starts a background thread to refresh backups.
     */
    private fun startRefreshThread(context: Context) {
        Thread {
            refreshInBackground(context)
        }.start()
    }

    @Synchronized
    private fun handleBatteryChanged(
        context: Context,
        intent: Intent,
    ) {
        try {
            val batLevel = BatteryUtils.getLevel(intent)
            if (batLevel != lastBatteryLevel) {
                lastBatteryLevel = batLevel
                val serviceIntent =
                    Intent().apply {
                        putExtra(AppConfig.EXTRA_BATTERY_LEVEL, batLevel)
                        action = AppConfig.ACTION_BATTERY_LEVEL
                        component = ComponentName(context, MailAppService::class.java)
                    }

                launcher.startMailServiceInternal(context, serviceIntent)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Restarts the mail service and ensures the environment service keeps running.
     */
    private fun restartEnvService(context: Context) {
        val serviceIntent =
            Intent().apply {
                action = Intent.ACTION_BOOT_COMPLETED
                component = ComponentName(context, MailAppService::class.java)
            }

        launcher.startMailServiceInternal(context, serviceIntent)
        launcher.startEnvServiceInternal(context)
    }

    @Suppress("deprecation")
    private fun onConnectivityChanged(context: Context) {
        Logger.debug(logTag, "Connectivity change")
        val connMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = connMgr.activeNetworkInfo
        if (ni == null) {
            Logger.info(logTag, "No network")
        } else if (!ni.isConnectedOrConnecting) {
            Logger.info(logTag, "Network not connected or connecting")
        } else {
            requestMailCheck(context)
            val networkType = describeNetworkType(ni.type)
            Logger.info(logTag, "Network gained: $networkType")
        }
    }

    /**
     * Convenience to open a notification activity for the given account.
     */
    private fun openNotificationActivity(
        context: Context,
        accountId: Int,
        packageName: String?,
    ) {
        try {
            val intent = AppUtils.buildNotificationIntent(context, accountId, packageName, -1, false)
            context.startActivity(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a mail check request to the mail service.
     */
    private fun requestMailCheck(context: Context) {
        val serviceIntent =
            Intent().apply {
                action = AppConfig.ACTION_CHECK_MAIL
                component = ComponentName(context, MailAppService::class.java)
            }
        launcher.startMailServiceInternal(context, serviceIntent)
    }

    /**
     * Ensure app services are running after environment events.
     */
    private fun handleEnvironmentStart(context: Context) {
        startEnvironment(context)
    }

    /**
     * Logs the device's power state and requests a mail check unless the device is idle.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("NewApi")
    private fun checkPowerSaving(context: Context) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isPowerSaving = pm.isDeviceIdleMode

        if (isPowerSaving) {
            Logger.warn(
                logTag,
                "Warning: Device in power saving mode - cpu and network access " +
                    "restrictions in force",
            )
        }

        if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
            Logger.warn(
                logTag,
                "Warning: App optimized: Device Settings -> Battery and " +
                    "Optimizations -> Menu -> Apps [Optimizing the app blocks email notifications " +
                    "unless the app is opened regularly]",
            )
        }

        if (!pm.isInteractive) {
            Logger.info(logTag, "Device not actively being used")
        }

        if (pm.isPowerSaveMode) {
            Logger.info(logTag, "Device saving power in the pre-doze mode stand-by")
        }

        if (!pm.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK)) {
            Logger.info(logTag, "Partial wakelocks not supported")
        }

        if (!isPowerSaving) {
            requestMailCheck(context)
        }
    }

    private fun forwardPlay(
        context: Context,
        intent: Intent,
    ) {
        val serviceIntent =
            Intent().apply {
                putExtras(intent.extras!!)
                action = AppConfig.ACTION_SMS_RECEIVED
                component = ComponentName(context, MailAppService::class.java)
            }

        launcher.startMailServiceInternal(context, serviceIntent)
    }

    /**
     * Sends the sync action to the mail service.
     */
    private fun sendSyncIntent(context: Context) {
        val serviceIntent =
            Intent().apply {
                action = AppConfig.ACTION_SYNC
                component = ComponentName(context, MailAppService::class.java)
            }

        launcher.startMailServiceInternal(context, serviceIntent)
    }

    private fun forwardRepeatNotification(
        context: Context,
        intent: Intent,
    ) {
        val serviceIntent =
            Intent().apply {
                putExtras(intent.extras!!)
                action = AppConfig.ACTION_REPEAT_NOTIFICATION
                component = ComponentName(context, MailAppService::class.java)
            }

        launcher.startMailServiceInternal(context, serviceIntent)
    }

    private fun forwardIntent(
        context: Context,
        intent: Intent,
    ) {
        intent.component = ComponentName(context, MailAppService::class.java)
        launcher.startMailServiceInternal(context, intent)
    }

    private fun onScreenOn(context: Context) {
        Logger.info(logTag, "Device screen turned ON")
        requestMailCheck(context)
    }

    private fun startEnvironment(context: Context) {
        val serviceIntent =
            Intent().apply {
                action = AppConfig.ACTION_START_ENVIRONMENT
                component = ComponentName(context, MailAppService::class.java)
            }

        launcher.startMailServiceInternal(context, serviceIntent)
        launcher.startEnvServiceInternal(context)
    }

    /**
     * Starts the environment service if it is enabled.
     */
    private fun ensureEnvService(context: Context) {
        launcher.startEnvServiceInternal(context)
    }

    private fun sendScheduledScan(context: Context) {
        Logger.info(logTag, "Scheduled scan")

        val serviceIntent =
            Intent().apply {
                action = AppConfig.ACTION_SCHEDULED_SCAN
                component = ComponentName(context, MailAppService::class.java)
            }

        launcher.startMailServiceInternal(context, serviceIntent)
    }

    /**
     * Starts the mail and Wear services and stops the environment service.
     */
    private fun startAllServices(context: Context) {
        startAppServices(context)
        launcher.shutdownEnvService(context)
        sendWearService(context)
    }

    private fun restartMailService(context: Context) {
        val serviceIntent =
            Intent().apply {
                action = AppConfig.ACTION_RESTART
                component = ComponentName(context, MailAppService::class.java)
            }

        launcher.startMailServiceInternal(context, serviceIntent)
    }

    private fun stopPlayback(context: Context) {
        val serviceIntent =
            Intent().apply {
                action = AppConfig.ACTION_STOP_PLAY
                component = ComponentName(context, MailAppService::class.java)
            }

        launcher.startMailServiceInternal(context, serviceIntent)
    }

    private fun stopPlayNotification(context: Context) {
        val serviceIntent =
            Intent().apply {
                action = AppConfig.ACTION_STOP_PLAY_NOTIFICATION
                component = ComponentName(context, MailAppService::class.java)
            }

        launcher.startMailServiceInternal(context, serviceIntent)
    }

    private fun runCleanupThread(context: Context) {
        Thread {
            deleteDefaultProfile(context)
        }.start()
    }

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        val action = intent.action
        if (action == null) {
            Log.w(logTag, "MailAppServiceStarter(): action null")
            return
        }

        if (action != Intent.ACTION_BATTERY_CHANGED) {
            Log.e(logTag, "onReceive: get action $action")
        }

        when {
            action == Intent.ACTION_BOOT_COMPLETED ||
                action == Intent.ACTION_REBOOT ||
                action == "android.intent.action.QUICKBOOT_POWERON" -> {
                Log.d(logTag, "MailAppServiceStarter(): INTENT_BOOT")
                restartEnvService(context)
            }
            action == Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Logger.info(logTag, "ACTION_PACKAGE_REPLACED: App update: Restarting mail service")
                restartMailService(context)
            }
            action == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                checkPowerSaving(context)
            }
            action == Intent.ACTION_SCREEN_ON -> {
                onScreenOn(context)
            }
            action == Intent.ACTION_BATTERY_CHANGED -> {
                Log.d(logTag, "MailAppServiceStarter(): INTENT_BATTERY_CHANGED")
                handleBatteryChanged(context, intent)
            }
            action == ConnectivityManager.CONNECTIVITY_ACTION -> {
                onConnectivityChanged(context)
            }
            action == AppConfig.ACTION_SMS_RECEIVED -> {
                Log.d(logTag, "MailAppServiceStarter(): INTENT_PLAY")
                forwardPlay(context, intent)
            }
            action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION -> {
                // handed on as the SMS action, with the sender and the text of all its parts
                val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
                forwardPlay(context, Intent().putExtra("number", parts[0].originatingAddress)
                    .putExtra("text", parts.joinToString("") { it.messageBody }))
            }
            action == AppConfig.ACTION_STOP_PLAY -> {
                Log.d(logTag, "MailAppServiceStarter(): INTENT_STOP_PLAY")
                stopPlayback(context)
            }
            action == AppConfig.ACTION_REPEAT_NOTIFICATION -> {
                Log.d(logTag, "MailAppServiceStarter(): INTENT_REPEAT_NOTIFICATION")
                forwardRepeatNotification(context, intent)
            }
            action == AppConfig.ACTION_STOP_PLAY_NOTIFICATION -> {
                Log.d(logTag, "MailAppServiceStarter(): INTENT_STOP_PLAY")
                stopPlayNotification(context)
            }
            action == AppConfig.ACTION_SHUTDOWN -> {
                startAllServices(context)
            }
            action == AppConfig.ACTION_STOP_ENVIRONMENT -> {
                launcher.shutdownEnvService(context)
            }
            action == AppConfig.ACTION_RESTART -> {
                restartMailService(context)
            }
            action == AppConfig.ACTION_CHECK_MAIL -> {
                requestMailCheck(context)
            }
            action == AppConfig.ACTION_ENVIRONMENT_ALARM -> {
                handleEnvironmentStart(context)
            }
            action == AppConfig.ACTION_SCHEDULED_SCAN -> {
                sendScheduledScan(context)
            }
            action == AppConfig.ACTION_START_ENVIRONMENT -> {
                startEnvironment(context)
            }
            action == AppConfig.ACTION_SYNC -> {
                sendSyncIntent(context)
            }
            action == AppConfig.ACTION_ENSURE_ENVIRONMENT -> {
                ensureEnvService(context)
            }
            action == AppConfig.ACTION_FORWARD -> {
                forwardIntent(context, intent)
            }
            action == AppConfig.ACTION_OPEN_NOTIFICATION_SETTINGS -> {
                val extras = intent.extras
                openNotificationActivity(
                    context,
                    extras!!.getInt("account_id"),
                    extras.getString("package"),
                )
            }
            action == AppConfig.ACTION_BACKUP_FOR_UPGRADE &&
                AppConfig.isFirstRun -> {
                startRefreshThread(context)
            }
            action == AppConfig.ACTION_IMPORT_UPGRADE_BACKUP &&
                !AppConfig.isFirstRun -> {
                runCleanupThread(context)
            }
            else -> {
                Log.w(logTag, "MailAppServiceStarter(): Unknown Intent Action: $action")
                restartEnvService(context)
            }
        }
    }

    @Suppress("deprecation")
    private fun describeNetworkType(networkType: Int): String =
        when (networkType) {
            ConnectivityManager.TYPE_MOBILE -> "TYPE_MOBILE"
            ConnectivityManager.TYPE_WIFI -> "TYPE_WIFI"
            ConnectivityManager.TYPE_WIMAX -> "TYPE_WIMAX"
            ConnectivityManager.TYPE_ETHERNET -> "TYPE_ETHERNET"
            ConnectivityManager.TYPE_BLUETOOTH -> "TYPE_BLUETOOTH"
            else -> "unknown"
        }

    class ServiceLauncher {
        private val tag: String get() = logTag

        /**
         * Determines whether alerts are disabled by preference.
         */
        private fun areAlertsDisabled(context: Context): Boolean {
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            return !settings.getBoolean("alerts_enabled", true)
        }

        /**
         * Determines whether the environment service is disabled by preference.
         */
        private fun isEnvServiceDisabled(context: Context): Boolean {
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            return !settings.getBoolean("enable_environment_service", true)
        }

        /**
         * Asks the environment service to stop itself.
         */
        fun shutdownEnvService(context: Context) {
            Log.e(tag, "Shutting down Env Service")
            val stopIntent =
                Intent(context, MailAppEnvService::class.java).apply {
                    action = AppConfig.ACTION_STOP_ENVIRONMENT
                }
            ContextCompat.startForegroundService(context, stopIntent)
        }

        /**
         * Starts the repeated-alarm environment service unless it or alerts are disabled.
         */
        fun startEnvServiceInternal(context: Context) {
            val intent =
                Intent(context, MailAppEnvService::class.java).apply {
                    action = tag
                }
            when {
                isEnvServiceDisabled(context) || areAlertsDisabled(context) -> return

                Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> {
                    Log.i(tag, "Starting env service")
                    try {
                        context.startService(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    Log.i(tag, "Starting env service")
                    try {
                        ContextCompat.startForegroundService(context, intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                else -> {
                    Log.i(tag, "Starting env service")
                    ContextCompat.startForegroundService(context, intent)
                }
            }
        }

        /**
         * Start or restart the main MailAppService (ForegroundService on O+).
         */
        fun startMailServiceInternal(
            context: Context,
            intent: Intent,
        ) {
            if (areAlertsDisabled(context) &&
                intent.action != AppConfig.ACTION_SHUTDOWN
            ) {
                Log.e(tag, "Alerts are not enabled")
                return
            }

            Log.i(tag, "Starting MailAppService")

            // ensure it's explicitly targeted at the mail service
            intent.component = ComponentName(
                context.packageName,
                MailAppService::class.java.name,
            )

            MailAppService.acquireLock(context, "account change")

            // Always use startForegroundService on Oreo+
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: ForegroundServiceStartNotAllowedException) {
                Log.e(tag, "Starting service in background not allowed for Android S+ versions!")
            }
        }
    }
}
