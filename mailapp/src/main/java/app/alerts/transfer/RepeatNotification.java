/*
 * A mutable holder with public fields and no logic or checks.
 */
package app.alerts.transfer;

/**
 * One alert that Notifier repeats by alarm: the notification shown, the alert row it came from,
 * how many repeats are left and their interval. Times are in the elapsedRealtime time base.
 */
public class RepeatNotification {

    /** the notification (message row) id */
    public int id;
    /** the alerts row */
    public int alertId;
    public int remaining;
    /** milliseconds between repeats */
    public int interval;
    public String mPackageName;
    /**
     * These are elapsedRealtime instants, so changes to the wall clock do not move them.
     */
    public long lastTime;
    public long nextTime;
}
