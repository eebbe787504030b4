/*
 * Stores and reads app settings as typed key/value pairs in one private SharedPreferences file,
 * through a single shared instance made by GET_INSTANCE. Each setting has a key-name field, a save
 * method that writes through the shared editor and commits at once, and a get method that returns
 * a fixed default when the key is absent. Strings default to "", booleans to false and coordinates
 * to 0.0, so callers see those defaults until something has been saved.
 */
package me.renvozo.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class TezzPreferences {

    private String mFileName = "Tezz.Preferences";
    /**
     * Lazily created singleton; the Context passed on the first GET_INSTANCE call is the one whose
     * preferences every later call uses.
     */
    private static TezzPreferences mTezzPreferences;
    /**
     * One editor reused by every save method; each save puts a single key and commits, so no write
     * batches with another.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mPref;

    private String mGcmRegId = "gcmRegToken";
    private String mLoginStatus = "loginStatus";
    private String mCurrentLatitude = "currentLatitude";
    private String mCurrentLongitude = "currentLongitude";
    private String mLatLngToAddress = "latlngAddress";
    private String mServiceBgImagesLastSyncTime = "serviceBgImagesLastSyncTime";
    private String mOneTimeServicePinUrl = "oneTimeServicePinUrl";
    private String mOneTimeServicePinName = "oneTimeServicePinName";
    private String mMySubscriptionLastSyncTime = "mySubscriptionLastSyncTime";
    private String mTermsAndConditionsAcceptStatus = "termsAndConditionsAcceptStatus";

    /**
     * Private so instances come only from GET_INSTANCE; opens the file in MODE_PRIVATE and takes
     * the editor once.
     */
    private TezzPreferences(Context mContext) {
        mPref = mContext.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
        mEditor = mPref.edit();
    }

    public static TezzPreferences GET_INSTANCE(Context mContext) {
        if (mTezzPreferences == null) {
            mTezzPreferences = new TezzPreferences(mContext);
        }
        return mTezzPreferences;
    }

    public void mSaveGcmRegToken(String val) {
        mEditor.putString(mGcmRegId, val);
        // commit writes synchronously, so a get called right after returns the new value.
        mEditor.commit();
    }

    public String mGetGcmRegToken() {
        return mPref.getString(mGcmRegId, "");
    }

    public void mSaveLoginStatus(Boolean val) {
        mEditor.putBoolean(mLoginStatus, val);
        mEditor.commit();
    }

    public Boolean mGetLoginStatus() {
        return mPref.getBoolean(mLoginStatus, false);
    }

    public void mSaveTermsAndConditionsStatus(Boolean val) {
        mEditor.putBoolean(mTermsAndConditionsAcceptStatus, val);
        mEditor.commit();
    }

    public Boolean mGetTermsAndConditionsStatus() {
        return mPref.getBoolean(mTermsAndConditionsAcceptStatus, false);
    }

    public void mSaveCurrentLatitude(double val) {
        // SharedPreferences has no double type, so the full 64-bit pattern is stored as a long to
        // keep precision; for example 1.0 becomes 0x3FF0000000000000.
        mEditor.putLong(mCurrentLatitude, Double.doubleToLongBits(val));
        mEditor.commit();
    }

    public double mGetCurrentLatitude() {
        // The default 0 decodes to 0.0, because doubleToLongBits(0.0) is 0L; a saved 0.0 and a
        // missing value therefore look the same.
        return Double.longBitsToDouble(mPref.getLong(mCurrentLatitude, 0));
    }

    public void mSaveCurrentLongitude(double val) {
        mEditor.putLong(mCurrentLongitude, Double.doubleToLongBits(val));
        mEditor.commit();
    }

    public double mGetCurrentLongitude() {
        return Double.longBitsToDouble(mPref.getLong(mCurrentLongitude, 0));
    }

    public void mSaveLatLngToAddress(String val) {
        mEditor.putString(mLatLngToAddress, val);
        mEditor.commit();
    }

    public String mGetLatLngToAddress() {
        return mPref.getString(mLatLngToAddress, "");
    }

    public void mSaveServiceBgImagesLastSyncTime(String val) {
        mEditor.putString(mServiceBgImagesLastSyncTime, val);
        mEditor.commit();
    }

    public String mGetServiceBgImagesLastSyncTime() {
        return mPref.getString(mServiceBgImagesLastSyncTime, "");
    }

    public void mSaveMySubscriptionLastSyncTime(String val) {
        mEditor.putString(mMySubscriptionLastSyncTime, val);
        mEditor.commit();
    }

    public String mGetMySubscriptionLastSyncTime() {
        return mPref.getString(mMySubscriptionLastSyncTime, "");
    }

    public void mSaveOneTimeServicePinUrl(String val) {
        mEditor.putString(mOneTimeServicePinUrl, val);
        mEditor.commit();
    }

    public String mGetOneTimeServicePinUrl() {
        return mPref.getString(mOneTimeServicePinUrl, "");
    }

    public void mSaveOneTimeServicePinName(String val) {
        mEditor.putString(mOneTimeServicePinName, val);
        mEditor.commit();
    }

    public String mGetOneTimeServicePinName() {
        return mPref.getString(mOneTimeServicePinName, "");
    }

}
