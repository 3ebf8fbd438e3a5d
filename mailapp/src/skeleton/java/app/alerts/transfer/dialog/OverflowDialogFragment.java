// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

public class OverflowDialogFragment extends DialogFragment {
    public static OverflowDialogFragment newInstance(Listener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void setListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onCancel(DialogFragment dialog);
        void onSelected(DialogFragment dialog, String commandsJson);
    }
}
