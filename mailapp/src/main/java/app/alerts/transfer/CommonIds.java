/*
 * Fixed plurals ids for quantity-string lookups. Each must stay equal to its pinned id, or a
 * lookup finds another plural or none.
 */
package app.alerts.transfer;

/**
 * Plurals ids (R.plurals). Literal values, in the manner of StringIds and DrawableIds: each must
 * equal the id that the built resources give the same name in both apps, which
 * res/values/public*.xml pins once the resource is defined. Values rise in the alphabetical order
 * of the names.
 */
public final class CommonIds {
    public static final int accounts = 0x7f100001;
    public static final int alerts = 0x7f100002;
    public static final int num_selected = 0x7f100003;
    public static final int secs = 0x7f100004;
}
