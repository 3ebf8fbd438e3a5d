// Stand-in for the Play Licensing (LVL) LicenseCheckerCallback, in the three-argument variant the
// app implements (LVL ships as source only; nothing serves it here).
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason, int responseCode, String signedData);

    void applicationError(int errorCode);

    void dontAllow(int reason, int responseCode, String signedData);
}
