/*
 * Turns stored notification settings into what they display: an icon value into a drawable id, and
 * priority and visibility values into label and hint strings. Values outside the known range map
 * to a fixed entry instead of indexing past the arrays.
 */
package app.alerts.transfer;

/**
 * The notification settings' values and what they show: the small icon of the status-bar
 * notification (setting not_icon_id), its priority and its lock-screen visibility.
 */
public final class IconResolver {

    private IconResolver() {
    }

    /**
     * The small icon for the stored not_icon_id: a drawable id stands for itself; anything else
     * (the watch app's default index 12, or an unset value) is the app's small icon.
     */
    public static int iconRes(int storedIconId) {
        // App resource ids carry 0x7f in their top byte, so only such values are taken as
        // drawables. For example, 12 >>> 24 is 0, so 12 gives the small icon. The unsigned shift
        // also sends negative values there, since -1 >>> 24 is 0xff.
        return (storedIconId >>> 24) == 0x7f ? storedIconId : DrawableIds.ic_launcher_small_icon;
    }

    /** Setting notification_priority: NotificationCompat's PRIORITY_MIN (-2) to PRIORITY_MAX (2). */
    public static final class Priority {

        /**
         * The order runs from PRIORITY_MIN to PRIORITY_MAX, so priority + 2 is the index.
         */
        private static final int[] LABELS = { StringIds.min_priority, StringIds.low_priority,
                StringIds.default_priority, StringIds.high_priority, StringIds.max_priority };

        private Priority() {
        }

        public static int labelRes(int priority) {
            // For example, PRIORITY_HIGH (1) gives index 3, high_priority, while an unknown value
            // such as 5 gives index 2, default_priority.
            return LABELS[priority >= -2 && priority <= 2 ? priority + 2 : 2];
        }
    }

    /** Setting notification_visibility: Notification's VISIBILITY_SECRET (-1), PRIVATE (0), PUBLIC (1). */
    public static final class Visibility {

        /**
         * Both arrays are indexed by visibility + 1, with SECRET first.
         */
        private static final int[] LABELS = { StringIds.visibility_secret, StringIds.visibility_private,
                StringIds.visibility_public };
        private static final int[] HINTS = { StringIds.hint_visibility_secret, StringIds.hint_visibility_private,
                StringIds.hint_visibility_public };

        private Visibility() {
        }

        public static int labelRes(int visibility) {
            return LABELS[index(visibility)];
        }

        public static int hintRes(int visibility) {
            return HINTS[index(visibility)];
        }

        private static int index(int visibility) {
            // For example, PRIVATE (0) gives 1. Anything outside -1 to 1, such as 5, gives 2: the
            // public label and hint.
            return visibility >= -1 && visibility <= 1 ? visibility + 1 : 2;
        }
    }
}
