package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A titled list of choices. The title is the "title" argument, or the dialog's own when there is
 * none; a tap answers with the choice's position, Back or a tap outside with a cancel.
 */
abstract class ChoiceDialog extends DialogFragment {

    abstract int defaultTitle();

    abstract CharSequence[] items();

    abstract void onChoice(int position);

    abstract void onCancelled();

    CharSequence[] labels(int... stringIds) {
        CharSequence[] labels = new CharSequence[stringIds.length];
        for (int i = 0; i < stringIds.length; i++) {
            labels[i] = getString(stringIds[i]);
        }
        return labels;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = items();
        Bundle args = getArguments();
        String title = args == null ? null : args.getString("title");
        return new AlertDialog.Builder(requireActivity())
                .setTitle(title != null ? title : getString(defaultTitle()))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onChoice(which);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelled();
    }
}
