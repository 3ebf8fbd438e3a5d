// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

public class SmsAppDialog extends DialogFragment {
    public static SmsAppDialog newInstance(Listener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void setListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onCancel(DialogFragment dialog);
        void onAppSelected(DialogFragment dialog, String packageName);
    }
}
