// Stand-in for Google Play services (client library): the members this app calls, with their real
// names. Without the Play services app on a device the real library does nothing.
package com.google.android.gms.common.api;

/** Outcome of a Play services call: status code 0 is success. */
public final class Status {
    public static final Status RESULT_SUCCESS = new Status(0, null);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
