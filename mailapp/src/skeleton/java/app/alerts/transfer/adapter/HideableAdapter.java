// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.adapter;

import android.content.Context;

import java.util.List;

import app.alerts.transfer.list.BaseRowAdapter;

public class HideableAdapter<T> extends BaseRowAdapter<T> {
    public HideableAdapter(Context context, List<T> data, int rowCount) {
        super(context, data, rowCount);
    }

    public void setVisible(boolean visible, boolean notifyNow) { throw new UnsupportedOperationException("skeleton"); }
}
