/*
 * Shows the user's saved delivery addresses and lets the user remove one of them. onCreate reads
 * the user id from the local user table and parses the address JSON passed in the launching intent
 * through updateListView, which builds the adapter and switches between the list and an
 * empty-state card. Tapping a row's remove icon opens a confirmation dialog, and OK starts
 * UpdateAddress, which posts the user id and address id to the remove endpoint. UpdateAddress then
 * shows the server's message and runs GetSavedAddress to fetch the list again and redraw it
 * through updateListView. Both tasks store the raw server reply in a field that their
 * onPostExecute reads after doInBackground returns.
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
import android.support.v7.widget.CardView;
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

public class RemoveAddressActivity extends BaseActivity
{


    private ListView listViewAddress;

    private RemoveDeliverAddressAdapter addressAdapter;

    private CardView cardIfNoAddress;

    private TextView txtAddAddess;

    /**
     * Taken from the first row of the local user table. It stays null if that table has no rows,
     * and both network tasks send whatever it holds.
     */
    private String mUserId;

    /**
     * Raw saved-address JSON. It starts as the intent extra and is overwritten by GetSavedAddress
     * on its worker thread before that task's onPostExecute reads it; an empty string makes
     * updateListView change nothing.
     */
    private String savedAddressResponce="";

    /**
     * Reply from the remove call, written in UpdateAddress.doInBackground and parsed in its
     * onPostExecute.
     */
    private String updatedAddress="";

    private LinearLayout llBack;

    /**
     * Keeps a second confirmation dialog from being shown while one is flagged as open; the cancel
     * listener and both dialog buttons reset it.
     */
    private Boolean isDialogShowing = false;





    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_address);

        listViewAddress = (ListView) findViewById(R.id.list_remove_address);
        cardIfNoAddress = (CardView) findViewById(R.id.card_view_remove_address_if_no_address);
        txtAddAddess = (TextView) findViewById(R.id.txt_remove_add_address_if_empty);


        TextView txtHeading = (TextView) findViewById(R.id.xTvPageTitle);
        txtHeading.setTypeface(StaticUtils.setAppBoldFont(RemoveAddressActivity.this));

        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(RemoveAddressActivity.this);
        // Only the first row is read, and its "_id" column is taken as the user id.
        Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
        if (mCur.getCount() > 0) {
            mCur.moveToFirst();
            mUserId = mCur.getString(mCur.getColumnIndex("_id"));
        }
        mCur.close();

        Intent i = getIntent();
        // The launching intent must carry extras with this key, because updateListView calls
        // equals on the value straight away.
        savedAddressResponce = i.getExtras().getString("SAVED_ADDRESS_RESPONSE");

        updateListView(savedAddressResponce);


        llBack = (LinearLayout) findViewById(R.id.ll_back_remove_address);
        llBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                finish();
                overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
            }
        });


        txtAddAddess.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {


                // Finishing after starting the map picker keeps this screen off the back stack, so
                // returning from the picker does not land on a stale list.
                Intent i = new Intent(RemoveAddressActivity.this,PickAddressFromMapActivity.class);
                startActivity(i);
                RemoveAddressActivity.this.finish();
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);


            }
        });


    }



    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
        // Uses the reverse of the slide used by the forward transitions, so the screen leaves to
        // the right.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }


    /**
     * Builds a fresh confirmation dialog on every call, bound to the given address id. Both
     * buttons are wired even when the flag stops it from being shown.
     */
    private void mShowPayDetailsAlertDialog(final int addressId) {

        final Dialog mDialog = new Dialog(RemoveAddressActivity.this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.popup_remove_address);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        // Cancelling by touching outside or pressing back must also allow the dialog to show again
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                isDialogShowing = false;
            }
        });

        Log.e("","isDialogShowing activity false");
        // The dialog is shown only when no other is flagged as open, and the flag is then set
        // whether or not this one was shown.
        if(!isDialogShowing)
            mDialog.show();
        isDialogShowing = true;

        Window window = mDialog.getWindow();


        Button btnOk = (Button) window.findViewById(R.id.btn_pop_remove_address_ok);
        Button btnCancel = (Button) window.findViewById(R.id.btn_pop_remove_address_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
                isDialogShowing = false;
            }
        });


        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // Cancelling first closes the dialog and fires the cancel listener. The removal
                // task then runs for the id captured when the dialog was built.
                mDialog.cancel();
                isDialogShowing = false;
                new UpdateAddress(addressId).execute();

            }
        });
    }


    /**
     * Expects a shape like
     * {"savedAddressesDetail":{"savedAddress":[{"id","addressType","buildingName","landmark","address"},...]}}.
     * With two array items, a two-row adapter is set and the list is shown. An empty array still
     * sets an empty adapter but shows the card instead. A missing top-level key shows the card
     * without touching the adapter. An empty string changes nothing.
     */
    private void updateListView(String response)
    {


        if(!response.equals(""))
        {
            try
            {


                List<SavedAddress> listAddress = new ArrayList<SavedAddress>();
                JSONObject object = new JSONObject(response);
                if(object.has("savedAddressesDetail"))
                {
                    JSONObject addressObject = object.getJSONObject("savedAddressesDetail");

                    JSONArray savedArray = addressObject.getJSONArray("savedAddress");

                    for(int i=0;i<savedArray.length();i++)
                    {
                        JSONObject modelObject = savedArray.getJSONObject(i);
                        // getInt and getString throw if any item lacks a field. That exception
                        // ends the whole parse before the adapter is set, so the views keep their
                        // previous state.
                        SavedAddress address = new SavedAddress(modelObject.getInt("id"),
                                modelObject.getString("addressType"),
                                modelObject.getString("buildingName"),
                                modelObject.getString("landmark"),
                                modelObject.getString("address"));

                        listAddress.add(address);
                    }
                    addressAdapter = new RemoveDeliverAddressAdapter(RemoveAddressActivity.this, listAddress);
                    listViewAddress.setAdapter(addressAdapter);
                    if(listAddress.size() == 0)
                    {
                        cardIfNoAddress.setVisibility(View.VISIBLE);
                        listViewAddress.setVisibility(View.GONE);
                    }
                    else
                    {
                        cardIfNoAddress.setVisibility(View.GONE);
                        listViewAddress.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    cardIfNoAddress.setVisibility(View.VISIBLE);
                    listViewAddress.setVisibility(View.GONE);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the current saved addresses for mUserId. It returns the mSuccess or mError marker,
     * and onPostExecute compares that marker without regard to case; the varargs parameters are
     * not read.
     */
    private class GetSavedAddress extends AsyncTask<String,Void,String>
    {
        @Override
        protected void onPreExecute()
        {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mUserId);

                // The request body is the string form of a ContentValues holding one "json" entry
                // with the serialized JSON object.
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());

                TezzUrlConnection mConnection = new TezzUrlConnection();
                savedAddressResponce = mConnection.mEstablishUrlConnection(StaticUtils.GET_SAVE_ADDRESS,mCv.toString());

            }catch(Exception e){
                e.printStackTrace();
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result){
            mDismissProgressDialog();
            if(result.equalsIgnoreCase(mSuccess))
            {
                // A successful call still goes through updateListView, so an empty reply or one
                // without the detail key is handled there.
                updateListView(savedAddressResponce);
            }
            else
            {

                // Any exception during the request is treated as having no addresses, and the
                // empty-state card is shown.
                cardIfNoAddress.setVisibility(View.VISIBLE);
                listViewAddress.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Removes one saved address by id and then triggers a refetch so the removed row disappears
     * from the list.
     */
    class UpdateAddress extends AsyncTask<String,Void,String>
    {
        private int id;
        public UpdateAddress(int id)
        {
            this.id =id;
        }

        @Override
        protected void onPreExecute()
        {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mUserId);
                // The address id is sent as a string, not as a JSON number.
                mJsonObj.put("id", String.valueOf(id));


                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());

                TezzUrlConnection mConnection = new TezzUrlConnection();
                updatedAddress = mConnection.mEstablishUrlConnection(StaticUtils.REMOVE_ADDRESS,mCv.toString());

            }catch(Exception e){
                e.printStackTrace();
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result){
            mDismissProgressDialog();
            if(result.equalsIgnoreCase(mSuccess))
            {
                System.out.println("updatedAddress "+updatedAddress);

                JSONObject object;
                try {
                    // The reply must be JSON containing "msg". If it does not, the error dialog is
                    // shown and no refetch happens, so the list keeps the removed row.
                    object = new JSONObject(updatedAddress);
                    Toast.makeText(RemoveAddressActivity.this,""+object.getString("msg"),Toast.LENGTH_SHORT).show();

                    // The list is fetched again only after a successful removal reply has been
                    // parsed.
                    new GetSavedAddress().execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                    mShowMessageAlertDialog(RemoveAddressActivity.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
                }

            }
            else
            {
                mShowMessageAlertDialog(RemoveAddressActivity.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            }
        }
    }




    /**
     * Binds SavedAddress rows to list items. getItemId returns the position, so the address id
     * used for removal is read from the SavedAddress itself.
     */
    class RemoveDeliverAddressAdapter extends BaseAdapter
    {
        private Context mContext;
        private List<SavedAddress> savedAddressArrayList = new ArrayList<SavedAddress>();
        private LayoutInflater inflate;


        public RemoveDeliverAddressAdapter(Context context,List<SavedAddress> addressArrayList)
        {
            mContext = context;
            // Keeps a reference to the caller's list in place of the initializer's empty list;
            // updateListView builds a new list and adapter on every refresh.
            savedAddressArrayList = addressArrayList;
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // Recycled row views already hold a ViewHolder in their tag, so the child lookups run
            // only when a row is first inflated.
            if(view ==null)
            {
                inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflate.inflate(R.layout.listitem_for_saved_address,null);

                holder = new ViewHolder();

                holder.txtSavedAddressAs = (TextView) view.findViewById(R.id.txt_saved_address_type);
                holder.txtBuildingName = (TextView) view.findViewById(R.id.txt_saved_address_building_name);
                holder.txtLandMark = (TextView) view.findViewById(R.id.txt_saved_address__landmark);
                holder.txtAddress = (TextView) view.findViewById(R.id.txt_saved_address_address);
                holder.imgRemoveAddress = (ImageView) view.findViewById(R.id.img_remove_address);
                holder.imgSavedAddressAs=(ImageView)view.findViewById(R.id.img_check_saved_address_as);
                holder.checkSelectedAddress = (RadioButton) view.findViewById(R.id.check_saved_address);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }
            // Every field, icon and listener is set on each bind because a recycled view still
            // shows the previous row's data.
            final SavedAddress address = savedAddressArrayList.get(position);

            holder.txtSavedAddressAs.setText(StaticUtils.makeFirstLetterOfWordCapital(""+address.getAddressType()));
            holder.txtBuildingName.setText(StaticUtils.makeFirstLetterOfWordCapital(""+address.getAddressBuildingName()));
            holder.txtLandMark.setText(StaticUtils.makeFirstLetterOfWordCapital(""+address.getAddressLandMark()));
            holder.txtAddress.setText(StaticUtils.makeFirstLetterOfWordCapital(""+address.getAddressAddress()));
            holder.imgRemoveAddress.setVisibility(View.VISIBLE);


            Typeface tFont = StaticUtils.setAppCustomFont(mContext);

            holder.txtSavedAddressAs.setTypeface(tFont);
            holder.txtBuildingName.setTypeface(tFont);
            holder.txtLandMark.setTypeface(tFont);
            holder.txtAddress.setTypeface(tFont);

            holder.imgRemoveAddress.setColorFilter(mContext.getResources().getColor(R.color.red));
            holder.imgSavedAddressAs.setColorFilter(mContext.getResources().getColor(R.color.red));



            // The match ignores case, so "home" and "HOME" both get the home icon, "Work" gets the
            // bag pin, and any other type gets the map pin.
            if(address.getAddressType().equalsIgnoreCase("Home")) {
                holder.imgSavedAddressAs.setImageResource(R.drawable.home_icon);
            } else if(address.getAddressType().equalsIgnoreCase("Work")){
                holder.imgSavedAddressAs.setImageResource(R.drawable.bag_pin_ic);
            } else{
                holder.imgSavedAddressAs.setImageResource(R.drawable.map_pin_ic);
            }



            // Set again on each bind so that a recycled view removes the address now in this row,
            // not the one it showed before.
            holder.imgRemoveAddress.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {

                    mShowPayDetailsAlertDialog(address.getAddressId());
                }
            });

            return view;
        }

        /**
         * Caches one row's child views so that rebinding skips findViewById.
         */
        class ViewHolder
        {
            TextView txtSavedAddressAs;
            TextView txtBuildingName;
            TextView txtLandMark;
            TextView txtAddress;
            ImageView imgRemoveAddress;
            RadioButton checkSelectedAddress;
            ImageView imgSavedAddressAs;
        }
    }
}
