/*
 * Loads the signed-in user's saved addresses from the server and shows them in a list, with a
 * remove action on each row. The user id is read once from the local user table in onCreate, and
 * both requests send it. onResume starts GetSavedAddress, which rebuilds the adapter from the
 * response on each return to the screen. A row's remove icon opens a confirmation dialog, and its
 * OK button starts UpdateAddress. That task posts the removal and, on success, runs
 * GetSavedAddress again so the list matches the server.
 */
package me.renvozo.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.models.SavedAddress;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySavedAddressActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llBack, llFooter;
    private ListView listSavedAddress;
    /**
     * Raw response bodies written by the background tasks and read back in their onPostExecute; an
     * empty savedAddressResponce means nothing usable came back.
     */
    private String savedAddressResponce = "", updatedAddress = "";
    /**
     * Id of the signed-in user, read from the local user table in onCreate and sent as userId in
     * both requests; stays empty when that table has no rows.
     */
    String mUserId = "";
    private TextView txtAddAddress, txtEmpty;
    private SavedAddressAdapter addressAdapter;
    /**
     * Set once a removal confirmation is requested and cleared on any cancel, so a second tap on a
     * remove icon does not open a second dialog while one is up.
     */
    private Boolean isDialogShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_seaved_address);
        llBack = (LinearLayout) findViewById(R.id.ll_back_saved_address);
        listSavedAddress = (ListView) findViewById(R.id.list_saved_address);
        txtAddAddress = (TextView) findViewById(R.id.txt_saved_add_address);
        llFooter = (LinearLayout) findViewById(R.id.ll_saved_address_footer);
        txtEmpty = (TextView) findViewById(R.id.txt_saved_address_if_empty);

        llBack.setOnClickListener(this);
        txtAddAddress.setOnClickListener(this);

        txtAddAddress.setTypeface(StaticUtils.setAppBoldFont(this));
        ((TextView) findViewById(R.id.txt_my_saved_address_title)).setTypeface(StaticUtils.setAppBoldFont(this));

        // Takes the user id from the first row of the user table only; any further rows are
        // ignored, and the cursor is closed whether or not a row was found.
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
        Cursor cursor = mDb.getAllDataFromTable(mDb.mUserTable);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            mUserId = cursor.getString(cursor.getColumnIndex("_id"));
        }
        cursor.close();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back_saved_address:
                finish();
                break;
            case R.id.txt_saved_add_address:
                Intent i = new Intent(this, PickAddressFromMapActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    /**
     * Reloads from the server on every resume, so an address added in PickAddressFromMapActivity
     * shows up when the user comes back here, with no result passed between the screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new GetSavedAddress().execute();
    }

    /**
     * Shows each SavedAddress as one row with its type, building, landmark, address and id, an
     * icon chosen by type, and a remove icon for that row's id. A new adapter replaces this one on
     * every load rather than updating it in place.
     */
    private class SavedAddressAdapter extends BaseAdapter {

        private List<SavedAddress> savedAddressArrayList = new ArrayList<>();
        private LayoutInflater inflate;
        private Context mContext;

        public SavedAddressAdapter(Context context, List<SavedAddress> addressArrayList) {
            mContext = context;
            this.savedAddressArrayList = addressArrayList;
        }

        @Override
        public int getCount() {
            return savedAddressArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return savedAddressArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder;

            // Inflates and caches child views only for a new row; a recycled row reuses the
            // ViewHolder in its tag, so every field below is reset on each call to avoid showing a
            // previous row's data.
            if (view == null) {
                inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflate.inflate(R.layout.listitem_for_saved_address, null);
                holder = new ViewHolder();

                holder.txtSavedAddressAs = (TextView) view.findViewById(R.id.txt_saved_address_type);
                holder.txtBuildingName = (TextView) view.findViewById(R.id.txt_saved_address_building_name);
                holder.txtLandMark = (TextView) view.findViewById(R.id.txt_saved_address__landmark);
                holder.txtAddress = (TextView) view.findViewById(R.id.txt_saved_address_address);
                holder.txtSavedAddressID = (TextView) view.findViewById(R.id.txt_saved_address_id);
                holder.imgRemoveAddress = (ImageView) view.findViewById(R.id.img_remove_address);
                holder.imgSavedAddressAs = (ImageView) view.findViewById(R.id.img_check_saved_address_as);
                holder.checkSelectedAddress = (RadioButton) view.findViewById(R.id.check_saved_address);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final SavedAddress address = savedAddressArrayList.get(position);

            // Concatenating with an empty string turns each value, including the int id, into text
            // before the first letters are capitalised.
            holder.txtSavedAddressAs.setText(StaticUtils.makeFirstLetterOfWordCapital("" + address.getAddressType()));
            holder.txtBuildingName.setText(StaticUtils.makeFirstLetterOfWordCapital("" + address.getAddressBuildingName()));
            holder.txtLandMark.setText(StaticUtils.makeFirstLetterOfWordCapital("" + address.getAddressLandMark()));
            holder.txtAddress.setText(StaticUtils.makeFirstLetterOfWordCapital("" + address.getAddressAddress()));
            holder.txtSavedAddressID.setText(StaticUtils.makeFirstLetterOfWordCapital("" + address.getAddressId()));

            holder.imgRemoveAddress.setVisibility(View.VISIBLE);
            holder.imgRemoveAddress.setColorFilter(mContext.getResources().getColor(R.color.red));

            Typeface tFont = StaticUtils.setAppCustomFont(mContext);

            holder.txtSavedAddressAs.setTypeface(tFont);
            holder.txtBuildingName.setTypeface(tFont);
            holder.txtLandMark.setTypeface(tFont);
            holder.txtAddress.setTypeface(tFont);

            holder.imgSavedAddressAs.setColorFilter(mContext.getResources().getColor(R.color.red));

            // Icon choice ignores case: "home" or "HOME" gives the home icon, "Work" the bag pin,
            // and any other type such as "Other" the plain map pin.
            if (address.getAddressType().equalsIgnoreCase("Home")) {
                holder.imgSavedAddressAs.setImageResource(R.drawable.home_icon);
            } else if (address.getAddressType().equalsIgnoreCase("Work")) {
                holder.imgSavedAddressAs.setImageResource(R.drawable.bag_pin_ic);
            } else {
                holder.imgSavedAddressAs.setImageResource(R.drawable.map_pin_ic);
            }

            // A fresh listener is attached on every bind, so a recycled row removes the address it
            // now shows, not the one it was first created for.
            holder.imgRemoveAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mShowPayDetailsAlertDialog(address.getAddressId());
                }
            });

            return view;
        }

        class ViewHolder {
            TextView txtSavedAddressAs;
            TextView txtBuildingName;
            TextView txtLandMark;
            TextView txtAddress;
            TextView txtSavedAddressID;
            ImageView imgSavedAddressAs;
            ImageView imgRemoveAddress;
            RadioButton checkSelectedAddress;
        }
    }

    /**
     * Fetches the user's addresses on a worker thread and rebuilds the list on the UI thread;
     * doInBackground only reports mSuccess or mError and leaves the body in savedAddressResponce.
     */
    class GetSavedAddress extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Request body is the JSON object {"userId": mUserId}, stored under the key "json"
                // in a ContentValues whose string form is what gets posted.
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mUserId);

                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());

                System.out.println("ADDRESS request " + StaticUtils.GET_SAVE_ADDRESS + mCv);

                TezzUrlConnection mConnection = new TezzUrlConnection();
                savedAddressResponce = mConnection.mEstablishUrlConnection(StaticUtils.GET_SAVE_ADDRESS, mCv.toString());

                System.out.println("ADDRESS response " + savedAddressResponce);

            } catch (Exception e) {
                // Any failure while building or sending the request ends the task with mError,
                // which onPostExecute turns into the generic error dialog.
                e.printStackTrace();
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();

            // Parsing runs only when the call succeeded and returned a non-empty body; anything
            // else shows the generic error.
            if (result.equalsIgnoreCase(mSuccess) && !savedAddressResponce.equals("")) {

                try {
                    List<SavedAddress> listAddress = new ArrayList<SavedAddress>();

                    JSONObject object = new JSONObject(savedAddressResponce);
                    // Expected shape is savedAddressesDetail.savedAddress, an array of objects
                    // each with id, addressType, buildingName, landmark and address. If the
                    // top-level key is missing, the current list and the empty label are left as
                    // they were.
                    if (object.has("savedAddressesDetail")) {
                        JSONArray savedArray = object.getJSONObject("savedAddressesDetail").getJSONArray("savedAddress");

                        for (int i = 0; i < savedArray.length(); i++) {
                            JSONObject modelObject = savedArray.getJSONObject(i);

                            // getInt and getString throw JSONException when a field is missing,
                            // which drops the whole list and shows the error dialog.
                            SavedAddress address = new SavedAddress(modelObject.getInt("id")
                                    , modelObject.getString("addressType")
                                    , modelObject.getString("buildingName")
                                    , modelObject.getString("landmark")
                                    , modelObject.getString("address"));

                            listAddress.add(address);
                        }

                        addressAdapter = new SavedAddressAdapter(MySavedAddressActivity.this, listAddress);
                        listSavedAddress.setAdapter(addressAdapter);

                        System.out.println("SIZE : " + listAddress.size());

                        // An empty array still installs an empty adapter and reveals the
                        // empty-state label; with one or more addresses the label is hidden.
                        if (listAddress.size() == 0) {
                            txtEmpty.setVisibility(View.VISIBLE);
                        } else {
                            txtEmpty.setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    mShowMessageAlertDialog(MySavedAddressActivity.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
                }
            } else {
                mShowMessageAlertDialog(MySavedAddressActivity.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            }
        }
    }


    /**
     * Removes one saved address by id for the current user; on success it shows the server's msg
     * and reloads the list through GetSavedAddress.
     */
    class UpdateAddress extends AsyncTask<String, Void, String> {
        private int id;

        public UpdateAddress(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mUserId);
                // The id is sent as a string, so id 12 goes out as "12" next to the userId.
                mJsonObj.put("id", String.valueOf(id));

                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());

                TezzUrlConnection mConnection = new TezzUrlConnection();
                updatedAddress = mConnection.mEstablishUrlConnection(StaticUtils.REMOVE_ADDRESS, mCv.toString());

            } catch (Exception e) {
                e.printStackTrace();
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();

            // Unlike GetSavedAddress, this does not check for an empty body; an empty body fails
            // to parse and lands in the JSONException branch.
            if (result.equalsIgnoreCase(mSuccess)) {

                System.out.println("updatedAddress " + updatedAddress);

                try {
                    JSONObject object = new JSONObject(updatedAddress);
                    Toast.makeText(MySavedAddressActivity.this, "" + object.getString("msg"), Toast.LENGTH_SHORT).show();

                    // Starting the reload here, after the removal reply, orders the two requests
                    // so the fetch never runs ahead of the removal.
                    new GetSavedAddress().execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                    mShowMessageAlertDialog(MySavedAddressActivity.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
                }

            } else {
                mShowMessageAlertDialog(MySavedAddressActivity.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            }

        }
    }

    /**
     * Builds a new confirmation dialog on each call; OK starts UpdateAddress for addressId and
     * Cancel just closes it. Both buttons go through cancel, as do an outside touch and a back
     * press, and every path clears isDialogShowing.
     */
    private void mShowPayDetailsAlertDialog(final int addressId) {
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.popup_remove_address);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        // Cancelling by touching outside or pressing back must also allow the dialog to show again
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isDialogShowing = false;
            }
        });

        Log.e("", "isDialogShowing activity false");

        // Shows the dialog only when no other confirmation is flagged as open; the flag is then
        // set either way.
        if (!isDialogShowing) {
            mDialog.show();
        }

        isDialogShowing = true;

        Window window = mDialog.getWindow();

        Button btnOk = (Button) window.findViewById(R.id.btn_pop_remove_address_ok);
        Button btnCancel = (Button) window.findViewById(R.id.btn_pop_remove_address_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, unlike dismiss, also fires the cancel listener above; the flag is
                // cleared here directly as well.
                mDialog.cancel();
                isDialogShowing = false;
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
                isDialogShowing = false;
                // addressId was fixed when the dialog was built, so the request targets the row
                // whose remove icon was tapped.
                new UpdateAddress(addressId).execute();
            }
        });

    }
}
