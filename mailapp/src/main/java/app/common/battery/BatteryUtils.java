/*
 * Turns a battery broadcast's raw level and scale into a percentage.
 */
package app.common.battery;

import android.content.Intent;
import android.os.BatteryManager;

public final class BatteryUtils {

    private BatteryUtils() {
    }

    /**
     * The battery level in percent from an ACTION_BATTERY_CHANGED intent, or -1 when the intent
     * carries no level.
     */
    public static int getLevel(Intent batteryChanged) {
        int level = batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        // Integer math truncates: a level of 45 on a scale of 50 gives 90, and 2 of 3 gives 66.
        return level * 100 / scale;
    }
}
