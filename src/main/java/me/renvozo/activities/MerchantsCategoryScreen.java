/*
 * Fetches the merchant list from a server on a background task, shows it in a searchable list, and
 * returns the picked merchant's name and id to the calling screen as the activity result. onCreate
 * starts MerchantsData, whose onPostExecute parses the "merchants" JSON array into merchantList
 * and installs a MerchantsAdapter. Each edit of the search field runs the adapter's filter, which
 * swaps the list the adapter displays. A row click reads the name and the tagged id back from the
 * row view and finishes with RESULT_OK. The list stays hidden until the search text is longer than
 * three characters.
 */
package me.renvozo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.models.Merchant;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and item-click listener; onClick tells the back and search views
 * apart by reference.
 */
public class MerchantsCategoryScreen extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
    private LinearLayout llBack;
    private ListView listOfMerchants;
    private ArrayList<Merchant> merchantList;
    private MerchantsAdapter merchantsAdapter;
    /**
     * Written by doInBackground on a worker thread and read in onPostExecute on the UI thread,
     * which AsyncTask runs only after doInBackground returns.
     */
    private String merchantResponse;
    private EditText editMerchantSearch;
    private ImageView imgMerchantSearch;
    private TextView xTvMerchantPageTitle;
    public InputMethodManager mInputManager;
    /**
     * Assigned in the MerchantsAdapter constructor, so it stays null until the merchant list has
     * loaded.
     */
    private DisplayImageOptions mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchants_category);

        llBack = (LinearLayout) findViewById(R.id.xLinLay_Merchant_Back);
        listOfMerchants = (ListView) findViewById(R.id.xLvSub_Merchant_CategoryLst);
        editMerchantSearch = (EditText) findViewById(R.id.xEt_Merchant_Search);
        imgMerchantSearch = (ImageView) findViewById(R.id.xIv_Merchant_Search);
        xTvMerchantPageTitle = (TextView) findViewById(R.id.xTv_merchant_PageTitle);
        xTvMerchantPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        merchantList = new ArrayList<Merchant>();

        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        llBack.setOnClickListener(this);
        imgMerchantSearch.setOnClickListener(this);
        listOfMerchants.setOnItemClickListener(this);

        // Hidden at start; only onTextChanged makes the list visible again.
        listOfMerchants.setVisibility(View.GONE);

        editMerchantSearch.setTypeface(StaticUtils.setAppCustomFont(this));



        // The task starts before the TextWatcher is attached, and the adapter is only created in
        // onPostExecute, so early typing finds merchantsAdapter still null.
        new MerchantsData().execute();
        editMerchantSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The adapter only exists once the merchant list has been loaded
                if (merchantsAdapter != null) {
                    merchantsAdapter.getFilter().filter(s);
                }
                // Visibility depends only on length, not on matches: "abcd" (4 characters) shows
                // the list, "abc" hides it, yet the filter still runs for the shorter text.
                if(s.length() > 3) {
                    listOfMerchants.setVisibility(View.VISIBLE);
                }else{
                    listOfMerchants.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    @Override
    public void onClick(View v) {
        if (v == llBack) {
            finish();
        } else if (v == imgMerchantSearch)
        {
            Log.e("", "search clicked");
            // Toggles between the search field and the page title; showing the field also focuses
            // it and asks for the soft keyboard.
            if (editMerchantSearch.getVisibility() == View.GONE)
            {
                Log.e("", "search set vis");
                editMerchantSearch.setVisibility(View.VISIBLE);
                xTvMerchantPageTitle.setVisibility(View.GONE);
                editMerchantSearch.requestFocus();

                mInputManager.showSoftInput(editMerchantSearch,InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                Log.e("","search set gone");
                editMerchantSearch.setVisibility(View.GONE);
                xTvMerchantPageTitle.setVisibility(View.VISIBLE);

                // Hiding the field leaves its text, the applied filter and the list visibility
                // unchanged.
                mInputManager.hideSoftInputFromWindow(editMerchantSearch.getWindowToken(), 0);
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Values come from the clicked row's view, not the adapter data; the id is the tag that
        // getView put on this TextView.
        TextView txtMerchantName = (TextView)view.findViewById(R.id.xTv_merchant_Name);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("MERCHANT_NAME",txtMerchantName.getText().toString());
        returnIntent.putExtra("MERCHANT_ID",txtMerchantName.getTag().toString());
        setResult(RESULT_OK,returnIntent);
        finish();
    }


    //Merchants Data Parsing Here
    class MerchantsData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }


        @Override
        protected String doInBackground(String... strings) {
            try {
                System.out.println("Merchant request " + StaticUtils.GET_MERCHANTS_URL);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                // The raw response body is kept in the outer field because only the marker string
                // is passed on to onPostExecute.
                merchantResponse = mConnection.mEstablishUrlConnection(StaticUtils.GET_MERCHANTS_URL, "");
                System.out.println("Merchant response " + merchantResponse);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, network failure included, becomes mError, so onPostExecute shows
                // the error dialog instead of parsing.
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            if (result.equalsIgnoreCase(mSuccess)) {
                try {
                    JSONObject rootObject = new JSONObject(merchantResponse);
                    JSONArray jaMerchants = rootObject.getJSONArray("merchants");
                    for (int i = 0; i < jaMerchants.length(); i++) {
                        JSONObject merchantObj = jaMerchants.getJSONObject(i);

                        // getString throws JSONException when a key is missing, which stops the
                        // loop and shows the error dialog; merchants added before it stay in
                        // merchantList but no adapter is set.
                        Merchant mMerchant = new Merchant(merchantObj.getString("businessId"), merchantObj.getString("businessName"), merchantObj.getString("image"));
                        merchantList.add(mMerchant);
                    }

                    // The adapter is given the same list instance, not a copy.
                    merchantsAdapter =new MerchantsAdapter(MerchantsCategoryScreen.this,merchantList);

                    listOfMerchants.setAdapter(merchantsAdapter);

                    System.out.println("LIST_SIZE : "+ merchantList.size());
                } catch (JSONException e) {
                    e.printStackTrace();
                    mShowMessageAlertDialog(MerchantsCategoryScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
                }
            } else {
                mShowMessageAlertDialog(MerchantsCategoryScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            }
        }
    }

    private class MerchantsAdapter extends BaseAdapter implements Filterable {
        LayoutInflater inflator;
        ViewHolder holder;
        Context c;
        /**
         * Both initial lists are replaced in the constructor, where each field points at the one
         * list passed in.
         */
        ArrayList<Merchant> merchantsList = new ArrayList<Merchant>();
        /**
         * Stays the unfiltered source that every filter pass searches; merchantsList is the one
         * replaced by filter results.
         */
        ArrayList<Merchant> fullMerchantsList = new ArrayList<Merchant>();
        ValueFilter valueFilter;
        public MerchantsAdapter(Context context,ArrayList<Merchant> merchantsList) {
            this.c = context;
            this.merchantsList = merchantsList;
            this.fullMerchantsList = merchantsList;
            inflator = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Sets the outer activity's mOptions; images are cached in memory and on disk and
            // drawn with rounded corners sized by the business_logo_height dimension.
            mOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer((int) c.getResources().getDimension(R.dimen.business_logo_height)))
                    .build();
        }

        @Override
        public int getCount() {
            return merchantsList.size();
        }

        @Override
        public Object getItem(int position) {
            return merchantsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which is why onItemClick reads the id from the row view's
            // tag.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new view gets a fresh ViewHolder stored as its tag, a reused
            // one gets its holder back from the tag; the holder field only carries the current
            // row.
            if (convertView == null) {

                convertView = inflator.inflate(R.layout.listitem_mechants, null);


                holder = new ViewHolder();

                holder.mCategoryName = (TextView) convertView.findViewById(R.id.xTv_merchant_Name);
                holder.mCategoryImage = (ImageView) convertView.findViewById(R.id.xIv_merchant_Image);
                holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.x_merchant_ProgressBar);
                holder.mCategoryName.setTypeface(StaticUtils.GET_LST_VW_TF(c));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mCategoryName.setText(merchantsList.get(position).getName());
            // The merchant id rides on the name view's tag so onItemClick can return it.
            holder.mCategoryName.setTag(merchantsList.get(position).getId());

            // Every bind starts an image load for the row; the options come from the activity
            // field set in this adapter's constructor.
            mDisplayImage(merchantsList.get(position).getImageUrl(), holder.mCategoryImage, holder.mProgressBar, mOptions);

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Created once and reused for every query.
            if(valueFilter==null) {

                valueFilter=new ValueFilter();
            }
            return valueFilter;
        }

        class ViewHolder {
            TextView mCategoryName;
            ImageView mCategoryImage;
            ProgressBar mProgressBar;
        }



        private class ValueFilter extends Filter {

            //Invoked in a worker thread to filter the data according to the constraint.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results= new FilterResults();
                // Null or empty text returns the full list itself, so clearing the search shows
                // every merchant again.
                if(constraint != null && constraint.length()>0)
                {
                    ArrayList<Merchant> filterList= new ArrayList<Merchant>();
                    for(int i=0;i<fullMerchantsList.size();i++)
                    {
                        // Upper-casing both sides makes a case-insensitive substring test: "cof"
                        // matches "Blue Coffee" because "BLUE COFFEE" contains "COF".
                        if((fullMerchantsList.get(i).getName().toUpperCase())
                                .contains(constraint.toString().toUpperCase()))
                        {

                            // Matches are copied into new Merchant objects built from id, name and
                            // image URL.
                            Merchant items = new Merchant(fullMerchantsList.get(i).getId(),fullMerchantsList.get(i).getName(),fullMerchantsList.get(i).getImageUrl());
                            filterList.add(items);
                        }
                    }
                    results.count=filterList.size();
                    results.values=filterList;
                }
                else
                {
                    results.count= fullMerchantsList.size();
                    results.values= fullMerchantsList;
                }
                return results;
            }

            //Invoked in the UI thread to publish the filtering results in the user interface
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Only the displayed list is replaced; fullMerchantsList is untouched, so a later,
                // wider query still searches all merchants.
                merchantsList=(ArrayList<Merchant>) results.values;
                notifyDataSetChanged();
            }

        }

        /**
         * While an image loads, the spinner shows and the image view is invisible but keeps its
         * space; on success or failure the spinner goes and the image view is shown again.
         */
        private void mDisplayImage(final String url, final ImageView mIvBusinessLogo, final ProgressBar progressBar, DisplayImageOptions mOptions) {
            ImageLoader.getInstance().displayImage(url, mIvBusinessLogo, mOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                            progressBar.setVisibility(View.VISIBLE);
                            mIvBusinessLogo.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                            mIvBusinessLogo.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                        {
                            progressBar.setVisibility(View.GONE);
                            mIvBusinessLogo.setVisibility(View.VISIBLE);

                        }
                    });
        }
    }
}
