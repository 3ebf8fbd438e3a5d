/*
 * Fills a ChoiceDialog with the e-mail addresses stored for one contact, read from the contacts
 * provider each time the dialog is created. labels() runs the query and keeps the result in
 * addresses, which onChosen later indexes with the tapped position. When the contact has no
 * address, the base class shows the no_email_address text instead of a list.
 */
package app.alerts.transfer.dialog;

import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.alerts.transfer.StringIds;

/**
 * Lists the e-mail addresses of the contact given as the int argument "contact_id" and reports the
 * chosen one.
 */
public class EmailAddressDialog extends ChoiceDialog {

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onInput(DialogFragment dialog, String emailAddress);
    }

    private Listener listener;
    /**
     * Filled by labels(); onChosen relies on it holding the list exactly as shown.
     */
    private CharSequence[] addresses;

    public static EmailAddressDialog newInstance(Listener listener) {
        EmailAddressDialog dialog = new EmailAddressDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    int titleId() {
        return StringIds.email_address;
    }

    @Override
    CharSequence[] labels() {
        List<String> list = new ArrayList<>();
        // Without the key, getInt gives 0, so the query then asks for contact id 0.
        String contactId = Integer.toString(getArguments().getInt("contact_id"));
        // The selection uses a ? placeholder with the id as its argument; try-with-resources
        // closes the cursor even if reading fails.
        try (Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS },
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] { contactId }, null)) {
            // A null cursor is treated like a query with no rows.
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is ADDRESS, the only projected column.
                list.add(cursor.getString(0));
            }
        }
        // Kept so onChosen maps the same index the list showed.
        addresses = list.toArray(new CharSequence[0]);
        return addresses;
    }

    @Override
    int emptyTextId() {
        return StringIds.no_email_address;
    }

    @Override
    void onChosen(int which) {
        if (listener != null) {
            listener.onInput(this, addresses[which].toString());
        }
    }

    @Override
    void onCanceled() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
