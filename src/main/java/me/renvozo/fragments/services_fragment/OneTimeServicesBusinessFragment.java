/*
 * Shows the businesses of one category tab as a list, then loads and opens the chosen business's
 * catalogue. onActivityCreated reads the fragment arguments and the user's saved favourite IDs,
 * puts favourites first (by name) and the rest after (by rating, then distance), and hands that
 * list to the adapter. A tap starts FetchCategories, which posts the business and category IDs,
 * parses the reply into shared fields, and in onPostExecute opens either a sub-category screen or
 * a product screen with those fields as extras. Scroll events go, with this tab's position, to the
 * inherited mScrollTabHolder.
 */
package me.renvozo.fragments.services_fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.renvozo.R;
import me.renvozo.activities.OneTimeServiceBusinessCategoryScreen;
import me.renvozo.activities.OneTimeServiceBusinessProductScreen;
import me.renvozo.adapters.OneTimeBusinessAdapter;
import me.renvozo.models.BusinessInformation;
import me.renvozo.models.OneTimeServiceBusiness;
import me.renvozo.models.OneTimeServiceBusinessCategory;
import me.renvozo.models.OneTimeServiceBusinessCategoryItem;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneTimeServicesBusinessFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener{

    private View mView;
    private ListView mLvBusiness;
    /**
     * Tab index from the arguments; onScroll passes it along so the holder knows which tab
     * scrolled.
     */
    private int mPosition;
    private OneTimeBusinessAdapter mBusinessAdapter;
    /**
     * Display order: favourites first, then the rest. The adapter gets this same instance, so a
     * tapped list position indexes straight into it.
     */
    private ArrayList<OneTimeServiceBusiness> mBusinessLst;
    /**
     * Business IDs of saved favourites, filled only when logged in; the adapter gets the same
     * list, so it stays empty for logged-out users.
     */
    private ArrayList<String> mFavouriteLst;
    private String mCategoryId;
    private ArrayList<OneTimeServiceBusinessCategory> mSubCategoryLst;
    private BusinessInformation mBusinessInformation;
    /**
     * Written by FetchCategories on every run and read in its onPostExecute to choose which screen
     * to open; the initial true matters only before the first fetch.
     */
    private Boolean hasSubcategories = true;
    /**
     * One entry per item of mAllSubCategoryLst: entry k is the list of products under sub-category
     * k.
     */
    private ArrayList<Object> mAllProductItemObj;
    private ArrayList<OneTimeServiceBusinessCategory> mAllSubCategoryLst;

    /**
     * The three argument keys written here are the ones onActivityCreated reads back, so renaming
     * one means changing both places.
     */
    public static Fragment newInstance(int position, ArrayList<OneTimeServiceBusiness> businessLst, String categoryId){
        OneTimeServicesBusinessFragment f = new OneTimeServicesBusinessFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putSerializable("businessLst", businessLst);
        b.putString("categoryId", categoryId);
        f.setArguments(b);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because onActivityCreated looks up the ListView through it.
        mView = inflater.inflate(R.layout.fragment_daily_services_business, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLvBusiness = (ListView)mView.findViewById(R.id.xLvBusiness);
        mLvBusiness.setOnScrollListener(this);
        mLvBusiness.setOnItemClickListener(this);

        mPosition = getArguments().getInt("position");

        mCategoryId = getArguments().getString("categoryId");
        // Copies the argument list into a new ArrayList, so the sorting below does not reorder the
        // argument list itself.
        ArrayList<OneTimeServiceBusiness> allBusinessLst = new ArrayList<OneTimeServiceBusiness>((ArrayList<OneTimeServiceBusiness>)getArguments().getSerializable("businessLst"));

        Collections.sort(allBusinessLst, new RatingDistanceComparator());

        mFavouriteLst = new ArrayList<String>();
        // Favourites are loaded before the split below, because the split checks each business ID
        // against mFavouriteLst.
        if (mPref.mGetLoginStatus()) {
            getFavouritesFromDb();
        }


        ArrayList<OneTimeServiceBusiness> favBusinesses = new ArrayList<OneTimeServiceBusiness>();
        ArrayList<OneTimeServiceBusiness> otherBusinesses = new ArrayList<OneTimeServiceBusiness>();

        // Splits the businesses into two groups by whether their ID is a saved favourite, keeping
        // every business exactly once.
        for(int i = 0; i < allBusinessLst.size(); i++){
            if(mFavouriteLst.contains(allBusinessLst.get(i).getBusinessId())){
                favBusinesses.add(allBusinessLst.get(i));
            }
            else{
                otherBusinesses.add(allBusinessLst.get(i));
            }
        }

        // Favourites are ordered alphabetically, the others by rating then distance, and the
        // favourites are added first. For example, a favourite rated 2 still comes before a
        // non-favourite rated 5.
        Collections.sort(favBusinesses, new FavouriteComparator());
        Collections.sort(otherBusinesses, new RatingDistanceComparator());

        mBusinessLst = new ArrayList<OneTimeServiceBusiness>();
        mBusinessLst.addAll(favBusinesses);
        mBusinessLst.addAll(otherBusinesses);


        // The adapter is built only after both lists are final, because it receives the same
        // mFavouriteLst and mBusinessLst instances.
        mBusinessAdapter = new OneTimeBusinessAdapter(getActivity(), mFavouriteLst, mBusinessLst);
        mLvBusiness.setAdapter(mBusinessAdapter);

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Checks the network before starting the request. Otherwise it shows the no-internet alert
        // and starts no task.
        if(mNetworkStatus.isNetworkAvailable()){
            // Name, ID and formatted distance are copied into the task now, so the task does not
            // depend on the list after the tap.
            new FetchCategories(mBusinessLst.get(position).getBusinessName(), mBusinessLst.get(position).getBusinessId(), distanceToString(mBusinessLst.get(position).getDistance())).execute();
        }
        else{
            mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
        }
    }



    private void getFavouritesFromDb(){
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
        // Reads the rows for service type "O" and takes each one's "_id" column as a favourite
        // business ID.
        Cursor mCur = mDb.getFavouriteBusinessIdLstBasedOnServiceType("O");
        // Checks the row count first: on an empty cursor the do-while would read a row that does
        // not exist.
        if(mCur.getCount() > 0){
            mCur.moveToFirst();
            do{
                mFavouriteLst.add(mCur.getString(mCur.getColumnIndex("_id")));
            }while (mCur.moveToNext());
        }
        // Closes the cursor and the database here, since both are opened inside this method.
        mCur.close();
        mDb.close();
        Log.e("", "mFavouriteLst fragment " + mFavouriteLst);
    }


    @Override
    public void adjustScroll(int scrollHeight) {
        // A height of 0 leaves the list alone once it is already scrolled past its first row. Any
        // other height puts row 1 that many pixels below the top, so that tabs keep their scroll
        // offsets in step.
        if (scrollHeight == 0 && mLvBusiness.getFirstVisiblePosition() >= 1) {
            return;
        }

        mLvBusiness.setSelectionFromTop(1, scrollHeight);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Forwards scrolling only when a holder is set. The added mPosition tells the holder which
        // tab scrolled.
        if (mScrollTabHolder != null)
            mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Runs the catalogue request off the main thread. doInBackground returns one of the inherited
     * status strings (mSuccess, mUnSuccess or mError), and onPostExecute uses that string to
     * choose a screen or an alert.
     */
    public class FetchCategories extends AsyncTask<String, Void, String>{

        String mBusinessName;
        String mBusinessId;
        String mBusinessDistance;
        /**
         * Server message saved for the failure alert; it stays empty when the request throws
         * before the reply is parsed.
         */
        String mRespMsg = "";

        public FetchCategories(String businessName, String businessId, String businessDistance){
            mBusinessName = businessName;
            mBusinessId = businessId;
            mBusinessDistance = businessDistance;
        }
        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            String mSuccess;
            try {
                System.out.println("BUSINESS_ID" + mBusinessId);
                System.out.println("CATEGORY_ID" + mCategoryId);


                // The request body is a JSON object with businessId and categoryId. It is put
                // under the key "json" in a ContentValues, and the ContentValues' string form is
                // what gets posted.
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("businessId", mBusinessId);
                mJsonObj.put("categoryId", mCategoryId);

                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());
                System.out.println("FetchSubCategories request " + StaticUtils.NO_SUBCATEGORY_AT_ALL + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.NO_SUBCATEGORY_AT_ALL, mCv.toString());
                System.out.println("FetchSubCategories response " + response);
                JSONObject mResponseObj = new JSONObject(response);
                // Reads msg before checking errorFlg, so the message is available for the alert
                // when errorFlg is not "0".
                mRespMsg = mResponseObj.getString("msg");
                if(mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {

                    JSONArray mNoSubCategoriesAtAll = mResponseObj.getJSONArray("oneTimeProduct");
                    // An empty top-level oneTimeProduct array means the business has
                    // sub-categories, which are then read from subCategories. A non-empty one is
                    // read as sub-categories that each carry their own products.
                    if(mNoSubCategoriesAtAll.length() == 0){
                        hasSubcategories = true;
                        JSONArray mSubCategoryArray = mResponseObj.getJSONArray("subCategories");
                        mSubCategoryLst = new ArrayList<OneTimeServiceBusinessCategory>();
                        for (int i = 0; i < mSubCategoryArray.length(); i++) {
                            JSONObject mSubCategoryObj = mSubCategoryArray.getJSONObject(i);

                            OneTimeServiceBusinessCategory oneTimeServiceBusinessCategory = new OneTimeServiceBusinessCategory
                                    (mSubCategoryObj.getString("subCategoryId"), mSubCategoryObj.getString("subCategoryName"), mSubCategoryObj.getString("subCategoryImage"), "");


                            // Joins the names of all sub-sub-categories with ", ". For example,
                            // names A, then B, then C give "A", then "A, B", then "A, B, C". The
                            // result stays empty when the key is absent.
                            String mSubSubCategories = "";
                            if (mSubCategoryObj.has("subSubCategories")) {
                                JSONArray mSubCategoryArr = mSubCategoryObj.getJSONArray("subSubCategories");
                                for (int j = 0; j < mSubCategoryArr.length(); j++) {
                                    JSONObject subCategoriesObj = mSubCategoryArr.getJSONObject(j);
                                    if (mSubSubCategories.length() == 0) {
                                        mSubSubCategories = subCategoriesObj.getString("subSubCategoryName");
                                    } else {
                                        mSubSubCategories = mSubSubCategories + ", " + subCategoriesObj.getString("subSubCategoryName");
                                    }
                                }
                            }

                            oneTimeServiceBusinessCategory.setSubSubCategories(mSubSubCategories);
                            mSubCategoryLst.add(oneTimeServiceBusinessCategory);


                        }
                    }
                    else{
                        hasSubcategories = false;
                        mAllProductItemObj = new ArrayList<Object>();
                        mAllSubCategoryLst = new ArrayList<OneTimeServiceBusinessCategory>();
                        // Each entry k adds one sub-category and one product list at the same
                        // index, which keeps the two lists parallel.
                        for(int k = 0; k < mNoSubCategoriesAtAll.length(); k++){
                            JSONObject mNoSubCategoriesAtAllItmObj  = mNoSubCategoriesAtAll.getJSONObject(k);

                            mAllSubCategoryLst.add(new OneTimeServiceBusinessCategory(mNoSubCategoriesAtAllItmObj.getString("subCategoryId"), mNoSubCategoriesAtAllItmObj.getString("subCategoryName"), mNoSubCategoriesAtAllItmObj.getString("subCategoryImage"), ""));

                            JSONArray productsArr = mNoSubCategoriesAtAllItmObj.getJSONArray("oneTimeProduct");

                            ArrayList<OneTimeServiceBusinessCategoryItem> mProductItemLst = new ArrayList<OneTimeServiceBusinessCategoryItem>();

                            for(int i = 0; i < productsArr.length(); i++){
                                JSONObject productsObj = productsArr.getJSONObject(i);

                                TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
                                // Looks up this item and business in the local cart, so the
                                // product screen can open with the quantity already ordered.
                                Cursor mCur1 = mDb.checkItemExistsInCart(productsObj.getString("itemId"), mBusinessId);


                                if(mCur1.getCount() > 0){
                                    mCur1.moveToFirst();
                                    // The price string goes through Integer.parseInt, so a
                                    // non-integer price throws. The catch below then turns the
                                    // whole fetch into mError.
                                    mProductItemLst.add(new OneTimeServiceBusinessCategoryItem(productsObj.getString("itemId"), productsObj.getString("ItemName"), productsObj.getString("image"), productsObj.getString("qty"), Integer.parseInt(productsObj.getString("price")), mCur1.getInt(mCur1.getColumnIndex("_order_quantity"))));
                                }
                                else{
                                    // An item that is not in the cart starts with an ordered
                                    // quantity of 0.
                                    mProductItemLst.add(new OneTimeServiceBusinessCategoryItem(productsObj.getString("itemId"), productsObj.getString("ItemName"), productsObj.getString("image"), productsObj.getString("qty"), Integer.parseInt(productsObj.getString("price")), 0));

                                }
                                mCur1.close();
                                mDb.close();
                            }

                            mAllProductItemObj.add(mProductItemLst);
                        }

                    }
                    // businessInfo is read on both paths, so if it is missing, a reply with
                    // errorFlg "0" still ends as mError.
                    JSONObject mBusinessInfoObj = mResponseObj.getJSONObject("businessInfo");
                    mBusinessInformation = new BusinessInformation(mBusinessInfoObj.getString("businessId"), mBusinessInfoObj.getString("businessName"), mBusinessInfoObj.getString("image"),
                            mBusinessInfoObj.getString("address"), mBusinessInfoObj.getString("contactNumber"), mBusinessInfoObj.getString("area"), mBusinessInfoObj.getString("businessOpen"), mBusinessInfoObj.getString("businessClose"),
                            mBusinessInfoObj.getDouble("latitude"), mBusinessInfoObj.getDouble("longitude"), mBusinessInfoObj.getString("avgDeliveryTime"), mBusinessInfoObj.getString("averageRating"), mBusinessInfoObj.getString("totalReview"), "");

                    // The local mSuccess hides the outer field, so the qualified name is needed to
                    // return the outer success string.
                    mSuccess = OneTimeServicesBusinessFragment.this.mSuccess;
                }

                else{
                    mSuccess = mUnSuccess;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mSuccess = mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            // AsyncTask runs onPostExecute only after doInBackground has finished, so the fields
            // written there can be read here without a race. Here mSuccess is the outer field
            // again, as no local shadows it.
            if (result.equalsIgnoreCase(mSuccess)) {
                if(hasSubcategories){
                    // The network is checked again before the next screen opens, because it may
                    // have dropped while the request ran.
                    if(mNetworkStatus.isNetworkAvailable()){
                        Intent intent = new Intent(getActivity(), OneTimeServiceBusinessCategoryScreen.class);
                        Bundle b = new Bundle();
                        b.putString("businessId", mBusinessId);
                        b.putString("businessDistance", mBusinessDistance);
                        b.putString("categoryId", mCategoryId);
                        b.putSerializable("businessInformation", mBusinessInformation);
                        b.putSerializable("subcategoryLst", mSubCategoryLst);
                        intent.putExtras(b);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    }
                    else{
                        mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
                    }
                }
                else{
                    if(mNetworkStatus.isNetworkAvailable()){
                        Intent intent = new Intent(getActivity(), OneTimeServiceBusinessProductScreen.class);
                        Bundle b = new Bundle();
                        b.putString("businessId", mBusinessId);
                        b.putString("businessDistance", mBusinessDistance);
                        // The sub-category ID is left empty because no single sub-category was
                        // chosen; the screen gets every sub-category and its product lists.
                        b.putString("subCategoryId", "");
                        b.putString("categoryId", mCategoryId);
                        b.putSerializable("businessInformation", mBusinessInformation);
                        b.putSerializable("subcategoryLst", mAllSubCategoryLst);
                        b.putSerializable("productLst", mAllProductItemObj);
                        intent.putExtras(b);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    else{
                        mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
                    }

                }
            } else if (result.equalsIgnoreCase(mUnSuccess)) {
                // errorFlg was not "0": the alert shows the msg the server sent.
                mShowMessageAlertDialog(getActivity(), "", mRespMsg, true, "");
            } else {
                mShowMessageAlertDialog(getActivity(), "", StaticUtils.ERROR_OCCURED, true, "");
            }
        }

    }

    /**
     * Compares business names without regard to case. String.valueOf turns a null name into "null"
     * rather than throwing.
     */
    private class FavouriteComparator implements Comparator<OneTimeServiceBusiness> {
        @Override
        public int compare(OneTimeServiceBusiness b1, OneTimeServiceBusiness b2) {
            return String.valueOf(b1.getBusinessName()).compareToIgnoreCase(String.valueOf(b2.getBusinessName()));
        }
    }

    private class RatingDistanceComparator implements Comparator<OneTimeServiceBusiness> {
        @Override
        public int compare(OneTimeServiceBusiness b1, OneTimeServiceBusiness b2) {
            // Compares b2 with b1 so that higher ratings sort first. On a tie, distance sorts
            // ascending, so a business 1.2 away comes before one 3.5 away.
            int ratingResult = b2.getRating().compareTo(b1.getRating());
            if(ratingResult == 0){
                ratingResult = Double.valueOf(b1.getDistance()).compareTo(Double.valueOf(b2.getDistance()));
            }
            return ratingResult;
        }
    }

}
