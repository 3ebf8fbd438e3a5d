// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

public class NumberDialogFragment extends DialogFragment {
    public static NumberDialogFragment newInstance(BaseListener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface BaseListener {
        void onCancel(DialogFragment dialog);
        void onTextEntered(DialogFragment dialog, String text);
    }

    public interface Listener extends BaseListener {
        void onValueEntered(DialogFragment dialog, String value, boolean unlimited);
    }
}
