// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package lib.app.core.dialog;

import androidx.fragment.app.DialogFragment;

public class SpeedDialogFragment extends DialogFragment {
    public static SpeedDialogFragment newInstance(Listener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void setListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onCancel(DialogFragment dialog);
        void onValueSelected(DialogFragment dialog, int value);
    }
}
