/*
 * Lets a caller listen through onCancelled and onTextSelected. setListener wraps that listener in
 * a CannedReplyDialog.Listener that forwards each call, so the parent dialog's list, cancel
 * handling and HTML reply text stay unchanged.
 */
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

/** CannedReplyDialog for a listener with other method names. */
public class CannedDialogFragment extends CannedReplyDialog {

    public interface Listener {
        void onCancelled(DialogFragment dialog);

        void onTextSelected(DialogFragment dialog, String text);
    }

    public static DialogFragment newInstance(final Listener listener) {
        CannedDialogFragment dialog = new CannedDialogFragment();
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(final Listener listener) {
        // Each call makes a new wrapper, which replaces the one held before.
        setListener(new CannedReplyDialog.Listener() {
            @Override
            public void onCancel(DialogFragment dialog) {
                listener.onCancelled(dialog);
            }

            @Override
            public void onSelect(DialogFragment dialog, String replyText) {
                listener.onTextSelected(dialog, replyText);
            }
        });
    }
}
