// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

public class HintDialogFragment extends DialogFragment {
    public static DialogFragment newInstance() { throw new UnsupportedOperationException("skeleton"); }
}
