// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer;

public class IconResolver {
    public static int iconRes(int storedIconId) { throw new UnsupportedOperationException("skeleton"); }
    public static int resolve(int storedIconId) { throw new UnsupportedOperationException("skeleton"); }

    public static class Priority {
        public static int labelRes(int priority) { throw new UnsupportedOperationException("skeleton"); }
    }

    public static class Visibility {
        public static int labelRes(int visibility) { throw new UnsupportedOperationException("skeleton"); }
        public static int hintRes(int visibility) { throw new UnsupportedOperationException("skeleton"); }
    }
}
