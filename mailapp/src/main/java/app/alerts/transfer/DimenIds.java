/*
 * Fixed id of the popup_rounded_corners dimension. It must stay equal to the pinned id, or lookups
 * resolve elsewhere.
 */
package app.alerts.transfer;

/**
 * Dimension ids (R.dimen). Literal values, in the manner of StringIds and DrawableIds: each must
 * equal the id that the built resources give the same name in both apps, which
 * res/values/public*.xml pins once the resource is defined. Values rise in the alphabetical order
 * of the names.
 */
public final class DimenIds {
    public static final int popup_rounded_corners = 0x7f070001;
}
