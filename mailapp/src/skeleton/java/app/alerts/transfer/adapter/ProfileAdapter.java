// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public class ProfileAdapter extends CursorAdapter {
    public ProfileAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public void bindView(View view, Context context, Cursor cursor) { throw new UnsupportedOperationException("skeleton"); }
}
