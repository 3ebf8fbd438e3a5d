/*
 * Turns one stored email alert into what the user sees and hears. showNotification first runs the
 * spam rules, then stops if alerts are disabled, snoozed or under do-not-disturb. Otherwise it
 * drives sound or speech, the status bar notification, a popup, accessory and watch senders, an
 * optional SMS copy, repeat scheduling, an auto reply, subject-prefix forwarding and history. The
 * instance is a process-wide singleton, and the companion also holds the spam filter and the
 * repeat list, so all callers share one set of repeat records and one exact alarm. When that alarm
 * fires, repeatNotification reloads the alert, shows it again with repeat set and reschedules for
 * the next due record.
 */
package app.alerts.transfer.alert

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Log
import androidx.preference.PreferenceManager
import app.alert.SoundPlayer
import app.alerts.transfer.AppConfig
import app.alerts.transfer.AppUtils
import app.alerts.transfer.BillingManager
import app.alerts.transfer.StringIds
import app.alerts.transfer.RepeatNotification
import app.contacts.ContactUtils
import app.contacts.SmsForwarder
import app.contacts.SnoozeChecker
import app.alerts.transfer.contacts.SpamFilter
import app.alerts.transfer.provider.AlertContract
import app.alerts.transfer.log.Logger
import app.alerts.transfer.mail.MailAccount
import app.common.crypto.StringCipher
import com.pelvofen.mailapplib.androidnotification.AlertSender
import com.pelvofen.mailapplib.androidnotification.EmailNotification
import com.pelvofen.mailapplib.androidnotification.NotificationIds
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import org.jsoup.Jsoup
import java.io.IOException
import java.util.LinkedList
import java.util.Locale
import kotlin.math.abs

/**
 * Built only through getInstance, because the constructor is private. The context given on the
 * first call is kept for the life of the process.
 */
class Notifier private constructor(context: Context) {

    /**
     * elapsedRealtime in milliseconds of the last status bar notification, compared against by
     * soundRecentlyPlayed. It starts at 0.
     */
    private var lastSoundTime = 0L
    /**
     * The mail message of the email being processed, set through setMessage. Only countAttachments
     * reads it, and it does so with !!, so it must be set before showNotification reaches the
     * attachment rule in checkSpam.
     */
    private var message: Message? = null
    private val mContext: Context = context

