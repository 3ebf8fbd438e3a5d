/*
 * Shows a read-only message built from the "title" and "hint" arguments, with an OK button that
 * only closes it; nothing is reported back.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Shows a hint: the arguments "title" and "hint".
 */
public class HintDialogFragment extends DialogFragment {

    public static DialogFragment newInstance() {
        return new HintDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments an empty Bundle stands in, and both getString calls then return null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // A null OK listener means the button only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("hint"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
