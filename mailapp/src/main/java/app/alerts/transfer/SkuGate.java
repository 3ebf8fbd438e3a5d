package app.alerts.transfer;

/**
 * Which items of the screens' menu are shown.
 */
public final class SkuGate {
    /** share the app */
    public static final boolean proEnabled = true;
    /** release notes */
    public static final boolean wearEnabled = true;
    /** purchases */
    public static final boolean debugEnabled = true;
    /** help */
    public static final boolean adsEnabled = true;
}
