// Stand-in for Play services' ConnectionResult (the wearable API stand-in cannot use the served
// Play services AARs, which need Play services on the device): why a GoogleApiClient failed to
// connect. The stand-in client always connects, so none is made on this host.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
