/*
 * Shows toasts only when the app's ApplicationInfo carries FLAG_DEBUGGABLE, so release builds show
 * nothing.
 */
package lib.common.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

public final class DebugToast {

    private DebugToast() {
    }

    /**
     * Shows the text as a toast in a debuggable build of the app only.
     */
    public static void show(Context context, String text, int duration) {
        // Tests the single debuggable bit with a mask, ignoring every other application flag.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Toast.makeText(context, text, duration).show();
        }
    }
}
