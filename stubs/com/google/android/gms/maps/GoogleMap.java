/* Stand-in for Google Maps' GoogleMap: it keeps its markers, camera and listeners without drawing anything. Its
   own location is the device's last known one, from the fused location stand-in. */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Google Maps, this stub draws nothing and never calls its listeners; when enabled,
 * getMyLocation asks the fused location stub for the last fix through a freshly built client, so
 * it can be null.
 */
public final class GoogleMap {
    private final Context mContext;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera;
    private boolean mMyLocationEnabled;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnMyLocationButtonClickListener mMyLocationButtonClickListener;

    GoogleMap(Context context) {
        mContext = context;
    }

    public void clear() {
        mMarkers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Location getMyLocation() {
        if (!mMyLocationEnabled) {
            return null;
        }
        return LocationServices.FusedLocationApi.getLastLocation(new GoogleApiClient.Builder(mContext).build());
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
