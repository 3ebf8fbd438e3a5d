package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog that offers a list of entries and reports the one tapped, or the cancel (back or a tap
 * outside). With no entries it shows the subclass's empty text instead of the list.
 */
abstract class ChoiceDialog extends DialogFragment {

    abstract int titleId();

    abstract CharSequence[] labels();

    abstract int emptyTextId();

    /** An entry was tapped: which is its index in labels(). */
    abstract void onChosen(int which);

    abstract void onCanceled();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(titleId());
        CharSequence[] labels = labels();
        if (labels.length == 0) {
            builder.setMessage(emptyTextId());
        } else {
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onChosen(which);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCanceled();
    }
}
