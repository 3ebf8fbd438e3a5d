// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.alert;

import android.content.Context;

public class DataScanner {
    public static void start(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void stop() { throw new UnsupportedOperationException("skeleton"); }
    public static boolean isScanning() { throw new UnsupportedOperationException("skeleton"); }
}
