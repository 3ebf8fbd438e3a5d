// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alert;

import android.content.Context;

public class BatteryMonitor {
    public BatteryMonitor(Context context, Listener listener) {}
    public void start(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public void stop(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public void scan(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public void onBatteryLevel(int level) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isScanning() { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onBatteryEvent();
    }
}
