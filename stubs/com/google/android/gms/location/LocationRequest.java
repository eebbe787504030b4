/* Stand-in for Google Play services' LocationRequest: how often and how far apart updates are wanted. */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 60000;
    float mSmallestDisplacement;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }
}
