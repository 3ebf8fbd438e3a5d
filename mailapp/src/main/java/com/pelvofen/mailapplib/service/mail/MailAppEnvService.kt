package com.pelvofen.mailapplib.service.mail

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.preference.PreferenceManager
import app.alerts.transfer.AppConfig
import app.alerts.transfer.log.Logger
import app.alert.NotificationFactory

/**
 * Foreground service that keeps a repeating heartbeat alarm and forwards
 * environment broadcasts to [MailAppServiceStarter].
 */
class MailAppEnvService : Service() {
    private val starter: MailAppServiceStarter by lazy { MailAppServiceStarter() }

    /**
     * Builds the intent used by both scheduling and receiving the repeating alarm.
     */
    private fun buildSelfIntent(): Intent =
        Intent(AppConfig.ACTION_ENVIRONMENT_ALARM).apply {
            component = ComponentName(applicationContext, MailAppServiceStarter::class.java)
        }

    /**
     * Builds a new broadcast pending intent for the heartbeat alarm.
     */
    private fun buildAlarmPendingIntent(): PendingIntent =
        PendingIntent.getBroadcast(
            applicationContext,
            0,
            buildSelfIntent(),
            PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Registers the repeating alarm that keeps the environment service alive.
     */
    private fun scheduleHeartbeat() {
        val am = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = buildAlarmPendingIntent()

        try {
            am.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                pendingIntent,
            )
        } catch (e: SecurityException) {
            Logger.error(logTag, "Environment Service: OS/device defect: cannot set alarm: Security")
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            Logger.error(logTag, "Environment Service: OS/device defect: cannot set alarm: IllegalState")
            e.printStackTrace()
        }
    }

    /**
     * Posts the foreground notification required for Android 8.0+ services.
     */
    private fun startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, NotificationFactory.buildForegroundNotification(applicationContext))
        }
    }

    override fun onCreate() {
        startForegroundNotification()
        Logger.info(logTag, "Environmental service created")
        val settings = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        if (!settings.getBoolean("enable_environment_service", true)) {
            stopSelf()
            return
        }

        Logger.info(logTag, "setting heartbeat: 15 mins")
        scheduleHeartbeat()

        val filter = IntentFilter().apply {
            Logger.info(logTag, "monitoring battery events")
            addAction(Intent.ACTION_BATTERY_CHANGED)

            Logger.info(logTag, "monitoring network changes")
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)

            Logger.info(logTag, "monitoring doze updates")
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)

            Logger.info(logTag, "monitoring screen on and off updates")
            addAction(Intent.ACTION_SCREEN_OFF)
        }

        // register the starter receiver for these events
        applicationContext.registerReceiver(starter, filter)
    }

    override fun onDestroy() {
        // Not registered when onCreate stopped early for a disabled service.
        try {
            applicationContext.unregisterReceiver(starter)
        } catch (e: IllegalArgumentException) {
        }
        stopForeground(false)
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        if (intent?.action.orEmpty() == AppConfig.ACTION_STOP_ENVIRONMENT) {
            stopForeground(true)
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }

        // Keep the foreground notification posted on every start.
        startForegroundNotification()

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private val logTag: String? = MailAppEnvService::class.simpleName
    }
}
