/* Stand-in for Google Play services' ConnectionResult: the outcome of connecting to Play services. */
package com.google.android.gms.common;

/**
 * Unlike Play services, this holds only an error code.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
