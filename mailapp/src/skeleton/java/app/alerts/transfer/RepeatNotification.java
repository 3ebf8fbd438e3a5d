// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer;

public class RepeatNotification {
    public int id;
    public int alertId;
    public int remaining;
    public int interval;
    public String mPackageName;
    public long lastTime;
    public long nextTime;

    public RepeatNotification() {}
}
