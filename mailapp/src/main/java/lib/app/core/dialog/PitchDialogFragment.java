/*
 * Names the pitch setting for the shared text-to-speech list dialog, which reads its title and its
 * five row labels from here.
 */
package lib.app.core.dialog;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;

/** Chooses the pitch of text to speech. */
public class PitchDialogFragment extends TtsValueDialogFragment {

    public interface Listener extends TtsValueDialogFragment.Listener {
    }

    /**
     * Attaches the listener before the dialog is shown, since the base class calls it on every
     * choice or cancel.
     */
    public static PitchDialogFragment newInstance(Listener listener) {
        PitchDialogFragment dialog = new PitchDialogFragment();
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    int titleRes() {
        return StringIds.tts_pitch;
    }

    @Override
    int labelRes(int value) {
        return AlertContract.Tts.Pitch.label(value);
    }
}
