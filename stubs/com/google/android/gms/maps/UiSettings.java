/* Stand-in for Google Maps' UiSettings. */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mMyLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
