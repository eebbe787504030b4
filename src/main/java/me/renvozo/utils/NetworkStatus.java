/*
 * Asks the connectivity service for the active network on each call and returns true only when one
 * exists and is connected.
 */
package me.renvozo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a working connection.
 */
public class NetworkStatus {
    private Context mContext;

    public NetworkStatus(Context context) {
        // The application context is kept, so the helper never holds on to an activity.
        mContext = context.getApplicationContext();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager mManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mInfo = mManager.getActiveNetworkInfo();
        return mInfo != null && mInfo.isConnected();
    }
}
