/*
 * Maps account type codes to the server type used to set them up.
 */
package app.alerts.transfer.data.account.option;

/**
 * Server types of the accounts rows: 1 IMAP, 2 POP3, 3 Exchange Web Services.
 */
public final class AccountTypes {

    private AccountTypes() {
    }

    /** The server type an account type is set up with: Exchange and Office 365 by EWS, the others by IMAP. */
    public static int getServerType(int accountType) {
        // Only codes 0 and 8 give 3; every other code, unknown ones included, gives 1.
        return accountType == 0 || accountType == 8 ? 3 : 1;
    }
}
