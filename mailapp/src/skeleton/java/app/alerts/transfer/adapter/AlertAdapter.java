// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.Hashtable;

public class AlertAdapter extends CursorAdapter {
    public final Hashtable<Integer, Integer> checkedIds = new Hashtable<>();

    public AlertAdapter(Context context, int viewId) {
        super(context, null, 0);
    }

    public void toggleSelection(int id) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public void bindView(View view, Context context, Cursor cursor) { throw new UnsupportedOperationException("skeleton"); }
}
