package lib.app.core.dialog;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;

/** Chooses the speed of text to speech. */
public class SpeedDialogFragment extends TtsValueDialogFragment {

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onValueSelected(DialogFragment dialog, int value);
    }

    private Listener listener;

    public static SpeedDialogFragment newInstance(Listener listener) {
        SpeedDialogFragment dialog = new SpeedDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    int titleRes() {
        return StringIds.tts_speed;
    }

    @Override
    int labelRes(int value) {
        return AlertContract.Tts.Speed.label(value);
    }

    @Override
    void onValueSelected(int value) {
        listener.onValueSelected(this, value);
    }

    @Override
    void onCancelled() {
        listener.onCancel(this);
    }
}
