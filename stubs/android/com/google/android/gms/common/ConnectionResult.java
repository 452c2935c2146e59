// Stand-in for Google Play services (this machine has no Play services): why a GoogleApiClient
// could not connect.
package com.google.android.gms.common;

public class ConnectionResult {

    /** A service an added API needs is missing on the device. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
