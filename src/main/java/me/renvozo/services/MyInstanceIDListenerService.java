package me.renvozo.services;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if InstanceID token is updated. Starts the registration service
     * to fetch the new token.
     */
    @Override
    public void onTokenRefresh() {
        // It only starts RegistrationIntentService, which fetches and handles the new token, so
        // this returns at once.
        Log.e("", "onTokenRefresh");

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
