/*
 * A ChoiceDialog offering IMAP and POP3 whose chosen row is translated through serverTypes() into
 * a server type number for the listener. labels() and serverTypes() must stay in the same order,
 * since the row index picks the entry of both.
 */
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Asks how a mail account is reached: IMAP (server type 1) or POP3 (2).
 */
public class ServerTypeDialog extends ChoiceDialog {

    public interface Listener {
        void onDialogCanceled(DialogFragment dialog);

        void onServerTypeSelected(DialogFragment dialog, int serverOption);
    }

    /**
     * Held only in memory, so a recreated dialog needs setListener before it can report anything.
     */
    private Listener listener;

    public static ServerTypeDialog newInstance(Listener listener) {
        ServerTypeDialog dialog = new ServerTypeDialog();
        dialog.listener = listener;
        return dialog;
    }

    /** Called again on a dialog that the fragment manager recreated. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The server types offered, in the order of labels(). */
    int[] serverTypes() {
        // A new array on each call; index 0 matches the IMAP label and index 1 the POP3 label.
        return new int[] { 1, 2 };
    }

    @Override
    int titleId() {
        return StringIds.choose_host_type;
    }

    @Override
    CharSequence[] labels() {
        return new CharSequence[] { getString(StringIds.imap), getString(StringIds.pop3) };
    }

    @Override
    int emptyTextId() {
        return StringIds.none;
    }

    @Override
    void onChosen(int which) {
        if (listener != null) {
            // Row 1 (POP3) yields serverTypes()[1] = 2.
            listener.onServerTypeSelected(this, serverTypes()[which]);
        }
    }

    @Override
    void onCanceled() {
        if (listener != null) {
            listener.onDialogCanceled(this);
        }
    }
}
