// Stand-in for Play services' ConnectionResult, why a GoogleApiClient failed to connect; the
// stand-in client always connects, so none is made on this host.
package com.google.android.gms.common;

public final class ConnectionResult {

    /**
     * No instance can be made and no error code is kept, unlike Play services' ConnectionResult.
     */
    private ConnectionResult() {
    }
}
