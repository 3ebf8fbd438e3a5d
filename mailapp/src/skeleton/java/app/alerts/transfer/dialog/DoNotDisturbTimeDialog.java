// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

public class DoNotDisturbTimeDialog extends DialogFragment {
    public static DoNotDisturbTimeDialog newInstance(Listener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void setListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onCancel(DialogFragment dialog);
        void onTimeSet(DialogFragment dialog, int startHour, int startMin, int endHour, int endMin, int days);
    }
}
