package app.alerts.transfer;

/**
 * Intent actions that open MainActivity on a tab: privacyUrl on the history, termsUrl on the
 * alerts.
 */
public final class LegalLinks {
    public static final String privacyUrl = "com.pelvofen.mailapplib.action.SHOW_HISTORY";
    public static final String termsUrl = "com.pelvofen.mailapplib.action.SHOW_ALERTS";
}
