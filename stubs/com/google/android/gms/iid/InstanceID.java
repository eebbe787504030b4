/* Stand-in for Google Play services' InstanceID: the token is made on the device, once per install, and kept
   there, as Play services keeps its instance id. */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mStore;

    private InstanceID(Context context) {
        mStore = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) {
        String key = authorizedEntity + "|" + scope;
        String token = mStore.getString(key, "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString();
            mStore.edit().putString(key, token).commit();
        }
        return token;
    }
}
