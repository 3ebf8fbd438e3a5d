package lib.app.core.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A list of the five text-to-speech values (0 to 4) of one setting, by their labels. The
 * subclasses name the setting and hand the choice to their own listener.
 */
abstract class TtsValueDialogFragment extends DialogFragment {

    abstract int titleRes();

    abstract int labelRes(int value);

    abstract void onValueSelected(int value);

    abstract void onCancelled();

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
                        onValueSelected(which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancelled();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelled();
    }
}
