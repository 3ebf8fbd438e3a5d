/*
 * Queries the contacts provider for the phone numbers of one contact, shows them as a ChoiceDialog
 * list and reports the tapped number, or a cancel, to a listener. labels() fills the numbers
 * field, which titleId() and onChosen() then read, so labels() has to run before either of them.
 */
package app.alerts.transfer.dialog;

import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Lists the phone numbers of the contact given as "contact_id" and answers with the one tapped.
 * A contact without numbers shows only the title, no_phone_numbers.
 */
public class TagPhoneDialog extends ChoiceDialog {

    private Listener listener;
    /**
     * Null until labels() runs; its order matches the rows shown.
     */
    private String[] numbers;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onInput(DialogFragment dialog, String phoneNumber);
    }

    public static TagPhoneDialog newInstance(Listener listener) {
        TagPhoneDialog dialog = new TagPhoneDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    int titleId() {
        // Reads numbers, so it throws if labels() has not filled it yet.
        return numbers.length == 0 ? StringIds.no_phone_numbers : StringIds.choose_phone_number;
    }

    @Override
    CharSequence[] labels() {
        // requireArguments throws when the dialog has no arguments; a missing "contact_id" reads
        // as 0. The id is passed as a string selection argument for the CONTACT_ID = ? filter.
        String contactId = Integer.toString(requireArguments().getInt("contact_id"));
        try (Cursor cursor = requireActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { contactId }, null)) {
            // A null cursor gives an empty array and therefore the no_phone_numbers title. The
            // array is sized by getCount, and the loop also stops if the cursor runs out first,
            // leaving any remaining slots null.
            numbers = new String[cursor == null ? 0 : cursor.getCount()];
            for (int i = 0; i < numbers.length && cursor.moveToNext(); i++) {
                numbers[i] = cursor.getString(0);
            }
        }
        return numbers;
    }

    @Override
    void onChosen(int position) {
        if (listener != null) {
            // position indexes the same array that built the rows.
            listener.onInput(this, numbers[position]);
        }
    }

    @Override
    void onCanceled() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