    private val mPrefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(mContext)
    }

    private val mSoundVibrateManager: SoundPlayer by lazy {
        SoundPlayer.getInstance(mContext)
    }

    /**
     * spamFilter lives in the companion, so it is built at most once per process, and only if the
     * spam filter feature is on when the first instance is constructed.
     */
    init {
        if (AppConfig.isSpamFilterEnabled && spamFilter == null) {
            spamFilter = SpamFilter(mContext)
        }
    }

    /**
     * Removes only the record and does not touch the alarm; repeatNotification reschedules in its
     * finally block after calling this.
     */
    private fun removeRepeat(repeatInfo: RepeatNotification) {
        repeatList.remove(repeatInfo)
    }

    /**
     * Request code 0 and the action are what identify this PendingIntent; extras are not compared,
     * so each call replaces the one pending repeat alarm instead of adding another, and
     * FLAG_UPDATE_CURRENT puts this call's extras into it. nextTime must be in the elapsedRealtime
     * time base to match ELAPSED_REALTIME_WAKEUP.
     */
    private fun scheduleRepeatAlarm(nextTime: Long, args: Bundle) {
        val intent = Intent(mContext, MailAppServiceStarter::class.java)
        intent.putExtras(args)
        intent.action = AppConfig.ACTION_REPEAT_NOTIFICATION
        val alarmManager =
            mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = PendingIntent.getBroadcast(
            mContext,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setExact asks for delivery at nextTime itself rather than inside a batching window; a
        // time already in the past makes the alarm fire at once.
        alarmManager.setExact(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            nextTime, pending
        )
    }

    /**
     * True within 2000 ms of the last status bar notification. For example, last at 10 000 and now
     * 11 500 gives 1500, so showNotification first sleeps 2 s.
     */
    private fun soundRecentlyPlayed(): Boolean {
        val currTime = SystemClock.elapsedRealtime()
        return currTime - lastSoundTime <= 2000
    }

    /**
     * Reads the alert settings row for n.alertId and hands it to showAlert with n.id as the
     * message id. repeat is true, so showNotification neither schedules another repeat nor auto
     * responds. If no row is found, nothing is shown.
     */
    private fun resendNotification(n: RepeatNotification) {
        val values = ContentValues()
        val projection: Array<String>? = null
        val selection = "_id=?"
        val selectionArgs =
            arrayOf(n.alertId.toString())
        val sortOrder: String? = null
        val cr = mContext.contentResolver
        val c = cr.query(
            AlertContract.ALERTS_URI, projection, selection,
            selectionArgs, sortOrder
        )
        c.use {
            if (it != null && it.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(it, values)
                showAlert("", values, n.id, n.mPackageName, true)
            }
        }
    }

    /**
     * values is the alert settings row, and the message fields come from a second lookup in
     * MESSAGES_URI by notificationInfoId. Every encrypted field is decrypted with CIPHER_KEY; if
     * decryption throws, the stack trace is printed and the stored text is used as it is.
     */
    private fun showAlert(
        tag: String?, values: ContentValues,
        notificationInfoId: Int, packageName: String?, repeat: Boolean
    ) {
        // Shows nothing when no alert row has this id, because loadAlertValues returns null in that
        // case.
        val alertValues = loadAlertValues(notificationInfoId) ?: return
        val key = CIPHER_KEY

        // The sender shown to the user is read from column data2.
        var from = alertValues.getAsString("data2")
        try {
            from = StringCipher.decrypt(mContext, key, from)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        var subject = alertValues.getAsString("data4")
        try {
            subject = StringCipher.decrypt(mContext, key, subject)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // TextUtils.isEmpty is also true for null, so a missing subject gets the placeholder as
        // well.
        if (TextUtils.isEmpty(subject)) {
            subject = "(No Subject)"
        }
        val replyTo = alertValues.getAsString("replyTo")
        val accountId = alertValues.getAsInteger("accountId")
        var body = alertValues.getAsString("data3")
        try {
            body = StringCipher.decrypt(mContext, key, body)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The accessory text, stored by AlertManager under accessoryBody.
        var accessoryMessageNoSubject = alertValues.getAsString("accessoryBody")
        try {
            accessoryMessageNoSubject = StringCipher.decrypt(mContext, key, accessoryMessageNoSubject)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        val type = alertValues.getAsInteger("type")
        val msgId = alertValues.getAsString("msgId")
        val folder = alertValues.getAsString("folder")
        // alertName comes from the alert settings row, not from the message row.
        val alertName = values.getAsString("name")

        // Passes a null account and a null uid; with repeat true, the auto response branch that
        // would need the account is skipped.
        showNotification(
            tag,
            alertName,
            values,
            notificationInfoId,
            type,
            from,
            replyTo,
            subject,
            body,
            accessoryMessageNoSubject,
            accountId,
            folder,
            msgId,
            packageName,
            null,
            repeat,
            null
        )
    }

    /**
     * Only records the decision, with the given probability, and bumps the auto-detected counter.
     * The actual move and the spam-filtered counter happen at the end of checkSpam.
     */
    private fun moveToSpam(alertId: Int, probability: Double, reasonCode: Int) {
        Logger.info(TAG, "Moving to SPAM: $reasonCode")
        AlertContract.SpamLog.log(mContext, alertId.toString(), 1, probability, reasonCode)
        val key = "stat_auto_detected"
        val num = mPrefs.getInt(key, 0)
        mPrefs.edit().putInt(key, num + 1).apply()
    }

    /**
     * Stores the wall-clock send time that hasRecentAutoResponse later reads to throttle replies
     * to one per alert and subject per day.
     */
    private fun logAutoResponse(alertId: String, subject: String) {
        val cr = mContext.contentResolver
        val values = ContentValues()
        values.put("alert_id", alertId)
        values.put("subject", subject)
        values.put("response_date", System.currentTimeMillis())
        val result = cr.insert(AlertContract.RESPONSE_URI, values)
        if (result == null) {
            Log.e(TAG, "insert failed" + values)
        }
    }

    /**
     * Writes a spam log entry with code 4 and bumps stat_blacklisted. checkSpam then writes a
     * second entry with code 3 for the same alert.
     */
    private fun notifyBlacklisted(alertId: Int) {
        Logger.info(TAG, "Email blacklisted by user")
        AlertContract.SpamLog.logBlacklisted(mContext, alertId.toString(), 4)
        val key = "stat_blacklisted"
        val num = mPrefs.getInt(key, 0)
        mPrefs.edit().putInt(key, num + 1).apply()
    }

    /**
     * Same as moveToSpam, but with probability fixed at 1.0; reasonCode is the nonzero code
     * returned by matchSpamPhrase.
     */
    private fun moveToSpamByPhrase(alertId: Int, reasonCode: Int) {
        Logger.info(TAG, "Moving to SPAM: $reasonCode")
        AlertContract.SpamLog.log(mContext, alertId.toString(), 1, 1.0, reasonCode)
        val key = "stat_auto_detected"
        val num = mPrefs.getInt(key, 0)
        mPrefs.edit().putInt(key, num + 1).apply()
    }

    /**
     * Builds the text fed to the spam rules: a From line, a Subject line, a blank line, then the
     * body. showNotification passes the sender as replyTo and the body as the accessory text.
     */
    private fun buildPlainText(sender: String, subject: String, body: String?): String {
        val builder = StringBuilder()
        builder.append("From: ")
        builder.append(sender)
        builder.append("\n")
        builder.append("Subject: ")
        builder.append(subject)
        builder.append("\n")
        builder.append("\n")
        builder.append(body)
        return builder.toString()
    }

    /**
     * Returns true when the reply went out. Given an account, it hands the reply to
     * prepareAutoResponse, records history and always returns true. Without one, it loads the
     * account row for accountId, decrypts its credentials and sends over SMTP. A missing row, a
     * send error or any other exception during the lookup makes it return false.
     */
    @SuppressLint("Range")
    private fun autoRespond(
        alertName: String,
        accountId: Int,
        sender: String,
        subject: String,
        body: String,
        type: Int,
        account: MailAccount?
    ): Boolean {
        var success = true
        if (account != null) {
            AppUtils.prepareAutoResponse(account, sender, subject, body)

            // Update history
            val profileId = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getInt("active_profile_id", 1)
            val profileName = AlertContract.Profiles.getProfileName(mContext, profileId.toString())
            AppUtils.recordHistory(mContext, profileName, alertName, sender, subject, 128, 0, type)
        } else {
            try {
                val projection: Array<String>? = null
                val selection = "_id=?"
                val selectionArgs = arrayOf(accountId.toString())
                val sortOrder: String? = null
                val cr = mContext.contentResolver
                val cursor = cr.query(
                    AlertContract.ACCOUNTS_URI, projection, selection,
                    selectionArgs, sortOrder
                )
                // use closes the cursor even when the body throws. A null cursor or an empty
                // result means no account, so no reply is sent.
                cursor.use { c ->
                    if (c == null || !c.moveToFirst()) {
                        success = false
                    } else {
                        // Decrypt data
                        val key = CIPHER_KEY
                        // getColumnIndex returns -1 for a column that does not exist, and the read
                        // then throws; the outer catch turns that into a false result.
                        val smtpHost = c.getString(c.getColumnIndex("smtp_host"))
                        val smtpPort = c.getString(c.getColumnIndex("smtp_port"))
                        val tls = c.getInt(c.getColumnIndex("use_tls")) == 1
                        val userName = StringCipher.decrypt(
                            mContext.applicationContext, key,
                            c.getString(c.getColumnIndex("userName"))
                        )
                        var password = c.getString(c.getColumnIndex("password"))
                        // Only a non-empty stored password is decrypted, so an empty one is sent
                        // as empty.
                        if (!TextUtils.isEmpty(password)) {
                            password = StringCipher.decrypt(mContext.applicationContext, key, password)
                        }
                        val emailAddress = StringCipher.decrypt(
                            mContext.applicationContext, key,
                            c.getString(c.getColumnIndex("emailAddress"))
                        )
                        // The send has its own try, so a failure sets success to false and skips
                        // the history entry without leaving the cursor block early.
                        try {
                            val accountType = c.getInt(c.getColumnIndex("type"))
                            AppUtils.sendSmtpReply(
                                mContext, accountType,
                                smtpHost, smtpPort, tls, userName, password, emailAddress, sender,
                                subject, body
                            )
                        } catch (ex: Exception) {
                            success = false
                            ex.printStackTrace()
                            Logger.error(TAG, "Cannot auto respond: " + ex.message)
                        }

                        // Update history
                        if (success) {
                            try {
                                val profileId = PreferenceManager.getDefaultSharedPreferences(mContext)
                                    .getInt("active_profile_id", 1)
                                val profileName = AlertContract.Profiles.getProfileName(
                                    mContext, profileId.toString()
                                )
                                AppUtils.recordHistory(
                                    mContext, profileName, alertName, sender, subject, 128, 0, -1
                                )
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                Logger.error(TAG, "Cannot auto respond: " + ex.message)
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                success = false
                ex.printStackTrace()
            }
        }
        return success
    }

    /**
     * Blocks the calling thread for the delay preference, in milliseconds, before the accessory
     * sends; 0 or a negative value skips the wait. An interrupt is logged and the code carries on.
     */
    private fun sleepDelay() {
        val key = "delay"
        val delay = mPrefs.getInt(key, 0).toLong()
        if (delay > 0) {
            try {
                Thread.sleep(delay)
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * count is the number of resends left, Int.MAX_VALUE for unlimited. nextRepeat subtracts
     * elapsedRealtime differences from interval, so interval is in milliseconds.
     */
    private fun scheduleRepeat(
        alertId: Int,
        notificationId: Int,
        packageName: String?,
        count: Int,
        interval: Int
    ) {
        val repeatData = RepeatNotification()
        repeatData.id = notificationId
        repeatData.alertId = alertId
        repeatData.remaining = count
        repeatData.interval = interval
        repeatData.mPackageName = packageName
        repeatData.lastTime = SystemClock.elapsedRealtime()
        addRepeat(repeatData)
    }

    /**
     * Keeps at most one record per notification id by replacing any earlier one. It then picks the
     * soonest due record across all ids and moves the single shared alarm to it.
     */
    private fun addRepeat(repeatInfo: RepeatNotification) {
        repeatInfo.lastTime = SystemClock.elapsedRealtime()
        val info = findRepeat(repeatInfo.id)
        if (info != null) {
            repeatList.remove(info)
        }
        repeatList.add(repeatInfo)

        // Reschedule
        val nextRepeat = nextRepeat()
        if (nextRepeat != null) {
            val args = Bundle()
            args.putInt("notification_id", nextRepeat.id)
            scheduleRepeatAlarm(nextRepeat.nextTime, args)
        } else {
            Logger.warn(TAG, "Warning 01: repeat info null")
        }
    }

    /**
     * Builds the spoken text as newline-separated sections in this order: before text, sender,
     * subject, body, after text. Each of sender, subject and body may have its own lead-in text.
     * Sender and subject are read unless their flag is present and not 1; the body is read only
     * when its flag is 1. For example, with only ttsReadBody set to 1 and no lead-ins, the result
     * is the sender, the subject and the body, each on its own line.
     */
    private fun buildTtsText(values: ContentValues, from: String?, subject: String, body: String?): String {
        val key1 = "ttsBefore"
        val key2 = "ttsReadSender"
        val key3 = "ttsPreSender"
        val key4 = "ttsReadSubject"
        val key5 = "ttsPreSubjecct"
        val key6 = "ttsReadBody"
        val key7 = "ttsPreBody"
        val key8 = "ttsBodyN"
        val key9 = "ttsAfter"
        val tts = StringBuilder()
        val before = values.getAsString(key1)
        if (!TextUtils.isEmpty(before)) {
            tts.append(before)
        }
        var readSender = true
        // A key that is absent keeps the default, while a key that is present but not 1 turns the
        // section off.
        if (values.containsKey(key2)) {
            readSender = try {
                values.getAsInteger(key2) == 1
            } catch (ex: Exception) {
                ex.printStackTrace()
                true
            }
        }
        if (readSender) {
            val sender = values.getAsString(key3)
            if (!TextUtils.isEmpty(sender)) {
                tts.append("\n")
                tts.append(sender)
            }
            tts.append("\n")
            tts.append(from)
        }
        var readSubject = true
        if (values.containsKey(key4)) {
            readSubject = try {
                values.getAsInteger(key4) == 1
            } catch (ex: Exception) {
                ex.printStackTrace()
                true
            }
        }
        if (readSubject) {
            val subject2 = values.getAsString(key5)
            if (!TextUtils.isEmpty(subject2)) {
                tts.append("\n")
                tts.append(subject2)
            }
            tts.append("\n")
            tts.append(subject)
        }
        var readBody = false
        if (values.containsKey(key6)) {
            readBody = try {
                values.getAsInteger(key6) == 1
            } catch (ex: Exception) {
                ex.printStackTrace()
                false
            }
        }
        if (readBody) {
            val body2 = values.getAsString(key7)
            if (!TextUtils.isEmpty(body2)) {
                tts.append("\n")
                tts.append(body2)
            }
            tts.append("\n")
            // The cap applies when ttsBodyN is present with any value other than -1, including
            // null; -1 or an absent key reads the whole body.
            var limit = false
            if (values.containsKey(key8)) {
                limit = try {
                    val n = values.getAsInteger(key8)
                    !(n != null && n == -1)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    false
                }
            }
            body?.let {
                @Suppress("NAME_SHADOWING") var body = it
                if (limit) {
                    // The cut is always at 256 characters: a 400-character body is read as its
                    // first 256, and a 100-character body is read whole.
                    val last = if (body.length <= 256) body.length else 256
                    body = body.substring(0, last)
                }
                tts.append(body)
            }
        }
        val after = values.getAsString(key9)
        if (!TextUtils.isEmpty(after)) {
            tts.append("\n")
            tts.append(after)
        }
        return tts.toString()
    }

    /**
     * Returns true when no stored response matches, or when the latest match is older than 24
     * hours; false means one went out within the last day. LIKE %subject% lets a stored "Re: X"
     * match subject X.
     */
    @SuppressLint("Range")
    private fun hasRecentAutoResponse(alertId: String, subject: String): Boolean {
        var result = false
        val resolver = mContext.contentResolver
        val projection: Array<String>? = null
        val selection = "alert_id=? AND subject LIKE ?"
        val selectionArgs = arrayOf(alertId, "%$subject%")
        // Newest first, so the first row holds the latest matching response.
        val sortOrder = "response_date DESC"
        val cursor =
            resolver.query(AlertContract.RESPONSE_URI, projection, selection, selectionArgs, sortOrder)
        cursor.use {
            // If there was a previous auto response sent in the last 24 hours, do not repeat
            if (it != null && it.count > 0) {
                it.moveToFirst()
                val lastDate = it.getLong(it.getColumnIndex("response_date"))
                // 24 hours is 86 400 000 ms. A reply sent 25 hours ago gives true, so another may
                // be sent; one sent 3 hours ago gives false.
                if (System.currentTimeMillis() - lastDate > 24 * 60 * 60 * 1000) {
                    result = true
                }
            } else {
                result = true
            }
        }
        return result
    }

    /**
     * Cancelling matches on the same component, action and request code 0 that scheduleRepeatAlarm
     * uses; extras are ignored, so this cancels the one pending repeat alarm whatever id it
     * carries.
     */
    private fun cancelRepeatAlarm() {
        val intent = Intent(mContext, MailAppServiceStarter::class.java)
        intent.action = AppConfig.ACTION_REPEAT_NOTIFICATION
        val alarmManager =
            mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = PendingIntent.getBroadcast(
            mContext,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE
        )
        alarmManager.cancel(pending)
    }

    /**
     * Blocks the caller for a fixed 2 s so that this alert starts at least that long after the
     * previous notification. An interrupt is logged and ignored.
     */
    private fun pauseBetweenAlerts() {
        try {
            Thread.sleep(2000)
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns the first record with this notification id, or null. addRepeat keeps ids unique, so
     * there is at most one.
     */
    private fun findRepeat(notificationId: Int): RepeatNotification? {
        for (info in repeatList) {
            if (info.id == notificationId) {
                return info
            }
        }
        return null
    }

    /**
     * Counts only top-level parts whose disposition is "attachment", ignoring case, so inline
     * parts and parts inside nested multiparts are not counted. An IO or messaging error is logged
     * and the count reached so far is returned.
     */
    private fun countAttachments(): Int {
        var count = 0
        try {
            val body = message!!.content
            if (body is Multipart) {
                for (i in 0 until body.count) {
                    val part = body.getBodyPart(i) as MimeBodyPart
                    if ("attachment".equals(part.disposition, ignoreCase = true)) {
                        count++
                    }
                }
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (ex: MessagingException) {
            ex.printStackTrace()
        }
        return count
    }

    /**
     * Returns the message row for alertId, or null when no row matches or the query throws, which
     * is how showAlert decides to show nothing.
     */
    private fun loadAlertValues(alertId: Int): ContentValues? {
        var values: ContentValues? = null
        try {
            val projection: Array<String>? = null
            val selection = "_id=?"
            val selectionArgs = arrayOf(alertId.toString())
            val sortOrder: String? = null
            val cr = mContext.contentResolver
            val c = cr.query(
                AlertContract.MESSAGES_URI, projection, selection,
                selectionArgs, sortOrder
            )
            c?.use {
                if (it.moveToFirst()) {
                    val row = ContentValues()
                    values = row
                    DatabaseUtils.cursorRowToContentValues(it, row)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return values
    }

    /**
     * True only when the attach_sound preference is on and soundType is one of the three
     * SoundPlayer asset, URI or file types. Any other type makes showNotification play the sound
     * itself.
     */
    private fun shouldAttachSound(soundType: Int): Boolean {
        val key = "attach_sound"
        if (mPrefs.getBoolean(key, false)) {
            Logger.debug(TAG, "Attach sound request")
            if (soundType == SoundPlayer.SOUND_ASSET) {
                Logger.debug(TAG, "Sound type: Asset")
                return true
            }
            if (soundType == SoundPlayer.SOUND_URI) {
                Logger.debug(TAG, "Sound type: URI")
                return true
            }
            if (soundType == SoundPlayer.SOUND_FILE) {
                Logger.debug(TAG, "Sound type: File")
                return true
            }
        }
        return false
    }

    /**
     * Applies ordered rules, and the first branch that matches decides. The alert's isSpam flag
     * comes first, then the visible-contact and custom whitelist exemptions, then the Han,
     * Cyrillic and Arabic script blocks, then the attachment block. Finally, for type 1 only, the
     * phrase filter runs and then the classifier. Returns true, after moving the email on the
     * server, when any rule marks it as spam.
     */
    private fun checkSpam(
        values: ContentValues,
        alertId: Int,
        sender: String,
        plainText: String,
        accountId: Int,
        folder: String,
        uid: String?,
        msgId: String
    ): Boolean {
        val containsHan = mPrefs.getBoolean("spam_block_han", false)
        val containsCyrillic = mPrefs.getBoolean("spam_block_cyrillic", false)
        val containsArabic = mPrefs.getBoolean("spam_block_arabic", false)
        val blockAttachments = mPrefs.getBoolean("spam_block_attachments", false)
        var moveToSpam = false
        val isSpam = values.getAsInteger("isSpam") == 1
        val type = values.getAsInteger("type")
        if (isSpam) {
            notifyBlacklisted(alertId)
            AlertContract.SpamLog.log(mContext, alertId.toString(), 1, 1.0, 3)
            moveToSpam = true
        } else if (ContactUtils.isVisibleContact(mContext, sender) && !sender.contains("demouser")) {
            Logger.info(TAG, "Not moving to spam: Sender is a contact")
            AlertContract.SpamLog.log(mContext, alertId.toString(), 2, 0.0, 4)
        } else if (spamFilter!!.isWhitelisted(sender)) {
            // Do not check spam if custom whitelisted
            Logger.info(TAG, "Not moving to spam: Sender is in the custom whitelist")
            AlertContract.SpamLog.log(mContext, alertId.toString(), 2, 0.0, 14)
        } else if (containsHan && SpamFilter.containsHan(plainText)) {
            moveToSpam(alertId, 1.0, 5)
            moveToSpam = true
        } else if (containsCyrillic && SpamFilter.containsCyrillic(plainText)) {
            moveToSpam(alertId, 1.0, 7)
            moveToSpam = true
        } else if (containsArabic && SpamFilter.containsArabic(plainText)) {
            moveToSpam(alertId, 1.0, 8)
            moveToSpam = true
        } else if (blockAttachments && countAttachments() > 0) {
            moveToSpam(alertId, 1.0, 6)
            moveToSpam = true
        } else {
            // Use SPAM phrase filter
            var skip = false
            // matchSpamPhrase returns 0 for no match; any other value is stored as the reason
            // code, and the classifier is then skipped.
            if (type == 1 && mPrefs.getBoolean("spam_spam_phrases", false)) {
                val code = spamFilter!!.matchSpamPhrase(plainText)
                if (code != 0) {
                    Logger.info(TAG, "SPAM phrase filter found SPAM")
                    skip = true
                    moveToSpamByPhrase(alertId, code)
                    moveToSpam = true
                }
            }

            // Use the classifier
            if (!skip) {
                if (type == 1 && mPrefs.getBoolean("auto_move_spam", false)) {
                    // The model is refreshed before each classification.
                    spamFilter!!.refreshModel()
                    val confidence = mPrefs.getInt("spam_confidence", 90)
                    val confidenceRatio = confidence / 100.0
                    try {
                        val probability = spamFilter!!.classify(plainText)
                        // spam_confidence is a percentage: the default 90 gives 0.9, so 0.92
                        // counts as spam and 0.85 does not. The 0.995 bound also catches very
                        // likely spam when the setting is above 99.5, for example 100.
                        if (probability >= confidenceRatio || probability >= 0.995) {
                            moveToSpam = true
                            moveToSpam(alertId, probability, 1)
                        } else {
                            Logger.info(
                                TAG,
                                "Email classified as NOT SPAM, probability it is SPAM: $probability"
                            )
                            AlertContract.SpamLog.log(
                                mContext, alertId.toString(), 2, probability,
                                2
                            )
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                } else {
                    Log.w(TAG, "Auto move SPAM not enabled")
                }
            }
        }
        // The counter and the server-side move happen once for whichever rule set moveToSpam,
        // including the isSpam flag branch.
        if (moveToSpam) {
            // Update stats
            val key2 = "stat_spam_filtered"
            val num = mPrefs.getInt(key2, 0)
            mPrefs.edit().putInt(key2, num + 1).apply()
            Logger.info(TAG, "Moving the email to SPAM")
            AppUtils.moveToSpam(mContext, accountId.toString(), folder, uid, msgId)
        }
        return moveToSpam
    }

    /**
     * Returns the record with the least time left until its next resend, and stores that time in
     * nextTime. A record up to 12 minutes overdue gets nextTime now. One 12 minutes or more
     * overdue is only logged: it stays in the list and keeps its earlier nextTime. For example,
     * interval 60 000 with the last resend 45 000 ms ago gives 15 000, so nextTime is now plus 15
     * 000.
     */
    private fun nextRepeat(): RepeatNotification? {
        if (repeatList.size == 0) {
            Log.w(TAG, "nextNotification(): no repeat Notifications")
            return null
        }
        var result: RepeatNotification? = null
        var minDiff = Long.MAX_VALUE
        for (info in repeatList) {
            val timeSinceLast = SystemClock.elapsedRealtime() - info.lastTime
            val timeToNext = info.interval - timeSinceLast
            if (timeToNext < minDiff) {
                minDiff = timeToNext
                result = info
            }
        }
        if (minDiff <= 0) {
            if (abs(minDiff) >= 12 * 60 * 1000) {
                Logger.warn(TAG, result!!.id.toString() + " discarding too old")
            } else {
                result!!.nextTime = SystemClock.elapsedRealtime()
            }
        } else {
            if (result != null) {
                result.nextTime = SystemClock.elapsedRealtime() + minDiff
            }
        }
        return result
    }

    /**
     * Entry point for the repeat alarm, whose extras hold notification_id; getInt gives 0 when the
     * key is missing. The finally block reschedules for the soonest remaining record even after
     * the early return or an exception, so the other repeats keep running.
     */
    fun repeatNotification(args: Bundle) {
        try {
            Log.i(TAG, "repeat list count: " + repeatList.size)
            val notificationId = args.getInt("notification_id")
            val info = findRepeat(notificationId)

            // Check that repeat still exists not canceled
            if (info == null) {
                Logger.error(TAG, "cannot repeat notification -- does not exist: $notificationId")
                return
            }
            Logger.info(TAG, "Repeating notification: " + info.id)
            // Each firing resends once and uses up one count, and the record is dropped when none
            // are left.
            if (info.remaining > 0) {
                resendNotification(info)
                info.remaining = info.remaining - 1
                info.lastTime = SystemClock.elapsedRealtime()
            }
            if (info.remaining <= 0) {
                // Cancel repeat notification
                removeRepeat(info)
            }
        } finally {
            // Reschedule
            val nextRepeat = nextRepeat()
            if (nextRepeat != null) {
                val nextArgs = Bundle()
                nextArgs.putInt("notification_id", nextRepeat.id)
                scheduleRepeatAlarm(nextRepeat.nextTime, nextArgs)
            } else {
                Logger.warn(TAG, "Warning 01: repeat info null")
            }
        }
    }

    fun setMessage(message: Message?) {
        this.message = message
    }

    /**
     * Order matters here. Spam handling runs first and can end the call, and it runs even when
     * alerts are disabled, snoozed or under do-not-disturb, which are checked next. Then come
     * pacing, channels, the master switch, sound, status bar, popup and accessory sends. The SMS
     * copy, repeat scheduling, auto response, forwarding, history and the stored current id
     * follow. repeat is true only for resends from the repeat alarm.
     */
    fun showNotification(
        tag: String?, alertName: String?, cv: ContentValues,
        notificationInfoId: Int, messageType: Int,
        from: String?, replyTo: String?, subjectArg: String?,
        body: String?, accessoryMessageNoSubject: String?,
        accountId: Int, folder: String?,
        msgId: String?, packageName: String?,
        account: MailAccount?, repeat: Boolean,
        uid: String?
    ) {
        // Java callers may pass null for these; they stand for empty text.
        val alertName = alertName ?: ""
        val replyTo = replyTo ?: ""
        val subjectArg = subjectArg ?: ""
        val body = body ?: ""
        val accessoryMessageNoSubject = accessoryMessageNoSubject ?: ""
        val folder = folder ?: ""
        val msgId = msgId ?: ""
        var subject = subjectArg
        // Read before the filter check; it matters only when the filter feature is off and the
        // email is still to be moved to spam.
        val wasSpam = cv.getAsInteger("isSpam") == 1
        if (AppConfig.isSpamFilterEnabled) {
            // Update email stats
            val key = "stat_emails_checked"
            val num = mPrefs.getInt(key, 0)
            mPrefs.edit().putInt(key, num + 1).apply()
            // replyTo is used as the sender address for the contact and whitelist checks.
            val plainText = buildPlainText(replyTo, subjectArg, accessoryMessageNoSubject)
            val isSpam = checkSpam(
                cv, notificationInfoId, replyTo, plainText,
                accountId, folder, uid, msgId
            )
            if (isSpam) {
                Logger.info(TAG, "Not showing alert, reason: SPAM")
                return
            }
        } else if (wasSpam) {
            // The email was marked as SPAM earlier, but the SPAM filter is not enabled now
            Logger.info(TAG, "Moving the email to SPAM")
            AppUtils.moveToSpam(mContext, accountId.toString(), folder, uid, msgId)
        }
        // For messageType 0, the accessory text is the subject, a blank line, then the body;
        // trimIndent strips the shared indentation and the blank first and last lines, so "Hi" and
        // "Body" become "Hi\n\nBody". Other types send the subject alone.
        val message: String = if (messageType == 0) {
            ("\n                " + subjectArg + "\n                \n                " +
                    accessoryMessageNoSubject + "\n                ").trimIndent()
        } else {
            subject
        }
        if (!mPrefs.getBoolean("alerts_enabled", true)) {
            Logger.info(TAG, "Alerts disabled")
            return
        }
        if (SnoozeChecker.isSnoozed(mContext)) {
            Logger.info(TAG, "Alerts snoozed")
            return
        }
        if (AppUtils.isDoNotDisturb(mPrefs)) {
            Logger.info(TAG, "Do not disturb on")
            return
        }
        if (soundRecentlyPlayed()) {
            pauseBetweenAlerts()
        }

        // Channels are ensured here, before the status bar notification is built.
        AppUtils.ensureChannels(mContext)

        // Vibrate settings
        val vibrateId = cv.getAsString("vibrateId")
        val vibrateValues = AlertContract.Vibrations.getVibratePattern(mContext, vibrateId)
        val vibrateAccessory = cv.getAsString("accessoryVibrateId")
        val accessoryIsVibrate = cv.getAsInteger("accessoryIsVibrate") == 1
        val accessoryVibrateValues: ContentValues =
            AlertContract.Vibrations.getVibratePattern(mContext, vibrateAccessory)
        val overrideNotif = cv.getAsInteger("overrideNotifications") == 1
        val masterSwitchKey = "master_switch"
        var masterSwitch = mPrefs.getBoolean(masterSwitchKey, false)
        // When BillingManager reports that feature 2 is not locked, the switch is turned off and
        // saved, and alerts go on as usual. Otherwise it stays on, and sound, status bar and popup
        // are skipped while the accessory sends still run.
        if (masterSwitch) {
            // Check for billing
            if (!BillingManager(mContext).isFeatureLockedFor(2)) {
                Logger.info(TAG, "Master switch enabled: AP02")
                mPrefs.edit().putBoolean(masterSwitchKey, false).apply()
                masterSwitch = false
            } else {
                Logger.info(TAG, "Master switch: Watch only: No status bar notifications")
            }
        }
        val pattern = vibrateValues.getAsString("pattern")
        val accessoryPattern = accessoryVibrateValues.getAsString("pattern")

        // Check if the sound is attached to the notification
        val soundType: Int = cv.getAsInteger("soundType")
        val attachToNotification = shouldAttachSound(soundType)

        // Play sound or TTS
        if (!masterSwitch && !attachToNotification) {
            val text = buildTtsText(cv, from, subjectArg, body)
            mSoundVibrateManager.playAlert(cv, vibrateValues, text)
        }

        val enableWatchApp = mPrefs.getBoolean("enable_watch_app", false)
        val shouldShowStatusBar = cv.getAsInteger("showSystemTray") == 1
        val vibrateOnSound = cv.getAsInteger("vibrateOnSound")
        if (AppUtils.shouldShowStatusBar(mContext, overrideNotif, shouldShowStatusBar) &&
            !masterSwitch
        ) {
            // With the watch app enabled, the builder is filled in but never shown; the watch app
            // notification is sent in the accessory block below instead.
            val builder = EmailNotification.NotificationBuilder()
            builder.setContext(mContext)
            builder.setId(notificationInfoId)
            builder.setMessageType(messageType)
            builder.setSender(from)
            builder.setSubject(subjectArg)
            builder.setAccessoryBody(accessoryMessageNoSubject)
            builder.setPattern(pattern)
            builder.setVibrateOnSound(vibrateOnSound)
            if (enableWatchApp) {
                builder.setWatchAppEnabled(true)
            }
            clearSoundState()
            if (attachToNotification) {
                builder.setSoundFile(cv.getAsString("soundFile"))
                builder.setSoundType(cv.getAsInteger("soundType"))
                builder.setPattern(pattern)
            }
            if (!enableWatchApp) {
                builder.build().show()
            }

            // Mark when a sound was last played
            lastSoundTime = SystemClock.elapsedRealtime()
        } else if (attachToNotification) {
            Logger.warn(
                TAG,
                "Not playing sound: Attach to notification is turned on, but notification is disabled"
            )
        }
        // The popup follows the same override and master switch rules as the status bar.
        val shouldShowPopup = cv.getAsInteger("showPopup") == 1
        if (AppUtils.shouldShowPopup(mContext, overrideNotif, shouldShowPopup) &&
            !masterSwitch
        ) {
            AppUtils.showPopupAlert(
                mContext,
                notificationInfoId,
                from,
                replyTo,
                subjectArg,
                body,
                accountId,
                packageName,
                messageType
            )
        }
        // vibrate, pause and cycles, with defaults 500, 500 and 3, are passed only to one of the
        // accessory senders.
        val splitLongEmails = mPrefs.getBoolean("split_long_emails", false)
        val vibrate = mPrefs.getInt("vibrate", 500)
        val pause = mPrefs.getInt("pause", 500)
        val cycles = mPrefs.getInt("cycles", 3)
        val shouldShowAccessory = cv.getAsInteger("showAccessory") == 1
        if (AppUtils.shouldShowAccessory(mContext, overrideNotif, shouldShowAccessory)) {
            // Bring accessory to front
            if (mPrefs.getInt("current_accessory", -1) != 3) {
                AlertSender.showPebbleNotification(mContext, -1)
            }
            sleepDelay()
            // When splitting, every sender except the last one gets each chunk of the full
            // message, and the last one gets chunks of the body alone. No watch app notification
            // is sent on this path.
            if (splitLongEmails) {
                val splitter = TextSplitter(mContext)
                for (split in splitter.split(message)) {
                    AlertSender.sendPebbleNotification(mContext, from, split)
                    AlertSender.sendSonyDetailedAlert(
                        mContext, notificationInfoId.toString(), accountId.toString(),
                        from, split, folder, msgId, replyTo, subjectArg
                    )
                    AlertSender.sendLiveViewAlert(mContext, from, split)
                    AlertSender.sendMetaWatchAlert(mContext, from, split, vibrate, pause, cycles)
                    AlertSender.sendMotoActvAlert(mContext, from, split)
                }
                for (split in splitter.split(accessoryMessageNoSubject)) {
                    AlertSender.sendToqAlert(
                        mContext, notificationInfoId.toString(), from, subjectArg,
                        split
                    )
                }
            } else {
                AlertSender.sendPebbleNotification(mContext, from, message)
                AlertSender.sendSonyDetailedAlert(
                    mContext, notificationInfoId.toString(), accountId.toString(),
                    from, message, folder, msgId, replyTo, subjectArg
                )
                AlertSender.sendLiveViewAlert(mContext, from, message)
                AlertSender.sendMetaWatchAlert(
                    mContext, from,
                    message,
                    vibrate, pause, cycles
                )
                AlertSender.sendMotoActvAlert(mContext, from, message)
                AlertSender.sendToqAlert(
                    mContext, notificationInfoId.toString(), from,
                    subjectArg, accessoryMessageNoSubject
                )
                // The watch app notification gets a fresh id from NotificationIds, separate from
                // notificationInfoId.
                val notificationId = NotificationIds(mContext).nextId()
                if (enableWatchApp) {
                    val format = mContext.getString(StringIds.email_notification_ticker_text)
                    val ticker = String.format(format, from)
                    AlertSender.sendWatchAppNotification(
                        mContext,
                        notificationId,
                        notificationInfoId,
                        ticker,
                        from,
                        message,
                        if (accessoryIsVibrate) accessoryPattern else ""
                    )
                }
            }
            // Runs after every send, whether or not the text was split.
            AlertSender.dismissPebbleNotification(mContext, notificationInfoId)
        }
        // When is_ets is on, a copy goes into the SMS store. An address that InternetAddress
        // cannot parse throws, and the catch then skips the copy.
        if (mPrefs.getBoolean("is_ets", false)) {
            try {
                val recipients = arrayOf(InternetAddress(replyTo))
                insertSmsCopy(mContext, recipients, subjectArg, body)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // Check if repeat notification
        val repeatVal = cv.getAsInteger("repeat")
        // Repeats are scheduled only on the first showing; a resend passes repeat true, so it
        // cannot add another record. A repeatCount of -1 means unlimited, and a repeatInterval of
        // -1 means no repeat. The record is keyed by notificationInfoId, and the alert row's _id
        // is what resendNotification reloads.
        if (repeatVal == 1 && !repeat) {
            var repeatCount = cv.getAsInteger("repeatCount")
            if (repeatCount == -1) {
                repeatCount = Int.MAX_VALUE
            }
            val repeatInterval = cv.getAsInteger("repeatInterval")
            val alertId = cv.getAsInteger("_id")
            if (repeatInterval != -1) {
                scheduleRepeat(alertId, notificationInfoId, packageName, repeatCount, repeatInterval)
            }
        }

        // Auto responder, not run when repeating a notification
        if (!repeat) {
            val autoRespond = cv.getAsInteger("auto_respond")
            val autoResponse = cv.getAsString("auto_response")
            if (autoRespond == 1 && !TextUtils.isEmpty(autoResponse)) {
                val alertId = cv.getAsString("_id")
                // Type 0 replies by email, at most once a day per alert and subject. Other types
                // reply by SMS with the response's HTML reduced to its plain text by Jsoup.
                if (messageType == 0) {
                    if (hasRecentAutoResponse(alertId, subjectArg)) {
                        // subject keeps the "Re: " prefix for the rest of this call, so the
                        // forwarding check and the history entry below see the reply subject.
                        subject = "Re: $subjectArg"
                        Logger.info(TAG, "Auto Responding")
                        if (autoRespond(alertName, accountId, replyTo, subject, autoResponse, -1, account)) {
                            logAutoResponse(alertId, subject)
                            Logger.info(TAG, "Auto response: Sent")
                        } else {
                            Logger.info(TAG, "Auto response: failed")
                        }
                    } else {
                        Logger.info(TAG, "Previous auto response sent: Not sending")
                    }
                } else {
                    val text = Jsoup.parse(autoResponse).text()
                    AppUtils.sendSmsReply(mContext, replyTo, text)
                }
            }
        }

        // Forwards only when the lowercased subject starts with the lowercased prefix setting plus
        // ":", which is "ets:" by default.
        if (AppConfig.forwardEtsMail) {
            val forwarder = SmsForwarder(mContext)
            // With a prefix setting of "fw", the test becomes "fw:", so a subject "FW: hello" is
            // forwarded. When the setting is absent, "ets:" is used.
            val prefPrefix = (mPrefs.getString("prefix", "ets") + ":").lowercase(Locale.getDefault())
            if (!TextUtils.isEmpty(subject)) {
                val lowerSubject = subject.lowercase(Locale.getDefault())
                if (lowerSubject.startsWith(prefPrefix)) {
                    forwarder.forward(subject, accessoryMessageNoSubject)
                } else {
                    Logger.info(TAG, "Cannot find 'ets:' in the subject -- ignoring")
                }
            } else {
                Logger.info(TAG, "Cannot find 'ets:' in the subject -- ignoring")
            }
        }

        // Record history
        val overrodeSilent = cv.getAsInteger("overrideSilent")
        // History is written unless the "icognito" preference is on; tag is null for resends.
        if (!mPrefs.getBoolean("icognito", false)) {
            AppUtils.recordHistory(
                mContext, tag, alertName, from, subject,
                soundType, overrodeSilent, notificationInfoId
            )
        } else {
            Logger.info(TAG, "Incognito: No history update")
        }

        // Store the current notification info
        mPrefs.edit().putInt("curr_notification_info_id", notificationInfoId).apply()
        // These two values are stored in separate apply calls.
        mPrefs.edit().putInt("curr_notification_message_type", messageType).apply()
    }

    private fun clearSoundState() {}

    /**
     * Drops every repeat record, for all alerts, and cancels the shared alarm.
     */
    fun clearRepeats() {
        repeatList.clear()
        cancelRepeatAlarm()
    }

    fun hasRepeats(): Boolean {
        return repeatList.size > 0
    }

    /**
     * Returns false if hasRepeats throws, instead of passing the exception on.
     */
    fun hasRepeatsSafe(): Boolean {
        try {
            return hasRepeats()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    companion object {

        private val TAG = "e.d.a.b1.f"
        /**
         * The key passed to StringCipher for every decryption in this class.
         */
        private const val CIPHER_KEY = "CIPHER_KEY_PLACEHOLDER"

        /**
         * Shared by all callers and created by the constructor.
         */
        @SuppressLint("StaticFieldLeak")
        private var spamFilter: SpamFilter? = null

        @SuppressLint("StaticFieldLeak")
        private var instance: Notifier? = null
        /**
         * Process-wide and held only in memory. An alarm that fires after these records are gone
         * finds no match in repeatNotification and just reschedules.
         */
        private val repeatList = LinkedList<RepeatNotification>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Notifier {
            if (instance == null) {
                instance = Notifier(context)
            }
            return instance!!
        }

        /**
         * Inserts a copy of the email into the SMS database.
         *
         * @param recipients List of email senders (match by email address)
         */
        private fun insertSmsCopy(
            context: Context,
            recipients: Array<InternetAddress>,
            subject: String,
            body: String?
        ) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val bodyKey = "ets_body_n"
            var message = ""
            if (TextUtils.isEmpty(body)) {
                Logger.info(TAG, "message body empty")
            } else {
                message = body!!
            }
            // ets_body_n caps the body length, and -1, the default, leaves it whole. With n = 10
            // and a 25-character body, the copy is the first 10 characters plus "...". When n is
            // at least the length, the body is unchanged and gets no "...".
            val n = prefs.getInt(bodyKey, -1)
            if (n != -1) {
                val length = message.length
                val last = if (n > length) length else n
                message = message.substring(0, last)
                if (message.length < length) {
                    message += "..."
                }
            }
            message = if (!TextUtils.isEmpty(message)) {
                "Subject: $subject\n\n$message"
            } else {
                "Subject: $subject"
            }
            // Prefers the phone number of a matching visible contact so that the copy threads with
            // that contact; otherwise it falls back to the first recipient's email address.
            var address = lookupContactNumber(context, recipients)
            if (TextUtils.isEmpty(address)) {
                address = recipients[0].address
            }

            // Insert into SMS database
            val uri = Uri.parse("content://sms")
            val values = ContentValues()
            values.put("address", address)
            values.put("date", System.currentTimeMillis())
            // read 1 marks the copy as read, and type 1 is the inbox type of the SMS provider.
            values.put("read", 1)
            values.put("type", 1)
            values.put("body", message)
            // On current Android versions only the default SMS app may write here, so otherwise
            // insert returns null and only a log line is written.
            val smsUri = context.contentResolver.insert(uri, values)
            if (smsUri == null) {
                Logger.info(
                    TAG,
                    "Received email, but inserting into SMS DB failed: Is emailToSMS the default app?"
                )
            }
        }

        /**
         * Returns the phone number ContactUtils finds for the recipients among visible contacts.
         * Any exception yields an empty string, which the caller replaces with the email address.
         */
        private fun lookupContactNumber(
            context: Context, recipients: Array<InternetAddress>
        ): String {
            var phone = ""
            try {
                val uri = ContactsContract.Contacts.CONTENT_URI
                val selection = "in_visible_group=?"
                val selectionArgs = arrayOf("1")
                val cursor = context.contentResolver
                    .query(uri, null, selection, selectionArgs, null)
                cursor.use {
                    val pos = ContactUtils.findMatchingPosition(
                        context, recipients, it
                    )
                    phone = ContactUtils.getPhoneNumberAt(context, it, pos)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return phone
        }

        /**
         * Rebuilds the accessory text the same way showNotification does, from decrypted fields,
         * and sends it to the watch app under a fresh notification id. senderName serves as both
         * ticker and sender.
         */
        private fun notifyEtsAlert(context: Context, values: ContentValues) {
            val senderVal = values.getAsString("senderName")
            var subject = values.getAsString("data4")
            try {
                subject = StringCipher.decrypt(context.applicationContext, CIPHER_KEY, subject)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            val type = values.getAsInteger("type")
            var message = values.getAsString("accessoryBody")
            try {
                message = StringCipher.decrypt(context.applicationContext, CIPHER_KEY, message)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Type 0 joins the subject and body with a blank line, and other types send the
            // subject alone.
            val msg = if (type == 0) {
                ("\n                    " + subject + "\n                    \n                    " +
                        message + "\n                    ").trimIndent()
            } else {
                subject
            }
            val notificationInfoId = values.getAsInteger("_id")
            val id = NotificationIds(context).nextId()
            AlertSender.sendWatchAppNotification(
                context, id, notificationInfoId, senderVal, senderVal, msg, ""
            )
        }

        /**
         * Replays the newest n stored messages to the watch app through notifyEtsAlert, oldest
         * first, pausing 200 ms between sends. A null cursor sends nothing.
         */
        private fun copyEmailsToSms(context: Context, n: Int) {
            val projection: Array<String>? = null
            val selection: String? = null
            val selectionArgs: Array<String>? = null
            val sortOrder = "_id ASC"
            val cr = context.contentResolver
            val c = cr.query(
                AlertContract.MESSAGES_URI, projection, selection,
                selectionArgs, sortOrder
            ) ?: return
            c.use {
                // Send the last n entries
                val pos = it.count - n - 1
                // Stops one row before the first to send, because moveToNext advances before each
                // read. With 10 rows and n = 3, the position is 6 and rows 7 to 9 are sent. With n
                // at least the row count, it is clamped to -1 and every row is sent; n = 0 sends
                // nothing.
                val last = if (pos < -1) {
                    -1
                } else {
                    pos
                }
                it.moveToPosition(last)
                while (it.moveToNext()) {
                    val values = ContentValues()
                    DatabaseUtils.cursorRowToContentValues(it, values)
                    notifyEtsAlert(context, values)
                    try {
                        Thread.sleep(200)
                    } catch (ex: InterruptedException) {
                        ex.printStackTrace()
                    }
                }
            }
        }

        /**
         * Starts a new plain thread on each call, so the calling thread is not blocked by the
         * sleeps; overlapping calls run side by side.
         */
        fun syncEmailsAsync(context: Context, n: Int) {
            val r = Runnable { copyEmailsToSms(context, n) }
            Thread(r).start()
        }
    }
}
