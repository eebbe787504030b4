/*
 * Shows the signed-in user's profile from the local database in an edit form, sends edits to the
 * server and lets app-registered users change their password. onCreate finds the views, builds the
 * spinner lists and only then fills the form, because filling it sets spinner positions and
 * searches mAgeList. validateAndUpdateUserInformation copies the trimmed field text into member
 * strings. UpdateUserDetailWebService reads those strings, together with mUserId, mGender and
 * mAge, on a background thread. The server's echoed user detail is written back to the database.
 * The password dialog follows the same path: it stores its inputs in fields and
 * ChangePasswordWebService sends them.
 */
package me.renvozo.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click, key and spinner listener, so each callback below tells its
 * sources apart by identity or view id.
 */
public class UserProfileEditSecreen extends BaseActivity implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemSelectedListener {

    private EditText mEtFullName, mEtPhoneNumber, mEtFlatNumber, mEtBuildingName, mEtStreet, mEtArea, mEtCity, mEtPostalCode,
            mEtState, mEtCountry, mEtSecFlatNumber, mEtSecBuildingName, mEtSecStreet, mEtSecArea, mEtSecCity,
            mEtSecPostalCode, mEtSecState, mEtSecCountry;
    private TextView mTvCancel, mTvUpdate, mTvChangePassword, mTvPageTitle;
    private Spinner mSpGender, mSpAge;
    /**
     * Only mLoginType starts as "", and the others start as null; with no user row the "R" check
     * below therefore finds "" and hides the change-password link instead of throwing.
     */
    private String mFullName, mPhoneNumner, mFlatNumber, mBuildingName, mStreet, mArea, mCity, mPostalCode, mState, mCountry,
            mSecFlatNumber, mSecBuildingName, mSecStreet, mSecArea, mSecCity, mSecPostalCode, mSecState, mSecCountry, mUserId, mLoginType = "";
    /**
     * Set only by onItemSelected and sent unchanged in the update request, so they are whatever
     * the spinners last reported.
     */
    private String mGender, mAge;
    private ArrayList<String> mGenderList, mAgeList;
    /**
     * Written by the dialog's button handler and read later by ChangePasswordWebService on its
     * worker thread.
     */
    private String mOldPassword, mNewPassword, mConfirmNewPassword;
    /**
     * Kept as a field so ChangePasswordWebService.onPostExecute can dismiss it on success; each
     * tap on the link builds a new dialog and replaces the reference.
     */
    private Dialog mChangePasswordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The three calls must stay in this order: views must exist before adapters are set, and
        // the adapters and mAgeList must exist before getUserDetailsFromDb selects spinner
        // positions.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_edit_screen);
        initializeViews();
        setGenderAndAgeAdapter();
        getUserDetailsFromDb();
    }

    /**
     * Fills the form from the first row of the user table only and reads the login type that
     * decides whether the password link shows; with an empty table every field stays blank and
     * mUserId stays null.
     */
    private void getUserDetailsFromDb() {
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
        Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
        if (mCur.getCount() > 0) {
            // A fresh cursor sits before the first row, so this move is needed before any
            // getString call.
            mCur.moveToFirst();
            mUserId = mCur.getString(mCur.getColumnIndex("_id"));
            mLoginType = mCur.getString(mCur.getColumnIndex("_login_type"));
            mEtFullName.setText(mCur.getString(mCur.getColumnIndex("_full_name")));
            mEtPhoneNumber.setText(mCur.getString(mCur.getColumnIndex("_phone_number")));
            mEtFlatNumber.setText(mCur.getString(mCur.getColumnIndex("_flat_number")));
            mEtBuildingName.setText(mCur.getString(mCur.getColumnIndex("_building_name")));
            mEtStreet.setText(mCur.getString(mCur.getColumnIndex("_street_number_name")));
            mEtArea.setText(mCur.getString(mCur.getColumnIndex("_area")));
            mEtCity.setText(mCur.getString(mCur.getColumnIndex("_city")));
            mEtState.setText(mCur.getString(mCur.getColumnIndex("_state")));
            mEtCountry.setText(mCur.getString(mCur.getColumnIndex("_country")));
            mEtPostalCode.setText(mCur.getString(mCur.getColumnIndex("_postal_code")));
            mEtSecFlatNumber.setText(mCur.getString(mCur.getColumnIndex("_sec_flat_number")));
            mEtSecBuildingName.setText(mCur.getString(mCur.getColumnIndex("_sec_building_name")));
            mEtSecStreet.setText(mCur.getString(mCur.getColumnIndex("_sec_street_number_name")));
            mEtSecArea.setText(mCur.getString(mCur.getColumnIndex("_sec_area")));
            mEtSecCity.setText(mCur.getString(mCur.getColumnIndex("_sec_city")));
            mEtSecState.setText(mCur.getString(mCur.getColumnIndex("_sec_state")));
            mEtSecCountry.setText(mCur.getString(mCur.getColumnIndex("_sec_country")));
            mEtSecPostalCode.setText(mCur.getString(mCur.getColumnIndex("_sec_postal_code")));

            // Any stored gender other than "Female", in any case, selects position 0, which is
            // "Male"; the positions follow the order of mGenderList.
            if (mCur.getString(mCur.getColumnIndex("_gender")).equalsIgnoreCase("Female")) {
                mSpGender.setSelection(1);
            } else {
                mSpGender.setSelection(0);
            }

            // Linear search of the age strings, for example a stored "25" matches position 7 (25
            // minus 18); a value outside 18 to 120 finds no match and the spinner keeps its
            // default position 0.
            for (int i = 0; i < mAgeList.size(); i++) {
                if (mCur.getString(mCur.getColumnIndex("_age")).equalsIgnoreCase(mAgeList.get(i))) {
                    mSpAge.setSelection(i);
                    break;
                }
            }
        }
        // The cursor and database are closed before the visibility check, which needs only the
        // copied mLoginType.
        mCur.close();
        mDb.close();

        // Only users who registered in the app ("R") can change their password
        if(mLoginType.equalsIgnoreCase("R")){
            mTvChangePassword.setVisibility(View.VISIBLE);
        }else{
            mTvChangePassword.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after setContentView, otherwise every lookup returns null and the listener calls
     * below throw.
     */
    private void initializeViews() {
        mEtFullName = (EditText) findViewById(R.id.xEtFullName);
        mEtPhoneNumber = (EditText) findViewById(R.id.xEtPhoneNumber);
        mEtFlatNumber = (EditText) findViewById(R.id.xEtFlatNumber);
        mEtBuildingName = (EditText) findViewById(R.id.xEtBuildingName);
        mEtStreet = (EditText) findViewById(R.id.xEtStreet);
        mEtArea = (EditText) findViewById(R.id.xEtArea);
        mEtCity = (EditText) findViewById(R.id.xEtCity);
        mEtPostalCode = (EditText) findViewById(R.id.xEtPostalCode);
        mEtState = (EditText) findViewById(R.id.xEtState);
        mEtCountry = (EditText) findViewById(R.id.xEtCountry);
        mEtSecFlatNumber = (EditText) findViewById(R.id.xEtSecFlatNumber);
        mEtSecBuildingName = (EditText) findViewById(R.id.xEtSecBuildingName);
        mEtSecStreet = (EditText) findViewById(R.id.xEtSecStreet);
        mEtSecArea = (EditText) findViewById(R.id.xEtSecArea);
        mEtSecCity = (EditText) findViewById(R.id.xEtSecCity);
        mEtSecPostalCode = (EditText) findViewById(R.id.xEtSecPostalCode);
        mEtSecState = (EditText) findViewById(R.id.xEtSecState);
        mEtSecCountry = (EditText) findViewById(R.id.xEtSecCountry);
        mTvCancel = (TextView) findViewById(R.id.xTvCancel);
        mTvUpdate = (TextView) findViewById(R.id.xTvUpdate);
        mTvChangePassword = (TextView) findViewById(R.id.xTvChangePassword);
        mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
        mSpGender = (Spinner) findViewById(R.id.xSpGender);
        mSpAge = (Spinner) findViewById(R.id.xSpAge);

        RelativeLayout mRootLay = (RelativeLayout) findViewById(R.id.xRootLay);
        // Applies the shared font to everything under the root first, so the setTypeface calls
        // that follow can give the title, cancel and update labels their own faces.
        overrideFonts(this, mRootLay);

        mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvCancel.setTypeface(StaticUtils.GET_LST_VW_TF(this));
        mTvCancel.setOnClickListener(this);
        mTvUpdate.setOnClickListener(this);
        mTvChangePassword.setOnClickListener(this);
        // Only the last secondary field listens for keys, so pressing Enter there submits the
        // whole form through onKey.
        mEtSecCountry.setOnKeyListener(this);
        mSpGender.setOnItemSelectedListener(this);
        mSpAge.setOnItemSelectedListener(this);
        mTvUpdate.setTypeface(StaticUtils.setAppBoldFont(this));
    }

    /**
     * Builds the lists that both the adapters and onItemSelected index by position, so list order
     * and spinner position always agree.
     */
    private void setGenderAndAgeAdapter() {
        mGenderList = new ArrayList<>();
        mAgeList = new ArrayList<>();
        mGenderList.add("Male");
        mGenderList.add("Female");

        // Runs for i from 18 through 120, giving 103 entries, where position p holds the age 18
        // plus p.
        for (int i = 18; i < 121; i++) {
            mAgeList.add(Integer.toString(i));
        }

        // The adapter wraps the same list object, so a position reported by the spinner is a
        // direct index into mGenderList or mAgeList.
        ArrayAdapter<String> mGenderAdapter = new ArrayAdapter<>(this, R.layout.view_spinner_item, mGenderList);
        mSpGender.setAdapter(mGenderAdapter);
        ArrayAdapter<String> mAgeAdapter = new ArrayAdapter<>(this, R.layout.view_spinner_item, mAgeList);
        mSpAge.setAdapter(mAgeAdapter);
    }

    @Override
    public void onClick(View v) {
        // Compares references against the stored views; a click from any other view is ignored.
        if (v == mTvCancel) {
            finish();
            // Called after finish so the reverse slide plays as this screen closes.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (v == mTvUpdate) {
            validateAndUpdateUserInformation();
        } else if (v == mTvChangePassword) {
            showChangePasswordDialog();
        }
    }

    /**
     * Builds a fresh, cancellable dialog on every call; its button validates the three inputs and
     * starts the request only when all pass.
     */
    private void showChangePasswordDialog() {
        mChangePasswordDialog = new Dialog(this);
        mChangePasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replaces the default window background with a transparent one, so only the popup
        // layout's own background is drawn.
        mChangePasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mChangePasswordDialog.setContentView(R.layout.popup_change_password);

        mChangePasswordDialog.setCanceledOnTouchOutside(true);
        mChangePasswordDialog.setCancelable(true);
        mChangePasswordDialog.show();

        Window window = mChangePasswordDialog.getWindow();
        final EditText mEtOldPassword = (EditText) window.findViewById(R.id.xEtOldPassword);
        final EditText mEtNewPassword = (EditText) window.findViewById(R.id.xEtNewPassword);
        final EditText mEtConfirmNewPassword = (EditText) window.findViewById(R.id.xEtConfirmNewPassword);
        // This local hides the activity's field of the same name; it is the button inside the
        // dialog, not the link on the screen.
        TextView mTvChangePassword = (TextView) window.findViewById(R.id.xTvChangePassword);

        LinearLayout mLinLayParent = (LinearLayout) window.findViewById(R.id.xLinLayParent);
        overrideFonts(this, mLinLayParent);

        mTvChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copied into fields because the AsyncTask reads them later on a background
                // thread.
                mOldPassword = mEtOldPassword.getText().toString();
                mNewPassword = mEtNewPassword.getText().toString();
                mConfirmNewPassword = mEtConfirmNewPassword.getText().toString();

                // Whitespace-only entries count as empty, yet the untrimmed text is what gets
                // compared and sent, so "abc " and "abc" do not match.
                if (mOldPassword.trim().length() > 0 && mNewPassword.trim().length() > 0 && mConfirmNewPassword.trim().length() > 0) {
                    if (mNewPassword.equals(mConfirmNewPassword)) {
                        if (mNetworkStatus.isNetworkAvailable()) {
                            // The dialog stays open while the request runs, and it is dismissed
                            // only if the server reports success.
                            new ChangePasswordWebService().execute();
                        } else {
                            mShowMessageAlertDialog(UserProfileEditSecreen.this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                        }
                    } else {
                        mShowMessageAlertDialog(UserProfileEditSecreen.this, "", StaticUtils.PASSWORDS_NOT_MATCHING, true, "", false, true);
                    }
                } else {
                    mShowMessageAlertDialog(UserProfileEditSecreen.this, "", StaticUtils.ENTER_ALL_FIELDS, true, "", false, true);
                }
            }
        });
    }

    /**
     * Sends userId and both passwords, then maps the reply's errorFlg to mSuccess or mUnSuccess;
     * any exception maps to mError.
     */
    class ChangePasswordWebService extends AsyncTask<String, Void, String> {
        /**
         * Holds the server's "msg" for onPostExecute; it stays "" when the request fails before
         * the reply is parsed.
         */
        private String mResMsg = "";

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String status = "";
            try {
                JSONArray mJsonArray = new JSONArray();
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mUserId);
                // Passwords are sent as the hex form of their bytes
                mJsonObj.put("oldPassword", String.format("%x", new BigInteger(1, mOldPassword.getBytes())));
                // Taken from the confirm field, which equals the new password because the click
                // handler checked that before starting the task.
                mJsonObj.put("newPassword", String.format("%x", new BigInteger(1, mConfirmNewPassword.getBytes())));

                // The object is wrapped in a one-element array and stored under the key "json";
                // the string form of mCv, not the bare JSON, is what goes to the connection.
                mJsonArray.put(mJsonObj);
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonArray.toString());

                Log.e("", "request" + StaticUtils.CHANGE_PASSWORD_URL);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.CHANGE_PASSWORD_URL, mCv.toString());
                Log.e("", "response" + response);
                // A null or non-JSON reply, or a missing "msg" or "errorFlg" key, throws here and
                // ends in the catch below as mError.
                JSONObject mResponseObj = new JSONObject(response);
                mResMsg = mResponseObj.getString("msg");
                String mErrorFlag = mResponseObj.getString("errorFlg");

                // Only the flag "0" counts as success; every other value is reported back to the
                // user with the server's message.
                if (mErrorFlag.equalsIgnoreCase("0")) {
                    status = mSuccess;
                } else {
                    status = mUnSuccess;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in building, sending or parsing ends here, so onPostExecute shows
                // the generic error text instead of mResMsg.
                status = mError;
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the success branch closes the password dialog; after a rejection the user can
            // correct the entries and tap again.
            mDismissProgressDialog();
            if (result.equalsIgnoreCase(mSuccess)) {
                mChangePasswordDialog.dismiss();
                mShowMessageAlertDialog(UserProfileEditSecreen.this, "", mResMsg, true, "", false, true);
            } else if (result.equalsIgnoreCase(mUnSuccess)) {
                mShowMessageAlertDialog(UserProfileEditSecreen.this, "", mResMsg, true, "", false, true);
            } else {
                mShowMessageAlertDialog(UserProfileEditSecreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            }
        }
    }

    /**
     * Snapshots all eighteen fields as trimmed text into members, because the update task reads
     * them off the UI thread; it is run from both the update button and the Enter key.
     */
    private void validateAndUpdateUserInformation() {
        mFullName = mEtFullName.getText().toString().trim();
        mPhoneNumner = mEtPhoneNumber.getText().toString().trim();
        mFlatNumber = mEtFlatNumber.getText().toString().trim();
        mBuildingName = mEtBuildingName.getText().toString().trim();
        mStreet = mEtStreet.getText().toString().trim();
        mArea = mEtArea.getText().toString().trim();
        mCity = mEtCity.getText().toString().trim();
        mPostalCode = mEtPostalCode.getText().toString().trim();
        mState = mEtState.getText().toString().trim();
        mCountry = mEtCountry.getText().toString().trim();
        mSecFlatNumber = mEtSecFlatNumber.getText().toString().trim();
        mSecBuildingName = mEtSecBuildingName.getText().toString().trim();
        mSecStreet = mEtSecStreet.getText().toString().trim();
        mSecArea = mEtSecArea.getText().toString().trim();
        mSecCity = mEtSecCity.getText().toString().trim();
        mSecPostalCode = mEtSecPostalCode.getText().toString().trim();
        mSecState = mEtSecState.getText().toString().trim();
        mSecCountry = mEtSecCountry.getText().toString().trim();

        // All ten primary fields are required after trimming, so a field holding only spaces
        // counts as empty.
        if (mFullName.length() > 0 && mPhoneNumner.length() > 0 && mFlatNumber.length() > 0 && mBuildingName.length() > 0
                && mStreet.length() > 0 && mArea.length() > 0 && mCity.length() > 0 && mPostalCode.length() > 0 && mState.length() > 0
                && mCountry.length() > 0) {

            // The secondary address must be either filled in completely or left empty
            if (mSecFlatNumber.length() > 0 && mSecBuildingName.length() > 0 && mSecStreet.length() > 0 && mSecArea.length() > 0
                    && mSecCity.length() > 0 && mSecPostalCode.length() > 0 && mSecState.length() > 0 && mSecCountry.length() > 0
                    || mSecFlatNumber.length() == 0 && mSecBuildingName.length() == 0 && mSecStreet.length() == 0 && mSecArea.length() == 0
                    && mSecCity.length() == 0 && mSecPostalCode.length() == 0 && mSecState.length() == 0 && mSecCountry.length() == 0) {

                // The network check comes before the task starts, so no progress dialog appears
                // when offline.
                if (mNetworkStatus.isNetworkAvailable()) {
                    new UpdateUserDetailWebService().execute();
                } else {
                    mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                }

            } else {
                // Reached when some but not all of the eight secondary fields are filled, for
                // example only the secondary city; && binds tighter than ||, so the test above
                // reads as all filled or all empty.
                mShowMessageAlertDialog(this, "", StaticUtils.ENTER_SECONDARY_FIELDS, true, "", false, true);
            }

        } else {
            mShowMessageAlertDialog(this, "", StaticUtils.ENTER_ALL_MANDATORY_FIELDS, true, "", false, true);
        }

    }

    /**
     * Posts the form, then follows errorFlg: "0" stores the echoed profile, "2" stores it and goes
     * on to mobile verification, and any other value only reports the message.
     */
    class UpdateUserDetailWebService extends AsyncTask<String, Void, String> {
        /**
         * A third status besides the inherited mSuccess and mUnSuccess, chosen when the server
         * flags the new number as unverified.
         */
        private String mMobileNumberUpdatedNotVerified = "mobileNumberUpdatedNotVerified";
        private String mResMsg = "";

        /**
         * Filled only on the "2" path and handed to the verification screen in onPostExecute.
         */
        private String mResUserId = "", mResMobileNumber = "";

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String status = "";
            // Opened before the try so that every branch, including the catch, can close it.
            TezzDatabase mDb = TezzDatabase.GET_INSTANCE(UserProfileEditSecreen.this);
            try {
                JSONArray mJsonArray = new JSONArray();
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mUserId);
                mJsonObj.put("fullName", mFullName);
                // Taken from the last spinner callbacks and not read from the views here, unlike
                // the text fields.
                mJsonObj.put("gender", mGender);
                mJsonObj.put("age", mAge);
                mJsonObj.put("contact", mPhoneNumner);
                mJsonObj.put("flatNumber", mFlatNumber);
                mJsonObj.put("buildingName", mBuildingName);
                mJsonObj.put("streetnumAndName", mStreet);
                mJsonObj.put("area", mArea);
                mJsonObj.put("city", mCity);
                mJsonObj.put("postalCode", mPostalCode);
                mJsonObj.put("state", mState);
                mJsonObj.put("country", mCountry);
                mJsonObj.put("secFlatNumber", mSecFlatNumber);
                mJsonObj.put("secBuildingName", mSecBuildingName);
                mJsonObj.put("secStreetnumAndName", mSecStreet);
                mJsonObj.put("secArea", mSecArea);
                mJsonObj.put("secCity", mSecCity);
                mJsonObj.put("secPostalCode", mSecPostalCode);
                mJsonObj.put("secState", mSecState);
                mJsonObj.put("secCountry", mSecCountry);

                mJsonArray.put(mJsonObj);
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonArray.toString());

                System.out.println("update user profile resquest" + StaticUtils.UPDATE_USER_PROFILE_URL + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                // The same request shape as the password change: a one-element JSON array under
                // "json", passed as the string form of the ContentValues.
                String response = mConnection.mEstablishUrlConnection(StaticUtils.UPDATE_USER_PROFILE_URL, mCv.toString());

                System.out.println("update user profile response" + response);
                JSONObject mResponseObj = new JSONObject(response);
                mResMsg = mResponseObj.getString("msg");
                String mErrorFlag = mResponseObj.getString("errorFlg");

                // On success the local row is rewritten from the server's "userDetail", not from
                // the form, so the database mirrors what the server stored.
                if (mErrorFlag.equalsIgnoreCase("0")) {
                    JSONObject mUserDetailObj = mResponseObj.getJSONObject("userDetail");
                    // These locals hide the activity's fields of the same names, so the outer
                    // snapshot stays unchanged and only the database receives the server values.
                    String mUserId = mUserDetailObj.getString("userId");
                    String mName = mUserDetailObj.getString("name");
                    String mGender = mUserDetailObj.getString("gender");
                    String mAge = mUserDetailObj.getString("age");
                    String mContact = mUserDetailObj.getString("contact");
                    String mFlatNumber = mUserDetailObj.getString("flatNumber");
                    String mBuildingName = mUserDetailObj.getString("buildingName");
                    // The response keys are read exactly as written, and the primary street key
                    // here is spelled differently from the request key "streetnumAndName".
                    String mStreetNumName = mUserDetailObj.getString("streetNumName");
                    String mArea = mUserDetailObj.getString("area");
                    String mCity = mUserDetailObj.getString("city");
                    String mState = mUserDetailObj.getString("state");
                    String mCountry = mUserDetailObj.getString("country");
                    String mPostalCode = mUserDetailObj.getString("postalCode");
                    String mSecFlatNumber = mUserDetailObj.getString("secFlatNumber");
                    String mSecBuildingName = mUserDetailObj.getString("secBuildingName");
                    String mSecStreetNumName = mUserDetailObj.getString("secStreetnumAndName");
                    String mSecArea = mUserDetailObj.getString("secArea");
                    String mSecCity = mUserDetailObj.getString("secCity");
                    String mSecState = mUserDetailObj.getString("secState");
                    String mSecCountry = mUserDetailObj.getString("secCountry");
                    String mSecPostalCode = mUserDetailObj.getString("secPostalCode");

                    // The arguments go by position, so this order, which puts state, country and
                    // postal code after city, must match updateUserDetails's parameter list.
                    mDb.updateUserDetails(mUserId, mName, mGender, mAge, mContact, mFlatNumber, mBuildingName, mStreetNumName, mArea, mCity,
                            mState, mCountry, mPostalCode, mSecFlatNumber, mSecBuildingName, mSecStreetNumName, mSecArea, mSecCity, mSecState,
                            mSecCountry, mSecPostalCode);
                    mDb.close();
                    status = mSuccess;

                } else if (mErrorFlag.equalsIgnoreCase("2")) {
                    // Profile saved, but the new mobile number still has to be verified
                    JSONObject mUserDetailObj = mResponseObj.getJSONObject("userDetail");
                    String mUserId = mUserDetailObj.getString("userId");
                    String mName = mUserDetailObj.getString("name");
                    String mGender = mUserDetailObj.getString("gender");
                    String mAge = mUserDetailObj.getString("age");
                    String mContact = mUserDetailObj.getString("contact");
                    String mFlatNumber = mUserDetailObj.getString("flatNumber");
                    String mBuildingName = mUserDetailObj.getString("buildingName");
                    String mStreetNumName = mUserDetailObj.getString("streetNumName");
                    String mArea = mUserDetailObj.getString("area");
                    String mCity = mUserDetailObj.getString("city");
                    String mState = mUserDetailObj.getString("state");
                    String mCountry = mUserDetailObj.getString("country");
                    String mPostalCode = mUserDetailObj.getString("postalCode");
                    String mSecFlatNumber = mUserDetailObj.getString("secFlatNumber");
                    String mSecBuildingName = mUserDetailObj.getString("secBuildingName");
                    String mSecStreetNumName = mUserDetailObj.getString("secStreetnumAndName");
                    String mSecArea = mUserDetailObj.getString("secArea");
                    String mSecCity = mUserDetailObj.getString("secCity");
                    String mSecState = mUserDetailObj.getString("secState");
                    String mSecCountry = mUserDetailObj.getString("secCountry");
                    String mSecPostalCode = mUserDetailObj.getString("secPostalCode");

                    mDb.updateUserDetails(mUserId, mName, mGender, mAge, mContact, mFlatNumber, mBuildingName, mStreetNumName, mArea, mCity,
                            mState, mCountry, mPostalCode, mSecFlatNumber, mSecBuildingName, mSecStreetNumName, mSecArea, mSecCity, mSecState,
                            mSecCountry, mSecPostalCode);

                    // Read again into the task's fields because the locals above go out of scope
                    // before onPostExecute runs on the UI thread.
                    mResUserId = mUserDetailObj.getString("userId");
                    mResMobileNumber = mUserDetailObj.getString("contact");

                    mDb.close();
                    status = mMobileNumberUpdatedNotVerified;
                } else {
                    // Any other flag leaves the database untouched and reports the server's
                    // message.
                    mDb.close();
                    status = mUnSuccess;
                }

            } catch (Exception e) {
                e.printStackTrace();
                mDb.close();
                // Closes the database here as well, since an exception can skip the close calls in
                // the branches above.
                status = mError;
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            // Both saving paths send a LOGIN_COMPLETED local broadcast, so receivers registered
            // elsewhere for that action can react to the changed profile.
            if (result.equalsIgnoreCase(mSuccess)) {
                Intent updateComplete = new Intent(StaticUtils.LOGIN_COMPLETED);
                LocalBroadcastManager.getInstance(UserProfileEditSecreen.this).sendBroadcast(updateComplete);
                mShowMessageAlertDialog(UserProfileEditSecreen.this, "", mResMsg, true, "", true, false);
            } else if (result.equalsIgnoreCase(mMobileNumberUpdatedNotVerified)) {
                Intent updateComplete = new Intent(StaticUtils.LOGIN_COMPLETED);
                LocalBroadcastManager.getInstance(UserProfileEditSecreen.this).sendBroadcast(updateComplete);

                Toast.makeText(UserProfileEditSecreen.this, mResMsg, Toast.LENGTH_SHORT).show();
                // Passes the server's userId and contact to the verification screen, then finishes
                // this one so going back does not return to the stale form.
                Intent intent = new Intent(UserProfileEditSecreen.this, MobileVerificationScreen.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyUserId", mResUserId);
                bundle.putString("keyMobileNumber", mResMobileNumber);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            } else if (result.equalsIgnoreCase(mUnSuccess)) {
                // A server rejection shows its own message; only a thrown exception falls through
                // to the generic error text.
                mShowMessageAlertDialog(UserProfileEditSecreen.this, "", mResMsg, true, "", false, true);
            } else {
                mShowMessageAlertDialog(UserProfileEditSecreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Tells the two spinners apart by view id and indexes the matching list directly; the
        // setSelection calls in getUserDetailsFromDb are reported here too, which is how mGender
        // and mAge first take the stored values.
        if (adapterView.getId() == R.id.xSpGender) {
            mGender = mGenderList.get(position);
            Log.e("", "mGender " + mGender);
        } else if (adapterView.getId() == R.id.xSpAge) {
            mAge = mAgeList.get(position);
            Log.e("", "mAge " + mAge);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so the reverse slide plays on the finishing transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean mConsumedEvt = false;
        // Only the down event of Enter triggers validation, so one press submits once and not
        // twice for down and up.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            validateAndUpdateUserInformation();
            // Consuming Enter keeps the field from acting on it; every other key returns false, so
            // typing works as usual.
            mConsumedEvt = true;
        }
        return mConsumedEvt;
    }
}
