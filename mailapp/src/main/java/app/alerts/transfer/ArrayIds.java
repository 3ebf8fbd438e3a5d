/*
 * Fixed ids for the string-array resources. Nothing checks them at build time, so a value that
 * drifts from the pinned id makes lookups find another array or none.
 */
package app.alerts.transfer;

/**
 * String-array ids (R.array). Literal values, in the manner of StringIds and DrawableIds: each
 * must equal the id that the built resources give the same name in both apps, which
 * res/values/public*.xml pins once the resource is defined. Values rise in the alphabetical order
 * of the names.
 */
public final class ArrayIds {
    public static final int legal = 0x7f030001;
    public static final int videos = 0x7f030002;
}
