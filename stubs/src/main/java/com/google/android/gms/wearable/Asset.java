// Stand-in for the wearable API's Asset (the served play-services-wearable Asset needs the rest of
// Play services, so it cannot sit beside this stand-in): a blob sent with a data item.
package com.google.android.gms.wearable;

public final class Asset {

    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone());
    }

    public byte[] getData() {
        return data.clone();
    }
}
