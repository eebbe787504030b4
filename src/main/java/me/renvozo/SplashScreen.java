/*
 * Runs the launch screen, which leads to the home or terms screen once runtime permissions, a
 * stored GCM token and two font downloads are all in place. On Android M and later, onResume asks
 * for one missing permission at a time and only goes on when none is missing. Once a token is
 * stored, or the registration broadcast reports one, a delayed chain downloads the regular font
 * and then the bold font. When the bold download ends, the screen moves on. Alert dialogs with the
 * actions "Internet" or "GCM" lead back into the token check through onRetryClicked.
 */
package me.renvozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.TermsAndConditionsScreen;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.interfaces.OnPermissionRequestListener;
import me.renvozo.services.RegistrationIntentService;
import me.renvozo.utils.PermissionManager;
import me.renvozo.utils.StaticUtils;

public class SplashScreen extends BaseActivity implements OnPermissionRequestListener {

    /**
     * Milliseconds to wait before the font downloads start, so the splash layout stays up at least
     * this long.
     */
    private long mDelay = 2000;
    /**
     * Set only when the token check starts a registration; onDestroy unregisters it when it is
     * non-null.
     */
    private RegistrationReceiver mRegistrationReceiver;
    private PermissionManager mPermissionManager;
    /**
     * The last permission the user denied without a rationale being due; onPermissionRequest
     * ignores requests for it.
     */
    private String mPermissionDeniedForever = "";
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }

    /**
     * An empty stored token means registration must run first. The receiver then continues the
     * flow. A stored token goes straight to the delayed downloads.
     */
    private void checkGcmRegistrationStatus() {
        if (mPref.mGetGcmRegToken().equalsIgnoreCase("")) {
            if (mNetworkStatus.isNetworkAvailable()) {
                mRegistrationReceiver = new RegistrationReceiver();
                // The receiver is registered before the service starts, so the completion
                // broadcast cannot arrive before anything listens for it.
                LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationReceiver, new IntentFilter(StaticUtils.GCM_REGISTRATION_COMPLETED));
                if (checkPlayServices()) {
                    Intent intent = new Intent(this, RegistrationIntentService.class);
                    startService(intent);
                }
            } else {
                // The "Internet" action makes onRetryClicked run this check again.
                mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, false, "Internet", false, false);
            }
        } else {
            checkTermsAndConditonsThenMoveToHomeScreen();
        }
    }

    /**
     * Despite the name, this only schedules the font download chain; the terms decision happens in
     * DownloadBoldFontFileFromURL.onPostExecute.
     */
    private void checkTermsAndConditonsThenMoveToHomeScreen() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts the first of the two chained downloads; its onPostExecute starts the bold
                // one.
                new DownloadRegularFontFileFromURL().execute(StaticUtils.FONT_BASE_URL + "uploads/fonts/Custom-Font.ttf");
            }
        }, mDelay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runtime permissions exist only from M on, so older versions go straight to the token
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The manager gets this activity both as its context and as its
            // OnPermissionRequestListener.
            mPermissionManager = new PermissionManager(this, this);
            // A zero result means every checked permission is already granted. Any other value
            // means a request was just made, and the flow waits for a later onResume.
            if (checkMMPermissions() == 0) {
                checkGcmRegistrationStatus();
            }
        } else {
            checkGcmRegistrationStatus();
        }
    }

    /**
     * Checks location, storage, SMS and accounts in that order, and requests only the first one
     * missing. The branches are exclusive, so at most one code is non-zero. The sum is 0 when all
     * are granted, or the single request code. For example, with location granted and storage
     * missing, it returns 70.
     */
    private int checkMMPermissions() {
        int AF_LOCATION = 0;
        int AF_STORAGE = 0;
        int AF_SMS = 0;
        int AF_ACCOUNTS = 0;

        if (!mPermissionManager.isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {            // Access fine location permission
            AF_LOCATION = 60;
            mPermissionManager.requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, AF_LOCATION);
        }
        // Storage permission
        else if (!mPermissionManager.isPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AF_STORAGE = 70;
            mPermissionManager.requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, AF_STORAGE);
        }
        // Receive sms permission

        else if (!mPermissionManager.isPermissionGranted(android.Manifest.permission.RECEIVE_SMS)) {
            AF_SMS = 90;
            mPermissionManager.requestPermission(android.Manifest.permission.RECEIVE_SMS, AF_SMS);
        }
        //Accounts Permission
        else if (!mPermissionManager.isPermissionGranted(android.Manifest.permission.GET_ACCOUNTS)) {
            AF_ACCOUNTS = 100;
            mPermissionManager.requestPermission(android.Manifest.permission.GET_ACCOUNTS, AF_ACCOUNTS);
        }
        return AF_LOCATION + AF_STORAGE + AF_SMS + AF_ACCOUNTS;
    }

    @Override
    public void onPermissionRequest(String paramPermission, boolean isPermissionDeniedBefore, int paramRequestCode) {
        if (paramPermission.equals(mPermissionDeniedForever)) return; // Android would answer at once, without asking
        if (isPermissionDeniedBefore) {
            ActivityCompat.requestPermissions(this, new String[]{paramPermission}, paramRequestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{paramPermission}, paramRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (grantResults.length == 0) return; // asked while a request is open, which stands for this one
        // A denial combined with no rationale being due marks the user's "never ask again" choice.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permissions[0])) {
            mPermissionDeniedForever = permissions[0]; // the user chose never to be asked again
        }
        // A grant does nothing here; the next permission is reached when onResume calls
        // checkMMPermissions again. A denial asks for the same permission again with the same
        // code.
        switch (requestCode) {
            case 60:
                // Request code for access fine location
                // If request is cancelled, then user interaction will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted

                } else {
                    // Permission denied
                    mPermissionManager.requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, 60);
                }
                break;
            case 70:
                // request code for write external storage
                // If request is cancelled, then user interaction will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                } else {
                    // Permission denied
                    mPermissionManager.requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 70);
                }
                break;
            case 90:
                // request code for receive sms
                // If request is cancelled, then user interaction will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                } else {
                    // Permission denied
                    mPermissionManager.requestPermission(android.Manifest.permission.RECEIVE_SMS, 90);
                }
                break;
            case 100:
                // request code for get accounts
                // If request is cancelled, then user interaction will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                } else {
                    // Permission denied
                    mPermissionManager.requestPermission(android.Manifest.permission.GET_ACCOUNTS, 100);
                }
                break;
        }
    }

    @Override
    public void onRetryClicked(View v, String action) {
        super.onRetryClicked(v, action);
        Log.e("", "action " + action);
        // These strings match the actions passed to mShowMessageAlertDialog for the no-network and
        // failed-registration dialogs.
        if (action.equalsIgnoreCase("Internet") || action.equalsIgnoreCase("GCM")) {
            checkGcmRegistrationStatus();
        }
    }


    /**
     * First step of the font chain: it shows the progress dialog, saves the regular font, then
     * starts the bold download.
     */
    class DownloadRegularFontFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays open across both downloads and is dismissed only in
            // DownloadBoldFontFileFromURL.onPostExecute.
            mShowProgressDialog();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // Only the first argument is used, so execute must be passed at least one URL.
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream to write file
                OutputStream output = new FileOutputStream("/storage/emulated/0" + StaticUtils.FONT_REGULAR_FILE_NAME);
                byte data[] = new byte[1024];
                // Progress is computed in long, so total * 100 cannot overflow for files above
                // about 21 MB. For example, 512 of 2048 bytes gives 25.
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();

                output.close();
                input.close();
            } catch (Exception e) {
                // Failures are only logged, so onPostExecute still runs and the chain continues
                // whether or not the file was written.
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        /**
         * Progress updates are ignored
         */
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * After completing background task
         * start downloading the bold font
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Chaining in onPostExecute makes the bold download start only after the regular one
            // has finished.
            new DownloadBoldFontFileFromURL().execute(StaticUtils.FONT_BASE_URL + "uploads/fonts/Custom-Font-Bold.ttf");
        }
    }

    /**
     * Background Async Task to download file
     * */
    class DownloadBoldFontFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream to write file
                OutputStream output = new FileOutputStream("/storage/emulated/0" + StaticUtils.FONT_BOLD_FILE_NAME);
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        /**
         * Progress updates are ignored
         */
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismissing progress dialog
            mDismissProgressDialog();
            // The stored terms status picks the next screen. Either way, the splash is finished so
            // Back does not return to it.
            if (mPref.mGetTermsAndConditionsStatus()) {
                Intent intent = new Intent(SplashScreen.this, HomeScreen.class);
                startActivity(intent);
                SplashScreen.this.finish();
            } else {
                Intent intent = new Intent(SplashScreen.this, TermsAndConditionsScreen.class);
                startActivity(intent);
                SplashScreen.this.finish();
            }
        }
    }



    @Override
    protected void onDestroy() {
        // The field is null when the token was already stored or there was no network, because no
        // receiver was registered then.
        if (mRegistrationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationReceiver);
        }
        super.onDestroy();
    }

    /**
     * Reacts to the GCM_REGISTRATION_COMPLETED local broadcast by reading the stored token, not
     * the intent, and either continuing or showing a "GCM" retry dialog.
     */
    public class RegistrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("", "Splash screen onReceive");
            if (!SplashScreen.this.mPref.mGetGcmRegToken().equalsIgnoreCase("")) {
                checkTermsAndConditonsThenMoveToHomeScreen();
            } else {
                mShowMessageAlertDialog(SplashScreen.this, "", StaticUtils.GCM_REGISTRATION_PROBLEM, false, "GCM", false, false);
            }
        }
    }

    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A user-recoverable error shows Play Services' own
        // resolution dialog. Any other error shows the unsupported-device alert.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e("", "This device is not supported.");
                mShowMessageAlertDialog(SplashScreen.this, "", StaticUtils.DEVICE_NOT_SUPPORTED, true, "", true, false);
            }
            // On false, the registration service is not started, although the receiver registered
            // just before this call stays registered.
            return false;
        }
        return true;
    }

}
