// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.command;

import android.content.Context;

public class CommandLabels {
    public static int label(int command) { throw new UnsupportedOperationException("skeleton"); }
    public static int labelRes(int command) { throw new UnsupportedOperationException("skeleton"); }
    public static int getLabelRes(int command) { throw new UnsupportedOperationException("skeleton"); }
    public static int getLabelResId(int command) { throw new UnsupportedOperationException("skeleton"); }
    public static int titleId(int command) { throw new UnsupportedOperationException("skeleton"); }
    public static int hintRes(int command) { throw new UnsupportedOperationException("skeleton"); }
    public static int previewText(int command) { throw new UnsupportedOperationException("skeleton"); }
    public static int iconRes(int command) { throw new UnsupportedOperationException("skeleton"); }
    public static int imageOnlyIconId(int command) { throw new UnsupportedOperationException("skeleton"); }
    public static int imageWithTextIconId(int command) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean isSupported(int alertType, int command) { throw new UnsupportedOperationException("skeleton"); }

    public static class OverflowCommands {
        public static final String DEFAULT = "[\"3\",\"6\",\"9\"]";
        public static boolean isAvailable(Context context, int command) { throw new UnsupportedOperationException("skeleton"); }
    }
}
