/*
 * Fixed ids for the layouts that the screens, rows and dialogs inflate. All of them share the
 * 0x7f0d prefix and rise by one per name in alphabetical order, from 0x7f0d0010 to 0x7f0d0042. A
 * new layout needs its id pinned in the public resources before it is added here, or inflating by
 * this constant picks the wrong layout or fails.
 */
package app.alerts.transfer;

/**
 * Layout ids (R.layout). Literal values, in the manner of StringIds and DrawableIds: each must
 * equal the id that the built resources give the same name in both apps, which
 * res/values/public*.xml pins once the resource is defined. Values rise in the alphabetical order
 * of the names. RichEditLayoutIds holds 0x7f0d0006-0x7f0d000a.
 */
public final class LayoutIds {
    /**
     * The ids start at 0x7f0d0010, clear of the range that RichEditLayoutIds uses. The ids from
     * 0x7f0d000b to 0x7f0d000f appear in neither list.
     */
    public static final int activity_account = 0x7f0d0010;
    public static final int activity_account_edit = 0x7f0d0011;
    public static final int activity_account_type = 0x7f0d0012;
    public static final int activity_ap = 0x7f0d0013;
    public static final int activity_client = 0x7f0d0014;
    public static final int activity_frame = 0x7f0d0015;
    public static final int activity_legal = 0x7f0d0016;
    public static final int activity_main = 0x7f0d0017;
    public static final int activity_popup = 0x7f0d0018;
    public static final int activity_preview = 0x7f0d0019;
    public static final int activity_profile = 0x7f0d001a;
    public static final int activity_record_sound = 0x7f0d001b;
    public static final int activity_record_vibration = 0x7f0d001c;
    public static final int activity_release_notes = 0x7f0d001d;
    public static final int activity_video = 0x7f0d001e;
    public static final int activity_web = 0x7f0d001f;
    /**
     * Names after the activity_ group continue the same count, so contact_token follows
     * activity_web at 0x7f0d0020.
     */
    public static final int contact_token = 0x7f0d0020;
    public static final int dialog_reply = 0x7f0d0021;
    public static final int editor = 0x7f0d0022;
    public static final int fragment_alert_order = 0x7f0d0023;
    public static final int fragment_email_compose = 0x7f0d0024;
    public static final int fragment_email_viewer = 0x7f0d0025;
    public static final int fragment_popup_blocker = 0x7f0d0026;
    public static final int fragment_profile = 0x7f0d0027;
    public static final int fragment_transfer = 0x7f0d0028;
    public static final int fragment_tts = 0x7f0d0029;
    public static final int list = 0x7f0d002a;
    public static final int page_index = 0x7f0d002b;
    public static final int person_layout = 0x7f0d002c;
    public static final int popup_item = 0x7f0d002d;
    public static final int popup_more = 0x7f0d002e;
    public static final int popup_more_item = 0x7f0d002f;
    /**
     * The row_ layouts take the last run, from 0x7f0d0030 up to row_text_secondary at 0x7f0d0042,
     * the highest id in this class. In name order row_text2 comes before row_text_checked because
     * '2' sorts before '_'.
     */
    public static final int row_alert = 0x7f0d0030;
    public static final int row_alert_order = 0x7f0d0031;
    public static final int row_ap = 0x7f0d0032;
    public static final int row_history = 0x7f0d0033;
    public static final int row_history_layout = 0x7f0d0034;
    public static final int row_icon_checkbox = 0x7f0d0035;
    public static final int row_icon_text = 0x7f0d0036;
    public static final int row_profile = 0x7f0d0037;
    public static final int row_profile_layout = 0x7f0d0038;
    public static final int row_radio_text_preview = 0x7f0d0039;
    public static final int row_radio_text_preview_layout = 0x7f0d003a;
    public static final int row_sound_layout = 0x7f0d003b;
    public static final int row_text = 0x7f0d003c;
    public static final int row_text2 = 0x7f0d003d;
    public static final int row_text_checked = 0x7f0d003e;
    public static final int row_text_icon = 0x7f0d003f;
    public static final int row_text_layout = 0x7f0d0040;
    public static final int row_text_preview_icon = 0x7f0d0041;
    public static final int row_text_secondary = 0x7f0d0042;
}
