/*
 * Collects a new user's name, contact details, address, gender and age, checks them locally and
 * posts them as JSON to a registration URL. onCreate binds the views, fills the two spinners and
 * prefills name and email from the launching intent. A Register tap, or Enter on the country
 * field, runs validation, which copies every field into the activity's string fields and then
 * starts RegistrationWebService. That task reads those fields on a background thread, parses the
 * reply, and either opens MobileVerificationScreen with the returned user id and mobile number or
 * shows an alert.
 */
package me.renvozo.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationScreen extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemSelectedListener {
    private TextView mTvCancel, mTvRegister, mTvPageTitle;
    private EditText mEtFullName, mEtPassword, mEtPhoneNumber, mEtEmail, mEtFlatNumber, mEtBuildingName, mEtStreet,
            mEtArea, mEtCity, mEtPostalCode, mEtState, mEtCountry;
    /**
     * Snapshot of the form filled by mValidateAndRegisterUser; the background task reads these
     * rather than the views. mGender and mAge are set only from the spinner callbacks.
     */
    private String mFullName, mPassword, mPhoneNumner, mEmail, mFlatNumber, mBuildingName,
            mStreet, mArea, mCity, mPostalCode, mState, mCountry, mGender, mAge;
    private Spinner mSpGender, mSpAge;
    private ArrayList<String> mGenderList, mAgeList;
    /**
     * Elapsed-realtime stamp of the last accepted click, used by onClick to ignore repeats within
     * one second.
     */
    private long mLastClickTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_screen);

        // Views must be bound first: the adapter setup and intent prefill both dereference the
        // widgets found here.
        initializeViews();
        setGenderAndAgeAdapter();
        getIntentData();
    }

    private void initializeViews() {
        mEtFullName = (EditText) findViewById(R.id.xEtFullName);
        mEtPhoneNumber = (EditText) findViewById(R.id.xEtPhoneNumber);
        mEtEmail = (EditText) findViewById(R.id.xEtEmail);
        mEtPassword = (EditText) findViewById(R.id.xEtPassword);
        mEtFlatNumber = (EditText) findViewById(R.id.xEtFlatNumber);
        mEtBuildingName = (EditText) findViewById(R.id.xEtBuildingName);
        mEtStreet = (EditText) findViewById(R.id.xEtStreet);
        mEtArea = (EditText) findViewById(R.id.xEtArea);
        mEtCity = (EditText) findViewById(R.id.xEtCity);
        mEtPostalCode = (EditText) findViewById(R.id.xEtPostalCode);
        mEtState = (EditText) findViewById(R.id.xEtState);
        mEtCountry = (EditText) findViewById(R.id.xEtCountry);

        mTvCancel = (TextView) findViewById(R.id.xTvCancel);
        mTvRegister = (TextView) findViewById(R.id.xTvRegister);
        mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);

        mSpGender = (Spinner) findViewById(R.id.xSpGender);
        mSpAge = (Spinner) findViewById(R.id.xSpAge);

        RelativeLayout mRootLay = (RelativeLayout) findViewById(R.id.xRootLay);
        overrideFonts(this, mRootLay);

        mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvCancel.setTypeface(StaticUtils.GET_LST_VW_TF(this));

        mTvCancel.setOnClickListener(this);
        mTvRegister.setOnClickListener(this);
        mEtCountry.setOnKeyListener(this);
        mSpGender.setOnItemSelectedListener(this);
        mSpAge.setOnItemSelectedListener(this);
    }

    /**
     * Prefills name and email when extras carry them; with no extras both fields stay empty.
     */
    private void getIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mEtFullName.setText(bundle.getString("fullName"));
            mEtEmail.setText(bundle.getString("email"));
        }
    }

    private void setGenderAndAgeAdapter() {
        mGenderList = new ArrayList<String>();
        mAgeList = new ArrayList<String>();

        mGenderList.add("Male");
        mGenderList.add("Female");

        // Ages 18 to 120 inclusive, 103 entries, so spinner position 0 maps to "18" and position
        // 102 to "120".
        for (int i = 18; i < 121; i++) {
            mAgeList.add(Integer.toString(i));
        }

        ArrayAdapter<String> mGenderAdapter = new ArrayAdapter<String>(this, R.layout.view_spinner_item, mGenderList);
        mSpGender.setAdapter(mGenderAdapter);

        ArrayAdapter<String> mAgeAdapter = new ArrayAdapter<String>(this, R.layout.view_spinner_item, mAgeList);
        mSpAge.setAdapter(mAgeAdapter);
    }

    public void onClick(View view) {

        // Debounce: with mLastClickTime at 5000 ms, a click at 5600 gives 600 < 1000 and is
        // dropped, while one at 6100 passes and stores 6100. The Enter-key path in onKey does not
        // go through this check.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        } else {
            mLastClickTime = SystemClock.elapsedRealtime();

            if (view == mTvCancel) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if (view == mTvRegister) {
                mValidateAndRegisterUser();
            }
        }
    }

    /**
     * Copies all inputs into fields, checks them in order (all filled, then email format, then
     * network) and shows one alert for the first failing check; only when all pass does it start
     * the upload task.
     */
    private void mValidateAndRegisterUser() {
        mFullName = mEtFullName.getText().toString().trim();
        // The password is kept untrimmed, but the emptiness check below trims it, so a
        // whitespace-only password is rejected while leading or trailing spaces of a real one are
        // kept.
        mPassword = mEtPassword.getText().toString();
        mPhoneNumner = mEtPhoneNumber.getText().toString().trim();
        mEmail = mEtEmail.getText().toString().trim();
        mFlatNumber = mEtFlatNumber.getText().toString().trim();
        mBuildingName = mEtBuildingName.getText().toString().trim();
        mStreet = mEtStreet.getText().toString().trim();
        mArea = mEtArea.getText().toString().trim();
        mCity = mEtCity.getText().toString().trim();
        mPostalCode = mEtPostalCode.getText().toString().trim();
        mState = mEtState.getText().toString().trim();
        mCountry = mEtCountry.getText().toString().trim();

        if (mFullName.length() > 0 && mPassword.trim().length() > 0 && mPhoneNumner.length() > 0 &&
                mEmail.length() > 0 && mFlatNumber.length() > 0 && mBuildingName.length() > 0 && mStreet.length() > 0
                && mArea.length() > 0 && mCity.length() > 0 && mPostalCode.length() > 0 && mState.length() > 0
                && mCountry.length() > 0) {
            if (isValidEmail(mEmail)) {
                if (mNetworkStatus.isNetworkAvailable()) {
                    new RegistrationWebService().execute();
                } else {
                    mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true,
                            "", false, true);
                }
            } else {
                mShowMessageAlertDialog(this, "", StaticUtils.ENTER_VALID_EMAIL, true, "", false, true);
            }
        } else {
            mShowMessageAlertDialog(this, "", StaticUtils.ENTER_ALL_FIELDS, true, "", false, true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // Dispatches on the spinner's id and maps position back through the same list the adapter
        // was built from, so list and adapter must stay in step.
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
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Only the country field has this listener; Enter on key-down submits the form, and returning
     * true consumes that event, while every other key is left to the field.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        boolean isCompleted = false;
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                keyCode == KeyEvent.KEYCODE_ENTER) {

            mValidateAndRegisterUser();
            isCompleted = true;
        }
        return isCompleted;
    }

    /**
     * Runs the registration request off the UI thread; the progress dialog opened in onPreExecute
     * is closed in onPostExecute whatever the outcome.
     */
    class RegistrationWebService extends AsyncTask<String, Void, String> {
        /**
         * Reply values written in doInBackground and read in onPostExecute; they stay empty unless
         * the server answers.
         */
        private String mResMsg = "";
        private String mResUserId = "";
        private String mMobileNumber = "";

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            String mStatus;

            try {

                JSONArray mJsonArray = new JSONArray();
                JSONObject mJsonObj = new JSONObject();

                mJsonObj.put("email", mEmail);
                // The password is sent hex-encoded
                mJsonObj.put("password", String.format("%x", new
                        BigInteger(1, mPassword.getBytes())));
                mJsonObj.put("userName", mFullName);
                mJsonObj.put("loginType", "R");
                // If no spinner callback has run, mGender or mAge is still null, and org.json's
                // put then leaves that key out of the object.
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

                // The server receives a one-element array wrapping the user object, sent as the
                // text form of a ContentValues holding a single "json" entry.
                mJsonArray.put(mJsonObj);

                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonArray.toString());

                System.out.println("TEZZ_REGISTRATION_URL request" + StaticUtils.TEZZ_REGISTRATION_URL);

                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.TEZZ_REGISTRATION_URL,
                        mCv.toString());
                System.out.println("TEZZ_REGISTRATION_URL response" + response);

                // Any failure here, such as a null or non-JSON reply or a missing "msg",
                // "errorFlg", "userId" or "mobileNo" key, throws and is caught below, giving
                // mError.
                JSONObject mResponseObj = new JSONObject(response);
                mResMsg = mResponseObj.getString("msg");

                // An errorFlg of "0" means success, matched case-insensitively; any other value is
                // a server-side rejection whose msg is shown to the user.
                if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {
                    mResUserId = mResponseObj.getString("userId");
                    mMobileNumber = mResponseObj.getString("mobileNo");
                    mStatus = mSuccess;
                } else {
                    mStatus = mUnSuccess;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mStatus = mError;
            }

            return mStatus;
        }

        @Override
        protected void onPostExecute(String status) {
            mDismissProgressDialog();

            // Status is one of three inherited markers: success moves on to verification,
            // mUnSuccess shows the server's message, and anything else shows the generic error
            // text.
            if (status.equalsIgnoreCase(mSuccess)) {
                Toast.makeText(RegistrationScreen.this, mResMsg, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(RegistrationScreen.this, MobileVerificationScreen.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyUserId", mResUserId);
                bundle.putString("keyMobileNumber", mMobileNumber);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                // The activity finishes after launching verification, so Back from the next screen
                // does not return to this form.
                finish();

            } else if (status.equalsIgnoreCase(mUnSuccess)) {
                mShowMessageAlertDialog(RegistrationScreen.this, "", mResMsg, true, "", false, true);

            } else {
                mShowMessageAlertDialog(RegistrationScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false,
                        true);
            }
        }
    }
}
