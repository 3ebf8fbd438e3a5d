/*
 * A ChoiceDialog with two rows, typing a sender in or picking a contact, whose row position is
 * reported to a listener shifted up by one.
 */
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Asks how a sender is given: answers 1 to type it in, 2 to pick it from the contacts.
 */
public class SenderDialog extends ChoiceDialog {

    /**
     * Not restored when the fragment is recreated; setListener attaches it again.
     */
    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelect(DialogFragment dialog, int which);
    }

    public static SenderDialog newInstance(Listener listener) {
        SenderDialog dialog = new SenderDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    int titleId() {
        return StringIds.dialog_sender_title;
    }

    @Override
    CharSequence[] labels() {
        return labels(StringIds.manually, StringIds.from_addressbook);
    }

    @Override
    void onChosen(int position) {
        if (listener != null) {
            // Row 0 (manually) answers 1 and row 1 (from the address book) answers 2, so 0 is
            // never an answer.
            listener.onSelect(this, position + 1);
        }
    }

    @Override
    void onCanceled() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
