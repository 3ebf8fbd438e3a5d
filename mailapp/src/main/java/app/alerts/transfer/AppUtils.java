package app.alerts.transfer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public final class AppUtils {

    private static final String TAG = AppUtils.class.getName();

    /** Token type of IMAP access to Gmail in the device's account manager. */
    private static final String GMAIL_TOKEN_TYPE = "oauth2:https://mail.google.com/";

    private AppUtils() {
    }

    /**
     * Returns the OAuth 2 access token (for XOAUTH2) of the device's Google account named user, or
     * null when the device has no such account or gives no token. Blocks: call it off the main thread.
     */
    public static String getOAuthToken(Context ctx, String user) {
        AccountManager manager = AccountManager.get(ctx);
        for (Account account : manager.getAccountsByType("com.google")) {
            if (account.name.equalsIgnoreCase(user)) {
                try {
                    return manager.blockingGetAuthToken(account, GMAIL_TOKEN_TYPE, true);
                } catch (Exception ex) {
                    Log.e(TAG, "no access token for " + user, ex);
                    return null;
                }
            }
        }
        return null;
    }
}
