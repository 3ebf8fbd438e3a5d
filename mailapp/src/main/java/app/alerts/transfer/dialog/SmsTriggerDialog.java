package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Picks the kind of an SMS alert's trigger and answers with its triggerType: 7 the sender's phone
 * number, 8 the message text, 9 a sender in the contacts, 11 a starred contact.
 */
public class SmsTriggerDialog extends ChoiceDialog {

    static final int[] TYPES = { 7, 8, 9, 11 };
    static final int[] LABELS = { StringIds.sender_phone_number, StringIds.message_text,
            StringIds.sender_contact, StringIds.sender_favorite_contact };

    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelect(DialogFragment dialog, int triggerType);
    }

    public static SmsTriggerDialog newInstance(Listener listener) {
        SmsTriggerDialog dialog = new SmsTriggerDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    int defaultTitle() {
        return StringIds.dialog_trigger_title;
    }

    @Override
    CharSequence[] items() {
        return labels(LABELS);
    }

    @Override
    void onChoice(int position) {
        if (listener != null) {
            listener.onSelect(this, TYPES[position]);
        }
    }

    @Override
    void onCancelled() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
