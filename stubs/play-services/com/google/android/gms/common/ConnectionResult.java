// Stand-in for Google Play services (client library): the members this app calls, with their real
// names. Without the Play services app on a device the real library does nothing.
package com.google.android.gms.common;

/** Why a connection to Play services failed. */
public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
