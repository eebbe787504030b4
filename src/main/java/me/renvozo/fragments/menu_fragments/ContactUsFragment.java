/*
 * Shows a contact form and a call-us row, prefilling the form from the local user table when the
 * user is logged in. The call row fires an ACTION_CALL intent. On Android M and later it first
 * goes through PermissionManager, which calls back onPermissionRequest, and the system's answer
 * comes back in onRequestPermissionsResult under request code 50. Submit trims the four inputs
 * into member fields, validates them, and starts SendQueryWebService. That task reads those fields
 * on a background thread, posts them as a one-element JSON array, and shows the server's message
 * in a dialog.
 */
package me.renvozo.fragments.menu_fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.interfaces.OnPermissionRequestListener;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.PermissionManager;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactUsFragment extends BaseFragment implements View.OnClickListener, OnPermissionRequestListener {

    private View fragmentView;
    private EditText mEtFullName, mEtEmail, mEtPhoneNumber, mEtQuery;
    private TextView mTvSubmit;
    private LinearLayout mLinLayCallUs;
    private Typeface mRegTf;
    /**
     * Trimmed values captured by validateAndSubmitform; SendQueryWebService reads them from its
     * background thread, so they must be set before execute() is called.
     */
    private String mFullName, mEmail, mPhoneNumber, mQuery;
    private PermissionManager mPermissionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_menu_contact_us, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mInitializeViews();
        // The fragment passes itself as the listener, so every requestPermission call below ends
        // up in onPermissionRequest.
        mPermissionManager = new PermissionManager(getActivity(), this);

        // Only logged-in users get a prefilled form, and the query box is never prefilled.
        if (mPref.mGetLoginStatus()) {
            TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
            Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
            // An empty user table leaves the fields blank; when there are several rows, only the
            // first is used.
            if (mCur.getCount() > 0) {
                mCur.moveToFirst();
                mEtFullName.setText(mCur.getString(mCur.getColumnIndex("_full_name")));
                mEtEmail.setText(mCur.getString(mCur.getColumnIndex("_email")));
                mEtPhoneNumber.setText(mCur.getString(mCur.getColumnIndex("_phone_number")));
            }
            // The cursor is closed whether or not it had rows, and before the database handle it
            // came from.
            mCur.close();
            mDb.close();
        }
    }

    private void mInitializeViews() {
        mLinLayCallUs = (LinearLayout) fragmentView.findViewById(R.id.xLinLayCallUs);

        mTvSubmit = (TextView) fragmentView.findViewById(R.id.xTvSubmit);

        mEtFullName = (EditText) fragmentView.findViewById(R.id.xEtFullName);
        mEtEmail = (EditText) fragmentView.findViewById(R.id.xEtEmail);
        mEtPhoneNumber = (EditText) fragmentView.findViewById(R.id.xEtPhoneNumber);
        mEtQuery = (EditText) fragmentView.findViewById(R.id.xEtQuery);

        TextView mTvAddressLbl = (TextView) fragmentView.findViewById(R.id.xTvAddressLbl);
        TextView mTvAddress = (TextView) fragmentView.findViewById(R.id.xTvAddress);
        TextView mTvContactEmailLbl = (TextView) fragmentView.findViewById(R.id.xTvContactEmailLbl);
        TextView mTvEmail = (TextView) fragmentView.findViewById(R.id.xTvEmail);
        TextView mTvContactPhoneNumberLbl = (TextView) fragmentView.findViewById(R.id.xTvContactPhoneNumberLbl);
        TextView mTvPhoneNumber = (TextView) fragmentView.findViewById(R.id.xTvPhoneNumber);
        TextView mTvCallUsLbl = (TextView) fragmentView.findViewById(R.id.xTvCallUsLbl);
        TextView mTvOrLbl = (TextView) fragmentView.findViewById(R.id.xTvOrLbl);

        TextView mTvFullNameLbl = (TextView) fragmentView.findViewById(R.id.xTvFullNameLbl);
        TextView mTvEmailLbl = (TextView) fragmentView.findViewById(R.id.xTvEmailLbl);
        TextView mTvPhoneNumberLbl = (TextView) fragmentView.findViewById(R.id.xTvPhoneNumberLbl);
        TextView mTvQueryLbl = (TextView) fragmentView.findViewById(R.id.xTvQueryLbl);

        // One regular typeface is shared by all labels and inputs; only the call-us label and the
        // submit button get the bold font.
        mRegTf = StaticUtils.GET_LST_VW_TF(getActivity());
        mTvAddressLbl.setTypeface(mRegTf);
        mTvAddress.setTypeface(mRegTf);
        mTvContactEmailLbl.setTypeface(mRegTf);
        mTvEmail.setTypeface(mRegTf);
        mTvContactPhoneNumberLbl.setTypeface(mRegTf);
        mTvPhoneNumber.setTypeface(mRegTf);
        mTvCallUsLbl.setTypeface(StaticUtils.setAppBoldFont(getActivity()));
        mTvOrLbl.setTypeface(mRegTf);

        mTvFullNameLbl.setTypeface(mRegTf);
        mTvEmailLbl.setTypeface(mRegTf);
        mTvPhoneNumberLbl.setTypeface(mRegTf);
        mTvQueryLbl.setTypeface(mRegTf);

        mTvSubmit.setTypeface(StaticUtils.setAppBoldFont(getActivity()));

        mEtFullName.setTypeface(mRegTf);
        mEtEmail.setTypeface(mRegTf);
        mEtPhoneNumber.setTypeface(mRegTf);
        mEtQuery.setTypeface(mRegTf);

        // Both click targets are routed to onClick, which tells them apart by view id.
        mLinLayCallUs.setOnClickListener(this);
        mTvSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.xLinLayCallUs:
                contactTezz();
                break;
            case R.id.xTvSubmit:
                validateAndSubmitform();
                break;
        }
    }

    private void contactTezz() {

        try {
            // ACTION_CALL places the call directly instead of opening the dialer, which is why the
            // CALL_PHONE permission is checked first.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel: +91 5555550100"));
            // Runtime permissions exist only from API 23; older versions grant CALL_PHONE at
            // install, so the intent is started directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mPermissionManager.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
                    startActivity(intent);
                } else {
                    // 50 is the request code for the call permission
                    mPermissionManager.requestPermission(Manifest.permission.CALL_PHONE, 50);
                }
            } else {
                startActivity(intent);
            }
        } catch (ActivityNotFoundException activityException) {
            activityException.printStackTrace();
            mShowMessageAlertDialog(getActivity(), "", StaticUtils.CALL_NOT_SUPPORTED, true, "");
        } catch (Exception e) {
            e.printStackTrace();
            mShowMessageAlertDialog(getActivity(), "", StaticUtils.CALL_NOT_SUPPORTED, true, "");
        }
    }

    private void validateAndSubmitform() {

        mFullName = mEtFullName.getText().toString().trim();
        mEmail = mEtEmail.getText().toString().trim();
        mPhoneNumber = mEtPhoneNumber.getText().toString().trim();
        mQuery = mEtQuery.getText().toString().trim();

        // Phone number is optional; name, email and query are required after trimming. For
        // example, a query of "   " trims to length 0 and shows the mandatory-fields dialog.
        if (mFullName.length() > 0 && mEmail.length() > 0 && mQuery.length() > 0) {

            // Checks run in order: filled fields, then email format, then network, so the request
            // is only started when all three pass.
            if (isValidEmail(mEmail)) {
                if (mNetworkStatus.isNetworkAvailable()) {
                    new SendQueryWebService().execute();
                } else {
                    mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
                }
            } else {
                mShowMessageAlertDialog(getActivity(), "", StaticUtils.ENTER_VALID_EMAIL, true, "");
            }

        } else {
            mShowMessageAlertDialog(getActivity(), "", StaticUtils.ENTER_ALL_MANDATORY_FIELDS, true, "");
        }

    }

    /**
     * Reached from PermissionManager. If call permission was denied before, it shows a
     * permission-disabled message instead of asking again. Otherwise it asks the system, whose
     * answer arrives in onRequestPermissionsResult with the same request code.
     */
    @Override
    public void onPermissionRequest(String paramPermission, boolean isPermissionDeniedBefore, int paramRequestCode) {
        if (paramPermission == Manifest.permission.CALL_PHONE && isPermissionDeniedBefore) {
            mShowMessageAlertDialog(getActivity(), "", StaticUtils.APP_PHONE_CALL_PERMISSION_DISABLED_MSG, true, "");
        } else
            ActivityCompat.requestPermissions(getActivity(), new String[]{paramPermission}, paramRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The call intent is rebuilt here with the same number as in contactTezz, because only the
        // request code passes through the permission flow.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel: +91 5555550100"));
        switch (requestCode) {
            case 50:
                // An empty grantResults array, as when the request dialog is cancelled, is treated
                // the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("Permission Granted, Now you can make calls.");
                    startActivity(intent);
                } else {
                    System.out.println("Permission Denied, You cannot access location data.");
                    // A denial goes back through requestPermission, which returns to
                    // onPermissionRequest with whatever denied-before flag PermissionManager
                    // reports.
                    mPermissionManager.requestPermission(Manifest.permission.CALL_PHONE, 50);
                }
                break;
        }
    }

    /**
     * A non-static inner class, so it can read the outer fragment's form fields and use its dialog
     * and status members.
     */
    class SendQueryWebService extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and shown in onPostExecute. It stays empty if an exception occurs
         * before "msg" is read.
         */
        String mResMsg = "";

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {

            try {

                // Body shape: one JSON object with customerName, customerEmail, query and contact,
                // wrapped in an array and stored under the key "json". The string sent is
                // mCv.toString(), the ContentValues text form of that single entry.
                JSONArray mJsonArray = new JSONArray();
                JSONObject mJsonObj = new JSONObject();

                mJsonObj.put("customerName", mFullName);
                mJsonObj.put("customerEmail", mEmail);
                mJsonObj.put("query", mQuery);
                mJsonObj.put("contact", mPhoneNumber);

                mJsonArray.put(mJsonObj);
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonArray.toString());
                Log.e("", "CONTACT_US_URL request " + StaticUtils.CONTACT_US_URL + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.CONTACT_US_URL, mCv.toString());
                Log.e("", "CONTACT_US_URL response " + response);
                JSONObject mResponseObj = new JSONObject(response);
                mResMsg = mResponseObj.getString("msg");
                // An errorFlg of "0" maps to mSuccess and any other value to mUnSuccess. A network
                // failure, unparsable response or missing "msg"/"errorFlg" key falls into the
                // catch block and returns mError.
                return mResponseObj.getString("errorFlg").equalsIgnoreCase("0") ? mSuccess : mUnSuccess;

            } catch (Exception e) {
                e.printStackTrace();

                return mError;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            // Success clears all four inputs and shows the server message. Unsuccessful shows the
            // server message but keeps the inputs, and an error shows the generic message.
            if (result.equalsIgnoreCase(mSuccess)) {

                mEtFullName.setText("");
                mEtEmail.setText("");
                mEtPhoneNumber.setText("");
                mEtQuery.setText("");

                mShowMessageAlertDialog(getActivity(), "", mResMsg, true, "");
            } else if (result.equalsIgnoreCase(mUnSuccess)) {
                mShowMessageAlertDialog(getActivity(), "", mResMsg, true, "");
            } else {
                mShowMessageAlertDialog(getActivity(), "", StaticUtils.ERROR_OCCURED, true, "");
            }
        }

    }

}
