// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

public class IconDialogFragment extends DialogFragment {
    public static IconDialogFragment newInstance(Listener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void setListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onSelected(DialogFragment dialog, int iconId);
    }
}
