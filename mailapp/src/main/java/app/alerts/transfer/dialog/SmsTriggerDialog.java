/*
 * Reuses TriggerDialog's list, listener and callbacks with SMS trigger types. By overriding
 * types() and labelIds(), the inherited labels() and onChosen() read these tables instead of the
 * e-mail ones.
 */
package app.alerts.transfer.dialog;

import app.alerts.transfer.StringIds;

/**
 * Picks the kind of an SMS alert's trigger and answers with its triggerType: 7 the sender's phone
 * number, 8 the message text, 9 a sender in the contacts, 11 a starred contact.
 */
public class SmsTriggerDialog extends TriggerDialog {

    /**
     * TYPES[i] and LABELS[i] describe the same row; TriggerDialog.label also searches these
     * tables.
     */
    static final int[] TYPES = { 7, 8, 9, 11 };
    static final int[] LABELS = { StringIds.sender_phone_number, StringIds.message_text,
            StringIds.sender_contact, StringIds.sender_favorite_contact };

    public interface Listener extends TriggerDialog.Listener {
    }

    public static SmsTriggerDialog newInstance(Listener listener) {
        SmsTriggerDialog dialog = new SmsTriggerDialog();
        // Goes through TriggerDialog.setListener, which stores the listener in the base class's
        // field that onChosen reads.
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    int[] types() {
        return TYPES;
    }

    @Override
    int[] labelIds() {
        return LABELS;
    }
}
