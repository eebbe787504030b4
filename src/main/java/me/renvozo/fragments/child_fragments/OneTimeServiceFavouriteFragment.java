/*
 * Lists the user's saved one-time-service businesses from the local database, sorted by name, and
 * refreshes the list whenever a FAVOURITE_UPDATED local broadcast arrives. Tapping a row runs
 * FetchCategories, which posts the business and category ids to the server on a background thread.
 * The task parses the reply into fragment fields: either a subcategory list or, per subcategory,
 * product lists with cart quantities read from the database. onPostExecute reads those fields and
 * opens the category screen or the product screen. mCategoryId, hasSubcategories and the parsed
 * lists are written by the task in the background and read afterwards on the main thread.
 */
package me.renvozo.fragments.child_fragments;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.renvozo.R;
import me.renvozo.activities.OneTimeServiceBusinessCategoryScreen;
import me.renvozo.activities.OneTimeServiceBusinessProductScreen;
import me.renvozo.adapters.OneTimeBusinessAdapter;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.models.BusinessInformation;
import me.renvozo.models.OneTimeServiceBusiness;
import me.renvozo.models.OneTimeServiceBusinessCategory;
import me.renvozo.models.OneTimeServiceBusinessCategoryItem;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the ListView's click listener; the list positions it receives index straight into
 * mBusinessLst.
 */
public class OneTimeServiceFavouriteFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ArrayList<OneTimeServiceBusiness> mBusinessLst;
    private ArrayList<String> mFavouriteLst;
    private ListView mListView;
    private OneTimeBusinessAdapter mBusinessAdapter;
    private TextView mTvEmptyView;
    /**
     * Set for each row while loading favourites and again on every tap; FetchCategories sends it
     * and passes it on to the next screen.
     */
    private String mCategoryId;
    /**
     * Chooses which screen opens after a successful fetch; reset on each successful parse, so a
     * stale value is never read on the success path.
     */
    private Boolean hasSubcategories = true;
    /**
     * Parallel to mAllSubCategoryLst: element k holds the product list for subcategory k.
     */
    private ArrayList<Object> mAllProductItemObj;
    private ArrayList<OneTimeServiceBusinessCategory> mSubCategoryLst;
    private ArrayList<OneTimeServiceBusinessCategory> mAllSubCategoryLst;
    private BusinessInformation mBusinessInformation;
    private View fragmentView;
    private BroadCstRcv mBroadCstRcv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_favourites_onetime_services, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mBroadCstRcv != null) // the view is made again: the receiver of the last one goes
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadCstRcv);
        mBroadCstRcv = new BroadCstRcv();
        IntentFilter filter = new IntentFilter(StaticUtils.FAVOURITE_UPDATED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadCstRcv, filter);
        mListView = (ListView) fragmentView.findViewById(R.id.xListView);
        mTvEmptyView = (TextView) fragmentView.findViewById(R.id.xTvEmptyView);
        mListView.setOnItemClickListener(this);
        // Needs mListView and mTvEmptyView found just above, since the loader attaches the adapter
        // and empty view to them.
        getFavouritesFromDbAndSetAdapter();
    }

    /**
     * Rebuilds both lists and a new adapter from scratch, so calling it again from the receiver
     * fully replaces the shown rows.
     */
    private void getFavouritesFromDbAndSetAdapter() {
        mFavouriteLst = new ArrayList<String>();
        mBusinessLst = new ArrayList<OneTimeServiceBusiness>();
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
        // Service type "O" picks the one-time-service favourites.
        Cursor mCur = mDb.getFavouriteBusinessIdLstBasedOnServiceType("O");
        // The getCount check keeps moveToFirst and the do-while off an empty cursor; with no
        // favourites the lists stay empty and the empty view is shown.
        if (mCur.getCount() > 0) {
            mCur.moveToFirst();
            do {
                mCategoryId = mCur.getString(mCur.getColumnIndex("one_time_category_id"));
                mFavouriteLst.add(mCur.getString(mCur.getColumnIndex("_id")));
                mBusinessLst.add(new OneTimeServiceBusiness(mCategoryId,
                        mCur.getString(mCur.getColumnIndex("_id")),
                        mCur.getString(mCur.getColumnIndex("_business_name")),
                        mCur.getString(mCur.getColumnIndex("_image_url")),
                        mCur.getString(mCur.getColumnIndex("_average_rating")),
                        mCur.getDouble(mCur.getColumnIndex("_latitude")),
                        mCur.getDouble(mCur.getColumnIndex("_longitude")),
                        distanceInKm(mPref.mGetCurrentLatitude(),
                                mPref.mGetCurrentLongitude(),
                                mCur.getDouble(mCur.getColumnIndex("_latitude")),
                                mCur.getDouble(mCur.getColumnIndex("_longitude"))),
                        mCur.getString(mCur.getColumnIndex("_average_delivery_time"))));
            } while (mCur.moveToNext());
        }
        // Cursor and database are closed before the adapter is built; the lists already hold
        // copies of the row values.
        mCur.close();
        mDb.close();
        // Only mBusinessLst is sorted; mFavouriteLst stays in cursor order.
        Collections.sort(mBusinessLst, new AscendingByNameComparator());
        mBusinessAdapter = new OneTimeBusinessAdapter(getActivity(), mFavouriteLst, mBusinessLst);
        mListView.setAdapter(mBusinessAdapter);
        // The ListView shows mTvEmptyView in place of rows whenever the adapter has zero items.
        mListView.setEmptyView(mTvEmptyView);
    }

    private class AscendingByNameComparator implements Comparator<OneTimeServiceBusiness> {

        @Override
        public int compare(OneTimeServiceBusiness b1, OneTimeServiceBusiness b2) {
            // String.valueOf turns a null name into the text null, so compareToIgnoreCase never
            // runs on null; "apple" sorts before "Banana" because case is ignored.
            return (String.valueOf(b1.getBusinessName())).compareToIgnoreCase(String.valueOf(b2.getBusinessName()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mNetworkStatus.isNetworkAvailable()) {
            mCategoryId = mBusinessLst.get(position).getCategoryIds(); // the tapped store's, not the last row's
            if (mNetworkStatus.isNetworkAvailable())
                new FetchCategories(mBusinessLst.get(position).getBusinessId(),
                        distanceToString(mBusinessLst.get(position).getDistance())).execute();
            else
                mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
        } else
            mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
    }

    /**
     * Returns one of the fragment's result markers (mSuccess, mUnSuccess or mError) from
     * doInBackground, and onPostExecute chooses the dialog or screen by comparing against them.
     */
    class FetchCategories extends AsyncTask<String, Void, String> {
        String mBusinessId, mRespMsg = "", mBusinessDistance;

        public FetchCategories(String businessId, String businessDistance) {
            this.mBusinessId = businessId;
            this.mBusinessDistance = businessDistance;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog stays up until onPostExecute dismisses it, whatever the result.
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            String mSuccess;
            try {
                System.out.println("BUSINESS_ID" + mBusinessId);
                System.out.println("CATEGORY_ID" + mCategoryId);
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("businessId", mBusinessId);
                mJsonObj.put("categoryId", mCategoryId);
                ContentValues mCv = new ContentValues();
                // The request body is the string form of these ContentValues, the key json with
                // the JSON object as its value.
                mCv.put("json", mJsonObj.toString());
                System.out.println("FetchSubCategories request " + StaticUtils.NO_SUBCATEGORY_AT_ALL + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.NO_SUBCATEGORY_AT_ALL, mCv.toString());
                System.out.println("FetchSubCategories response " + response);
                JSONObject mResponseObj = new JSONObject(response);
                // The message is read before errorFlg is checked, so a server refusal can show it
                // in the alert.
                mRespMsg = mResponseObj.getString("msg");
                // Only an errorFlg of "0" takes the parse path; any other value returns
                // mUnSuccess. A missing key or bad JSON throws and is caught below as mError.
                if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {
                    JSONArray mNoSubCategoriesAtAll = mResponseObj.getJSONArray("oneTimeProduct");
                    // The top-level oneTimeProduct array decides the flow: empty means the
                    // business is browsed by subcategory, non-empty means each element is a
                    // subcategory carrying its own products.
                    if (mNoSubCategoriesAtAll.length() == 0) {

                        hasSubcategories = true;

                        JSONArray mSubCategoryArray = mResponseObj.getJSONArray("subCategories");
                        mSubCategoryLst = new ArrayList<OneTimeServiceBusinessCategory>();
                        for (int i = 0; i < mSubCategoryArray.length(); i++) {
                            JSONObject mSubCategoryObj = mSubCategoryArray.getJSONObject(i);
                            OneTimeServiceBusinessCategory oneTimeServiceBusinessCategory = new OneTimeServiceBusinessCategory(mSubCategoryObj.getString("subCategoryId"), mSubCategoryObj.getString("subCategoryName"), mSubCategoryObj.getString("subCategoryImage"), "");
                            String mSubSubCategories = "";
                            if (mSubCategoryObj.has("subSubCategories")) {
                                JSONArray mSubCategoryArr = mSubCategoryObj.getJSONArray("subSubCategories");
                                for (int j = 0; j < mSubCategoryArr.length(); j++) {
                                    JSONObject subCategoriesObj = mSubCategoryArr.getJSONObject(j);
                                    // Joins sub-subcategory names with commas, e.g. Milk then Curd
                                    // gives "Milk, Curd"; with no subSubCategories key the value
                                    // stays "".
                                    if (mSubSubCategories.length() == 0)
                                        mSubSubCategories = subCategoriesObj.getString("subSubCategoryName");
                                    else
                                        mSubSubCategories = mSubSubCategories + ", " + subCategoriesObj.getString("subSubCategoryName");
                                }
                            }
                            oneTimeServiceBusinessCategory.setSubSubCategories(mSubSubCategories);
                            mSubCategoryLst.add(oneTimeServiceBusinessCategory);
                        }
                    } else {

                        hasSubcategories = false;

                        mAllProductItemObj = new ArrayList<Object>();
                        mAllSubCategoryLst = new ArrayList<OneTimeServiceBusinessCategory>();
                        for (int k = 0; k < mNoSubCategoriesAtAll.length(); k++) {
                            JSONObject mNoSubCategoriesAtAllItmObj = mNoSubCategoriesAtAll.getJSONObject(k);
                            mAllSubCategoryLst.add(new OneTimeServiceBusinessCategory(mNoSubCategoriesAtAllItmObj.getString("subCategoryId"),
                                    mNoSubCategoriesAtAllItmObj.getString("subCategoryName"),
                                    mNoSubCategoriesAtAllItmObj.getString("subCategoryImage"), ""));
                            JSONArray productsArr = mNoSubCategoriesAtAllItmObj.getJSONArray("oneTimeProduct");
                            ArrayList<OneTimeServiceBusinessCategoryItem> mProductItemLst = new ArrayList<OneTimeServiceBusinessCategoryItem>();
                            for (int i = 0; i < productsArr.length(); i++) {
                                JSONObject productsObj = productsArr.getJSONObject(i);
                                // A database is opened and closed for each product to read how
                                // many of that item, for this business, are already in the cart.
                                TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
                                Cursor mCur = mDb.checkItemExistsInCart(productsObj.getString("itemId"), mBusinessId);
                                if (mCur.getCount() > 0) {
                                    mCur.moveToFirst();
                                    // A found cart row supplies _order_quantity; otherwise the
                                    // quantity starts at 0. A price that is not a whole number
                                    // makes parseInt throw, which ends the task with mError.
                                    mProductItemLst.add(new OneTimeServiceBusinessCategoryItem(productsObj.getString("itemId"), productsObj.getString("ItemName"), productsObj.getString("image"), productsObj.getString("qty"), Integer.parseInt(productsObj.getString("price")), mCur.getInt(mCur.getColumnIndex("_order_quantity"))));
                                } else
                                    mProductItemLst.add(new OneTimeServiceBusinessCategoryItem(productsObj.getString("itemId"), productsObj.getString("ItemName"), productsObj.getString("image"), productsObj.getString("qty"), Integer.parseInt(productsObj.getString("price")), 0));
                                mCur.close();
                                mDb.close();
                            }
                            mAllProductItemObj.add(mProductItemLst);
                        }
                    }
                    // Business details are parsed on both branches and go to either next screen.
                    JSONObject mBusinessInfoObj = mResponseObj.getJSONObject("businessInfo");
                    mBusinessInformation = new BusinessInformation(mBusinessInfoObj.getString("businessId"), mBusinessInfoObj.getString("businessName"), mBusinessInfoObj.getString("image"), mBusinessInfoObj.getString("address"), mBusinessInfoObj.getString("contactNumber"), mBusinessInfoObj.getString("area"), mBusinessInfoObj.getString("businessOpen"), mBusinessInfoObj.getString("businessClose"), mBusinessInfoObj.getDouble("latitude"), mBusinessInfoObj.getDouble("longitude"), mBusinessInfoObj.getString("avgDeliveryTime"), mBusinessInfoObj.getString("averageRating"), mBusinessInfoObj.getString("totalReview"), "");
                    // The local mSuccess shadows the fragment field, so the outer instance is
                    // named explicitly to return the fragment's success marker.
                    mSuccess = OneTimeServiceFavouriteFragment.this.mSuccess;
                } else
                    mSuccess = mUnSuccess;
            } catch (Exception e) {
                e.printStackTrace();
                mSuccess = mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            // The task has no mSuccess field of its own, so here mSuccess is the fragment's marker
            // compared against the returned result.
            if (result.equalsIgnoreCase(mSuccess)) {

                if (hasSubcategories) {

                    // The network is checked again because it can drop while the request runs.
                    if (mNetworkStatus.isNetworkAvailable()) {
                        Intent intent = new Intent(getActivity(), OneTimeServiceBusinessCategoryScreen.class);
                        Bundle b = new Bundle();
                        b.putString("businessId", mBusinessId);
                        b.putString("businessDistance", mBusinessDistance);
                        b.putString("categoryId", mCategoryId);
                        b.putSerializable("businessInformation", mBusinessInformation);
                        // The category screen gets the parsed subcategories, each carrying its
                        // joined sub-subcategory names.
                        b.putSerializable("subcategoryLst", mSubCategoryLst);
                        intent.putExtras(b);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else
                        mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");

                } else {

                    if (mNetworkStatus.isNetworkAvailable()) {
                        Intent intent = new Intent(getActivity(), OneTimeServiceBusinessProductScreen.class);
                        Bundle b = new Bundle();
                        b.putString("businessId", mBusinessId);
                        b.putString("businessDistance", mBusinessDistance);
                        // The product screen receives all subcategories and their product lists
                        // together, with an empty subCategoryId.
                        b.putString("subCategoryId", "");
                        b.putString("categoryId", mCategoryId);
                        b.putSerializable("businessInformation", mBusinessInformation);
                        b.putSerializable("subcategoryLst", mAllSubCategoryLst);
                        // The list of product lists goes in as one Serializable, indexed the same
                        // way as subcategoryLst.
                        b.putSerializable("productLst", mAllProductItemObj);
                        intent.putExtras(b);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else
                        mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");

                }
            } else if (result.equalsIgnoreCase(mUnSuccess))
                mShowMessageAlertDialog(getActivity(), "", mRespMsg, true, "");
            else
                mShowMessageAlertDialog(getActivity(), "", StaticUtils.ERROR_OCCURED, true, "");
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering happens before super.onDestroy; any exception is printed rather than
        // thrown, so destruction always continues.
        if (mBroadCstRcv != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadCstRcv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Registered in onActivityCreated for FAVOURITE_UPDATED; on that action it reloads favourites
     * from the database so changes made elsewhere show up here.
     */
    public class BroadCstRcv extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to this action; the case-insensitive check
            // repeats that guard before reloading.
            if (intent.getAction().equalsIgnoreCase(StaticUtils.FAVOURITE_UPDATED)) {
                Log.e("", "onetime service fav fragment onReceive");
                getFavouritesFromDbAndSetAdapter();
            }
        }
    }

}
