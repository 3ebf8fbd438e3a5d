/*
 * A list-section adapter whose row count is fixed at construction, independent of the data list.
 * setRowsVisible switches the count between that number and zero. Items are read from the data
 * list by position. Views are never built here, so subclasses fill their rows before delegating.
 * Row ids are simply the positions.
 */
package app.alerts.transfer.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A fixed number of rows that can be hidden as a block, used as one section of a list. Subclasses
 * build each row in getView and hand it to super.getView, which returns it unchanged.
 */
public class BaseRowAdapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> data;
    private final int rowCount;
    private boolean rowsVisible = true;

    public BaseRowAdapter(Context context, List<T> data, int rowCount) {
        this.context = context;
        this.data = data;
        this.rowCount = rowCount;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Hidden rows count as none. With notifyNow false the list learns of the change at its next
     * notification, so only pass false before the adapter is shown.
     */
    public void setRowsVisible(boolean visible, boolean notifyNow) {
        rowsVisible = visible;
        if (notifyNow) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Example: rowCount 4 with the rows hidden reports 0, so the list draws none of this
        // section.
        return rowsVisible ? rowCount : 0;
    }

    @Override
    public T getItem(int position) {
        // rowCount may exceed the data size, so a position past the list, or a null list, yields a
        // null item instead of throwing.
        return data != null && position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
