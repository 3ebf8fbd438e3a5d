/*
 * Edits one alert row of a content provider through a form, and lets subclasses reuse the whole
 * flow for another alert table by overriding uri(), layout(), title(), bind() and collect().
 * onCreate fills values once, either from the row named by the "id" argument or with defaults for
 * a new alert. onCreateView inflates layout(), lets bind() show the table's own fields, and fills
 * the shared enabled box and sound label. A sound picked in the system picker goes into values at
 * once, but the provider is written only on Save, which runs collect(), reads the box and then
 * updates or inserts.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelvofen.mailapplib.R;

import app.alert.SoundPlayer;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

/**
 * Adds (no "id" argument) or edits (the int "id" of its row) a battery alert: the level in
 * percent at or below which it fires, on or off, and its sound, picked from the ringtones. Save
 * inserts or updates the row, Delete removes it; both close the screen. DataEditFragment edits a
 * data alert the same way.
 */
public class BatteryEditFragment extends Fragment {

    /**
     * Passed to startActivityForResult and checked in onActivityResult, so the results of any
     * other request are ignored.
     */
    private static final int PICK_SOUND_REQUEST_CODE = 1;

    /**
     * The row's _id from the "id" argument; 0 or less means a new alert, which decides insert
     * versus update on Save and whether Delete touches the provider.
     */
    private int id;
    /** The edited row, read once; the fragment is kept across recreation. */
    protected ContentValues values;
    protected View rootView;

    /**
     * The table that is read, updated, inserted into and deleted from; DataEditFragment swaps in
     * DATA_URI.
     */
    protected Uri uri() {
        return AlertContract.BATTERY_URI;
    }

    protected int layout() {
        return R.layout.fragment_battery_edit;
    }

    protected int title() {
        return StringIds.edit_battery_alert;
    }

    /** Shows the row's own fields. */
    protected void bind() {
        ((EditText) rootView.findViewById(IdIds.edt)).setText(values.getAsString("triggerLevel"));
    }

    /** Takes the row's own fields into values; false, with a message, when one is not valid. */
    protected boolean collect() {
        // An empty or non-numeric field gives -1 and so fails the range check; for example 0 or
        // 101 are rejected, while 1 to 100 pass.
        int level = number(IdIds.edt);
        if (level < 1 || level > 100) {
            ActivityLauncher.showToast(getActivity(), getString(StringIds.battery_level_invalid), Toast.LENGTH_SHORT);
            return false;
        }
        // The level is stored only after the check passes, so a rejected save leaves values as
        // they were.
        values.put("triggerLevel", level);
        return true;
    }

    /** The number in an EditText, -1 when there is none. */
    protected int number(int viewId) {
        try {
            // The text is trimmed first, so " 15 " reads as 15; a number too large for an int also
            // throws and yields -1.
            return Integer.parseInt(((EditText) rootView.findViewById(viewId)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that values, including a sound picked but not yet saved, survive a
        // configuration change instead of being read again from the provider.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // Missing arguments count as id 0, a new alert.
        id = args == null ? 0 : args.getInt("id");
        values = new ContentValues();
        if (id > 0) {
            // Reads every column of the one row with this _id; values stays empty if no row is
            // found.
            try (Cursor cursor = getActivity().getContentResolver().query(uri(), null, "_id=?",
                    new String[] { Integer.toString(id) }, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                }
            }
        } else {
            // A new alert starts enabled, with the default sound name and no soundType or
            // soundFile, so the picker opens with nothing preselected.
            values.put("displayName", getString(StringIds.default_sound_name));
            values.put("enabled", 1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bind() runs only after rootView is set, because the hooks look up their views in it.
        rootView = inflater.inflate(layout(), container, false);
        bind();
        ((CheckBox) rootView.findViewById(IdIds.chk)).setChecked(values.getAsInteger("enabled") != 0);
        TextView sound = rootView.findViewById(IdIds.txt_sound);
        sound.setText(getString(StringIds.sound) + ": " + values.getAsString("displayName"));
        sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Only notification sounds are offered; the current soundFile, when there is one,
                // is preselected.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                String file = values.getAsString("soundFile");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, file == null ? null : Uri.parse(file));
                startActivityForResult(intent, PICK_SOUND_REQUEST_CODE);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title());
    }

    /** A picked ringtone becomes the sound (soundType 64, a sound by its URI). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the picker is cancelled, so the picked URI is read defensively before
        // the checks.
        Uri picked = data == null ? null : data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (requestCode != PICK_SOUND_REQUEST_CODE || resultCode != Activity.RESULT_OK || picked == null) {
            return;
        }
        // getRingtone can return null for a URI it cannot open; the name then falls back to the
        // URI's last path segment.
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), picked);
        values.put("soundType", SoundPlayer.SOUND_URI);
        values.put("soundFile", picked.toString());
        values.put("displayName", ringtone != null ? ringtone.getTitle(getActivity()) : picked.getLastPathSegment());
        ((TextView) rootView.findViewById(IdIds.txt_sound)).setText(
                getString(StringIds.sound) + ": " + values.getAsString("displayName"));
    }

    private void save() {
        if (!collect()) {
            return;
        }
        // The box is read only here, so toggling it without saving changes nothing.
        values.put("enabled", ((CheckBox) rootView.findViewById(IdIds.chk)).isChecked() ? 1 : 0);
        if (id > 0) {
            getActivity().getContentResolver().update(uri(), values, "_id=?", new String[] { Integer.toString(id) });
        } else {
            getActivity().getContentResolver().insert(uri(), values);
        }
        ActivityLauncher.showToast(getActivity(), getString(StringIds.saved), Toast.LENGTH_SHORT);
        getActivity().finish();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_battery_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == IdIds.menu_save) {
            save();
            return true;
        }
        if (itemId == IdIds.menu_delete) {
            // A new alert has no row yet, so Delete just closes the screen without a toast.
            if (id > 0) {
                getActivity().getContentResolver().delete(uri(), "_id=?", new String[] { Integer.toString(id) });
                ActivityLauncher.showToast(getActivity(), getString(StringIds.deleted), Toast.LENGTH_SHORT);
            }
            getActivity().finish();
            return true;
        }
        // Up closes the screen without saving.
        if (itemId == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
