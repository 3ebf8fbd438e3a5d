package app.alerts.transfer;

/**
 * Which items of the screens' menu are shown.
 */
public final class MenuGate {
    /** share the app */
    public static final boolean shareEnabled = true;
    /** release notes */
    public static final boolean releaseNotesEnabled = true;
    /** purchases */
    public static final boolean purchasesEnabled = true;
    /** help */
    public static final boolean helpEnabled = true;
}
