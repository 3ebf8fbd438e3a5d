package e.d.a.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.provider.AlertContract;

/** The one scan alarm for all accounts, and the scan window of an account. */
@RunWith(RobolectricTestRunner.class)
public class ScanSchedulerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void account(int checkInterval, int hidden) {
        ContentValues values = new ContentValues();
        values.put("checkInterval", checkInterval);
        values.put("hidden", hidden);
        context.getContentResolver().insert(AlertContract.ACCOUNTS_URI, values);
    }

    @Test
    public void theAlarmComesAtTheGcdOfTheVisibleAccountsIntervals() {
        // 15 and 20 minutes give 5; -1 takes idle_retry (7 minutes), giving 1; hidden accounts don't count
        account(900000, 0);
        account(1200000, 0);
        account(13000, 1);
        new ScanScheduler(context).scheduleFromDatabase();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarms.peekNextScheduledAlarm().triggerAtTime);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("idle_retry", 420000).apply();
        account(-1, 0);
        new ScanScheduler(context).scheduleFromDatabase();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);
        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppConfig.ACTION_SCHEDULED_SCAN, wake.getAction());
        assertEquals(MailAppServiceStarter.class.getName(), wake.getComponent().getClassName());
    }

    @Test
    public void theWindowOpensTenSecondsEarlyAndForTimesAhead() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        ScanScheduler scheduler = new ScanScheduler(context);
        long now = SystemClock.elapsedRealtime();
        assertFalse(scheduler.isScanWindowOpen("work", 60000, now - 49000));
        assertTrue(scheduler.isScanWindowOpen("work", 60000, now - 51000));
        // a time of the last session, after a reboot
        assertTrue(scheduler.isScanWindowOpen("work", 60000, now + 1000));
    }
}
