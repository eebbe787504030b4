/*
 * Geocodes the place name the user types and returns the first match's latitude and longitude to
 * the caller as an activity result. Done checks for empty input and for network, then FindPlace
 * runs the lookup off the main thread. On a match it calls onPlaceFound, which subclasses override
 * to use the place differently; with no match it shows an alert.
 */
package me.renvozo.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.utils.StaticUtils;

/**
 * Finds the place the user types and returns its latitude and longitude.
 */
public class EnterLocationManuallyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Protected so that a subclass can prefill the search text.
     */
    protected EditText mEtLocation;
    private TextView mTvDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_location_manually);
        mEtLocation = (EditText) findViewById(R.id.xEtLocation);
        mTvDone = (TextView) findViewById(R.id.xTvDone);
        ((TextView) findViewById(R.id.xTvPageTitle)).setTypeface(StaticUtils.setAppBoldFont(this));
        mEtLocation.setTypeface(StaticUtils.GET_LST_VW_TF(this));
        mTvDone.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvDone.setOnClickListener(this);
        findViewById(R.id.xLinLayBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mTvDone) {
            String mLocation = mEtLocation.getText().toString().trim();
            // The text is trimmed first, so input of only spaces counts as empty.
            if (mLocation.length() == 0) {
                mShowMessageAlertDialog(this, "", StaticUtils.ENTER_ALL_FIELDS, true, "", false, true);
            } else if (mNetworkStatus.isNetworkAvailable()) {
                new FindPlace().execute(mLocation);
            } else {
                mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
            }
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    // Hands the place found back to the screen that asked for it
    protected void onPlaceFound(Address place, String placeName) {
        // The result carries latitude and longitude as doubles; placeName is not used here, but
        // overrides receive it.
        Intent data = new Intent();
        data.putExtra("latitude", place.getLatitude());
        data.putExtra("longitude", place.getLongitude());
        setResult(RESULT_OK, data);
        finish();
    }

    class FindPlace extends AsyncTask<String, Void, Address> {
        private String mPlaceName;

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected Address doInBackground(String... params) {
            // Kept so that onPostExecute can pass the searched text to onPlaceFound.
            mPlaceName = params[0];
            try {
                // Asks for at most one match. An empty list gives null, and so does any exception,
                // such as the IOException Geocoder throws when its service cannot be reached; both
                // lead to the alert.
                List<Address> mAddresses = new Geocoder(EnterLocationManuallyActivity.this).getFromLocationName(mPlaceName, 1);
                return mAddresses.isEmpty() ? null : mAddresses.get(0);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Address place) {
            mDismissProgressDialog();
            if (place != null) {
                onPlaceFound(place, mPlaceName);
            } else {
                mShowMessageAlertDialog(EnterLocationManuallyActivity.this, "", "No place was found with this name", true, "", false, true);
            }
        }
    }
}
