/*
 * The sender and MainActivity must use these exact strings, because Intent actions match only by
 * string equality.
 */
package app.alerts.transfer;

/**
 * Intent actions that open MainActivity on a tab: ACTION_SHOW_HISTORY on the history,
 * ACTION_SHOW_ALERTS on the alerts.
 */
public final class TabActions {
    public static final String ACTION_SHOW_HISTORY = "com.pelvofen.mailapplib.action.SHOW_HISTORY";
    public static final String ACTION_SHOW_ALERTS = "com.pelvofen.mailapplib.action.SHOW_ALERTS";
}
