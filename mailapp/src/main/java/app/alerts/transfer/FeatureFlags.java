/*
 * Constants that decide which rows the notification settings screen shows. As compile-time
 * constants they are copied into their readers, so changing one takes effect only when those
 * readers are rebuilt. All of them are true here, so every row appears and the rule between the
 * two count flags holds.
 */
package app.alerts.transfer;

/**
 * Which rows the notification settings screen shows. notificationCountEnabled must be true when
 * numberOfNotificationsEnabled is.
 */
public final class FeatureFlags {
    public static final boolean popupEnabled = true;
    public static final boolean popupHeaderEnabled = true;
    public static final boolean popupNotifications = true;
    public static final boolean statusBarEnabled = true;
    public static final boolean headerIconEnabled = true;
    public static final boolean soundEnabled = true;
    public static final boolean vibrationEnabled = true;
    public static final boolean numberOfNotificationsEnabled = true;
    public static final boolean notificationCountEnabled = true;
    public static final boolean messageBodyEnabled = true;
    public static final boolean priorityEnabled = true;
    public static final boolean visibilityEnabled = true;
    public static final boolean previewEnabled = true;
    public static final boolean ledEnabled = true;
    public static final boolean statusCommandsEnabled = true;
    public static final boolean summaryCommandsEnabled = true;
}
