package lib.app.core.dialog;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;

/** Chooses the pauses of text to speech. */
public class PausesDialogFragment extends TtsValueDialogFragment {

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onValueSelected(DialogFragment dialog, int value);
    }

    private Listener listener;

    public static PausesDialogFragment newInstance(Listener listener) {
        PausesDialogFragment dialog = new PausesDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    int titleRes() {
        return StringIds.tts_pauses;
    }

    @Override
    int labelRes(int value) {
        return AlertContract.Tts.Pauses.label(value);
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
