/*
 * A CursorAdapter over alert rows with _id, name and enabled columns. It starts with no cursor, so
 * no rows show until one is swapped in. Selection is kept by _id rather than by position, so a
 * selected alert stays checked when a requery moves its row.
 */
package app.alerts.transfer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelvofen.mailapplib.customviews.AlertRow;

import java.util.Hashtable;

import app.alerts.transfer.IdIds;

/**
 * Rows of the alerts of one section (e-mail or SMS): each shows the alert's name, dimmed while the
 * alert is disabled, is tagged with its cursor position and the section's id, and is checked while
 * its alert is selected.
 */
public class AlertAdapter extends CursorAdapter {

    /**
     * The selected alerts' _ids; only the keys matter.
     */
    public final Hashtable<Integer, Integer> checkedIds = new Hashtable<>();

    /**
     * The section's id, copied into each row's tag to say which section the row belongs to.
     */
    private final int viewId;

    public AlertAdapter(Context context, int viewId) {
        super(context, null, 0);
        this.viewId = viewId;
    }

    public void toggleSelection(int id) {
        // remove returns null only when the id was absent, so one call both tests and unselects.
        // An absent id is added with a placeholder value.
        if (checkedIds.remove(id) == null) {
            checkedIds.put(id, 1);
        }
        // Rebinds the visible rows so that their check marks match checkedIds.
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new AlertRow(context, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        TextView name = view.findViewById(IdIds.txt);
        name.setText(cursor.getString(cursor.getColumnIndex("name")));
        // A disabled alert (state 0) is shown dimmed.
        name.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) != 0);
        ((AlertRow) view).setChecked(checkedIds.containsKey(id));
        // Each bind makes a new tag because views are recycled, and an old tag would carry another
        // row's position. Here type is always 0.
        RowTag tag = new RowTag();
        tag.position = cursor.getPosition();
        tag.type = 0;
        tag.viewId = viewId;
        view.setTag(tag);
    }
}
