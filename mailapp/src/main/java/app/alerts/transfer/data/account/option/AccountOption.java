/*
 * Holds one choice of the account type list in final fields: the label shown, the icon resource
 * and the type code stored when it is picked.
 */
package app.alerts.transfer.data.account.option;

/**
 * One entry of the account type list: its label, icon and account type code.
 */
public class AccountOption {

    public final CharSequence label;
    public final int iconRes;
    public final int type;

    public AccountOption(CharSequence label, int iconRes, int type) {
        this.label = label;
        this.iconRes = iconRes;
        this.type = type;
    }
}
