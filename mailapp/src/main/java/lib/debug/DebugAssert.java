/*
 * Offers one static check that never throws: a false condition is only written to the error log
 * under the DebugAssert tag.
 */
package lib.debug;

import android.util.Log;

public final class DebugAssert {

    private DebugAssert() {
    }

    /**
     * Logs a failed assertion, with the stack of its caller, and lets the caller go on.
     */
    public static void check(boolean condition) {
        if (!condition) {
            Log.e("DebugAssert", "assertion failed", new AssertionError());
        }
    }
}
