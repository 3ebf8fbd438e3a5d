package app.alerts.transfer;

public final class WearGate {
    /** the settings show the missed messages while alerts are off */
    public static final boolean enabled = true;
}
