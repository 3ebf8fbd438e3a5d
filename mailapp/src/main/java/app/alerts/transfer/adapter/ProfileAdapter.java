/*
 * Shows each profile row of a cursor as a layout holding a radio button and a text. The text gets
 * the row's name column. The radio button is checked only on the row whose _id equals the
 * active_profile_id preference, which counts as 1 while the preference is unset.
 */
package app.alerts.transfer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;

/**
 * Rows of the profiles: the name, with the radio button on for the active profile.
 */
public class ProfileAdapter extends CursorAdapter {

    public ProfileAdapter(Context context, Cursor cursor) {
        // Flags 0 means no auto-requery and no content observer, so changed rows show only once a
        // new cursor is handed to the adapter.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(LayoutIds.row_profile_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        // The preference is read on every bind, so a change of the active profile shows as soon as
        // the rows are bound again.
        int activeId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1);
        RadioButton radio = view.findViewById(IdIds.rbn);
        radio.setChecked(id == activeId);
        ((TextView) view.findViewById(IdIds.txt)).setText(cursor.getString(cursor.getColumnIndex("name")));
    }
}
