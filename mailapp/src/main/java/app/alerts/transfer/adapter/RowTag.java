/*
 * Carries the tag values of one list row as public fields with no checks, so callers set and read
 * them directly.
 */
package app.alerts.transfer.adapter;

/**
 * Tag of a list row: which section it belongs to (viewId), whether it is a data row (type 0) or
 * an "add" row (type 1), and its position in its section's cursor.
 */
public class RowTag {
    public int position;
    public int type;
    public int viewId;

    public RowTag() {
    }
}
