/*
 * Shows the user's active subscriptions, grouped by business, using data from a wallet web
 * service. onActivityCreated finds the views, registers a local broadcast receiver for
 * StaticUtils.SERVICES_FETCHED and starts MyWalletWebService. That task reads the wallet id from
 * the local database, posts it, stores the returned amount and fills two parallel lists (business
 * names, and per-business item lists) that SubscriptionsAdapter shows as pinned sections. The
 * "subscribe now" tap starts FetchServicesNearToUser; its broadcast is turned into a launch of
 * DailyServiceBusinessScreen. The receiver is unregistered when the view is built again and in
 * onDestroy.
 */
package me.renvozo.fragments.menu_fragments;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.activities.DailyServiceBusinessScreen;
import me.renvozo.backgroundtasks.FetchServicesNearToUser;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.helperclasses.PinnedHeaderListView;
import me.renvozo.helperclasses.SectionedBaseAdapter;
import me.renvozo.models.DailyServiceCategory;
import me.renvozo.models.OneTimeServiceCategory;
import me.renvozo.models.SubscribedItem;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWalletFragment extends BaseFragment implements View.OnClickListener {

    private PinnedHeaderListView mPHLvSubscriptions;
    private CardView mTvCardViewError, cardSubscriptionsEmpty;
    private TextView mTvErrorMsg, mTvRetry, txtSubscribeNow;
    private BrdCstRcvServicesFetched mBrdCstRcvServicesFetched;
    private ArrayList<DailyServiceCategory> mDailyCategoryLst;
    private ArrayList<OneTimeServiceCategory> mOneTimeCategoryLst;
    /**
     * mSubscribedItemsObj holds one ArrayList<SubscribedItem> per business, stored as Object; the
     * list is typed Object so it can sit beside the other Object lists.
     */
    private ArrayList<Object> mOneTimeBusinessObj, mSubscribedItemsObj, mDailyBusinessObj;
    /**
     * Parallel to mSubscribedItemsObj: index i of both lists belongs to the same business, and the
     * adapter depends on that pairing.
     */
    private ArrayList<String> mSubscribedBusinessNameLst;
    private View fragmentView;
    private SubscriptionsAdapter mSubscriptionsAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept because every view lookup happens later, in onActivityCreated.
        fragmentView = inflater.inflate(R.layout.fragment_menu_my_wallet, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPHLvSubscriptions = (PinnedHeaderListView) fragmentView.findViewById(R.id.xPHLvSubscriptions);
        mTvCardViewError = (CardView) fragmentView.findViewById(R.id.card_xTvLinLayError);
        cardSubscriptionsEmpty = (CardView) fragmentView.findViewById(R.id.card_rl_view_subscriptions_empty);
        mTvErrorMsg = (TextView) fragmentView.findViewById(R.id.xTvErrorMsg);
        mTvRetry = (TextView) fragmentView.findViewById(R.id.xTvRetry);
        txtSubscribeNow = (TextView) fragmentView.findViewById(R.id.txt_view_subscriptions_subscribe_now);
        if (mBrdCstRcvServicesFetched != null) // the view is made again: the receiver of the last one goes
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBrdCstRcvServicesFetched);
        // A fresh receiver is registered before any fetch can start, so the result of a "subscribe
        // now" tap is not missed.
        mBrdCstRcvServicesFetched = new BrdCstRcvServicesFetched();
        IntentFilter intentFilter = new IntentFilter(StaticUtils.SERVICES_FETCHED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBrdCstRcvServicesFetched, intentFilter);
        // These lists start empty and are replaced, not appended to, when the services broadcast
        // arrives.
        mOneTimeCategoryLst = new ArrayList<>();
        mDailyCategoryLst = new ArrayList<>();
        mOneTimeBusinessObj = new ArrayList<>();
        mDailyBusinessObj = new ArrayList<>();
        Typeface mRegTf = StaticUtils.GET_LST_VW_TF(getActivity());
        mTvErrorMsg.setTypeface(mRegTf);
        mTvRetry.setTypeface(mRegTf);
        mTvRetry.setOnClickListener(this);
        txtSubscribeNow.setOnClickListener(this);
        // The wallet is fetched again every time the activity is created, so returning to this
        // screen always shows current data.
        callMyWalletWebService();

    }

    private void callMyWalletWebService() {

        // Offline, no request is made: the error card is shown with the retry button, which calls
        // this method again.
        if (mNetworkStatus.isNetworkAvailable()) {

            // The list and the error card are both hidden while the task runs; onPostExecute
            // decides which one becomes visible.
            mPHLvSubscriptions.setVisibility(View.GONE);
            mTvCardViewError.setVisibility(View.GONE);
            new MyWalletWebService().execute();

        } else {

            mPHLvSubscriptions.setVisibility(View.GONE);
            mTvCardViewError.setVisibility(View.VISIBLE);
            mTvErrorMsg.setText(StaticUtils.NO_INTERNET_MESSAGE);

        }

    }

    @Override
    public void onClick(View v) {

        // Clicks are matched by view identity against the fields stored in onActivityCreated.
        if (v == mTvRetry) {

            callMyWalletWebService();

        } else if (v == txtSubscribeNow) {

            // This progress dialog is dismissed in BrdCstRcvServicesFetched.onReceive, whether the
            // fetch succeeds or not.
            mShowProgressDialog();
            new FetchServicesNearToUser(getActivity()).execute();

        }

    }

    /**
     * The background result is one of the fragment's status strings (mSuccess, mUnSuccess or
     * mError), which onPostExecute compares to choose what to show.
     */
    class MyWalletWebService extends AsyncTask<String, Void, String> {

        /**
         * Written on the background thread and read in onPostExecute; both stay empty if the
         * response never parses.
         */
        String mWalletAmount = "", mResMsg = "";

        @Override
        protected void onPreExecute() {

            mShowProgressDialog();

        }

        @Override
        protected String doInBackground(String... strings) {

            // New lists on every run, so a retry does not add to the results of an earlier run;
            // the adapter is given these new lists in onPostExecute.
            mSubscribedBusinessNameLst = new ArrayList<>();
            mSubscribedItemsObj = new ArrayList<>();
            TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
            String mSuccess;

            try {

                String mWalletId = "";
                Cursor mCur = mDb.getAllDataFromTable(mDb.mUserWalletTable);
                // With an empty wallet table the request still goes out, with an empty wallet id.
                if (mCur.getCount() > 0) {

                    mCur.moveToFirst();
                    // Only the first row's _id is used as the wallet id.
                    mWalletId = mCur.getString(mCur.getColumnIndex("_id"));

                }

                mCur.close();
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("walletid", mWalletId);
                ContentValues mCv = new ContentValues();
                // ContentValues.toString renders the single pair as json=<object text>, for
                // example json={"walletid":"7"}, and that string is the body sent to the
                // connection.
                mCv.put("json", mJsonObj.toString());

                System.out.println("MY_WALLET_URL request " + StaticUtils.MY_WALLET_URL + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.MY_WALLET_URL, mCv.toString());
                System.out.println("MY_WALLET_URL response " + response);

                // A response that is not JSON, or that lacks msg, errorFlg or any later key,
                // throws into the catch below and ends as mError.
                JSONObject mResponseObj = new JSONObject(response);
                mResMsg = mResponseObj.getString("msg");

                // errorFlg "0" is success; any other value gives mUnSuccess, and the server's msg
                // is shown in the error card.
                if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {

                    mWalletAmount = mResponseObj.getString("amount");
                    // The amount is saved locally before the subscriptions are parsed, so it stays
                    // stored even if parsing later fails.
                    mDb.updateWalletAmount(mWalletAmount);
                    mDb.close();

                    JSONArray mSubBusinessArray = mResponseObj.getJSONArray("subscriptionDetail");

                    // Each element is one business, and its service array becomes one section. For
                    // example, businesses A with 3 services and B with 1 give names [A, B] and
                    // items [[3 items], [1 item]]: two sections with 3 and 1 rows.
                    for (int i = 0; i < mSubBusinessArray.length(); i++) {

                        JSONObject mBusinessObj = mSubBusinessArray.getJSONObject(i);
                        ArrayList<SubscribedItem> mServiceLst = new ArrayList<>();
                        JSONArray mServiceArray = mBusinessObj.getJSONArray("service");

                        for (int j = 0; j < mServiceArray.length(); j++) {

                            JSONObject mServiceObj = mServiceArray.getJSONObject(j);

                            // Positional constructor: only business id, service id, image, name,
                            // remaining quantity and start date come from the response; the other
                            // slots get empty strings.
                            mServiceLst.add(new SubscribedItem(mBusinessObj.getString("businessId"),
                                    mServiceObj.getString("serviceId"), mServiceObj.getString("serviceImage"),
                                    mServiceObj.getString("serviceName"), "", "", mServiceObj.getString("remainingQty"),
                                    "", "", "", "", "", mServiceObj.getString("subscriptionStartDate")));

                        }

                        // The name and its item list are added together so the two lists keep the
                        // same length and order.
                        mSubscribedBusinessNameLst.add(mBusinessObj.getString("businessName"));
                        mSubscribedItemsObj.add(mServiceLst);

                    }

                    // The local mSuccess hides the fragment's field of the same name, so the
                    // qualified name is needed to reach the field's value.
                    mSuccess = MyWalletFragment.this.mSuccess;

                } else {

                    mDb.close();
                    mSuccess = mUnSuccess;

                }


            } catch (Exception e) {

                e.printStackTrace();
                mDb.close();
                // Any failure, whether network, JSON or database, is reported as mError and shown
                // as the generic error message.
                mSuccess = mError;

            }

            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {

            mDismissProgressDialog();

            // Here mSuccess is the fragment's field, because the local variable of doInBackground
            // is not in scope.
            if (result.equalsIgnoreCase(mSuccess)) {

                mPHLvSubscriptions.setVisibility(View.VISIBLE);
                mTvCardViewError.setVisibility(View.GONE);
                System.out.println("SUBSCRIPTION_SIZE : " + mSubscribedItemsObj.size());
                // No subscriptions: the empty card is shown and no adapter is set.
                if (mSubscribedItemsObj.size() == 0) {
                    cardSubscriptionsEmpty.setVisibility(View.VISIBLE);
                } else {
                    cardSubscriptionsEmpty.setVisibility(View.GONE);
                    // A new adapter is built on each successful run, so a retry replaces the old
                    // rows.
                    mSubscriptionsAdapter = new SubscriptionsAdapter(getActivity(), mSubscribedBusinessNameLst, mSubscribedItemsObj);
                    mPHLvSubscriptions.setAdapter(mSubscriptionsAdapter);
                }
            } else if (result.equalsIgnoreCase(mUnSuccess)) {

                mPHLvSubscriptions.setVisibility(View.GONE);
                mTvCardViewError.setVisibility(View.VISIBLE);
                mTvErrorMsg.setText(mResMsg);

            } else {

                mPHLvSubscriptions.setVisibility(View.GONE);
                mTvCardViewError.setVisibility(View.VISIBLE);
                mTvErrorMsg.setText(StaticUtils.ERROR_OCCURED);

            }

        }

    }

    /**
     * Receives the result of FetchServicesNearToUser, sent through LocalBroadcastManager with the
     * SERVICES_FETCHED action.
     */
    private class BrdCstRcvServicesFetched extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("", "home fragment receive services fetched");
            // Closes the dialog opened in onClick before the result is checked, so it goes away on
            // failure too.
            mDismissProgressDialog();
            Bundle bundle = intent.getExtras();
            // Without extras nothing more happens, and the user stays on this screen.
            if (bundle != null) {
                // The result is compared case-insensitively with "Success"; any other value shows
                // the generic error alert.
                if (bundle.getString("result").equalsIgnoreCase("Success")) {
                    // Unchecked casts: the sender is expected to put these lists under exactly
                    // these keys.
                    mDailyCategoryLst = (ArrayList<DailyServiceCategory>) bundle.getSerializable("dsCategoryLst");
                    mDailyBusinessObj = (ArrayList<Object>) bundle.getSerializable("dsBusinessObj");
                    //redirecting to Daily Service Screen
                    Intent dailyServicesIntent = new Intent(getActivity(), DailyServiceBusinessScreen.class);
                    Bundle dailyServicesBundle = new Bundle();
                    dailyServicesBundle.putSerializable("categoryLst", mDailyCategoryLst);
                    dailyServicesBundle.putSerializable("businessObj", mDailyBusinessObj);
                    // false is passed for keyClickedEnterManually because this screen is reached
                    // from the wallet, not from manual entry.
                    dailyServicesBundle.putBoolean("keyClickedEnterManually", false);
                    dailyServicesIntent.putExtras(dailyServicesBundle);
                    startActivity(dailyServicesIntent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                } else {
                    mShowMessageAlertDialog(getActivity(), "", StaticUtils.ERROR_OCCURED, true, "");
                }
            }
        }

    }

    /**
     * Sections are businesses and rows are their subscribed services, read from the two parallel
     * lists passed in.
     */
    class SubscriptionsAdapter extends SectionedBaseAdapter {

        private ArrayList<Object> mASubscribedItemsObj;
        private ArrayList<String> mASubscribedBusinessNameLst;
        private Context mContext;
        private LayoutInflater inflater;
        private Typeface mRegTf;
        private HeaderViewHolder header;
        private RowViewHolder row;
        private DisplayImageOptions mOptions;

        public SubscriptionsAdapter(Context context, ArrayList<String> businessNamelst, ArrayList<Object> subscribedItemObj) {
            mContext = context;
            mASubscribedBusinessNameLst = businessNamelst;
            mASubscribedItemsObj = subscribedItemObj;
            mRegTf = StaticUtils.GET_LST_VW_TF(mContext);
            // Images are cached in memory and on disk, follow EXIF orientation and are drawn with
            // rounded corners whose radius comes from the business_logo_height dimension.
            mOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.business_logo_height)))
                    .build();

        }

        @Override
        public Object getItem(int section, int position) {
            return null;
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            // The section count comes from the names list, and getCountForSection indexes the
            // items list with the same section number.
            return mASubscribedBusinessNameLst.size();
        }

        @Override
        public int getCountForSection(int section) {

            // Each entry was stored as an Object in doInBackground and is cast back to its item
            // list here.
            ArrayList<SubscribedItem> mItemLst = (ArrayList<SubscribedItem>) mASubscribedItemsObj.get(section);
            return mItemLst.size();

        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {

            // View-holder pattern: the row is inflated and its children looked up once, then
            // cached in the view's tag for recycled rows.
            if (convertView == null) {
                inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.list_item_wallet_subscription, null);

                row = new RowViewHolder();
                row.mTvItemName = (TextView) convertView.findViewById(R.id.xTvItemName);
                row.mTvRemainingQuantity = (TextView) convertView.findViewById(R.id.xTvRemainingQuantity);
                row.mTvSubscribedDate = (TextView) convertView.findViewById(R.id.xTvSubscribedDate);
                row.mIvItemLogo = (ImageView) convertView.findViewById(R.id.xIvItemLogo);
                row.mProgressBar = (ProgressBar) convertView.findViewById(R.id.xProgressBar);
                row.mTvItemName.setTypeface(mRegTf);
                row.mTvRemainingQuantity.setTypeface(mRegTf);
                row.mTvSubscribedDate.setTypeface(mRegTf);
                convertView.setTag(row);

            } else {

                row = (RowViewHolder) convertView.getTag();

            }

            // Data is bound on every call, for new and recycled rows alike, so a recycled row
            // never keeps an earlier item's text.
            ArrayList<SubscribedItem> mItemLst = (ArrayList<SubscribedItem>) mASubscribedItemsObj.get(section);
            SubscribedItem mItem = mItemLst.get(position);

            row.mTvItemName.setText(mItem.getSubscriptionName());
            // For example, remaining quantity "4" shows as "Credits Left: 4".
            row.mTvRemainingQuantity.setText("Credits Left: " + mItem.getSubscriptionRemainingQty());
            row.mTvSubscribedDate.setText("Subscribed Date: " + mItem.getSubscribedDate());
            mDisplayImage(mItem.getSubscriptionImage(), row.mIvItemLogo, row.mProgressBar, mOptions);

            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

            // Same holder pattern as getItemView, for the business-name header.
            if (convertView == null) {

                inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.list_item_edit_subscriptions_header, null);

                header = new HeaderViewHolder();
                header.mTvBusinessName = (TextView) convertView.findViewById(R.id.xTvBusinessName);
                header.mTvBusinessName.setTypeface(mRegTf);
                convertView.setTag(header);

            } else {

                header = (HeaderViewHolder) convertView.getTag();

            }

            header.mTvBusinessName.setText(mASubscribedBusinessNameLst.get(section));

            return convertView;
        }

        /**
         * While an image loads, the spinner replaces the logo; on completion or failure the
         * spinner is hidden and the logo view shown again.
         */
        private void mDisplayImage(String url, final ImageView mIvBusinessLogo, final ProgressBar progressBar, DisplayImageOptions mOptions) {

            ImageLoader.getInstance().displayImage(url, mIvBusinessLogo, mOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                    progressBar.setVisibility(View.VISIBLE);
                    mIvBusinessLogo.setVisibility(View.GONE);

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    progressBar.setVisibility(View.GONE);
                    mIvBusinessLogo.setVisibility(View.VISIBLE);

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                    mIvBusinessLogo.setVisibility(View.VISIBLE);
                }
            });

        }

        class HeaderViewHolder {

            TextView mTvBusinessName;

        }

        class RowViewHolder {

            TextView mTvItemName, mTvRemainingQuantity, mTvSubscribedDate;
            ImageView mIvItemLogo;
            ProgressBar mProgressBar;

        }

    }

    /**
     * Unregisters the receiver registered in onActivityCreated so it gets no broadcasts after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (mBrdCstRcvServicesFetched != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBrdCstRcvServicesFetched);
        }

        super.onDestroy();
    }


}
