// Stand-in for Play services' Status (see GoogleApiClient): code 0 is success.
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        // Play services treats codes 0 and below as success.
        return statusCode == 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
