/*
 * Shows the e-mail trigger kinds through ChoiceDialog and reports the chosen triggerType, or a
 * cancel, to a listener. Rows come from labelIds() and results from types(), two parallel tables
 * that SmsTriggerDialog swaps for its own, so both dialogs share the listener and callback code.
 * The static label() maps a stored trigger type back to a label across both tables.
 */
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Picks the kind of an e-mail alert's trigger and answers with its triggerType: 2 the sender's
 * address, 3 the subject, 0 the sender's domain, 4 a recipient, 10 the body, 1 the account,
 * 9 a sender in the contacts, 11 a starred contact.
 */
public class TriggerDialog extends ChoiceDialog {

    /**
     * TYPES[i] and LABELS[i] describe the same row; the order is the display order, not numeric.
     */
    static final int[] TYPES = { 2, 3, 0, 4, 10, 1, 9, 11 };
    static final int[] LABELS = { StringIds.sender, StringIds.subject, StringIds.domain,
            StringIds.recipient, StringIds.email_body, StringIds.account, StringIds.sender_contact,
            StringIds.sender_favorite_contact };

    /**
     * Also used by SmsTriggerDialog through setListener; it is not restored after a recreation.
     */
    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelect(DialogFragment dialog, int triggerType);
    }

    public static TriggerDialog newInstance(Listener listener) {
        TriggerDialog dialog = new TriggerDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The label of a trigger type of e-mail or SMS alerts, 0 for a type no dialog offers. */
    public static int label(int triggerType) {
        // Searches the e-mail table first, then the SMS one. For example, label(8) misses TYPES,
        // finds 8 at SmsTriggerDialog index 1 and returns message_text. Types 9 and 11 are in both
        // tables with the same labels, so the search order does not change their result.
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == triggerType) {
                return LABELS[i];
            }
        }
        for (int i = 0; i < SmsTriggerDialog.TYPES.length; i++) {
            if (SmsTriggerDialog.TYPES[i] == triggerType) {
                return SmsTriggerDialog.LABELS[i];
            }
        }
        // Reached for a type in neither table, for example 5.
        return 0;
    }

    @Override
    int titleId() {
        return StringIds.dialog_trigger_title;
    }

    /**
     * Overridden by SmsTriggerDialog; must stay aligned with labelIds(), since onChosen indexes it
     * by row.
     */
    int[] types() {
        return TYPES;
    }

    int[] labelIds() {
        return LABELS;
    }

    @Override
    CharSequence[] labels() {
        return labels(labelIds());
    }

    @Override
    void onChosen(int position) {
        if (listener != null) {
            // Position 2 answers TYPES[2] = 0, the domain trigger; in SmsTriggerDialog position 2
            // answers 9.
            listener.onSelect(this, types()[position]);
        }
    }

    @Override
    void onCanceled() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
