/*
 * Names the pauses setting for the shared text-to-speech list dialog, which asks titleRes for its
 * title and labelRes for each row.
 */
package lib.app.core.dialog;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;

/** Chooses the pauses of text to speech. */
public class PausesDialogFragment extends TtsValueDialogFragment {

    public interface Listener extends TtsValueDialogFragment.Listener {
    }

    public static PausesDialogFragment newInstance(Listener listener) {
        PausesDialogFragment dialog = new PausesDialogFragment();
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    int titleRes() {
        return StringIds.tts_pauses;
    }

    @Override
    int labelRes(int value) {
        // Called with values 0 to 4 in turn; the row at index n shows the label for value n.
        return AlertContract.Tts.Pauses.label(value);
    }
}
