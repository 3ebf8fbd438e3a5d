/*
 * Lets the user edit a do-not-disturb window and reports the edited values on OK. The window is
 * shown as two hour/minute picker pairs plus seven weekday check boxes, all filled from the
 * arguments. onCreateDialog builds a vertical layout inside a ScrollView, using addTimeRow for
 * each time and a loop that maps bit i of the day mask to check box i. OK rebuilds the mask from
 * the boxes and passes it, with the four picker values, to the listener. Cancel, Back and an
 * outside tap all go through onCancel, and a null listener just lets the dialog close.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import app.alerts.transfer.StringIds;

/**
 * Picks the do-not-disturb period: a start and an end time of day and the days it applies on.
 * Arguments "start_hour", "start_min", "end_hour", "end_min" and "days", a bit mask in which bit 0
 * is Sunday and bit 6 Saturday (127 = every day), as DaysFormatter reads it.
 */
public class DoNotDisturbTimeDialog extends DialogFragment {

    /**
     * Not kept across recreation; it may be null, and every use checks.
     */
    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        /**
         * Hours are 0..23 and minutes 0..59, as the pickers limit them; days is the mask rebuilt
         * from the check boxes.
         */
        void onTimeSet(DialogFragment dialog, int startHour, int startMin, int endHour, int endMin, int days);
    }

    public static DoNotDisturbTimeDialog newInstance(Listener listener) {
        DoNotDisturbTimeDialog dialog = new DoNotDisturbTimeDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments fall back to an empty Bundle, giving 00:00 to 00:00 on every day.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Context context = requireActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Index 0 of each returned array is the hour picker and index 1 the minute picker.
        final NumberPicker[] start = addTimeRow(layout, StringIds.start_time,
                args.getInt("start_hour", 0), args.getInt("start_min", 0));
        final NumberPicker[] end = addTimeRow(layout, StringIds.end_time,
                args.getInt("end_hour", 0), args.getInt("end_min", 0));
        // The default 127 sets bits 0..6, so all seven boxes start checked.
        int days = args.getInt("days", 127);
        String[] names = new DateFormatSymbols().getWeekdays();
        final CheckBox[] dayChecks = new CheckBox[7];
        for (int day = 0; day < 7; day++) {
            dayChecks[day] = new CheckBox(context);
            // getWeekdays is indexed by the Calendar day constants, so Calendar.SUNDAY + day gives
            // Sunday for day 0 and Saturday (Calendar.SATURDAY) for day 6.
            dayChecks[day].setText(names[Calendar.SUNDAY + day]);
            // Bit test per day, e.g. days 65 (binary 1000001) checks only Sunday (bit 0) and
            // Saturday (bit 6).
            dayChecks[day].setChecked((days & (1 << day)) != 0);
            layout.addView(dayChecks[day]);
        }
        // The ScrollView keeps every row reachable when the screen is too short for the labels,
        // pickers and seven boxes.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        return new AlertDialog.Builder(context)
                .setTitle(StringIds.dialog_time_title)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // The mask is built from scratch, so unchecking a box clears a bit that the
                    // argument had set; checking only Monday and Friday gives 2 | 32 = 34.
                    int chosenDays = 0;
                    for (int day = 0; day < 7; day++) {
                        if (dayChecks[day].isChecked()) {
                            chosenDays |= 1 << day;
                        }
                    }
                    if (listener != null) {
                        // The picker values are read when OK is pressed, not taken from the
                        // arguments.
                        listener.onTimeSet(this, start[0].getValue(), start[1].getValue(),
                                end[0].getValue(), end[1].getValue(), chosenDays);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> onCancel(d))
                .create();
    }

    /**
     * A label and an hour and a minute picker; returns the two pickers.
     */
    private NumberPicker[] addTimeRow(LinearLayout layout, int label, int hour, int minute) {
        // The label and the picker row are both appended to layout, so calls must come in display
        // order.
        Context context = layout.getContext();
        TextView text = new TextView(context);
        text.setText(label);
        layout.addView(text);
        LinearLayout row = new LinearLayout(context);
        NumberPicker[] pickers = {new NumberPicker(context), new NumberPicker(context)};
        // Per-picker maximum: 23 for the hour and 59 for the minute, both starting at 0.
        int[] max = {23, 59};
        int[] value = {hour, minute};
        for (int i = 0; i < 2; i++) {
            pickers[i].setMinValue(0);
            pickers[i].setMaxValue(max[i]);
            // Two-digit display, e.g. 5 shows as 05; the picker's value stays the plain int.
            pickers[i].setFormatter(v -> String.format(Locale.getDefault(), "%02d", v));
            // Set only after setMaxValue, because the picker's value must lie inside its current
            // range.
            pickers[i].setValue(value[i]);
            row.addView(pickers[i]);
        }
        layout.addView(row);
        return pickers;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Reached from Back, from an outside tap and directly from the Cancel button.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
