/*
 * Signs a user in with an email and password. The form is checked on the UI thread. A nested
 * background task then posts a JSON login request, rebuilds the local user, wallet and favourites
 * tables from the reply, and passes a result string back to the UI thread. That string picks one
 * of four outcomes: a completed login (a broadcast plus a subscription fetch), a jump to mobile
 * verification, an alert with the server message, or a generic error alert. The login button and
 * the Enter key on the password field share one entry point, which fills the email and password
 * fields before the task starts.
 */
package me.renvozo.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.backgroundtasks.MySubscriptionWebService;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.interfaces.MySubscriptionPostListener;
import me.renvozo.models.FavouriteBusiness;
import me.renvozo.models.FavouriteBusinessService;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginScreenTwo extends BaseActivity implements View.OnClickListener, View.OnKeyListener {
    /**
     * Written on the UI thread by mValidateAndLogin just before the task is executed, and read
     * inside doInBackground, so each request carries the values captured at that click.
     */
    private String mEmail = "";
    private String mPassword = "";

    private TextView mTvRegister;
    private TextView mTvLogin;
    private TextView mTvForgotPassword;

    private EditText mEtEmail;
    private EditText mEtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen_two);
        mInitializeViews();
    }

    private void mInitializeViews() {
        mEtEmail = (EditText) findViewById(R.id.xEtEmail);
        mEtPassword = (EditText) findViewById(R.id.xEtPassword);
        mTvRegister = (TextView) findViewById(R.id.xTvRegister);
        mTvLogin = (TextView) findViewById(R.id.xTvLogin);
        mTvForgotPassword = (TextView) findViewById(R.id.xTvForgotPassword);
        // The same helper typeface is used for the fields and secondary links, while only the
        // login button gets the bold app font.
        mEtPassword.setTypeface(StaticUtils.GET_LST_VW_TF(this));
        mEtEmail.setTypeface(StaticUtils.GET_LST_VW_TF(this));
        mTvRegister.setTypeface(StaticUtils.GET_LST_VW_TF(this));
        mTvLogin.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvForgotPassword.setTypeface(StaticUtils.GET_LST_VW_TF(this));

        // Only the password field listens for keys, so pressing Enter there submits the form just
        // like tapping the login text.
        mEtPassword.setOnKeyListener(this);
        mTvRegister.setOnClickListener(this);
        mTvLogin.setOnClickListener(this);
        mTvForgotPassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mTvRegister) {
            // Finishing this screen after opening the register screen keeps it off the back stack,
            // so Back from registration does not return here.
            startActivity(new Intent(this, LoginScreenOne.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        } else if (v == mTvLogin) {
            mValidateAndLogin();
        } else if (v == mTvForgotPassword) {
            showForgotPasswordDialog();
        }
    }


    /**
     * Checks run in a fixed order: both fields non-empty, then email format, then connectivity.
     * Only the first failing check shows its alert, and the task is started only when all three
     * pass.
     */
    private void mValidateAndLogin() {
        mEmail = mEtEmail.getText().toString().trim();
        // The email is trimmed but the password is not, so leading or trailing spaces are sent as
        // part of the password and a password made only of spaces passes the length check.
        mPassword = mEtPassword.getText().toString();
        if (mEmail.length() > 0 && mPassword.length() > 0) {
            if (isValidEmail(mEmail)) {
                if (mNetworkStatus.isNetworkAvailable()) {
                    new LoginWebService().execute();
                } else {
                    mShowMessageAlertDialog(
                            LoginScreenTwo.this, StaticUtils.NO_INTERNET_TITLE,
                            StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                }
            } else {
                mShowMessageAlertDialog(LoginScreenTwo.this, "",
                        StaticUtils.ENTER_VALID_EMAIL, true, "", false, true);
            }
        } else {
            mShowMessageAlertDialog(LoginScreenTwo.this, "",
                    StaticUtils.ENTER_ALL_FIELDS, true, "", false, true);
        }
    }


    /**
     * Runs one login round trip. doInBackground returns a marker string, and onPostExecute
     * compares it case-insensitively against the activity's success, failure and error markers and
     * this task's own not-verified marker. As a MySubscriptionPostListener it also receives the
     * end of the follow-up subscription fetch.
     */
    class LoginWebService extends AsyncTask<String, Void, String> implements MySubscriptionPostListener {
        /**
         * Private result marker for errorFlg 2. It must stay distinct from the activity's other
         * result strings or onPostExecute would take the wrong branch.
         */
        private String mMobileNumberNotVerified = "mobileNumberNotVerified";

        private String mResMsg = "";
        /**
         * Set only in the errorFlg 2 branch and later forwarded to the verification screen; in
         * every other outcome they remain empty.
         */
        private String mResUserId = "", mResMobileNumber = "";

        @Override
        protected void onPreExecute() {
            // The progress dialog opened here is dismissed in every onPostExecute branch except a
            // successful login with network, where it stays up until the subscription fetch
            // reports back.
            mShowProgressDialog();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(String... param) {
            // This local shadows the activity field of the same name, which is why the outer
            // markers are always reached through LoginScreenTwo.this.
            String mSuccess;
            TezzDatabase mDb = TezzDatabase.GET_INSTANCE(LoginScreenTwo.this);
            try {
                JSONArray mJsonArray = new JSONArray();
                JSONObject mJsonObj = new JSONObject();

                mJsonObj.put("email", mEmail);
                // The password bytes, in the platform default charset, are read as one positive
                // number and written in lowercase hex. For example "ab" gives bytes 0x61 0x62 and
                // is sent as "6162".
                mJsonObj.put("password", String.format("%x", new BigInteger(1, mPassword.getBytes())));
                mJsonObj.put("loginType", "R");
                mJsonObj.put("UDID", mPref.mGetGcmRegToken());
                mJsonObj.put("deviceType", "A");

                mJsonArray.put(mJsonObj);

                ContentValues mCv = new ContentValues();
                // The request body is the string form of these ContentValues, which holds the JSON
                // array text under the key json.
                mCv.put("json", mJsonArray.toString());

                System.out.println("login request" + StaticUtils.LOGIN_URL);

                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.LOGIN_URL, mCv.toString());

                System.out.println("login response" + response);

                JSONObject mResponseObj = new JSONObject(response);
                // The message is read before branching on the flag, so every outcome can show it.
                // If msg or errorFlg is missing, getString throws and the catch block reports a
                // generic error.
                mResMsg = mResponseObj.getString("msg");
                String mErrorFlag = mResponseObj.getString("errorFlg");

                // Flags are compared as strings, so a reply of "1" or any other unknown value
                // falls through to the unsuccessful branch and shows the server message.
                if (mErrorFlag.equalsIgnoreCase("0")) {
                    /*
                     * errorFlg 0: success 1: error 2: mobile number not
                     * verified
					 */
                    JSONObject mUserDetailObj = mResponseObj
                            .getJSONObject("userDetail");
                    // All six cached tables are emptied before anything is inserted, so no row
                    // from a previous user survives next to the new user's data.
                    mDb.deleteTable(mDb.mUserTable); // clear the older user
                    // details
                    mDb.deleteTable(mDb.mUserWalletTable); // clear the older
                    // user wallet
                    // details
                    mDb.deleteTable(mDb.mFavouriteTable); // clear the older favs
                    mDb.deleteTable(mDb.mDsFavouriteBusinessServicesTable); // clear
                    // the
                    // older
                    // fav
                    // services
                    mDb.deleteTable(mDb.mMySubscriptionServiceListTable);
                    mDb.deleteTable(mDb.mMySubscriptionDateListTable);

                    mDb.insertUserDetails(
                            mUserDetailObj.getString("userId"),
                            mUserDetailObj.getString("loginType"),
                            mUserDetailObj.getString("fullName"),
                            mUserDetailObj.getString("email"),
                            mUserDetailObj.getString("gender"),
                            mUserDetailObj.getString("age"),
                            mUserDetailObj.getString("contact"),
                            mUserDetailObj.getString("flatNumber"),
                            mUserDetailObj.getString("buildingName"),
                            mUserDetailObj.getString("streetnumAndName"),
                            mUserDetailObj.getString("area"),
                            mUserDetailObj.getString("city"),
                            mUserDetailObj.getString("state"),
                            mUserDetailObj.getString("country"),
                            mUserDetailObj.getString("postalCode"),
                            "",
                            mUserDetailObj.getString("secFlatNo"),
                            mUserDetailObj.getString("secBuldingName"),
                            mUserDetailObj.getString("secStreetNoName"),
                            mUserDetailObj.getString("secArea"),
                            mUserDetailObj.getString("secCity"),
                            mUserDetailObj.getString("secState"),
                            mUserDetailObj.getString("secCountry"),
                            mUserDetailObj.getString("secPostalCode"));

                    // The wallet row is filled from the same userDetail object, so a missing
                    // walletId or walletAmt throws after the user row has been written and sends
                    // control to the catch block.
                    mDb.insertUserWallet(mUserDetailObj.getString("walletId"),
                            mUserDetailObj.getString("userId"),
                            mUserDetailObj.getString("walletAmt"));

                    ArrayList<FavouriteBusiness> mFavouriteBusinessLst = new ArrayList<>();
                    ArrayList<FavouriteBusinessService> mFavouriteBusinessServiceLst = new ArrayList<>();

                    JSONArray mFavouritesArray = mResponseObj
                            .getJSONArray("FavouriteBusinesses");
                    // Each favourite business yields one FavouriteBusiness plus one
                    // FavouriteBusinessService per entry in its categoryimage array, keyed by the
                    // same BusinessId. For example, a business with three images adds one
                    // favourite and three service rows.
                    for (int i = 0; i < mFavouritesArray.length(); i++) {
                        JSONObject mFavouriteObj = mFavouritesArray
                                .getJSONObject(i);
                        mFavouriteBusinessLst.add(new FavouriteBusiness(
                                mFavouriteObj.getString("BusinessId"),
                                mFavouriteObj.getString("serviceType"),
                                mFavouriteObj.getString("BusinessName"),
                                mFavouriteObj.getString("image"),
                                mFavouriteObj.getString("latitude"),
                                mFavouriteObj.getString("longitude"),
                                mFavouriteObj.getString("avgDeliveryTime"),
                                mFavouriteObj.getString("avgRating"),
                                mFavouriteObj.getString("oneTimeCategoryId"),
                                mFavouriteObj.getString("dailyCategoryId")));

                        // favService

                        JSONArray mServicesImageArray = mFavouriteObj
                                .getJSONArray("categoryimage");
                        for (int j = 0; j < mServicesImageArray.length(); j++) {
                            mFavouriteBusinessServiceLst
                                    .add(new FavouriteBusinessService(mFavouriteObj
                                            .getString("BusinessId"),
                                            mServicesImageArray
                                                    .getString(j)));

                        }
                    }

                    // Insert calls are skipped when a list is empty, leaving the freshly cleared
                    // tables empty.
                    if (mFavouriteBusinessLst.size() > 0)
                        mDb.insertFavourites(mFavouriteBusinessLst);

                    if (mFavouriteBusinessServiceLst.size() > 0)
                        mDb.insertDsFavouriteBusinessServices(mFavouriteBusinessServiceLst);

                    // The database is closed separately in each branch and in the catch block, so
                    // every path closes it exactly once before returning.
                    mDb.close();
                    mSuccess = LoginScreenTwo.this.mSuccess;
                } else if (mErrorFlag.equalsIgnoreCase("2")) { // mobile number
                    // not verified
                    JSONObject mUserDetailObj = mResponseObj
                            .getJSONObject("userDetail");

                    // For an unverified number, only the user id and contact are taken, and none
                    // of the cached tables are rewritten.
                    mResUserId = mUserDetailObj.getString("userId");
                    mResMobileNumber = mUserDetailObj.getString("contact");

                    mDb.close();
                    mSuccess = mMobileNumberNotVerified;
                } else {
                    mDb.close();
                    mSuccess = LoginScreenTwo.this.mUnSuccess;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure after the earlier deletes, including one partway through the
                // inserts, clears all six tables again so no partly written user is left behind.
                mDb.deleteTable(mDb.mUserTable); // to clear the db on exception
                mDb.deleteTable(mDb.mUserWalletTable); // to clear the db on
                // exception
                mDb.deleteTable(mDb.mFavouriteTable); // to clear the db on
                // exception
                mDb.deleteTable(mDb.mDsFavouriteBusinessServicesTable); // to
                // clear
                // the
                // db
                // on
                // exception

                mDb.deleteTable(mDb.mMySubscriptionServiceListTable);
                mDb.deleteTable(mDb.mMySubscriptionDateListTable);
                mDb.close();
                mSuccess = LoginScreenTwo.this.mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            // A successful login is recorded and announced to local listeners before the
            // subscription data is fetched.
            if (result.equalsIgnoreCase(LoginScreenTwo.this.mSuccess)) {
                mPref.mSaveLoginStatus(true);
                Intent loginComplete = new Intent(StaticUtils.LOGIN_COMPLETED);
                LocalBroadcastManager.getInstance(LoginScreenTwo.this).sendBroadcast(loginComplete);
                if (mNetworkStatus.isNetworkAvailable()) {
                    // The subscription fetch gets this task as its listener, so its completion
                    // ends in onMySubscriptionPostExecute, which closes the dialog.
                    new MySubscriptionWebService(LoginScreenTwo.this, this)
                            .execute();
                } else {
                    // Without network the login still counts as complete; only the subscription
                    // fetch is skipped, and the same success alert is shown at once.
                    mDismissProgressDialog();
                    mShowMessageAlertDialog(
                            LoginScreenTwo.this, "", mResMsg,
                            true, "", true, false);
                }
            } else if (result.equalsIgnoreCase(mMobileNumberNotVerified)) {
                mDismissProgressDialog();
                Toast.makeText(LoginScreenTwo.this, mResMsg, Toast.LENGTH_SHORT)
                        .show();
                Intent intent = new Intent(LoginScreenTwo.this,
                        MobileVerificationScreen.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("keyUserId", mResUserId);
                mBundle.putString("keyMobileNumber", mResMobileNumber);

                // The verification screen is given an empty profile image, since this login reply
                // carries none.
                mBundle.putString("keyProfileImage", "");

                intent.putExtras(mBundle);
                LoginScreenTwo.this.startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                // This screen finishes after opening verification, so Back from there does not
                // return to the login form.
                finish();
            } else if (result.equalsIgnoreCase(LoginScreenTwo.this.mUnSuccess)) {
                mDismissProgressDialog();
                mShowMessageAlertDialog(LoginScreenTwo.this, "",
                        mResMsg, true, "", false, true);
            } else {
                // Reached for the activity's error marker from the catch block, and for any other
                // value not matched above.
                mDismissProgressDialog();
                mShowMessageAlertDialog(LoginScreenTwo.this, "",
                        StaticUtils.ERROR_OCCURED, true, "", false, true);
            }
        }

        @Override
        public void onMySubscriptionPostExecute(String result, String message) {
            // Shows the login message saved earlier, not the subscription result or message, which
            // are ignored here.
            mDismissProgressDialog();
            mShowMessageAlertDialog(
                    LoginScreenTwo.this, "", mResMsg, true,
                    "", true, false);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the forward slide used when leaving this screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean mEventCompleted = false;
        // Only the key-down half of Enter is handled, so one press, which sends both down and up
        // events, starts one login.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            mValidateAndLogin();
            // Returning true consumes the Enter key-down so the field does not also act on it; all
            // other keys pass through to the EditText.
            mEventCompleted = true;
        }
        return mEventCompleted;
    }

}
