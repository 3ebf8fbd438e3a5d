/*
 * Shows a one-item list dialog whose choice index goes to the listener's onSelect. The cancel
 * button and any other cancel both end in onCancel, which calls the listener's onCancel. The
 * listener is held in a plain field, not in the fragment's arguments, so after recreation it is
 * null until setListener is called again.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Offers the bulk additions: 0 adds an e-mail alert for every contact with an e-mail address.
 */
public class BulkAddDialog extends DialogFragment {

    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelect(DialogFragment dialog, int which);
    }

    public static BulkAddDialog newInstance(Listener listener) {
        BulkAddDialog dialog = new BulkAddDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The negative button only dismisses the dialog, so its handler calls onCancel directly to
        // report the cancel the same way as the back key.
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.bulk_alert_dialog_title)
                .setItems(new CharSequence[]{getString(StringIds.bulk_add_email_every_contact)}, (d, which) -> {
                    if (listener != null) {
                        listener.onSelect(this, which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> onCancel(d))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
