/*
 * Holds one compile-time constant, which Java copies into every class that reads it.
 */
package app.alerts.transfer;

public final class ComposerGate {
    /** the mail viewer offers the app's own composer for replies and forwards */
    public static final boolean enabled = true;
}
