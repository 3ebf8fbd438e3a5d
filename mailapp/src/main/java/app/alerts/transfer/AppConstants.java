package app.alerts.transfer;

public final class AppConstants {
    /** the popup style chosen when none is (AppConfig.defaultPopupId) */
    public static final int DEFAULT_POPUP_ID = AppConfig.defaultPopupId;
}
