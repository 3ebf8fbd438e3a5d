// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class BaseRowAdapter<T> extends BaseAdapter {
    public BaseRowAdapter(Context context, List<T> data, int rowCount) {}
    public Context getContext() { throw new UnsupportedOperationException("skeleton"); }
    public void setRowsVisible(boolean visible, boolean notifyNow) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public int getCount() { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public T getItem(int position) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public long getItemId(int position) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) { throw new UnsupportedOperationException("skeleton"); }
}
