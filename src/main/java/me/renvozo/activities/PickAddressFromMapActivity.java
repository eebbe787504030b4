/*
 * Reuses the place search to choose a new delivery address. It renames the title and prefills the
 * search with the address text from the preferences. A found place then opens AddAddressActivity
 * with its name and coordinates, instead of returning a result.
 */
package me.renvozo.activities;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.widget.TextView;

import me.renvozo.R;

/**
 * Picks the place of a new delivery address, the user's current one to begin with, then asks for its details.
 */
public class PickAddressFromMapActivity extends EnterLocationManuallyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.xTvPageTitle)).setText("Pick Address");
        mEtLocation.setText(mPref.mGetLatLngToAddress());
    }

    @Override
    protected void onPlaceFound(Address place, String placeName) {
        Intent intent = new Intent(this, AddAddressActivity.class);
        intent.putExtra("SELECTED_LOCATION", placeName);
        intent.putExtra("SELECTED_LATITUDE", String.valueOf(place.getLatitude()));
        // Coordinates go as strings here, unlike the doubles the base class returns.
        intent.putExtra("SELECTED_LONGITUDE", String.valueOf(place.getLongitude()));
        startActivity(intent);
        // Finishing here means that leaving AddAddressActivity returns to the screen that opened
        // this one.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
