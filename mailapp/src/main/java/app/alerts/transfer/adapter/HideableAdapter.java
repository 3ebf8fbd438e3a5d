/*
 * A thin subclass that gives BaseRowAdapter's setRowsVisible a public name. notifyNow is passed
 * through unchanged.
 */
package app.alerts.transfer.adapter;

import android.content.Context;

import java.util.List;

import app.alerts.transfer.list.BaseRowAdapter;

/**
 * A BaseRowAdapter whose rows are shown or hidden with setVisible.
 */
public class HideableAdapter<T> extends BaseRowAdapter<T> {

    public HideableAdapter(Context context, List<T> data, int rowCount) {
        super(context, data, rowCount);
    }

    public void setVisible(boolean visible, boolean notifyNow) {
        setRowsVisible(visible, notifyNow);
    }
}
