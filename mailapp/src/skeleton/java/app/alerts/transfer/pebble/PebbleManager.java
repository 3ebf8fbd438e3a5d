// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.pebble;

import android.content.Context;

public class PebbleManager {
    public static PebbleManager getInstance(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public void setNotificationShown(int notificationId, boolean shown) { throw new UnsupportedOperationException("skeleton"); }
}
