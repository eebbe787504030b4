/*
 * Turns the latitude and longitude stored in TezzPreferences into a readable address using the
 * platform Geocoder, and saves that address back to preferences. It only runs when NetworkStatus
 * reports a connection and returns nothing to the caller. Every exception is swallowed, so on
 * failure the previously saved address stays.
 */
package me.renvozo.backgroundtasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.NetworkStatus;

public class LatLongToAddress extends AsyncTask<String, Void, String>
{
	
	private Context mContext;
	private NetworkStatus mNetworkStatus;
	private TezzPreferences mPref;
	
	public LatLongToAddress(Context context)
	{
		mContext = context;
		mNetworkStatus = new NetworkStatus(mContext);
		mPref = TezzPreferences.GET_INSTANCE(mContext);
	}

	@Override
	protected String doInBackground(String... strings)
	{
		try
		{
			if (mNetworkStatus.isNetworkAvailable())
			{
				Geocoder mGeocoder;
				mGeocoder = new Geocoder(mContext, Locale.getDefault());
				List<Address> mAddresses;

				// Only one result is requested. An empty list makes get(0) throw, and the catch
				// absorbs it.
				mAddresses = mGeocoder.getFromLocation(mPref.mGetCurrentLatitude(), mPref.mGetCurrentLongitude(), 1);

				String address = mAddresses.get(0).getAddressLine(0);
				String city = mAddresses.get(0).getLocality();
				String state = mAddresses.get(0).getAdminArea();
				String country = mAddresses.get(0).getCountryName();
				String postalCode = mAddresses.get(0).getPostalCode();
				ArrayList<String> mAllValues = new ArrayList<String>();
				mAllValues.add(address);
				mAllValues.add(city);
				mAllValues.add(state);
				mAllValues.add(country);
				mAllValues.add(postalCode);
				String mFullAddress = "";
				// Null parts are skipped and the rest are joined with ", ". For example, parts
				// "A", null, "B", null, "C" give "A, B, C".
				for (String value : mAllValues)
				{
					if (value != null)
					{
						if (mFullAddress.length() == 0)
						{
							mFullAddress += value;
						} else
						{
							mFullAddress += ", " + value;
						}
					}
				}
				System.out.println("LatLongToAddress " + mFullAddress);
				// If every part was null the string stays empty and nothing is saved.
				if (!mFullAddress.equalsIgnoreCase(""))
					mPref.mSaveLatLngToAddress(mFullAddress);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
