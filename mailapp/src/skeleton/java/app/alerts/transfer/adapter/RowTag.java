// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.adapter;

public class RowTag {
    public int position;
    public int type;
    public int viewId;

    public RowTag() {}
}
