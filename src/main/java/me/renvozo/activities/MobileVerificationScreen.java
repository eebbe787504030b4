/*
 * Verifies a mobile number with a one-time password before login completes or account details are
 * updated. Pressing Send runs GenerateOTP, which posts the user id and number to the server and,
 * on success, reveals the OTP field and Verify button. A code then arrives either typed (Verify
 * tap or Enter key) or through an OTP_RECEIVED local broadcast, and VerifyOTP posts it with the
 * same number. On success it either rebuilds the local account tables from the response or just
 * updates the stored user details, broadcasts LOGIN_COMPLETED and closes the screen. The
 * background tasks read the shared fields mMobileNumber and mOTP, so a send must come before a
 * verify.
 */
package me.renvozo.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.backgroundtasks.MySubscriptionWebService;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.interfaces.MySubscriptionPostListener;
import me.renvozo.models.FavouriteBusiness;
import me.renvozo.models.FavouriteBusinessService;
import me.renvozo.receiver.SmsReceiver;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for button clicks, edits to the phone-number field and key
 * presses in the OTP field, all wired in initializeViews.
 */
public class MobileVerificationScreen extends BaseActivity implements View.OnClickListener, TextWatcher, View.OnKeyListener {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives codes only while this
     * screen exists.
     */
    private OTPReceiver mOTPReceiver;
    /**
     * Launch extras, read for keyMobileNumber, keyUserId and the optional keyProfileImage;
     * initializeViews calls getString on it, so the activity expects to be started with extras.
     */
    private Bundle mBundle;
    /**
     * mMobileNumber is captured only when Send is pressed and mOTP just before each verification;
     * both are read later on the tasks' background threads, so VerifyOTP posts the number from the
     * last send.
     */
    private String mMobileNumber, mOTP;
    private EditText mEtPhoneNumber, mEtOTP;
    private TextView mTvCancel, mTvOTPLbl, mTvAutoDetectLbl, mTvSend, mTvVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification_screen);

        //the broadcast receiver instance
        mOTPReceiver = new OTPReceiver();
        //register the receiver so it is only called for OTP_RECEIVED broadcasts
        LocalBroadcastManager.getInstance(MobileVerificationScreen.this).registerReceiver(mOTPReceiver, new IntentFilter(StaticUtils.OTP_RECEIVED));
        // Extras must be read before initializeViews, which prefills the phone field from them.
        mBundle = getIntent().getExtras();
        initializeViews();
        // Paired with disableSMSReceiver in onDestroy, so the SmsReceiver component is enabled
        // only while this screen is alive.
        enableSMSReceiver();
    }

    /**
     * This method is for initializing views
     */
    private void initializeViews() {
        LinearLayout mLinLayRoot = (LinearLayout) findViewById(R.id.xLinLayRoot);
        overrideFonts(MobileVerificationScreen.this, mLinLayRoot);
        mEtPhoneNumber = (EditText) findViewById(R.id.xEtPhoneNumber);
        mEtOTP = (EditText) findViewById(R.id.xEtOTP);
        mTvCancel = (TextView) findViewById(R.id.xTvCancel);
        mTvOTPLbl = (TextView) findViewById(R.id.xTvOTPLbl);
        mTvAutoDetectLbl = (TextView) findViewById(R.id.xTvAutoDetectLbl);
        mTvSend = (TextView) findViewById(R.id.xTvSend);
        mTvVerify = (TextView) findViewById(R.id.xTvVerify);
        TextView mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
        mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(MobileVerificationScreen.this));
        mEtPhoneNumber.setText(mBundle.getString("keyMobileNumber"));
        // The OTP controls start hidden; GenerateOTP shows them on success and afterTextChanged
        // hides them again.
        mTvAutoDetectLbl.setVisibility(View.GONE);
        mTvOTPLbl.setVisibility(View.GONE);
        mEtOTP.setVisibility(View.GONE);
        mTvVerify.setVisibility(View.GONE);
        // The watcher is attached after the prefill at setText, so filling in the launch number
        // does not trigger the reset in afterTextChanged.
        mEtPhoneNumber.addTextChangedListener(this);
        mEtOTP.setOnKeyListener(this);
        mTvCancel.setOnClickListener(this);
        mTvSend.setOnClickListener(this);
        mTvVerify.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.xTvCancel:
                finish();
                // Called right after finish so the slide animation applies to this exit;
                // onBackPressed uses the same pair.
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
                break;
            case R.id.xTvSend:
                validateAndSendOTP();
                break;
            case R.id.xTvVerify:
                // Stored in the shared field because VerifyOTP reads mOTP from its background
                // thread.
                mOTP = mEtOTP.getText().toString().trim();
                validateAndVerifyOTP(mOTP);
                break;
            default:
                break;
        }

    }

    /**
     * This method is for validating mobile number and to send OTP
     */
    private void validateAndSendOTP() {
        // Trimmed first, so a field holding only spaces counts as empty and shows
        // ENTER_PHONE_NUMBER; the only check on the number is that it is non-empty.
        mMobileNumber = mEtPhoneNumber.getText().toString().trim();
        if (mMobileNumber.length() > 0) {
            // Network state is checked before starting the task; without a connection no request
            // is made and the no-internet dialog is shown.
            if (mNetworkStatus.isNetworkAvailable()) {
                new GenerateOTP().execute();
            } else {
                mShowMessageAlertDialog(MobileVerificationScreen.this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
            }
        } else {
            mShowMessageAlertDialog(MobileVerificationScreen.this, "", StaticUtils.ENTER_PHONE_NUMBER, true, "", false, true);
        }
    }

    /**
     * This method is for validating OTP and sending it for verification
     *
     * @param otp the entered or received OTP
     */
    private void validateAndVerifyOTP(String otp) {
        // Only emptiness is checked; a code such as "12" still goes to the server, which decides
        // through errorFlg whether it is wrong or expired.
        if (otp.length() > 0) {
            if (mNetworkStatus.isNetworkAvailable()) {
                new VerifyOTP().execute();
            } else {
                mShowMessageAlertDialog(MobileVerificationScreen.this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
            }
        } else {
            mShowMessageAlertDialog(MobileVerificationScreen.this, "", StaticUtils.ENTER_OTP, true, "", false, true);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        // If the event is a key-down event on the "enter" button
        if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            mOTP = mEtOTP.getText().toString().trim();
            validateAndVerifyOTP(mOTP);

            return true;
        } else {
            // Returning false for every other key lets the EditText handle it normally.
            return false;
        }

    }

    /**
     * Required by TextWatcher; only afterTextChanged is used.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Any edit to the number, even retyping the same digits, returns the screen to its pre-send
     * state: the label goes back to "Send OTP", the typed code is cleared and the OTP controls are
     * hidden, so a changed number must be sent again before it can be verified.
     */
    @Override
    public void afterTextChanged(Editable s) {
        mTvSend.setText("Send OTP");
        mEtOTP.setText("");
        mTvAutoDetectLbl.setVisibility(View.GONE);
        mTvOTPLbl.setVisibility(View.GONE);
        mEtOTP.setVisibility(View.GONE);
        mTvVerify.setVisibility(View.GONE);

    }

    /**
     * Asks the server to send an OTP to the entered mobile number
     */
    class GenerateOTP extends AsyncTask<String, Void, String> {
        /**
         * Server "msg" text, written in doInBackground and shown in onPostExecute for success,
         * duplicate-number and unsuccessful results.
         */
        private String mResMsg = "";
        /**
         * Extra result marker alongside the inherited mSuccess, mUnSuccess and mError;
         * onPostExecute tells them apart with equalsIgnoreCase.
         */
        private String mMobileNumberNotUnique = "MobileNumberNotUnique";

        @Override
        protected void onPreExecute() {
            // The progress dialog is dismissed at the start of onPostExecute on every result.
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // The request is a JSON object with userId and mobileNo, placed under the key
                // "json" in ContentValues; the string form of the ContentValues, not the bare
                // JSON, is what gets passed to mEstablishUrlConnection.
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mBundle.getString("keyUserId"));
                mJsonObj.put("mobileNo", mMobileNumber);
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());

                System.out.println("GENERATE_OTP request " + StaticUtils.GENERATE_OTP + mCv);

                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.GENERATE_OTP, mCv.toString());

                System.out.println("GENERATE_OTP response " + response);

                // A non-JSON response or a missing "msg" or "errorFlg" key throws, and the catch
                // turns that into mError.
                JSONObject mResponseObj = new JSONObject(response);
                mResMsg = mResponseObj.getString("msg");
                String mErrorFlag = mResponseObj.getString("errorFlg");
                // errorFlg "0" means sent, "2" means the number is not unique, and any other
                // value, for example "1", maps to mUnSuccess.
                if (mErrorFlag.equalsIgnoreCase("0")) {
                    return mSuccess;
                } else if (mErrorFlag.equalsIgnoreCase("2")) {
                    return mMobileNumberNotUnique;
                } else {
                    return mUnSuccess;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return mError;
            }
        }


        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            // On success the button is relabelled "Re-send OTP", so pressing it again simply runs
            // GenerateOTP once more; the OTP controls appear and the server message is shown as a
            // toast.
            if (result.equalsIgnoreCase(mSuccess)) {
                mTvSend.setText("Re-send OTP");
                mTvAutoDetectLbl.setVisibility(View.VISIBLE);
                mTvOTPLbl.setVisibility(View.VISIBLE);
                mEtOTP.setVisibility(View.VISIBLE);
                mTvVerify.setVisibility(View.VISIBLE);
                Toast.makeText(MobileVerificationScreen.this, mResMsg, Toast.LENGTH_SHORT).show();
            } else if (result.equalsIgnoreCase(mMobileNumberNotUnique)) {
                mShowMessageAlertDialog(MobileVerificationScreen.this, "", mResMsg, true, "", false, true);
            } else if (result.equalsIgnoreCase(mUnSuccess)) {
                mShowMessageAlertDialog(MobileVerificationScreen.this, "", mResMsg, true, "", false, true);
            } else {
                // mError shows the generic ERROR_OCCURED text because no server message is
                // reliably available after an exception.
                mShowMessageAlertDialog(MobileVerificationScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            }
        }
    }

    /**
     * To check OTP and mobile number
     */
    class VerifyOTP extends AsyncTask<String, Void, String> implements MySubscriptionPostListener {
        private String mResMsg = "";
        /**
         * Markers for errorFlg "2" and "3", so the caller can show the server message for a wrong
         * or expired code.
         */
        String mWrongOTP = "wrongOTP";
        String mExpiredOTP = "expiredOTP";

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            // Obtained before the try so the success path, every failure flag and the catch block
            // can all use it and close it.
            TezzDatabase mDb = TezzDatabase.GET_INSTANCE(MobileVerificationScreen.this);
            try {
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mBundle.getString("keyUserId"));
                mJsonObj.put("mobileNo", mMobileNumber);
                mJsonObj.put("OTP", mOTP);

                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());

                System.out.println("VERIFY_OTP request " + StaticUtils.VERIFY_OTP);

                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.VERIFY_OTP, mCv.toString());

                System.out.println("VERIFY_OTP response " + response);

                JSONObject mResponseObj = new JSONObject(response);
                mResMsg = mResponseObj.getString("msg");
                String mErrorFlag = mResponseObj.getString("errorFlg");
                // Only errorFlg "0" touches the database; "2", "3" and other flags just close it
                // and return a marker.
                if (mErrorFlag.equalsIgnoreCase("0")) {

                    // Without a saved login this is a fresh sign-in: six tables are wiped and
                    // user, wallet and favourites are rebuilt from the response. With a login,
                    // only the user detail row is updated, and the wallet and favourites are left
                    // as they were.
                    if (!mPref.mGetLoginStatus()) {
                        JSONObject mUserDetailObj = mResponseObj.getJSONObject("userDetail");
                        // The tables are cleared before inserting, so no rows from an earlier
                        // account stay behind.
                        mDb.deleteTable(mDb.mUserTable);
                        mDb.deleteTable(mDb.mUserWalletTable);
                        mDb.deleteTable(mDb.mFavouriteTable);
                        mDb.deleteTable(mDb.mDsFavouriteBusinessServicesTable);
                        mDb.deleteTable(mDb.mMySubscriptionServiceListTable);
                        mDb.deleteTable(mDb.mMySubscriptionDateListTable);
                        // The profile image comes from the launch extras, not the server; it stays
                        // an empty string when keyProfileImage is absent.
                        String sProfileImage = "";
                        if (mBundle.containsKey("keyProfileImage")) {
                            sProfileImage = mBundle.getString("keyProfileImage");
                        }
                        mDb.insertUserDetails(mUserDetailObj.getString("userId"),
                                mUserDetailObj.getString("loginType"), mUserDetailObj.getString("fullName"),
                                mUserDetailObj.getString("email"), mUserDetailObj.getString("gender"), mUserDetailObj.getString("age"),
                                mUserDetailObj.getString("contact"), mUserDetailObj.getString("flatNumber"),
                                mUserDetailObj.getString("buildingName"), mUserDetailObj.getString("streetnumAndName"),
                                mUserDetailObj.getString("area"), mUserDetailObj.getString("city"),
                                mUserDetailObj.getString("state"), mUserDetailObj.getString("country"),
                                mUserDetailObj.getString("postalCode"), sProfileImage,
                                mUserDetailObj.getString("secFlatNo"), mUserDetailObj.getString("secBuldingName"),
                                mUserDetailObj.getString("secStreetNoName"), mUserDetailObj.getString("secArea"),
                                mUserDetailObj.getString("secCity"), mUserDetailObj.getString("secState"),
                                mUserDetailObj.getString("secCountry"), mUserDetailObj.getString("secPostalCode"));
                        // The wallet row is built from the same userDetail object, keyed by its
                        // walletId and userId.
                        mDb.insertUserWallet(mUserDetailObj.getString("walletId"), mUserDetailObj.getString("userId"), mUserDetailObj.getString("walletAmt"));
                        ArrayList<FavouriteBusiness> mFavouriteBusinessLst = new ArrayList<FavouriteBusiness>();
                        ArrayList<FavouriteBusinessService> mFavouriteBusinessServiceLst = new ArrayList<FavouriteBusinessService>();
                        // Each favourite becomes one FavouriteBusiness plus one
                        // FavouriteBusinessService per string in its categoryimage array, tagged
                        // with its BusinessId; for example, two businesses with 3 and 0 images
                        // give 2 favourite rows and 3 service rows.
                        JSONArray mFavouritesArray = mResponseObj.getJSONArray("FavouriteBusinesses");
                        for (int i = 0; i < mFavouritesArray.length(); i++) {
                            JSONObject mFavouriteObj = mFavouritesArray.getJSONObject(i);
                            mFavouriteBusinessLst.add(new FavouriteBusiness(mFavouriteObj.getString("BusinessId"),
                                    mFavouriteObj.getString("serviceType"), mFavouriteObj.getString("BusinessName"),
                                    mFavouriteObj.getString("image"), mFavouriteObj.getString("latitude"), mFavouriteObj.getString("longitude"),
                                    mFavouriteObj.getString("avgDeliveryTime"), mFavouriteObj.getString("avgRating"),
                                    mFavouriteObj.getString("oneTimeCategoryId"), mFavouriteObj.getString("dailyCategoryId")));
                            JSONArray mServicesImageArray = mFavouriteObj.getJSONArray("categoryimage");
                            for (int j = 0; j < mServicesImageArray.length(); j++) {
                                mFavouriteBusinessServiceLst.add(new FavouriteBusinessService(mFavouriteObj.getString("BusinessId"),
                                        mServicesImageArray.getString(j)));
                            }
                        }
                        // Inserts are skipped for empty lists, so an empty FavouriteBusinesses
                        // array leaves both favourite tables empty after the wipe.
                        if (mFavouriteBusinessLst.size() > 0)
                            mDb.insertFavourites(mFavouriteBusinessLst);
                        if (mFavouriteBusinessServiceLst.size() > 0)
                            mDb.insertDsFavouriteBusinessServices(mFavouriteBusinessServiceLst);
                    } else {
                        JSONObject mUserDetailObj = mResponseObj.getJSONObject("userDetail");
                        mDb.updateUserDetails(mUserDetailObj.getString("userId"),
                                mUserDetailObj.getString("fullName"), mUserDetailObj.getString("gender"), mUserDetailObj.getString("age"),
                                mUserDetailObj.getString("contact"), mUserDetailObj.getString("flatNumber"),
                                mUserDetailObj.getString("buildingName"), mUserDetailObj.getString("streetnumAndName"),
                                mUserDetailObj.getString("area"), mUserDetailObj.getString("city"),
                                mUserDetailObj.getString("state"), mUserDetailObj.getString("country"),
                                mUserDetailObj.getString("postalCode"), mUserDetailObj.getString("secFlatNo"),
                                mUserDetailObj.getString("secBuldingName"), mUserDetailObj.getString("secStreetNoName"),
                                mUserDetailObj.getString("secArea"), mUserDetailObj.getString("secCity"),
                                mUserDetailObj.getString("secState"), mUserDetailObj.getString("secCountry"),
                                mUserDetailObj.getString("secPostalCode"));

                    }
                    // Every return path closes the database, including the catch block.
                    mDb.close();
                    return mSuccess;

                } else if (mErrorFlag.equalsIgnoreCase("2")) {
                    mDb.close();
                    return mWrongOTP;
                } else if (mErrorFlag.equalsIgnoreCase("3")) {
                    mDb.close();
                    return mExpiredOTP;
                } else {
                    mDb.close();
                    return mUnSuccess;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!mPref.mGetLoginStatus()) { // a login half stored; a signed-in user keeps the account
                    // A fresh sign-in that fails partway through its inserts is wiped, so no
                    // partly written account remains.
                    mDb.deleteTable(mDb.mUserTable);
                    mDb.deleteTable(mDb.mUserWalletTable);
                    mDb.deleteTable(mDb.mFavouriteTable);
                    mDb.deleteTable(mDb.mDsFavouriteBusinessServicesTable);
                    mDb.deleteTable(mDb.mMySubscriptionServiceListTable);
                    mDb.deleteTable(mDb.mMySubscriptionDateListTable);
                }
                mDb.close();
                return mError;
            }
        }


        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is not dismissed up front: on a fresh sign-in with a network
            // connection it stays up through MySubscriptionWebService and is dismissed in
            // onMySubscriptionPostExecute.
            if (result.equalsIgnoreCase(mSuccess)) {
                Toast.makeText(MobileVerificationScreen.this, mResMsg, Toast.LENGTH_SHORT).show();
                if (!mPref.mGetLoginStatus()) {
                    // Login status is saved only after doInBackground has stored the account, and
                    // listeners are then told through LOGIN_COMPLETED.
                    mPref.mSaveLoginStatus(true);
                    Intent loginComplete = new Intent(StaticUtils.LOGIN_COMPLETED);
                    LocalBroadcastManager.getInstance(MobileVerificationScreen.this).sendBroadcast(loginComplete);
                    if (mNetworkStatus.isNetworkAvailable()) {
                        // This task is passed as the MySubscriptionPostListener, so finishing the
                        // screen waits for that request's callback.
                        new MySubscriptionWebService(MobileVerificationScreen.this, this).execute();
                    } else {
                        mDismissProgressDialog();
                        finish();
                    }
                } else {
                    // An already signed-in user gets the same LOGIN_COMPLETED action once the
                    // details are updated, then the screen closes at once.
                    Intent updateComplete = new Intent(StaticUtils.LOGIN_COMPLETED);
                    LocalBroadcastManager.getInstance(MobileVerificationScreen.this).sendBroadcast(updateComplete);
                    mDismissProgressDialog();
                    finish();
                }
            } else if (result.equalsIgnoreCase(mWrongOTP)) {
                mDismissProgressDialog();
                mShowMessageAlertDialog(MobileVerificationScreen.this, "", mResMsg, true, "", false, true);
            } else if (result.equalsIgnoreCase(mExpiredOTP)) {
                mDismissProgressDialog();
                mShowMessageAlertDialog(MobileVerificationScreen.this, "", mResMsg, true, "", false, true);
            } else if (result.equalsIgnoreCase(mUnSuccess)) {
                mDismissProgressDialog();
                mShowMessageAlertDialog(MobileVerificationScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            } else {
                mDismissProgressDialog();
                mShowMessageAlertDialog(MobileVerificationScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            }
        }

        @Override
        public void onMySubscriptionPostExecute(String result, String message) {
            // The result and message are ignored; the dialog is closed and the screen finishes
            // whatever the subscription request returned.
            mDismissProgressDialog();
            finish();
        }
    }

    /**
     * Receives only OTP_RECEIVED local broadcasts and starts verification straight away from the
     * "otp" extra, with no tap on Verify.
     */
    public class OTPReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("Mobile Verification screen onReceive");
            mOTP = intent.getStringExtra("otp");
            System.out.println("Mobile Verification screen received OTP");
            // This goes through the same check as a typed code, so network state is checked again
            // and the number from the last send is used.
            validateAndVerifyOTP(mOTP);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide pair as Cancel, so both exits animate alike.
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy so no broadcast reaches a destroyed
        // activity.
        if (mOTPReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mOTPReceiver);
        // The SmsReceiver component goes back to disabled whenever this screen is destroyed.
        disableSMSReceiver();
        super.onDestroy();

    }

    private void enableSMSReceiver() {
        // The enabled state is set on the SmsReceiver manifest component through PackageManager
        // and persists until changed; DONT_KILL_APP keeps the app process running while the state
        // changes.
        PackageManager pm = getPackageManager();
        ComponentName componentName = new ComponentName(this, SmsReceiver.class);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private void disableSMSReceiver() {
        // Mirrors enableSMSReceiver with COMPONENT_ENABLED_STATE_DISABLED.
        PackageManager pm = getPackageManager();
        ComponentName componentName = new ComponentName(this, SmsReceiver.class);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
