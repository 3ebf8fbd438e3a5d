/*
 * Animation resource ids as plain int constants; these are compile-time constants, so every class
 * that uses one holds a copy of the value and must be rebuilt when it changes. Each value is one
 * above the one before, in the order declared.
 */
package app.alerts.transfer;

/**
 * Animation ids (R.anim). Literal values, in the manner of StringIds and DrawableIds: each must
 * equal the id that the built resources give the same name in both apps, which
 * res/values/public*.xml pins once the resource is defined. Values rise in the alphabetical order
 * of the names, then el_loco and rotate, added later.
 */
public final class AnimResources {
    public static final int bounce = 0x7f020001;
    public static final int left_right = 0x7f020002;
    public static final int nowt = 0x7f020003;
    public static final int right_left = 0x7f020004;
    public static final int slide_down = 0x7f020005;
    public static final int slide_up = 0x7f020006;
    public static final int zoom_out = 0x7f020007;
    public static final int el_loco = 0x7f020008;
    public static final int rotate = 0x7f020009;
}
