// Stand-in for Google Play services (client library): the members this app calls, with their real
// names. Without the Play services app on a device the real library does nothing.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that is handed to its callback later, on the main thread. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
