/*
 * Shows a list of sections to add or reorder, chosen by the "type" argument, and reports the
 * chosen section's view id, or a cancel, to a listener. Two parallel arrays, ids and labels, hold
 * the choices in the same order. The SMS entry is always last, so dropping the final element
 * removes it when SMS is not offered. The tapped row indexes ids directly.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;

/**
 * Picks what to add or reorder. Arguments: "title", and "type": 0 offers a profile, an e-mail
 * alert and an SMS alert, 1 the e-mail alerts and the SMS alerts. The listener gets the section's
 * id: IdIds.profile, IdIds.email_alerts or IdIds.sms_alerts. SMS choices need the SMS features
 * (AppConfig.isSmsOffered).
 */
public class ProfileDialog extends DialogFragment {

    /**
     * Not saved with the fragment; after a recreation it stays null until setListener is called.
     */
    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelect(DialogFragment dialog, int viewId);
    }

    public static ProfileDialog newInstance(Listener listener) {
        ProfileDialog dialog = new ProfileDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments act like an empty bundle: type 0 and no title.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Final so the click lambda can capture it; ids[i] and labels[i] describe the same row.
        final int[] ids;
        int[] labels;
        if (args.getInt("type", 0) == 1) {
            ids = new int[]{IdIds.email_alerts, IdIds.sms_alerts};
            labels = new int[]{StringIds.email_alerts, StringIds.sms_alerts};
        } else {
            ids = new int[]{IdIds.profile, IdIds.email_alerts, IdIds.sms_alerts};
            labels = new int[]{StringIds.profile, StringIds.email_alert, StringIds.sms_alert};
        }
        // Drops the last row, the SMS one, when SMS is not offered. Type 0 with SMS off gives 2
        // rows, profile and e-mail alert; type 1 with SMS off gives only e-mail alerts.
        int count = AppConfig.isSmsOffered ? ids.length : ids.length - 1;
        CharSequence[] items = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            items[i] = getString(labels[i]);
        }
        // Cancel is a button click, which only dismisses, so it calls onCancel to reach the
        // listener the same way the back key does.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setItems(items, (d, which) -> {
                    if (listener != null) {
                        // which is a row index below count, so it never reaches a dropped SMS id.
                        listener.onSelect(this, ids[which]);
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
