package com.pelvofen.mailapplib.service.mail

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.alerts.transfer.AlertBackupManager
import app.alerts.transfer.AppConfig
import app.alerts.transfer.AppUtils
import app.alerts.transfer.BillingManager
import app.alerts.transfer.DrawableIds
import app.alerts.transfer.IconResolver
import app.alerts.transfer.LicenseManager
import app.alerts.transfer.StringIds
import app.alert.SoundPlayer
import app.alerts.transfer.alert.Notifier
import app.alert.BatteryMonitor
import app.alert.ConnectivityMonitor
import app.alerts.transfer.alert.DataScanner
import app.alert.NotificationFactory
import app.alert.SmsScanner
import e.d.a.scan.AccountManager
import app.alerts.transfer.provider.AlertContract
import app.alerts.transfer.log.Logger
import app.contacts.DozeTracker
import app.contacts.SnoozeChecker
import app.toq.ToqManager
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class MailAppService : Service() {

    private var accountManager: AccountManager? = null
    private var batteryMonitor: BatteryMonitor? = null
    private var player: SoundPlayer? = null
    private var repeatNotifier: Notifier? = null
    private var prefs: SharedPreferences? = null
    private var connectivityMonitor: ConnectivityMonitor? = null
    private var bindCount = 0
    private var startId = 0
    private var notification: Notification? = null
    private val accountListener = AccountListener()
    private val batteryListener = BatteryListener()
    private val playerListener = PlayerListener()
    private val connectivityListener: ConnectivityMonitor.ConnectivityListener = ConnectivityCallback()
    private val smsScanners = CopyOnWriteArrayList<SmsScanner>()
    private val licenseCallback = LicenseCallback()
    private fun onSystemBoot() {
        Log.i(TAG, "system boot -- resetting session")
        Log.i(TAG, "system boot -- resetting account manager")
        // Reset account session data
        accountManager!!.reset()
    }

    private fun purgeOldMessagesAsync() {
        // Runs off the main thread, because it scans the whole table and deletes rows one at a
        // time.
        val purgeThread = Thread { purgeOldMessages() }
        purgeThread.start()
    }


    /**
     * Purges messages older than 14 days, except those with spam status 4 or 8
     */
    @SuppressLint("Range")
    private fun purgeOldMessages() {
        val projection = arrayOf(
            "_id",
            "date",
            "spam_status"
        )
        val resolver = contentResolver
        resolver.query(AlertContract.MESSAGES_URI, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Keep messages with spam status 4 or 8
                val spamStatus = cursor.getInt(cursor.getColumnIndex("spam_status"))
                // Messages with spam status 4 or 8 are kept whatever their age.
                if (spamStatus == 4 || spamStatus == 8) {
                    continue
                }

                val alertId = cursor.getString(cursor.getColumnIndex("_id"))
                val date = cursor.getLong(cursor.getColumnIndex("date"))
                // 14 days is 1,209,600,000 ms.
                val oldItemThreshold = 14 * 24 * 60 * 60 * 1000L
                if (System.currentTimeMillis() - date > oldItemThreshold) {
                    // Delete the message
                    if (resolver.delete(AlertContract.MESSAGES_URI, "_id=?", arrayOf(alertId)) != 1) {
                        Log.e(TAG, "purge of item failed: $alertId")
                    }
                }
            }
        }
    }


    /**
     * Convenience method for setting a notification in foreground service
     */
    private fun startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notification == null) {
                notification = NotificationFactory.buildForegroundNotification(applicationContext)
            }
            startForeground(1, notification)
        }
        Log.d("", "")
    }

    private val isAppSupported: Boolean
        get() {
            val supported = isSupported
            if (!supported) {
                Logger.warn(TAG, "App too old for android version please upgrade  from GooglePlay")
            }
            return supported
        }

    /**
     * Synchronized because both onCreate and onStartCommand evaluate it, and each evaluation can
     * consume from the tracker. Outside the trial, or when the feature is locked, this always
     * passes.
     */
    @get:Synchronized
    private val isGasTankFull: Boolean
        get() {
            val manager = BillingManager(applicationContext)
            val tracker = DozeTracker(applicationContext)
            if (!AppConfig.isTrialActive || manager.isFeatureLocked) {
                return true
            }
            // The trial starts with a full tank, which the weekly charges below empty.
            val settings = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            if (!settings.contains("doze_amount")) {
                settings.edit().putInt("doze_amount", 100).apply()
            }
            // When the doze is stale, the charge is 20 with zero or one account and 30 with more.
            val added = 20
            val removed = 30
            if (tracker.isDozeStale) {
                if (AlertContract.AccountCounter.count(applicationContext) <= 1) {
                    tracker.consumeDoze(added)
                } else {
                    tracker.consumeDoze(removed)
                }
            }
            if (tracker.shouldWarnUser()) {
                tracker.showDozeWarning()
            }
            // Only an amount of zero or less stops the service.
            if (tracker.dozeAmount <= 0) {
                Logger.info(TAG, "App gas tank is empty")
                return false
            }
            return true
        }

    private fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(applicationContext)
        // The user-chosen icon, defaulting to the launcher icon.
        val iconId = PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt("not_icon_id", DrawableIds.ic_launcher)
        builder.setSmallIcon(IconResolver.iconRes(iconId))
        builder.setContentTitle(applicationContext.resources.getString(StringIds.app_name))
        builder.setContentText(applicationContext.resources.getString(StringIds.notification_ongoing))
        builder.setWhen(System.currentTimeMillis())
        val startIntent = Intent(applicationContext, MailAppServiceStarter::class.java)
        startIntent.component = ComponentName(applicationContext, MailAppServiceStarter::class.java)
        startIntent.action = AppConfig.ACTION_STOP_PLAY
        // Tapping sends the action that onStartCommand handles by shutting down the player.
        builder.setContentIntent(PendingIntent.getBroadcast(applicationContext, 0, startIntent, 0))
        return builder.build()
    }

    private fun handleRepeatSound(extras: Bundle?) {
        Log.i(TAG, "Handling repeating sound")
        if (extras == null) {
            return
        }
        val repeatThread = Thread { runRepeatSound(extras) }
        repeatThread.start()
    }

    private fun runRepeatSound(extras: Bundle) {
        repeatNotifier!!.repeatNotification(extras)
    }

    private fun handleSms(from: String?, body: String?) {
        val scanThread = Thread { runSmsScan(from, body) }
        scanThread.start()
    }

    private fun runSmsScan(from: String?, body: String?) {
        Logger.debug(TAG, "New SMS: Starting thread")
        // A new scanner for each SMS, listed while it runs, so the shutdown check sees every one.
        val smsScanner = SmsScanner()
        smsScanners.add(smsScanner)
        smsScanner.scan(applicationContext, from, body)
        smsScanners.remove(smsScanner)
        Logger.debug(TAG, "New SMS: Thread complete")
    }

    private fun shutdownPlayer() {
        Log.i(TAG, "Shutting down player")
        // Errors here are logged, so the rest of onStartCommand still runs.
        try {
            if (player!!.canStop(false) && !player!!.isSoundPlaying()) {
                player!!.stopSound()
            }
            if (repeatNotifier!!.hasRepeats()) {
                repeatNotifier!!.clearRepeats()
            }
            // Asks the handler to stop the service if nothing else is busy.
            handler.sendEmptyMessage(16)
        } catch (e: Exception) {
            Logger.error(TAG, "Error stopping play: " + e.message)
        }
    }

    private fun shutdownService() {
        Log.i(TAG, "Shutting down service")
        if (repeatNotifier!!.hasRepeats()) {
            repeatNotifier!!.clearRepeats()
        }
        handler.sendEmptyMessage(16)
    }

    // --------------------------------------------------------------------------------------------+
    // Business Logic

    private fun shouldPurge(): Boolean {
        try {
            // Keep track of time since last purge
            // if one day has elapsed, purge old messages
            val lastPurgeTime = prefs!!.getLong("purge_time", 0)
            // The first call only records the time, so the first purge comes one day after the
            // first start.
            if (lastPurgeTime == 0L) {
                prefs!!.edit().putLong("purge_time", System.currentTimeMillis()).apply()
                // Don't purge on first-run
                return false
            }
            // 24 h is 86,400,000 ms. The timestamp is written before the purge runs, so a purge
            // that fails still waits another day.
            if (System.currentTimeMillis() - lastPurgeTime > 24 * 60 * 60 * 1000L) {
                prefs!!.edit().putLong("purge_time", System.currentTimeMillis()).apply()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    // --------------------------------------------------------------------------------------------+
    // Event Listeners
    override fun onBind(intent: Intent): IBinder? {
        // Before the player exists, binds return null and are not counted in bindCount.
        try {
            if (player != null) {
                bindCount++
                return player!!.binder
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onCreate() {
        // Done before the gas-tank check, so the service is in the foreground even on the path
        // that stops at once.
        startForegroundCompat()
        Log.i(TAG, "onCreate")
        // Exit early if tank is empty
        if (!isGasTankFull) {
            stopSelf()
            return
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        LicenseManager.init(applicationContext)
        connectivityMonitor = ConnectivityMonitor(applicationContext)
        connectivityMonitor!!.addListener(connectivityListener)
        handler.setService(this)
        super.onCreate()
        if (AppConfig.isFirstRun && AppConfig.isDebug && AppUtils.isPackageInstalled(applicationContext, AppConfig.pkg)) {
            stopSelf()
            return
        }

        val am = AccountManager(applicationContext, accountListener)
        am.open()
        accountManager = am
        val monitor = BatteryMonitor(applicationContext, batteryListener)
        monitor.start(applicationContext)
        batteryMonitor = monitor
        val p = SoundPlayer.getInstance(applicationContext)
        p.setListener(playerListener)
        // The player is stored and gets its listener either way, but it is started only with
        // READ_PHONE_STATE granted.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            p.start()
        }
        player = p
        repeatNotifier = Notifier.getInstance(applicationContext)

        // Only try to connect if the current accessory type is 0
        val lastType = prefs?.getInt("current_accessory", -1)
        if (lastType == 0) {
            val manager = ToqManager.getInstance(applicationContext)
            manager.ensureConnected()
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy startId: $startId")
        // Pending shutdown checks are dropped first, so none runs against a half torn-down
        // service. The handler is static, so this also clears messages posted for this service by
        // its listeners.
        handler.removeMessages(16)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        if (connectivityMonitor != null) {
            connectivityMonitor!!.stop()
        }
        batteryMonitor?.stop(applicationContext)
        player?.apply {
            shutdown()
            close()
        }
        accountManager?.shutdown()
        DataScanner.stop()
        stopForeground(true)
        // Cleared last, so any stray message 16 after this finds no service.
        handler.setService(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On O and later the notification is built once and reused on every start.
        startForegroundCompat()
        this.startId = startId
        Log.i(TAG, "onStartCommand action: " + intent?.action + " startId " + startId)

        // Immediately stop the service for this action
        if ((intent != null) && (intent.action != null && intent.action == AppConfig.ACTION_SHUTDOWN)) {
            // NOTE: cancel pending scans because this service will stop
            // and they will be interrupted
            accountManager?.cancelScans()
            // Scans are cancelled before stopping, so they are not cut off partway through.
            accountManager?.cancelPendingScans()
            stopForeground(true)
            stopSelf()
            releaseLock(applicationContext, "shutdown")
            return super.onStartCommand(intent, flags, startId)
        }

        // Exit early is tank is empty
        if (!isGasTankFull) {
            stopSelf()
            releaseLock(applicationContext, "gas tank")
            return START_NOT_STICKY
        }
        try {
            if (!AppConfig.isFirstRun && AppConfig.isServiceLicensed) {
                val checker: LicenseChecker? = LicenseManager.getChecker()
                // While the check is pending, the start ends without scanning. The finally block
                // still releases the wake lock.
                if (checker != null && !checker.isLicensed) {
                    checker.checkAccess(licenseCallback)
                    return START_NOT_STICKY
                }
            }
            if (shouldPurge()) {
                Logger.info(TAG, "Purging old data")
                purgeOldMessagesAsync()
            }
            if (AlertBackupManager.isAutoBackupEnabled(applicationContext) && AlertBackupManager.isBackupDue(
                    applicationContext
                )
            ) {
                Logger.info(TAG, "Doing an automatic back-up of settings")
                AlertBackupManager.runAutoBackup(applicationContext)
            }
            AppUtils.syncDefaults(applicationContext)
            // A sticky service restarted by the system gets a null intent. That gives a null
            // action, which leads to a full scan below.
            val action = (if (intent != null) intent.action else null)?.apply {
                Logger.debug(TAG, "Start with action: $this")
            }
            if (SnoozeChecker.isSnoozed(applicationContext)) {
                Logger.info(TAG, "The background service has been snoozed")
                return START_NOT_STICKY
            }
            if (AppConfig.isFirstRun && AppConfig.isDebug) {
                if (AppUtils.isPackageInstalled(applicationContext, AppConfig.pkg)) {
                    stopSelf()
                    Logger.warn(TAG, "** ABORTING LITE VERSION -- PAID VERSION HAS BEEN INSTALLED **")
                    return START_NOT_STICKY
                }
            }
            if (!isAppSupported) {
                return START_NOT_STICKY
            }

            var startScan = false

            // Reopen the account manager if it is closed
            if (!accountManager!!.isOpen) {
                Logger.warn(TAG, "Trial session extended : Account manager opening")
                accountManager!!.open()
            }

            // Refresh account manager
            accountManager!!.refresh()

            // Determine if we should scan
            var isDelayed = false
            Log.i(TAG, "action = $action")
            // On boot the account session is reset before scanning.
            if (action != null && action == Intent.ACTION_BOOT_COMPLETED) {
                onSystemBoot()
                startScan = true
            }
            if (action != null) {
                if (action == AppConfig.ACTION_BATTERY_LEVEL) {
                    val level = intent!!.getIntExtra(AppConfig.EXTRA_BATTERY_LEVEL, -1)
                    // -1 means the level extra is missing, and the event is ignored.
                    if (level != -1) {
                        batteryMonitor!!.onBatteryLevel(level)
                    }
                    Log.i(TAG, "Battery event handled")
                } else if (action == AppConfig.ACTION_STOP_PLAY) {
                    shutdownPlayer()
                } else if (action == AppConfig.ACTION_REPEAT_NOTIFICATION) {
                    handleRepeatSound(intent!!.extras)
                } else if (action == AppConfig.ACTION_STOP_PLAY_NOTIFICATION) {
                    shutdownService()
                } else if (action == AppConfig.ACTION_SMS_RECEIVED) {
                    handleSms(intent!!.getStringExtra("number"), intent.getStringExtra("text"))
                } else if (action == AppConfig.ACTION_SYNC) {
                    Log.i(TAG, "Forcing a sync")
                    // Cancel other scans and pending scans
                    Log.i(TAG, "Cancelling existing scans")
                    accountManager!!.cancelScans()
                    accountManager!!.cancelPendingScans()
                    // A forced sync cancels the current scans, then starts a delayed one.
                    isDelayed = true
                    startScan = true
                } else if (action == AppConfig.ACTION_REFRESH) {
                    Log.d(TAG, "Refreshing data without scanning")
                } else {
                    // The diag action refreshes every account, then scans like any unknown action.
                    if (action == AppConfig.ACTION_DIAG) {
                        accountManager!!.refreshAll()
                    }
                    startScan = true
                }
            } else {
                startScan = true
            }
            // Account scans need at least one account. Battery and data scans run either way.
            if (startScan && AlertContract.AccountCounter.count(applicationContext) > 0) {
                Log.i(TAG, "Starting account scans")
                batteryMonitor!!.scan(applicationContext)
                DataScanner.start(applicationContext)
                accountManager!!.startScan(isDelayed)
            } else {
                batteryMonitor!!.scan(applicationContext)
                DataScanner.start(applicationContext)
            }
        } finally {
            // Runs on every exit from the try, including the early returns and exceptions, so each
            // start that gets this far releases one reference.
            Log.i(TAG, "releasing wakelock")
            releaseLock(applicationContext, "onStartCommand()")
        }
        // Sticky only when the whole start path ran. The early exits above return not sticky.
        return START_STICKY
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Returning false means onRebind is not called when clients bind again.
        bindCount--
        return false
    }

    private inner class AccountListener : AccountManager.Listener {
        override fun onAccountEvent(type: Int) {
            handler.sendEmptyMessage(16)
        }
    }

    private inner class BatteryListener : BatteryMonitor.Listener {
        override fun onBatteryEvent() {
            handler.sendEmptyMessage(16)
        }
    }

    private inner class PlayerListener : SoundPlayer.Listener {
        override fun onPlayerState(isPlaying: Boolean) {
            // Playing a sound can start the foreground state. A stop in play makes the handler
            // check whether the service can shut down.
            if (isPlaying) {
                // Raise the notification to foreground level if the service is playing a sound
                if (!prefs!!.getBoolean("show_system_tray_notifications", true)) {
                    // On O and later the service is already in the foreground with id 1, so only
                    // older versions raise it here, with id 33.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        startForeground(33, buildNotification())
                    }
                }
            } else {
                // Start the shutdown sequence which is held until the last binder is closed
                // ServiceHandler can only stop the service if the player is inactive
                handler.sendEmptyMessage(16)
            }
        }
    }

    private inner class LicenseCallback : LicenseCheckerCallback {
        override fun allow(code: Int, extra: Int, detail: String) {}
        override fun applicationError(code: Int) {
            Logger.warn(TAG, "app error")
        }

        override fun dontAllow(code: Int, extra: Int, detail: String) {
            Logger.warn(TAG, "not allowed: stopping")
            stopSelf()
        }
    }

    private class ConnectivityCallback : ConnectivityMonitor.ConnectivityListener {
        override fun onConnected() {}
        override fun onDisconnected() {}
    }

    /**
     * Handler shared by every instance of the service. It holds the service only weakly, so a
     * message 16 that arrives after onDestroy finds no service and does nothing. The companion
     * must first be touched on a thread that has a Looper, or myLooper()!! throws.
     */
    private class ServiceHandler : Handler(Looper.myLooper()!!) {
        private var serviceRef: WeakReference<MailAppService>? = null
        private val isShutdownAllowed: Boolean
            get() {
                // This null check must stay first, because every later check dereferences the
                // service.
                if (serviceRef!!.get() == null) {
                    Log.i(TAG, "service null -- stray signal")
                    return false
                }
                // Any one busy source blocks the stop. The next message 16, sent when that source
                // goes idle, tries again.
                if (serviceRef!!.get()!!.bindCount > 0) {
                    Log.i(TAG, "Cannot shutdown -- service bound")
                    return false
                }
                if (serviceRef!!.get()!!.player!!.isPlaying()) {
                    Log.i(TAG, "Cannot shutdown -- player active")
                    return false
                }
                if (serviceRef!!.get()!!.repeatNotifier!!.hasRepeatsSafe()) {
                    Log.i(TAG, "Cannot shutdown -- repeat notifications active")
                    return false
                }
                if (serviceRef!!.get()!!.accountManager!!.isScanning()) {
                    Log.i(TAG, "Cannot shutdown -- account scan")
                    return false
                }
                if (serviceRef!!.get()!!.batteryMonitor!!.isScanning) {
                    Log.i(TAG, "Cannot shutdown -- battery scan")
                    return false
                }
                if (serviceRef!!.get()!!.smsScanners.any { it.isScanning() }) {
                    Log.i(TAG, "Cannot shutdown -- sms scan")
                    return false
                }
                if (DataScanner.isScanning()) {
                    Log.i(TAG, "Cannot shutdown -- data scan")
                    return false
                }
                if (serviceRef!!.get()!!.repeatNotifier!!.hasRepeats()) {
                    Log.i(TAG, "Cannot shutdown -- data scan")
                    return false
                }
                Log.i(TAG, "Scan complete")
                return true
            }

        private fun shutdownIfIdle() {
            if (isShutdownAllowed) {
                serviceRef!!.get()!!.stopForeground(true)
                serviceRef!!.get()!!.stopSelf()
            }
        }

        fun setService(service: MailAppService?) {
            serviceRef = WeakReference<MailAppService>(service)
        }

        override fun handleMessage(msg: Message) {
            if (msg.what == 16) {
                shutdownIfIdle()
            } else {
                Log.i(TAG, "bad message: $msg")
            }
            super.handleMessage(msg)
        }
    }

    companion object {

        private val TAG = MailAppService::class.java.name

        /**
         * Static, so setService() in onCreate and setService(null) in onDestroy decide which
         * instance message 16 acts on.
         */
        private val handler = ServiceHandler()

        // Reference count of acquired wake locks
        private var wakeLockCount = 0
        private var wakeLock: PowerManager.WakeLock? = null

        /**
         * One partial wake lock, created lazily and reference counted. Each acquireLock() needs
         * exactly one releaseLock(). The tag gets the uptime only when the lock is first created.
         */
        @Synchronized
        private fun obtainLock(context: Context): PowerManager.WakeLock? {
            if (wakeLock == null) {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:" + SystemClock.elapsedRealtime())
                wakeLock?.apply {
                    setReferenceCounted(true)
                }
            }
            return wakeLock
        }

        /**
         * Release the wake lock so the service is allowed to sleep
         *
         * @param context Application context
         */
        @Synchronized
        private fun releaseLock(context: Context, id: String) {
            // release() runs only while the lock is held, so a release after the 30 minute timeout
            // does nothing instead of throwing. wakeLockCount is used only for logging.
            try {
                if (obtainLock(context)!!.isHeld) {
                    obtainLock(context)!!.release()
                    wakeLockCount--
                }
                Log.i(TAG, "releaseWakeLock(): id = $id, count = $wakeLockCount")
            } catch (e: Exception) {
                Log.w(TAG, "Caught exception releasing wakelock: " + wakeLockCount + ", " + e.message)
            }
        }

        /**
         * Check if the app supports this Android version
         */
        private val isSupported: Boolean
            get() = AppUtils.Compatibility.isSupported()

        /**
         * Grab a wake lock to keep the thread running
         *
         * @param context Application context
         */
        @Synchronized
        fun acquireLock(context: Context, id: String) {
            // 1800000 ms is 30 minutes, so a missed release holds the CPU awake for at most that
            // long.
            obtainLock(context)!!.acquire(1800000L)
            wakeLockCount++
            Log.i(TAG, "acquireWakeLock(): id = $id, count = $wakeLockCount")
        }
    }
}
