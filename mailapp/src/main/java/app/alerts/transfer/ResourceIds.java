/*
 * Fixed menu ids, despite the class name. Each is an options or context menu that a screen
 * inflates. They share the 0x7f0e prefix and run from 0x7f0e0001 to 0x7f0e0010 with no gaps, in
 * name order. A new menu is pinned first and then added here at its alphabetical place.
 */
package app.alerts.transfer;

/**
 * Menu ids (R.menu). Literal values, in the manner of StringIds and DrawableIds: each must equal
 * the id that the built resources give the same name in both apps, which res/values/public*.xml
 * pins once the resource is defined. Values rise in the alphabetical order of the names.
 */
public final class ResourceIds {
    public static final int activity_editor = 0x7f0e0001;
    public static final int activity_record = 0x7f0e0002;
    public static final int context_choose_vibration = 0x7f0e0003;
    public static final int context_history = 0x7f0e0004;
    public static final int fragment_account = 0x7f0e0005;
    public static final int fragment_alert_order = 0x7f0e0006;
    public static final int fragment_battery = 0x7f0e0007;
    public static final int fragment_canned = 0x7f0e0008;
    public static final int fragment_email_compose = 0x7f0e0009;
    public static final int fragment_email_viewer = 0x7f0e000a;
    public static final int fragment_history = 0x7f0e000b;
    public static final int fragment_profile = 0x7f0e000c;
    public static final int fragment_transfer = 0x7f0e000d;
    public static final int fragment_tts = 0x7f0e000e;
    public static final int framework = 0x7f0e000f;
    /**
     * This is the highest id, since mailapplib_ sorts after framework.
     */
    public static final int mailapplib_activity_main = 0x7f0e0010;
}
