// Stand-in for the wearable API's PutDataRequest (see Wearable): what putDataItem stores.
package com.google.android.gms.wearable;

public final class PutDataRequest {

    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    /** Every put reaches the data layer at once here, urgent or not. */
    public PutDataRequest setUrgent() {
        return this;
    }
}
