/*
 * Covers two shared helpers used outside activities: BatteryUtils.getLevel, which turns a
 * battery-changed intent into a percent, and ActivityLauncher.start, which opens a screen from an
 * application context.
 */
package app.alerts.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import app.common.battery.BatteryUtils;
import app.common.util.ActivityLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    /** MailAppServiceStarter hands the level on; the service ignores -1. */
    @Test
    public void theBatteryLevelIsAPercentOfTheScale() {
        // The level is a share of the scale: 150 of 200 gives 150 × 100 / 200 = 75.
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200);
        assertEquals(75, BatteryUtils.getLevel(changed));
        // An intent with no level or scale extras gives -1.
        assertEquals(-1, BatteryUtils.getLevel(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    /** Services and receivers start screens through the application context. */
    @Test
    public void aScreenStartedWithoutAnActivityGetsItsExtrasAndANewTask() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        extras.putString(ExtraKeys.ID, "3");
        // This is started from the Application rather than an Activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK, which Android requires in that case.
        ActivityLauncher.start(app, Activity.class, extras);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra(ExtraKeys.ID));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
