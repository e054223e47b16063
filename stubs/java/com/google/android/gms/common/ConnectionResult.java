// Stand-in for Google Play services' ConnectionResult: the status codes of a services check.
package com.google.android.gms.common;

public final class ConnectionResult {
    /** The services are available and up to date. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
