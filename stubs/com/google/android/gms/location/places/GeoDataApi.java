/* Stand-in for Google Play services' GeoDataApi: predictions and places come from Android's Geocoder, which the
   host (the device) fills. A place's id is its address. */
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeoDataApi {
    private static final int NETWORK_ERROR = 7;

    private static String text(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        return text.toString();
    }

    /**
     * The filter is ignored, and the Geocoder is queried on the calling thread before this
     * returns, while Places applies the filter and returns at once, with Play services answering
     * later.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                  LatLngBounds bounds, AutocompleteFilter filter) {
        List<String> texts = new ArrayList<>();
        Status status = new Status(0, null);
        try {
            // The bounds only bias Places' predictions; the Geocoder would confine them
            for (Address address : new Geocoder(client.getContext()).getFromLocationName(query, 5)) {
                texts.add(text(address));
            }
        } catch (IOException e) {
            status = new Status(NETWORK_ERROR, e.getMessage());
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(status, texts));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        Status status = new Status(0, null);
        try {
            for (String placeId : placeIds) {
                for (Address address : new Geocoder(client.getContext()).getFromLocationName(placeId, 1)) {
                    final String text = text(address);
                    final LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    places.add(new Place() {
                        @Override
                        public CharSequence getAddress() {
                            return text;
                        }

                        @Override
                        public LatLng getLatLng() {
                            return latLng;
                        }
                    });
                }
            }
        } catch (IOException e) {
            status = new Status(NETWORK_ERROR, e.getMessage());
        }
        return new PendingResult<>(new PlaceBuffer(status, places));
    }
}
