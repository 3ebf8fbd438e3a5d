/*
 * Builds its choices from the accounts rows whose hidden column is 0. labels fills two lists that
 * share one index per account: the label shown and the name to report. onChosen reports the name
 * at the chosen index, so labels must have run for the current list before a choice arrives. The
 * listener lives in a plain field, so after recreation it is null until setListener is called
 * again, and the callbacks are skipped.
 */
package app.alerts.transfer.dialog;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;

/**
 * Lists the visible accounts by description and reports the chosen one's e-mail address (its
 * description when it has none).
 */
public class AccountDialog extends ChoiceDialog {

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onInput(DialogFragment dialog, String accountName);
    }

    private Listener listener;
    private final List<String> names = new ArrayList<>();

    public static AccountDialog newInstance(Listener listener) {
        AccountDialog dialog = new AccountDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    int titleId() {
        return StringIds.dialog_account_title;
    }

    @Override
    CharSequence[] labels() {
        List<String> labels = new ArrayList<>();
        // Cleared first so that a second call does not shift the names out of step with the new
        // labels.
        names.clear();
        try (Cursor cursor = getActivity().getContentResolver().query(AlertContract.ACCOUNTS_URI,
                new String[] { "description", "emailAddress" }, "hidden=0", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String description = cursor.getString(0);
                String name = description;
                try {
                    if (!TextUtils.isEmpty(cursor.getString(1))) {
                        // The emailAddress column goes through StringCipher.decrypt. On any
                        // failure the name stays the description and the stack trace is printed.
                        name = StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", cursor.getString(1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The label shown falls back to the name only when the description is empty.
                labels.add(TextUtils.isEmpty(description) ? name : description);
                names.add(name);
            }
        }
        return labels.toArray(new CharSequence[0]);
    }

    @Override
    int emptyTextId() {
        return StringIds.no_accounts;
    }

    @Override
    void onChosen(int which) {
        if (listener != null) {
            listener.onInput(this, names.get(which));
        }
    }

    @Override
    void onCanceled() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
