/*
 * Shows a fixed list of command numbers by their labels and reports the choice or the cancel to a
 * Listener. Labels are resolved in onCreateDialog through CommandLabels.label, and a tap maps the
 * list position back through the same COMMANDS array. The listener is a plain field that a
 * recreated fragment does not get back, so newInstance or setListener must have supplied it before
 * any callback fires.
 */
package app.alerts.transfer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.command.CommandLabels;

/** Lists the commands (CommandLabels) by name and hands the chosen number to the listener. */
public class CommandDialogFragment extends DialogFragment {

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelected(DialogFragment dialog, int command);
    }

    /** The commands that a notification's or a popup's button can run. */
    private static final int[] COMMANDS = { -1, 0, 1, 2, 3, 5, 6, 8, 9, 10, 11 };

    /**
     * Set by newInstance or setListener; all three callbacks use it without a null check.
     */
    private Listener listener;

    public static CommandDialogFragment newInstance(Listener listener) {
        CommandDialogFragment dialog = new CommandDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Labels follow COMMANDS order, so list position i stands for COMMANDS[i]; e.g. tapping
        // the third entry reports command 1.
        String[] labels = new String[COMMANDS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(CommandLabels.label(COMMANDS[i]));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.choose_command)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the position back to a command number, e.g. position 7 gives 8
                        // because 4 and 7 are not in COMMANDS.
                        listener.onSelected(CommandDialogFragment.this, COMMANDS[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button dismisses rather than cancels, so onCancel below does
                        // not report it a second time.
                        listener.onCancel(CommandDialogFragment.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a tap outside reaches the listener through here.
        super.onCancel(dialog);
        listener.onCancel(this);
    }
}
