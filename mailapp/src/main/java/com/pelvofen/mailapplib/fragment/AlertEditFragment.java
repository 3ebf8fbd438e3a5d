/*
 * Loads one alert row with its trigger and schedule rows from the provider once, in onCreate, and
 * keeps them in fields that survive recreation. onCreateView binds the views from those fields.
 * Trigger and schedule edits change only the in-memory lists, which showTriggers and showSchedules
 * redraw after each change. The sound and vibration choosers are separate activities that write
 * the alert row themselves, so onResume and the launch helpers read the row again. Save copies the
 * views into the row and rewrites the trigger and schedule rows; the contacts-only boxes write
 * global preferences immediately and are not part of save.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;

import app.alerts.transfer.BillingManager;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.data.DaysFormatter;
import app.alerts.transfer.dialog.SmsTriggerDialog;
import app.alerts.transfer.dialog.TriggerDialog;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Edits one alert, given by the arguments alert_id, is_default_alert (the column type) and
 * alert_type (messageType, 1 for SMS): its name; its state (enabled: 0 off, 1 on, 2 matches and
 * ends the scan silently, 3 notifies and lets later alerts apply too); its triggers
 * (triggerType, triggerValue) with the AND (trigger_mode 0) or OR (1) rule; its schedules (days,
 * a bit a day from Sunday, with start and end times); the contacts-only settings that
 * AlertManager applies to every alert; links to the alert's sound and vibration; and the switches
 * of its notification (status bar, popup, accessory, overrides, repeats, auto response). The
 * default alert, which answers every message, has no triggers. Save writes the alert row and
 * replaces its trigger and schedule rows; Up leaves them as they were.
 */
public class AlertEditFragment extends Fragment {

    /**
     * onCreateView uses this tag to find a trigger dialog that the fragment manager restored and
     * to give it the listener back.
     */
    private static final String TRIGGER_DIALOG_TAG = "trigger_dialog_tag";
    /** The alert's switches that Notifier reads, and their check boxes. */
    private static final String[] FLAG_COLUMNS = { "showSystemTray", "showPopup", "showAccessory",
            "overrideNotifications", "overrideSilent", "repeat", "auto_respond" };
    /**
     * Paired by position with FLAG_COLUMNS: the box at index i shows and saves column i as 1 or 0,
     * so both arrays must keep the same length and order.
     */
    private static final int[] FLAG_VIEWS = { R.id.chk_status_bar, R.id.chk_popup, R.id.chk_accessory,
            R.id.chk_override_notifications, R.id.chk_override_silent, R.id.chk_repeat, R.id.chk_auto_respond };

    /**
     * Row id of the edited alert, and the only selection argument of every query, update and
     * delete here.
     */
    private int alertId;
    /**
     * Chooses the SMS trigger dialog instead of the e-mail one.
     */
    private boolean isSms;
    /** The alert row, read once; the fragment is kept across recreation with the lists below. */
    private ContentValues alert;
    /**
     * Triggers and schedules are held in fireOrder as read; on save, their list position becomes
     * the new fireOrder. Rows read from the provider keep their _id until insertRow drops it.
     */
    private final List<ContentValues> triggers = new ArrayList<>();
    private final List<ContentValues> schedules = new ArrayList<>();

    /**
     * Holds the contacts-only switches, which are global settings, not alert columns.
     */
    private SharedPreferences prefs;
    /**
     * Set in onCreateView; every helper that looks up views goes through it, so they all need the
     * view to exist.
     */
    private View rootView;

    /** Answers the e-mail and the SMS trigger dialog alike. */
    private final SmsTriggerDialog.Listener triggerListener = new SmsTriggerDialog.Listener() {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }

        @Override
        public void onSelect(DialogFragment dialog, int triggerType) {
            dialog.dismiss();
            onTriggerTypeChosen(triggerType);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps alert, triggers and schedules across a configuration
        // change, so unsaved list edits survive and onCreate does not query again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Bundle args = requireArguments();
        alertId = args.getInt("alert_id");
        isSms = args.getInt("alert_type") == 1;
        // The alert row must exist, because get(0) on an empty result throws; triggers and
        // schedules come back sorted by fireOrder.
        alert = queryRows(AlertContract.ALERTS_URI, "_id=?").get(0);
        triggers.addAll(queryRows(AlertContract.TRIGGERS_URI, "alert_id=?"));
        schedules.addAll(queryRows(AlertContract.SCHEDULES_URI, "alert_id=?"));
    }

