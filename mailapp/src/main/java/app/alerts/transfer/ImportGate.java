/*
 * One build-time constant, which the compiler copies wherever it is read.
 */
package app.alerts.transfer;

public final class ImportGate {
    /** backup and restore offer the whitelist */
    public static final boolean whitelistEnabled = true;
}
