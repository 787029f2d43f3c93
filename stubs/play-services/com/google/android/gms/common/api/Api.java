// Stand-in for Google Play services (client library): the members this app calls, with their real
// names. Without the Play services app on a device the real library does nothing.
package com.google.android.gms.common.api;

/** Names one Play services API that a GoogleApiClient is built with. */
public final class Api {
}
