/*
 * Shows the three lock-screen visibility values as a list and reports the chosen value, or a
 * cancel, to a listener. Each row's label comes from IconResolver.Visibility.labelRes for one
 * value, counting up from MIN_VISIBILITY, so a row's position plus MIN_VISIBILITY is the value
 * reported.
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
 * Picks what the lock screen shows of a notification (setting notification_visibility), as the
 * platform counts it: -1 secret, 0 private, 1 public.
 */
public class VisibilityDialogFragment extends DialogFragment {

    private static final int MIN_VISIBILITY = -1;
    private static final int MAX_VISIBILITY = 1;

    /**
     * Only in memory; a recreated dialog reports nothing until setListener is called.
     */
    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelected(DialogFragment dialog, int visibility);
    }

    public static VisibilityDialogFragment newInstance(Listener listener) {
        VisibilityDialogFragment dialog = new VisibilityDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One row per value: 1 - (-1) + 1 = 3 rows.
        CharSequence[] items = new CharSequence[MAX_VISIBILITY - MIN_VISIBILITY + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = getString(IconResolver.Visibility.labelRes(MIN_VISIBILITY + i));
        }
        // Cancel calls onCancel itself, because a button click dismisses without cancelling.
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.notification_visibility)
                .setItems(items, (d, which) -> {
                    if (listener != null) {
                        // Row 0 gives -1 (secret) and row 2 gives 1 (public).
                        listener.onSelected(this, MIN_VISIBILITY + which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> onCancel(d))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The base cancel handling runs before the listener is told.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
