// Stand-in for the Play Licensing (LVL) LicenseChecker: no licence server is reachable here, so
// every check is refused as not licensed and access is never granted.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /** The policy's "not licensed" reason (291, the retry reason, is never given). */
    private static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context) {
    }

    /** Asks the licence server, which refuses: the callback hears dontAllow at once. */
    public void checkAccess(LicenseCheckerCallback callback) {
        // Refuses at once; LVL's checker may instead query Play's licensing service
        // asynchronously.
        callback.dontAllow(NOT_LICENSED, NOT_LICENSED, "");
    }

    /** Whether access was already granted: never, since the server never allows. */
    public boolean isLicensed() {
        return false;
    }
}
