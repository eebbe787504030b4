package me.renvozo.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.StaticUtils;

/**
 * Gets this device's push token, keeps it, and tells the waiting screen that registration is over.
 * An empty token means it failed.
 */
public class RegistrationIntentService extends IntentService {
    private static final String GCM_SCOPE = "GCM";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = "";
        try {
            token = InstanceID.getInstance(this).getToken(getPackageName(), GCM_SCOPE);
        } catch (Exception e) {
            Log.e("", "device registration failed", e);
        }
        TezzPreferences.GET_INSTANCE(this).mSaveGcmRegToken(token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(StaticUtils.GCM_REGISTRATION_COMPLETED));
    }
}
