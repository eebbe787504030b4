/*
 * An array adapter of Places API predictions that refills itself as the user types. The filter
 * from getFilter queries the GeoData API on the filter's worker thread, using the client, bounds
 * and autocomplete filter given to the constructor. It copies each prediction out of the returned
 * buffer and releases the buffer. publishResults then swaps the copies into the adapter on the
 * main thread. Rows, and the text written back into the field when a suggestion is picked, both
 * show a prediction's primary text.
 */
package me.renvozo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Suggests places for the text typed so far, within the given bounds, from the Places API.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
    /**
     * Set once by the constructor; performFiltering reads these three fields on every query.
     */
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds,
                                    AutocompleteFilter filter) {
        // Rows use the platform one-line layout, and getView fills its text1 view.
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or recycles the row and would show the item's toString(), so the
        // text is overwritten with the prediction's primary text.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getPrimaryText(null));
        return row;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call, so any state it keeps belongs only to that instance.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<AutocompletePrediction> predictions = new ArrayList<>();
                // A null constraint skips the query and publishes an empty list.
                if (constraint != null) {
                    AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient,
                            constraint.toString(), mBounds, mPlaceFilter).await(60, TimeUnit.SECONDS);
                    // On a failed status no prediction is added, but the buffer is still released
                    // below.
                    if (buffer.getStatus().isSuccess()) {
                        for (AutocompletePrediction prediction : buffer) {
                            predictions.add(prediction.freeze()); // the buffer's data goes with release()
                        }
                    }
                    // Released whether or not the query succeeded, once the frozen copies are
                    // taken.
                    buffer.release();
                }
                results.values = predictions;
                results.count = predictions.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; clearing first makes the new predictions replace the
                // old ones instead of being appended.
                clear();
                addAll((ArrayList<AutocompletePrediction>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The string the text field takes when a suggestion is chosen.
                return ((AutocompletePrediction) resultValue).getPrimaryText(null);
            }
        };
    }
}
