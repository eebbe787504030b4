/* Stand-in for Google Play services' Status: 0 is success. */
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int mStatusCode;
    private final String mMessage;

    public Status(int statusCode, String message) {
        mStatusCode = statusCode;
        mMessage = message;
    }

    public boolean isSuccess() {
        // Only 0 succeeds; Play services' Status also treats negative codes as success.
        return mStatusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", message=" + mMessage + "}";
    }
}