    /**
     * Runs the query with alertId as its only argument and the fireOrder sort, copying every row
     * into its own ContentValues so the cursor can be closed by try-with-resources.
     */
    private List<ContentValues> queryRows(Uri uri, String selection) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = getActivity().getContentResolver().query(uri, null, selection,
                new String[] { Integer.toString(alertId) }, "fireOrder ASC")) {
            // A null cursor ends the loop at once and leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alert_edit, container, false);
        ((EditText) rootView.findViewById(R.id.edt_name)).setText(alert.getAsString("name"));

        Spinner state = rootView.findViewById(R.id.spn_state);
        ArrayAdapter<String> states = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                new String[] { getString(StringIds.state_disabled), getString(StringIds.state_enabled),
                        getString(StringIds.state_do_nothing), getString(StringIds.state_non_final) });
        states.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        state.setAdapter(states);
        // Spinner positions follow the enabled values 0 to 3, so the column value is used as the
        // position and save writes the position back.
        state.setSelection(alert.getAsInteger("enabled"));

        // Any trigger_mode other than 1 selects AND.
        boolean orMode = alert.getAsInteger("trigger_mode") == 1;
        ((RadioButton) rootView.findViewById(orMode ? R.id.rbn_or : R.id.rbn_and)).setChecked(true);
        // A value of 1 only hides the section; the trigger list is still loaded and saved.
        rootView.findViewById(R.id.lyt_triggers_section).setVisibility(
                requireArguments().getInt("is_default_alert") == 1 ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.btn_add_trigger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTriggerDialog();
            }
        });
        rootView.findViewById(R.id.btn_add_schedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScheduleDialog(null);
            }
        });

        // These two boxes write the global preferences on each click and are not touched by save.
        bindContactsOnly(R.id.chk_contacts_only, "contacts_only");
        bindContactsOnly(R.id.chk_starred_contacts_only, "starred_contacts_only");
        rootView.findViewById(IdIds.txt_sound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSound();
            }
        });
        rootView.findViewById(IdIds.vibrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseVibration();
            }
        });

        // A column equal to 1 checks its box; any other value leaves it clear.
        for (int i = 0; i < FLAG_COLUMNS.length; i++) {
            ((CheckBox) rootView.findViewById(FLAG_VIEWS[i])).setChecked(alert.getAsInteger(FLAG_COLUMNS[i]) == 1);
        }
        // -1: repeats until the alert is seen, and no interval (no repeat)
        int count = alert.getAsInteger("repeatCount");
        ((EditText) rootView.findViewById(R.id.edt_repeat_count)).setText(count < 0 ? "" : Integer.toString(count));
        // The interval is stored in milliseconds and shown in seconds, so 30000 shows as 30; a
        // negative value shows an empty field.
        int interval = alert.getAsInteger("repeatInterval");
        ((EditText) rootView.findViewById(R.id.edt_repeat_interval)).setText(interval < 0 ? "" : Integer.toString(interval / 1000));
        ((EditText) rootView.findViewById(R.id.edt_auto_response)).setText(alert.getAsString("auto_response"));

        // The lists are drawn from the retained fields, so edits not yet saved show again after
        // recreation.
        showTriggers();
        showSchedules();
        // A trigger dialog restored by the framework has lost its listener.
        DialogFragment dialog = (DialogFragment) getParentFragmentManager().findFragmentByTag(TRIGGER_DIALOG_TAG);
        if (dialog instanceof TriggerDialog) {
            ((TriggerDialog) dialog).setListener(triggerListener);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringIds.edit_alert);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sound chooser writes the alert row itself.
        String sound = queryRows(AlertContract.ALERTS_URI, "_id=?").get(0).getAsString("displayName");
        // A null displayName means the default sound, which is shown by its string.
        if (sound == null) {
            sound = getString(StringIds.default_sound_name);
        }
        ((TextView) rootView.findViewById(IdIds.txt_sound)).setText(getString(StringIds.sound) + ": " + sound);
    }

    private void bindContactsOnly(int viewId, final String key) {
        CheckBox check = rootView.findViewById(viewId);
        check.setChecked(prefs.getBoolean(key, false));
        // The box has already toggled when onClick runs. When isFeatureLockedFor(4) returns true,
        // the new state is stored. Otherwise the toggle is undone and the contacts upgrade dialog
        // opens, leaving the preference unchanged.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompoundButton button = (CompoundButton) v;
                BillingManager billingManager = new BillingManager(getActivity().getApplicationContext());
                // As in the settings: the contacts feature must be owned.
                if (billingManager.isFeatureLockedFor(4)) {
                    prefs.edit().putBoolean(key, button.isChecked()).apply();
                } else {
                    button.setChecked(!button.isChecked());
                    billingManager.showUpgradeDialog(getActivity(), BillingManager.contactsSku);
                }
            }
        });
    }

    private void showTriggerDialog() {
        // Both dialogs report through the same triggerListener; an empty argument bundle is set
        // before show.
        DialogFragment dialog = isSms ? SmsTriggerDialog.newInstance(triggerListener)
                : TriggerDialog.newInstance(triggerListener);
        dialog.setArguments(new Bundle());
        dialog.show(getParentFragmentManager(), TRIGGER_DIALOG_TAG);
    }

    /** Contact triggers (9, 11) have no value; the others ask for one. */
    private void onTriggerTypeChosen(int triggerType) {
        ContentValues trigger = new ContentValues();
        trigger.put("triggerType", triggerType);
        // These are added and redrawn at once with a null value, and that null also keeps their
        // rows from opening the value dialog in showTriggers.
        if (triggerType == 9 || triggerType == 11) {
            trigger.putNull("triggerValue");
            triggers.add(trigger);
            showTriggers();
        } else {
            // Other types join the list only after a non-empty value is confirmed.
            showValueDialog(trigger);
        }
    }

    /** Asks for the value of a new trigger or of one in the list; an empty value is not taken. */
    private void showValueDialog(final ContentValues trigger) {
        final int triggerType = trigger.getAsInteger("triggerType");
        final EditText edit = new EditText(getActivity());
        edit.setId(IdIds.edt);
        // Type 7 gets the phone keypad; every other type gets plain text.
        edit.setInputType(triggerType == 7 ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        edit.setText(trigger.getAsString("triggerValue"));
        new AlertDialog.Builder(getActivity())
                .setTitle(TriggerDialog.label(triggerType))
                .setView(edit)
                .setNegativeButton(StringIds.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value is trimmed, so input of only spaces is dropped and the dialog
                        // closes without any change.
                        String value = edit.getText().toString().trim();
                        if (!TextUtils.isEmpty(value)) {
                            trigger.put("triggerValue", value);
                            // A trigger already in the list was edited in place, so only a new one
                            // is appended; contains uses ContentValues equality.
                            if (!triggers.contains(trigger)) {
                                triggers.add(trigger);
                            }
                            showTriggers();
                        }
                    }
                })
                .show();
    }

    private void showTriggers() {
        LinearLayout list = rootView.findViewById(R.id.lyt_triggers);
        list.removeAllViews();
        for (final ContentValues trigger : triggers) {
            String value = trigger.getAsString("triggerValue");
            int label = TriggerDialog.label(trigger.getAsInteger("triggerType"));
            // A type whose label is 0 shows only its value. Otherwise the row shows the label,
            // plus ": v" when there is a value v.
            String text = label == 0 ? value : getString(label) + (value == null ? "" : ": " + value);
            addRow(list, text, triggers, trigger, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null-valued triggers, the contact types, can only be removed, not edited.
                    if (trigger.getAsString("triggerValue") != null) {
                        showValueDialog(trigger);
                    }
                }
            });
        }
    }

    private void showSchedules() {
        LinearLayout list = rootView.findViewById(R.id.lyt_schedules);
        list.removeAllViews();
        for (final ContentValues schedule : schedules) {
            // Example: days 62 (bits 1 to 5) from 9:00 to 17:30 gives the formatted days followed
            // by " 09:00 - 17:30".
            String text = String.format(Locale.getDefault(), "%s %02d:%02d - %02d:%02d",
                    DaysFormatter.format(getActivity(), schedule.getAsInteger("days")),
                    schedule.getAsInteger("startHour"), schedule.getAsInteger("startMin"),
                    schedule.getAsInteger("endHour"), schedule.getAsInteger("endMin"));
            addRow(list, text, schedules, schedule, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScheduleDialog(schedule);
                }
            });
        }
    }

    /** A row of a list: a tap edits the item, its icon removes it. */
    private void addRow(LinearLayout list, String text, final List<ContentValues> items, final ContentValues item,
            View.OnClickListener onEdit) {
        View row = getLayoutInflater().inflate(R.layout.row_alert_edit_item, list, false);
        ((TextView) row.findViewById(IdIds.txt)).setText(text);
        row.setOnClickListener(onEdit);
        row.findViewById(IdIds.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal goes by equality in the list the row belongs to; both lists are redrawn
                // because one method serves both.
                items.remove(item);
                showTriggers();
                showSchedules();
            }
        });
        list.addView(row);
    }

    /** Edits a schedule of the list, or a new one (null) that starts on every day, all day. */
    private void showScheduleDialog(final ContentValues schedule) {
        // An existing schedule is changed in place, and a new map joins the list only on OK, so
        // Cancel leaves the list untouched.
        final ContentValues values = schedule != null ? schedule : new ContentValues();
        if (schedule == null) {
            // 127 sets all seven day bits; the times cover 00:00 to 23:59.
            values.put("days", 127);
            values.put("startHour", 0);
            values.put("startMin", 0);
            values.put("endHour", 23);
            values.put("endMin", 59);
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_schedule, null);
        final LinearLayout days = view.findViewById(R.id.lyt_days);
        // getWeekdays is indexed by the Calendar constants with Sunday at 1, so day 0 (bit 0) is
        // Sunday and day 6 is Saturday.
        String[] names = new DateFormatSymbols().getWeekdays();
        for (int day = 0; day < 7; day++) {
            CheckBox check = new CheckBox(getActivity());
            check.setText(names[Calendar.SUNDAY + day]);
            // Box i is checked when bit i is set; for example, days 10 checks Monday (bit 1) and
            // Wednesday (bit 3).
            check.setChecked((values.getAsInteger("days") & (1 << day)) != 0);
            days.addView(check);
        }
        final TimePicker start = view.findViewById(R.id.tmp_start);
        final TimePicker end = view.findViewById(R.id.tmp_end);
        boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        start.setIs24HourView(is24Hour);
        end.setIs24HourView(is24Hour);
        start.setHour(values.getAsInteger("startHour"));
        start.setMinute(values.getAsInteger("startMin"));
        end.setHour(values.getAsInteger("endHour"));
        end.setMinute(values.getAsInteger("endMin"));
        new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(StringIds.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The mask is rebuilt from the boxes in the order they were added, so
                        // child i maps back to bit i.
                        int mask = 0;
                        for (int day = 0; day < 7; day++) {
                            if (((CheckBox) days.getChildAt(day)).isChecked()) {
                                mask |= 1 << day;
                            }
                        }
                        values.put("days", mask);
                        values.put("startHour", start.getHour());
                        values.put("startMin", start.getMinute());
                        values.put("endHour", end.getHour());
                        values.put("endMin", end.getMinute());
                        if (schedule == null) {
                            schedules.add(values);
                        }
                        showSchedules();
                    }
                })
                .show();
    }

    /** Opens the sound chooser on this alert's row, with the values it reads as the settings send them. */
    private void chooseSound() {
        // The row is read fresh because the choosers write sound and vibration columns directly;
        // the column values are passed under the extra keys the sound chooser reads.
        ContentValues row = queryRows(AlertContract.ALERTS_URI, "_id=?").get(0);
        Bundle extras = new Bundle();
        extras.putString("id", Integer.toString(alertId));
        extras.putInt("alert_type", row.getAsInteger("messageType"));
        extras.putString("name", row.getAsString("displayName"));
        extras.putInt("type", row.getAsInteger("soundType"));
        extras.putString("tts_after", row.getAsString("ttsAfter"));
        extras.putString("tts_pre_sender", row.getAsString("ttsPreSender"));
        extras.putString("tts_pre_subject", row.getAsString("ttsPreSubjecct"));
        extras.putInt("tts_read_subject", row.getAsInteger("ttsReadSubject"));
        extras.putString("vibrate_id", row.getAsString("vibrateId"));
        extras.putInt("vibrate_on_sound", row.getAsInteger("vibrateOnSound"));
        ActivityLauncher.start(getActivity(), ChooseSoundActivity.class, extras);
    }

    private void chooseVibration() {
        BillingManager billingManager = new BillingManager(getActivity().getApplicationContext());
        // When isFeatureLockedFor(3) returns false, the vibration upgrade dialog opens and the
        // chooser is not started.
        if (!billingManager.isFeatureLockedFor(3)) {
            billingManager.showUpgradeDialog(getActivity(), BillingManager.vibrateSku);
            return;
        }
        ContentValues row = queryRows(AlertContract.ALERTS_URI, "_id=?").get(0);
        Bundle extras = new Bundle();
        extras.putString("id", Integer.toString(alertId));
        extras.putString("vibrate_id", row.getAsString("vibrateId"));
        extras.putInt("vibrate_on_sound", row.getAsInteger("vibrateOnSound"));
        extras.putInt("alert_type", row.getAsInteger("messageType"));
        ActivityLauncher.start(getActivity(), ChooseVibrationActivity.class, extras);
    }

    /**
     * Updates the alert columns from the views, then deletes every trigger and schedule row of the
     * alert and inserts the lists again, so removals, edits and the new order all take effect.
     * Each step is a separate provider call.
     */
    private void save() {
        ContentResolver resolver = getActivity().getContentResolver();
        String[] id = { Integer.toString(alertId) };
        ContentValues values = new ContentValues();
        values.put("name", ((EditText) rootView.findViewById(R.id.edt_name)).getText().toString().trim());
        values.put("enabled", ((Spinner) rootView.findViewById(R.id.spn_state)).getSelectedItemPosition());
        // OR checked stores 1, otherwise 0.
        values.put("trigger_mode", ((RadioButton) rootView.findViewById(R.id.rbn_or)).isChecked() ? 1 : 0);
        for (int i = 0; i < FLAG_COLUMNS.length; i++) {
            values.put(FLAG_COLUMNS[i], ((CheckBox) rootView.findViewById(FLAG_VIEWS[i])).isChecked() ? 1 : 0);
        }
        // An empty field stores -1. The interval field is in seconds and is stored times 1000, so
        // 45 becomes 45000, while empty stays -1.
        values.put("repeatCount", number(R.id.edt_repeat_count));
        int seconds = number(R.id.edt_repeat_interval);
        values.put("repeatInterval", seconds < 0 ? -1 : seconds * 1000);
        values.put("auto_response", ((EditText) rootView.findViewById(R.id.edt_auto_response)).getText().toString());
        resolver.update(AlertContract.ALERTS_URI, values, "_id=?", id);

        // Deleting before inserting keeps old rows from remaining beside the rewritten ones.
        resolver.delete(AlertContract.TRIGGERS_URI, "alert_id=?", id);
        resolver.delete(AlertContract.SCHEDULES_URI, "alert_id=?", id);
        for (int i = 0; i < triggers.size(); i++) {
            insertRow(resolver, AlertContract.TRIGGERS_URI, triggers.get(i), i);
        }
        for (int i = 0; i < schedules.size(); i++) {
            insertRow(resolver, AlertContract.SCHEDULES_URI, schedules.get(i), i);
        }
        ActivityLauncher.showToast(getActivity(), getString(StringIds.saved), Toast.LENGTH_SHORT);
        getActivity().finish();
    }

    /** The whole number in the field, or -1 when it is empty. */
    private int number(int viewId) {
        String text = ((EditText) rootView.findViewById(viewId)).getText().toString().trim();
        return TextUtils.isEmpty(text) ? -1 : Integer.parseInt(text);
    }

    private void insertRow(ContentResolver resolver, Uri uri, ContentValues row, int fireOrder) {
        // Works on a copy, so the in-memory item is not changed. _id is dropped so the provider
        // assigns a new id, and the list position becomes fireOrder, so the third trigger gets 2.
        ContentValues values = new ContentValues(row);
        values.remove("_id");
        values.put("alert_id", alertId);
        values.put("fireOrder", fireOrder);
        resolver.insert(uri, values);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(ResourceIds.fragment_alert_order, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up closes the activity without saving anything.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        // Save writes everything, shows a toast and then finishes the activity.
        if (item.getItemId() == IdIds.menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
