// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

public class FolderDialog extends DialogFragment {
    public void setListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onDialogCanceled(DialogFragment dialog);
        void onAccountSelected(DialogFragment dialog, String value);
    }
}
