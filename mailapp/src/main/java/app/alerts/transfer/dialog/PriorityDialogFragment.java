/*
 * Shows the five notification priorities as a list and reports the chosen value, or a cancel, to a
 * listener held in a plain field. Each row's label comes from IconResolver.Priority.labelRes for
 * one value, counting up from MIN_PRIORITY, so a row's position plus MIN_PRIORITY is its priority.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.IconResolver;
import app.alerts.transfer.StringIds;

/**
 * Picks a notification priority, from -2 (minimum) to 2 (maximum) as the platform counts them.
 */
public class PriorityDialogFragment extends DialogFragment {

    private static final int MIN_PRIORITY = -2;
    private static final int MAX_PRIORITY = 2;

    /**
     * Kept only in this field, never in the arguments, so it is null again after the fragment
     * manager recreates the dialog; every callback checks for null.
     */
    private Listener listener;

    /**
     * onCancel is called for the Cancel button, the back key or a tap outside; onSelected gets the
     * priority value itself, not the row position.
     */
    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelected(DialogFragment dialog, int priority);
    }

    public static PriorityDialogFragment newInstance(Listener listener) {
        PriorityDialogFragment dialog = new PriorityDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Reattaches the listener to a dialog that was recreated, since newInstance's field is not
     * restored.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One row per value in the closed range: 2 - (-2) + 1 = 5 rows, with row 0 for -2 through
        // row 4 for 2.
        CharSequence[] items = new CharSequence[MAX_PRIORITY - MIN_PRIORITY + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = getString(IconResolver.Priority.labelRes(MIN_PRIORITY + i));
        }
        // Tapping a row closes the dialog after the callback. A button click dismisses without
        // cancelling, so Cancel calls onCancel itself and the listener gets the same callback as
        // for the back key.
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.notification_priority)
                .setItems(items, (d, which) -> {
                    if (listener != null) {
                        // Maps the row back to a priority: tapping row 3 gives -2 + 3 = 1.
                        listener.onSelected(this, MIN_PRIORITY + which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> onCancel(d))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The fragment's own cancel handling runs before the listener hears of it.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
