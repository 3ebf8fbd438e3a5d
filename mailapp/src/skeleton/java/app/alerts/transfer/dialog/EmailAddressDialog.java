// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

public class EmailAddressDialog extends DialogFragment {
    public static EmailAddressDialog newInstance(Listener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void setListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onCancel(DialogFragment dialog);
        void onInput(DialogFragment dialog, String emailAddress);
    }
}
