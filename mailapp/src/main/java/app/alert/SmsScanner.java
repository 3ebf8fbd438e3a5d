/*
 * Wraps an SMS in a JavaMail MimeMessage so the mail alerts can match it: the number becomes the
 * From address and the text both subject and body. The message goes into an
 * AccountManager.MessageMatch and is scanned by an AlertManager bound to the main looper and named
 * after the profile stored under active_profile_id. isScanning is true for the whole scan, and
 * every failure is logged and swallowed.
 */
package app.alert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import app.alerts.transfer.log.Logger;
import app.alerts.transfer.provider.AlertContract;
import app.contacts.ContactUtils;
import e.d.a.scan.AccountManager;

/**
 * Runs one received SMS through the SMS alerts of the active profile: the number is its sender
 * (with the contact's name, when known), the text its subject and body.
 */
public class SmsScanner {

    private static final String TAG = SmsScanner.class.getName();

    private volatile boolean scanning;

    public SmsScanner() {
    }

    public boolean isScanning() {
        return scanning;
    }

    public void scan(Context context, String number, String text) {
        scanning = true;
        try {
            String name = null;
            try {
                // Reading contacts needs permission; without it the scan goes on with no display
                // name.
                name = ContactUtils.getDisplayName(context, number);
            } catch (SecurityException e) {
                Logger.warn(TAG, "No contacts: " + e.getMessage());
            }
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            // The number stands as the address and the contact name, possibly null, as the
            // personal part.
            message.setFrom(new InternetAddress(number, name));
            message.setSubject(text);
            message.setText(text);
            AccountManager.MessageMatch match = new AccountManager.MessageMatch(context, null, null);
            match.setMessage(message);
            // Profile 1 is used until ConnectivityMonitor.setActiveProfile has stored one.
            int profileId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1);
            AlertManager alerts = new AlertManager(context, new Handler(Looper.getMainLooper()),
                    AlertContract.Profiles.getProfileName(context, Integer.toString(profileId)), 1);
            alerts.scanAlerts(match);
            // Releases the cursor the AlertManager holds once the scan is done.
            alerts.closeCursor();
        } catch (Exception e) {
            Logger.error(TAG, "SMS scan failed: " + e);
        } finally {
            // The flag is cleared even when the scan throws, so callers never see a scan that
            // never ends.
            scanning = false;
        }
    }
}
