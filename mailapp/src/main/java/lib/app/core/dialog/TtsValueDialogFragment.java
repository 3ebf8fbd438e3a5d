/*
 * Builds a five-row list dialog for one text-to-speech setting, with its title and row labels from
 * the subclass, and reports the outcome to a listener set beforehand. A tap on a row passes that
 * row's index as the value. The cancel button, the back press and a touch outside all end in the
 * listener's onCancel.
 */
package lib.app.core.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A list of the five text-to-speech values (0 to 4) of one setting, by their labels; the choice
 * goes to the listener. The subclasses name the setting.
 */
public abstract class TtsValueDialogFragment extends DialogFragment {

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onValueSelected(DialogFragment dialog, int value);
    }

    private Listener listener;

    /** The listener is not kept over a recreation: the owner sets it again. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    abstract int titleRes();

    abstract int labelRes(int value);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = new String[5];
        for (int value = 0; value < labels.length; value++) {
            labels[value] = getString(labelRes(value));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleRes())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row index is the value: tapping the third row gives which 2, which
                        // is sent to onValueSelected as value 2.
                        listener.onValueSelected(TtsValueDialogFragment.this, which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button only dismisses the dialog without cancelling it, so
                        // onCancel below does not run for it and the listener is told here
                        // instead.
                        listener.onCancel(TtsValueDialogFragment.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancel(this);
    }
}
