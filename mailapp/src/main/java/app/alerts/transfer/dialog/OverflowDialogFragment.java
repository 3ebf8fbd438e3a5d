/*
 * Shows checkable command labels, preloaded from the saved popup_overflow_commands value, and
 * returns the new selection as JSON. onCreateDialog parses the stored array into one checked flag
 * per COMMANDS entry. The multi-choice listener keeps that same array in step with taps, and OK
 * serializes the flagged commands in COMMANDS order. The dialog reads the preference but only
 * reports the result to the listener.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.command.CommandLabels;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Picks the commands of the popup's overflow menu. The choice goes to the listener as a JSON array
 * of command numbers (as strings), the form of setting popup_overflow_commands, whose current value
 * is checked at the start.
 */
public class OverflowDialogFragment extends DialogFragment {

    /** The commands PopupActivity runs. */
    private static final int[] COMMANDS = { 0, 1, 2, 3, 5, 6, 8, 9, 10, 11 };

    /**
     * May be null; each callback checks.
     */
    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelected(DialogFragment dialog, String commandsJson);
    }

    public static OverflowDialogFragment newInstance(Listener listener) {
        OverflowDialogFragment dialog = new OverflowDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Shared by the starting state and the multi-choice listener, so at OK time it holds the
        // user's current marks.
        final boolean[] checked = new boolean[COMMANDS.length];
        // Falls back to CommandLabels.OverflowCommands.DEFAULT when the setting is absent.
        String json = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("popup_overflow_commands", CommandLabels.OverflowCommands.DEFAULT);
        try {
            JSONArray current = new JSONArray(json);
            // Stored entries are strings, and Integer.parseInt turns each into a command number. A
            // number that is not in COMMANDS checks nothing, and a duplicate just sets the same
            // flag again.
            for (int i = 0; i < current.length(); i++) {
                int command = Integer.parseInt(current.getString(i));
                for (int j = 0; j < COMMANDS.length; j++) {
                    // OR keeps a flag set once any stored entry has matched it.
                    checked[j] |= COMMANDS[j] == command;
                }
            }
        } catch (JSONException | NumberFormatException e) {
            // A malformed value or entry stops parsing; entries read before it stay checked and
            // the rest start unchecked.
            e.printStackTrace();
        }
        CharSequence[] items = new CharSequence[COMMANDS.length];
        for (int i = 0; i < items.length; i++) {
            // Labels follow COMMANDS order, so position i in the list stands for COMMANDS[i].
            items[i] = getString(CommandLabels.label(COMMANDS[i]));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.popup_overflow_commands)
                .setMultiChoiceItems(items, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // The order follows COMMANDS, not the stored order: a stored ["5","0"] comes
                    // back as ["0","5"] if both stay checked.
                    JSONArray chosen = new JSONArray();
                    for (int i = 0; i < COMMANDS.length; i++) {
                        if (checked[i]) {
                            // Numbers are written as strings, the same form the parsing above
                            // reads.
                            chosen.put(Integer.toString(COMMANDS[i]));
                        }
                    }
                    if (listener != null) {
                        listener.onSelected(this, chosen.toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> onCancel(d))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Also reached directly from the Cancel button.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
