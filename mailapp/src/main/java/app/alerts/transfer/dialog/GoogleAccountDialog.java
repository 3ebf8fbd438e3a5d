/*
 * Lists the names of the device's accounts of type "com.google" in a ChoiceDialog and reports the
 * tapped name. labels() reads them from AccountManager and stores them in names, which onChosen
 * indexes with the tapped position. With no such account, the no_accounts text shows instead of a
 * list.
 */
package app.alerts.transfer.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Lists the device's Google accounts and reports the chosen one's name (its e-mail address).
 */
public class GoogleAccountDialog extends ChoiceDialog {

    public interface Listener {
        void onDialogCanceled(DialogFragment dialog);

        void onAccountSelected(DialogFragment dialog, String value);
    }

    private Listener listener;
    /**
     * Filled by labels() at dialog creation, in the same order as the list shown.
     */
    private CharSequence[] names;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    int titleId() {
        return StringIds.dialog_gmail_title;
    }

    @Override
    CharSequence[] labels() {
        // On an empty result, names is a zero-length array, and the base class then shows the
        // empty text.
        Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
        names = new CharSequence[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    @Override
    int emptyTextId() {
        return StringIds.no_accounts;
    }

    @Override
    void onChosen(int which) {
        if (listener != null) {
            // which indexes names, so the reported string is the tapped account's name.
            listener.onAccountSelected(this, names[which].toString());
        }
    }

    @Override
    void onCanceled() {
        if (listener != null) {
            listener.onDialogCanceled(this);
        }
    }
}
