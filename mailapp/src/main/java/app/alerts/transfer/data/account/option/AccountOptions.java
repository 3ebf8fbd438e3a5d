/*
 * Builds the account type choices in a fixed display order, each with its label and the icon for
 * its type code.
 */
package app.alerts.transfer.data.account.option;

import java.util.Vector;

import app.alerts.transfer.provider.AlertContract;

/**
 * The account types a new account can be made of. The type code is the accounts row's "type",
 * and the icon is the one AlertContract.Icons gives that code.
 */
public final class AccountOptions {

    /**
     * Indexed by type code, 0 to 8.
     */
    private static final String[] LABELS = { "Exchange", "Gmail", "Yahoo", "AOL", "iCloud", "Outlook / Hotmail",
            "AIM", "Other", "Office 365" };

    /**
     * The display order, given as type codes. Each code from 0 to 8 appears once and indexes
     * LABELS, so every code needs a label there.
     */
    private static final int[] ORDER = { 1, 0, 8, 5, 2, 4, 3, 6, 7 };

    private AccountOptions() {
    }

    public static Vector<AccountOption> list() {
        Vector<AccountOption> options = new Vector<>();
        for (int type : ORDER) {
            options.add(new AccountOption(LABELS[type], AlertContract.Icons.forType(type), type));
        }
        return options;
    }
}
