/* Stand-in for Google Maps' Marker: a pin the map keeps, with its options. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    @Override
    public String toString() {
        return "Marker{" + mOptions.mTitle + " at " + mOptions.mPosition + "}";
    }
}
