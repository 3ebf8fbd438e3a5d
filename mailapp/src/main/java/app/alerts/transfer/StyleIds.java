/*
 * Fixed id of the CustomTheme style. It must stay equal to the pinned id, or lookups resolve to
 * another style or none.
 */
package app.alerts.transfer;

/**
 * Style ids (R.style). Literal values, in the manner of StringIds and DrawableIds: each must equal
 * the id that the built resources give the same name in both apps, which res/values/public*.xml
 * pins once the resource is defined. Values rise in the alphabetical order of the names.
 */
public final class StyleIds {
    public static final int CustomTheme = 0x7f120001;
}
