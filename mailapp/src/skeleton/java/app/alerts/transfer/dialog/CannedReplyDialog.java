// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

public class CannedReplyDialog extends DialogFragment {
    public static DialogFragment newInstance(Listener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onCancel(DialogFragment dialog);
        void onSelect(DialogFragment dialog, String replyText);
    }
}
