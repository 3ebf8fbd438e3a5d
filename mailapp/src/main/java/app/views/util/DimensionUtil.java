/*
 * Converts density-independent sizes to whole pixels for the current screen.
 */
package app.views.util;

import android.content.Context;
import android.util.TypedValue;

public final class DimensionUtil {

    private DimensionUtil() {
    }

    /**
     * The number of pixels that dp density-independent pixels take on this screen.
     */
    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which gives 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
