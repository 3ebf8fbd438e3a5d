// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

public class CannedDialogFragment extends CannedReplyDialog {
    public static DialogFragment newInstance(Listener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onCancelled(DialogFragment dialog);
        void onTextSelected(DialogFragment dialog, String text);
    }
}
