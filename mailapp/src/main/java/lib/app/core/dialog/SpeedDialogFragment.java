/*
 * Names the speed setting for the shared text-to-speech list dialog; a choice reaches the listener
 * as a value from 0 to 4.
 */
package lib.app.core.dialog;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;

/** Chooses the speed of text to speech. */
public class SpeedDialogFragment extends TtsValueDialogFragment {

    public interface Listener extends TtsValueDialogFragment.Listener {
    }

    public static SpeedDialogFragment newInstance(Listener listener) {
        SpeedDialogFragment dialog = new SpeedDialogFragment();
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    int titleRes() {
        return StringIds.tts_speed;
    }

    @Override
    int labelRes(int value) {
        // Maps each value to a label resource that the base class resolves with getString.
        return AlertContract.Tts.Speed.label(value);
    }
}
