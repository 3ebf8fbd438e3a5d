/*
 * Checks battery, SMS and data alerts under Robolectric. A broadcast given to
 * MailAppServiceStarter is expected to start the service with a matching action and extras, and
 * the test then calls the scanner itself with those values. Alerts are rows inserted through the
 * content resolver, and results are read as notifications tagged "battery" or "data" with the
 * alert's row id, or as rows in the messages table. Each alert should fire once when its threshold
 * is reached and again only after the value has gone back past it.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.provider.Telephony;

import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.math.BigInteger;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.alert.DataScanner;
import app.alerts.transfer.provider.AlertContract;

/**
 * Battery, SMS and data alerts: the broadcast reaches the service through the starter, and the
 * scanner that the service runs behind its licence check raises the alert.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertScannersTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    private int insert(android.net.Uri uri, ContentValues values) {
        // The inserted row's id, parsed from the returned uri; a null uri or a non-numeric last
        // segment throws.
        return Integer.parseInt(context.getContentResolver().insert(uri, values).getLastPathSegment());
    }

    @Test
    public void theBatteryAlertGoesOffOnceWhenTheLevelFallsToIt() {
        ContentValues values = new ContentValues();
        values.put("triggerLevel", 15);
        int alert = insert(AlertContract.BATTERY_URI, values);
        // The second argument is a callback that does nothing here.
        BatteryMonitor monitor = new BatteryMonitor(context, () -> { });

        // 28 on a scale of 200 is 14 percent, under the trigger of 15; the assertion below expects
        // the alert.
        new MailAppServiceStarter().onReceive(context, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 28).putExtra(BatteryManager.EXTRA_SCALE, 200));
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(AppConfig.ACTION_BATTERY_LEVEL, start.getAction());
        // The level travels in the started service's extras, with -1 if the extra is missing.
        monitor.onBatteryLevel(start.getIntExtra(AppConfig.EXTRA_BATTERY_LEVEL, -1));
        monitor.scan(context);
        assertNotNull(shadowOf(notifications).getNotification("battery", alert));

        notifications.cancelAll();
        // Still under the trigger after the notification was cleared: no second alert.
        monitor.onBatteryLevel(13);
        monitor.scan(context);
        assertNull(shadowOf(notifications).getNotification("battery", alert));
        // charged above it and down again
        monitor.onBatteryLevel(40);
        monitor.scan(context);
        monitor.onBatteryLevel(15);
        monitor.scan(context);
        assertNotNull(shadowOf(notifications).getNotification("battery", alert));
    }

    @Test
    public void aReceivedSmsIsMatchedAgainstTheSmsAlerts() {
        // a GSM deliver PDU from +31641600986: "How are you?"
        byte[] pdu = new BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16)
                .toByteArray();
        // The pdus array and "3gpp" format are the extras the platform's SMS broadcast carries.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
        new MailAppServiceStarter().onReceive(context, sms);
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(AppConfig.ACTION_SMS_RECEIVED, start.getAction());

        // The scanner gets the number and text the starter put on the service intent.
        new SmsScanner().scan(context, start.getStringExtra("number"), start.getStringExtra("text"));
        try (Cursor cursor = context.getContentResolver().query(AlertContract.MESSAGES_URI,
                new String[] { "replyTo", "type" }, null, null, null)) {
            // Exactly one stored message, with the sender's number as replyTo and type 1.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("+31641600986", cursor.getString(0));
            assertEquals(1, cursor.getInt(1));
        }
    }

    @Test
    public void theDataAlertGoesOffOnceWhenThePlanUseReachesIt() {
        ContentValues values = new ContentValues();
        values.put("triggerType", 1);
        values.put("triggerLevel", 50);
        values.put("planSize", 4);
        values.put("resetDay", 1);
        int alert = insert(AlertContract.DATA_URI, values);

        // The first scan takes the current counters as the base; 1 MB more received is a quarter
        // of the 4 MB plan, below the trigger of 50.
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(5_000_000);
        DataScanner.start(context);
        ShadowTrafficStats.setMobileRxBytes(5_000_000 + 1024 * 1024);
        DataScanner.start(context);
        assertNull(shadowOf(notifications).getNotification("data", alert));
        // 2 MB of 4 since the first scan
        ShadowTrafficStats.setMobileTxBytes(1024 * 1024);
        DataScanner.start(context);
        assertNotNull(shadowOf(notifications).getNotification("data", alert));
        notifications.cancelAll();
        // At 3 MB the alert, already given, is not posted again.
        ShadowTrafficStats.setMobileTxBytes(2 * 1024 * 1024);
        DataScanner.start(context);
        assertNull(shadowOf(notifications).getNotification("data", alert));
    }
}
