// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.alert;

import android.content.Context;

public class LegacyAlertHandler {
    public static void applyMode(Context context, int mode) { throw new UnsupportedOperationException("skeleton"); }
}
