/*
 * Offers three notice actions as a list and reports the tapped position as the action number, or a
 * cancel. The list order fixes the numbers: item 0 is none, 1 the app and 2 mail/SMS. Cancel, Back
 * and outside taps all go through onCancel, and a null listener makes every outcome silent.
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
 * Picks what opening a notice does: 0 nothing, 1 opens the app, 2 opens the mail or SMS app.
 */
public class NoticeActionDialog extends DialogFragment {

    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onActionSelected(DialogFragment dialog, int action);
    }

    public static NoticeActionDialog newInstance(Listener listener) {
        NoticeActionDialog dialog = new NoticeActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Item order is the action number, so moving an item changes the number reported for it.
        CharSequence[] items = {getString(StringIds.none), getString(StringIds.app), getString(StringIds.mail_sms)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.dlg_title_notice_action)
                .setItems(items, (d, which) -> {
                    if (listener != null) {
                        // which is passed unchanged, e.g. tapping mail_sms reports 2.
                        listener.onActionSelected(this, which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> onCancel(d))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Reached directly from the Cancel button as well as from Back and outside taps.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
