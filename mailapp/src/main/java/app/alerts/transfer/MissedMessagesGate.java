/*
 * Constant switch. Being static final, its value is compiled into its readers.
 */
package app.alerts.transfer;

public final class MissedMessagesGate {
    /** the settings show the missed messages while alerts are off */
    public static final boolean enabled = true;
}
