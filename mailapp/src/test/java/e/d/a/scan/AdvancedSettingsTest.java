package e.d.a.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.activity.AdvancedActivity;
import com.pelvofen.mailapplib.service.mail.MailAppEnvService;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;

/** Advanced settings: the retry interval reaches the scan alarm, the switch the environment service. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** Taps the row titled so of the screen's list fragment (found by its tag). */
    public static void tap(FragmentActivity screen, String tag, String title) {
        ListView list = ((ListFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
        Ui.tap(list, row -> row.findViewById(IdIds.txt) != null
                && title.contentEquals(((TextView) row.findViewById(IdIds.txt)).getText()));
    }

    /** Picks an entry of the choice dialog the tap opened. */
    public static void choose(int entry) {
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
    }

    @Test
    public void retryIntervalReachesTheScanAlarmAndTheSwitchStopsTheEnvironmentService() {
        FragmentActivity screen = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        tap(screen, "AdvancedFragment", context.getString(StringIds.idle_retry));
        choose(3);
        assertEquals(600000, PreferenceManager.getDefaultSharedPreferences(context).getInt("idle_retry", 0));
        ContentValues account = new ContentValues();
        account.put("checkInterval", -1);
        context.getContentResolver().insert(AlertContract.ACCOUNTS_URI, account);
        new ScanScheduler(context).scheduleFromDatabase();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(SystemClock.elapsedRealtime() + 600000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        tap(screen, "AdvancedFragment", context.getString(StringIds.enable_environment_service));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent stop = sent.get(sent.size() - 1);
        assertEquals(AppConfig.ACTION_STOP_ENVIRONMENT, stop.getAction());
        new MailAppServiceStarter().onReceive(context, stop);
        Intent toService = shadowOf(context).getNextStartedService();
        assertEquals(MailAppEnvService.class.getName(), toService.getComponent().getClassName());
        assertEquals(AppConfig.ACTION_STOP_ENVIRONMENT, toService.getAction());
        assertTrue(shadowOf(Robolectric.buildService(MailAppEnvService.class).create().get()).isStoppedBySelf());
        // switched off, the starter no longer starts it
        shadowOf(context).clearStartedServices();
        new MailAppServiceStarter().onReceive(context, new Intent(AppConfig.ACTION_ENSURE_ENVIRONMENT));
        assertNull(shadowOf(context).getNextStartedService());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_environment_service", true));
    }
}
