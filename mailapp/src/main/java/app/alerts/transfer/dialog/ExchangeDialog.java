/*
 * Supplies three server type numbers and their labels in matching order, so each label sits beside
 * its type number: Exchange Web Services with 3, IMAP with 1, POP3 with 2.
 */
package app.alerts.transfer.dialog;

import app.alerts.transfer.StringIds;

/**
 * Asks how an Exchange account is reached: Exchange Web Services (server type 3), IMAP (1) or
 * POP3 (2).
 */
public class ExchangeDialog extends ServerTypeDialog {

    /**
     * Adds no methods; it gives callers an Exchange-specific type to implement.
     */
    public interface Listener extends ServerTypeDialog.Listener {
    }

    public static ExchangeDialog newInstance(Listener listener) {
        ExchangeDialog dialog = new ExchangeDialog();
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * Narrows the parameter to this Listener and passes it on to the base class's setListener.
     */
    public void setListener(Listener listener) {
        super.setListener(listener);
    }

    @Override
    int[] serverTypes() {
        // The order must match labels(), or a label would stand beside the wrong type.
        return new int[] { 3, 1, 2 };
    }

    @Override
    CharSequence[] labels() {
        return new CharSequence[] { getString(StringIds.exchange_web_services), getString(StringIds.imap),
                getString(StringIds.pop3) };
    }
}
