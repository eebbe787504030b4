/*
 * Collects a delivery address, tags it as Home, Work or a custom label, and posts it to the server
 * for the user in the local user table. The calling intent supplies the picked location text,
 * which fills the street field, and its latitude and longitude. The three tag tiles act as one
 * radio group through their activated state, which savingAddress reads. A valid form is sent as
 * JSON by the SaveAddress task. When the server's reply parses, its msg is shown and the screen
 * closes.
 */
package me.renvozo.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llBack;
    private TextView txtHome, txtWork, txtOther, txtSave;
    private RelativeLayout rlHome, rlWork, rlOthers;
    private ImageView imgHome, imgWork, imgOthers;
    /**
     * Latitude and longitude come from the intent and are sent as given. The other three fields
     * are filled by savingAddress just before the upload.
     */
    private String selectedLatitude, selectedLongitude,address,landMark,buildingName;
    private EditText editStreetAddress, editBuildingNo, editLandMark, editFriendsHome;
    private TextInputLayout inputLayoutFriendsHome;
    /**
     * Set by savingAddress from the active tile, and sent as addressType.
     */
    private String selectedAddressAs;
    /**
     * keyUserId is the _id of the first user row. saveAddressResponce carries the raw server reply
     * from doInBackground to onPostExecute.
     */
    private String keyUserId,saveAddressResponce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);
        llBack = (LinearLayout) findViewById(R.id.ll_back_add_address);
        editStreetAddress = (EditText) findViewById(R.id.input_add_street_locality);
        editBuildingNo = (EditText) findViewById(R.id.input_add_building_name);
        editLandMark = (EditText) findViewById(R.id.input_add_land_mark);
        editFriendsHome = (EditText) findViewById(R.id.input_add_friends_home);
        rlHome = (RelativeLayout) findViewById(R.id.rl_address_home);
        rlWork = (RelativeLayout) findViewById(R.id.rl_address_work);
        rlOthers = (RelativeLayout) findViewById(R.id.rl_address_other);
        TextView xTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
        xTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        TextView txtPickAddressHeader = (TextView) findViewById(R.id.txt_pick_tag_address_as);
        txtPickAddressHeader.setTypeface(StaticUtils.setAppCustomFont(this));
        TextView txtSelectAddress = (TextView) findViewById(R.id.txt_pick_address_header);
        txtSelectAddress.setTypeface(StaticUtils.setAppCustomFont(this));
        TextInputLayout inputFriendsHome = (TextInputLayout) findViewById(R.id.input_layout_add_friends_home);
        inputFriendsHome.setTypeface(StaticUtils.setAppCustomFont(this));
        TextInputLayout inputStreetLocality = (TextInputLayout) findViewById(R.id.input_layout_add_street_locality);
        inputStreetLocality.setTypeface(StaticUtils.setAppCustomFont(this));
        TextInputLayout inputBuilding = (TextInputLayout) findViewById(R.id.input_layout_add_building_name);
        inputBuilding.setTypeface(StaticUtils.setAppCustomFont(this));
        TextInputLayout inputLandMark = (TextInputLayout) findViewById(R.id.input_layout_add_land_mark);
        inputLandMark.setTypeface(StaticUtils.setAppCustomFont(this));
        Typeface mTypeface = StaticUtils.setAppCustomFont(this);
        txtHome = (TextView) findViewById(R.id.txt_add_home);
        txtWork = (TextView) findViewById(R.id.txt_add_work);
        txtOther = (TextView) findViewById(R.id.txt_add_other);
        txtSave = (TextView) findViewById(R.id.txt_address_save);
        txtHome.setTypeface(mTypeface);
        txtWork.setTypeface(mTypeface);
        txtOther.setTypeface(mTypeface);
        txtSave.setTypeface(StaticUtils.setAppBoldFont(this));
        editStreetAddress.setTypeface(mTypeface);
        editBuildingNo.setTypeface(mTypeface);
        editLandMark.setTypeface(mTypeface);
        editFriendsHome.setTypeface(mTypeface);
        imgHome = (ImageView) findViewById(R.id.img_add_home);
        imgWork = (ImageView) findViewById(R.id.img_add_work);
        imgOthers = (ImageView) findViewById(R.id.img_add_others);
        txtHome.setOnClickListener(this);
        txtWork.setOnClickListener(this);
        txtOther.setOnClickListener(this);
        txtSave.setOnClickListener(this);
        llBack.setOnClickListener(this);
        rlHome.setOnClickListener(this);
        rlWork.setOnClickListener(this);
        rlOthers.setOnClickListener(this);
        // The tiles' icons and labels start disabled; the enclosing RelativeLayouts are the views
        // that onClick matches for tag selection.
        imgHome.setEnabled(false);
        imgWork.setEnabled(false);
        imgOthers.setEnabled(false);
        txtHome.setEnabled(false);
        txtWork.setEnabled(false);
        txtOther.setEnabled(false);
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
        // Only the first row is read. With an empty table, keyUserId stays null, and
        // JSONObject.put then leaves userId out of the request.
        Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
        if (mCur.getCount() > 0) {
            mCur.moveToFirst();
            keyUserId = mCur.getString(mCur.getColumnIndex("_id"));
        }

        Intent i = getIntent();
        // The starting intent must carry extras, because getExtras() is dereferenced directly.
        String selectedLocation = i.getExtras().getString("SELECTED_LOCATION");
        selectedLatitude = i.getExtras().getString("SELECTED_LATITUDE");
        selectedLongitude = i.getExtras().getString("SELECTED_LONGITUDE");
        editStreetAddress.setText("" + selectedLocation);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields; a view matching no branch is
        // ignored.
        if (v == llBack) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (v == rlHome) {
            imgHome.setColorFilter(getResources().getColor(R.color.red));
            imgWork.setColorFilter(getResources().getColor(R.color.black));
            imgOthers.setColorFilter(getResources().getColor(R.color.black));
            txtHome.setTextColor(getResources().getColor(R.color.red));
            txtWork.setTextColor(getResources().getColor(R.color.black));
            txtOther.setTextColor(getResources().getColor(R.color.black));
            rlHome.setActivated(true);
            rlWork.setActivated(false);
            rlOthers.setActivated(false);
            // The custom label field shows only for Other. Text typed there stays but is ignored
            // once Home or Work is picked, since it is read only when Other is active.
            editFriendsHome.setVisibility(View.GONE);
        } else if (v == rlWork) {
            imgHome.setColorFilter(getResources().getColor(R.color.black));
            imgWork.setColorFilter(getResources().getColor(R.color.red));
            imgOthers.setColorFilter(getResources().getColor(R.color.black));
            txtHome.setTextColor(getResources().getColor(R.color.black));
            txtWork.setTextColor(getResources().getColor(R.color.red));
            txtOther.setTextColor(getResources().getColor(R.color.black));
            rlHome.setActivated(false);
            rlWork.setActivated(true);
            rlOthers.setActivated(false);
            editFriendsHome.setVisibility(View.GONE);
        } else if (v == rlOthers) {
            imgHome.setColorFilter(getResources().getColor(R.color.black));
            imgWork.setColorFilter(getResources().getColor(R.color.black));
            imgOthers.setColorFilter(getResources().getColor(R.color.red));
            txtHome.setTextColor(getResources().getColor(R.color.black));
            txtWork.setTextColor(getResources().getColor(R.color.black));
            txtOther.setTextColor(getResources().getColor(R.color.red));
            rlHome.setActivated(false);
            rlWork.setActivated(false);
            rlOthers.setActivated(true);
            editFriendsHome.setVisibility(View.VISIBLE);
        } else if (v == txtSave) {
            savingAddress();

        }
    }

    private void savingAddress() {
        // Checks run in this order, and the first blank field or missing tag shows its message and
        // stops the save. Blank means empty after trim, but the untrimmed text is what gets sent.
        if (editStreetAddress.getText().toString().trim().equals("")) {
            mShowMessageAlertDialog(this, "", "Please Enter Street/Locality", true, "", false, true);
        } else if (editBuildingNo.getText().toString().trim().equals("")) {
            mShowMessageAlertDialog(this, "", "Please Enter Building Name/Flat Number", true, "", false, true);
        } else if (editLandMark.getText().toString().trim().equals("")) {
            mShowMessageAlertDialog(this, "", "Please Enter Landmark", true, "", false, true);
        } else if (!rlHome.isActivated() && !rlWork.isActivated() && !rlOthers.isActivated()) {
            mShowMessageAlertDialog(this, "", "Please Select Address As", true, "", false, true);
        } else {
            buildingName = editBuildingNo.getText().toString();
            landMark = editLandMark.getText().toString();
            address = editStreetAddress.getText().toString();
            if (rlHome.isActivated()) {
                selectedAddressAs = "Home";
            } else if (rlWork.isActivated()) {
                selectedAddressAs = "Work";
            } else if (rlOthers.isActivated()) {
                // Other uses the typed label when it is non-blank; for example, "Gym" is sent as
                // the addressType. A blank label sends "Other".
                if (!editFriendsHome.getText().toString().trim().equals(""))
                    selectedAddressAs = editFriendsHome.getText().toString();
                else
                    selectedAddressAs = "Other";
            }
            new SaveAddress().execute();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Uses the same slide-out animation as the back arrow in onClick.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Posts the address on a background thread and reports back through the mSuccess and mError
     * strings that BaseActivity supplies.
     */
    class SaveAddress extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", keyUserId);
                mJsonObj.put("addressType", selectedAddressAs);
                mJsonObj.put("buildingName", buildingName);
                mJsonObj.put("landmark", landMark);
                mJsonObj.put("address", address);
                mJsonObj.put("latitude", selectedLatitude);
                mJsonObj.put("longitude", selectedLongitude);
                ContentValues mCv = new ContentValues();
                // The JSON travels as the single "json" entry. The request body is the
                // ContentValues string form of that entry, not the bare JSON.
                mCv.put("json", mJsonObj.toString());
                System.out.println("MY_WALLET_URL request " + StaticUtils.SAVE_ADDRESS + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                saveAddressResponce = mConnection.mEstablishUrlConnection(StaticUtils.SAVE_ADDRESS, mCv.toString());
                System.out.println("MY_WALLET_URL response " + saveAddressResponce);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in building or sending returns mError, and onPostExecute then only
                // closes the progress dialog.
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            // The screen closes only when the reply parses and has a msg. A JSONException, such as
            // a non-JSON body or a missing msg, leaves the form open with no message.
            if (result.equalsIgnoreCase(mSuccess)) {
                System.out.println("MY_WALLET_URL response " + saveAddressResponce);
                try {
                    JSONObject object = new JSONObject(saveAddressResponce);
                    Toast.makeText(AddAddressActivity.this, "" + object.getString("msg"), Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
