/*
 * Holds one fixed switch that decides how saved vibrations spread across alerts.
 */
package app.alerts.transfer;

public final class AppState {
    /** a vibration saved for one alert is written to every alert of its type */
    public static final boolean isVibrationSharedByType = true;
}
