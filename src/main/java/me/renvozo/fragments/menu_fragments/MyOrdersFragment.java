/*
 * Shows the signed-in user's orders as a list and lets the user open, cancel or rate them.
 * onActivityCreated reads the user id from the local user table, registers a receiver for
 * order-cancelled broadcasts and starts the MyOrders task. That task posts the user id and a page
 * value, then parses the reply into mMyOrderLst. Its onPostExecute binds that list to
 * MyOrdersAdapter and adds a "view more" footer when the first page came back full; tapping the
 * footer fetches again with page "-1". The rating dialog reports back through onRatingPostExecute,
 * and the receiver marks a cancelled order with status "6" in the list the adapter shares.
 */
package me.renvozo.fragments.menu_fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.renvozo.R;
import me.renvozo.activities.CancelOrderScreen;
import me.renvozo.activities.MyOrderDetailScreen;
import me.renvozo.backgroundtasks.RatingServicesOrders;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.interfaces.RatingPostListener;
import me.renvozo.models.MyOrder;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onRatingPostExecute is the callback that RatingServicesOrders is given when mShowRatingDialog
 * starts a rating request with this fragment as its listener.
 */
public class MyOrdersFragment extends BaseFragment implements AdapterView.OnItemClickListener, RatingPostListener {
    private View fragmentView;
    private TextView mTvEmptyView;
    private ListView mListView;
    private ViewGroup mFooterView;

    /**
     * mPageValue is sent as "page" in every request and is also compared with the result size in
     * onPostExecute. It starts at "10", and the footer click swaps in mFetAllOrders ("-1");
     * nothing sets it back, so later fetches keep asking for "-1".
     */
    private String mPageValue = "10", mFetAllOrders = "-1";
    /**
     * Stays null until a fetch succeeds, and each successful fetch replaces it with a new list.
     * The adapter, the receiver and the click handlers all read this same list object.
     */
    private ArrayList<MyOrder> mMyOrderLst;
    private MyOrdersAdapter mMyOrdersAdapter;
    /**
     * Non-null only while registered; onDestroy nulls it after unregistering, so the check below
     * never unregisters twice.
     */
    private BrdCstRcv mBroadCstRcv;

    /**
     * Stays the empty string when the user table has no rows, and is then sent as-is in the orders
     * and rating requests.
     */
    String mUserId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_menu_my_orders, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
        // Only the first row of the user table is used, and only its "_id" column is read.
        Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
        if (mCur.getCount() > 0) {
            mCur.moveToFirst();
            mUserId = mCur.getString(mCur.getColumnIndex("_id"));
        }
        // The id has been copied into mUserId, so the cursor and database are closed before any
        // network work starts.
        mCur.close();
        mDb.close();

        // Broadcast receiver registering..........
        if (mBroadCstRcv != null) // the view is made again: the receiver of the last one goes
            getActivity().unregisterReceiver(mBroadCstRcv);
        mBroadCstRcv = new BrdCstRcv();
        // The receiver is registered on the hosting activity, so onDestroy must unregister it
        // through the same activity. Matching needs the ORDER_CANCELLED action and the default
        // category.
        IntentFilter intentFilter = new IntentFilter(StaticUtils.ORDER_CANCELLED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().registerReceiver(mBroadCstRcv, intentFilter);

        mListView = (ListView) fragmentView.findViewById(R.id.xListView);
        mTvEmptyView = (TextView) fragmentView.findViewById(R.id.xTvEmptyView);
        // Only the text is prepared here; the view becomes the list's empty view in onPostExecute,
        // and only after a successful fetch.
        mTvEmptyView.setText(StaticUtils.MY_ORDERS_IS_EMPTY);
        mTvEmptyView.setTypeface(StaticUtils.GET_LST_VW_TF(getActivity()));

        mListView.setOnItemClickListener(this);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated once with the list as parent so it gets layout params, but not attached;
        // onPostExecute adds or removes it as needed.
        mFooterView = (ViewGroup) inflater.inflate(R.layout.view_footer_my_orders, mListView, false);

        TextView mTvViewMore = (TextView) mFooterView.findViewById(R.id.xTvViewMore);

        mTvViewMore.setTypeface(StaticUtils.setAppBoldFont(getActivity()));

        // Tapping the footer reruns the fetch for all orders. Because mPageValue is then "-1",
        // onPostExecute takes its remove-footer branch.
        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNetworkStatus.isNetworkAvailable()) {
                    mPageValue = mFetAllOrders;
                    new MyOrders().execute();
                } else {
                    mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
                }
            }
        });

        // Starts the first fetch with page "10". Without a network no adapter is ever set, so the
        // list stays blank until the fragment is created again.
        if (mNetworkStatus.isNetworkAvailable()) {
            new MyOrders().execute();
        } else {
            mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mNetworkStatus.isNetworkAvailable()) {
            // The position indexes straight into mMyOrderLst, the same list the current adapter
            // was built from.
            MyOrder mMyOrder = mMyOrderLst.get(position);

            Intent intent = new Intent(getActivity(), MyOrderDetailScreen.class);

            Bundle b = new Bundle();
            b.putString("keyOrderId", mMyOrder.getOrderId());
            b.putString("keyOrderDate", mMyOrder.getOrderDate());
            // The total passed on is orderTotal plus extraCharge as integers, for example "250"
            // and "30" give "280". keyCartAmount below carries orderTotal alone. A value that is
            // not a plain integer throws NumberFormatException here.
            b.putString("keyOrderTotal", String.valueOf(Integer.parseInt(mMyOrder.getOrderTotal()) + Integer.parseInt(mMyOrder.getExtraCharge())));
            b.putString("keyOrderStatus", mMyOrder.getOrderStatus());
            b.putString("keyBusinessId", mMyOrder.getBusinessId());
            b.putString("keyBusinessName", mMyOrder.getBusinessName());
            b.putString("keyBusinessImage", mMyOrder.getBusinessImage());
            b.putString("keyBusinessAddress", mMyOrder.getBusinessAddress());
            b.putString("keyBusinessPhoneNumber", mMyOrder.getBusinessPhoneNumber());
            b.putString("keyCartAmount", mMyOrder.getOrderTotal());
            b.putString("keyExtraCharges", mMyOrder.getExtraCharge());
            b.putString("keyDeliveryCharges", mMyOrder.getmDeliveryCharge());
            b.putString("keyServiceTax", mMyOrder.getmServiceTax());
            b.putString("keyWalletAmount", mMyOrder.getWalletAmount());
            b.putString("keyCouponAmount", mMyOrder.getCouponAmount());
            b.putString("keyFinalAmount", mMyOrder.getFinalAmount());
            b.putString("keyModeOfPayment", mMyOrder.getModeOfPayment());
            b.putString("keyReturnedByMerchant", mMyOrder.getmReturnedByMerchant());

            intent.putExtras(b);
            startActivity(intent);
            // Must run after startActivity so that the slide animation applies to this transition.
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
        }
    }

    @Override
    public void onRatingPostExecute(String result, String message, int position, String rating) {
        // On success the stored rating at position changes, and the adapter is rebuilt so that a
        // delivered row shows its RatingBar instead of the Rate link. Every branch shows the
        // server's message.
        if (result.equalsIgnoreCase("mSucess")) {
            mShowMessageAlertDialog(getActivity(), "", message, true, "");
            mMyOrderLst.get(position).setmRating(rating);
            mMyOrdersAdapter = new MyOrdersAdapter(getActivity(), mMyOrderLst);
            mListView.setAdapter(mMyOrdersAdapter);
            mMyOrdersAdapter.notifyDataSetChanged();
        } else if (result.equalsIgnoreCase("mUnSucess")) {
            mShowMessageAlertDialog(getActivity(), "", message, true, "");
        } else {
            mShowMessageAlertDialog(getActivity(), "", message, true, "");
        }
    }

    /**
     * Builds a rating dialog with no title and a transparent background. The dialog can be
     * dismissed by touching outside it or by back.
     */
    private void mShowRatingDialog(final String orderId, final String businessId, final int position) {
        final Dialog mDialog = new Dialog(getActivity());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.rating_dialog);

        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);

        mDialog.show();

        Window window = mDialog.getWindow();

        // The views are looked up through the dialog window, which holds the rating_dialog layout
        // set above.
        final RatingBar mRatingBar = (RatingBar) window.findViewById(R.id.xRatingBar);
        TextView mTvSubmit = (TextView) window.findViewById(R.id.xTvSubmit);

        mTvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes on every tap of submit, before any check, so a zero rating or
                // a missing network means reopening it from the row.
                mDialog.dismiss();

                // The rating is truncated to an int, so 3.5 stars is sent as 3. Zero only shows
                // the StaticUtils.RATING message and sends nothing.
                int rating = (int) mRatingBar.getRating();
                if (mNetworkStatus.isNetworkAvailable()) {
                    if (rating == 0) {
                        mShowMessageAlertDialog(getActivity(), "", StaticUtils.RATING, true, "");
                    } else {
                        // The position goes with the request so onRatingPostExecute can update the
                        // matching entry in mMyOrderLst.
                        new RatingServicesOrders(getActivity(), orderId, mUserId, businessId, rating, "1", position, MyOrdersFragment.this).execute();
                    }
                } else {
                    mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onActivityCreated; nulling the field
        // keeps that method's check from unregistering again.
        if (mBroadCstRcv != null) {
            getActivity().unregisterReceiver(mBroadCstRcv);
            mBroadCstRcv = null;
        }
        super.onDestroy();
    }

    /**
     * Acts only on ORDER_CANCELLED broadcasts with extras whose "result" equals "Success",
     * ignoring case. It updates the first order whose id matches "cancelledOrderId" to status "6".
     * updateOrderStatus draws that status as cancelled, and the adapter holds this same list, so
     * notifyDataSetChanged is enough to redraw it.
     */
    public class BrdCstRcv extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("", "order fragment receive");
            if (intent.getAction().equalsIgnoreCase(StaticUtils.ORDER_CANCELLED)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (bundle.getString("result").equalsIgnoreCase("Success")) {
                        for (int i = 0; i < mMyOrderLst.size(); i++) {
                            MyOrder order = mMyOrderLst.get(i);
                            if (order.getOrderId().equalsIgnoreCase(bundle.getString("cancelledOrderId"))) {
                                order.setOrderStatus("6");
                                mMyOrderLst.set(i, order);
                                mMyOrdersAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One adapter also serves as the click listener for each row's cancel and rate links; onClick
     * finds the row from the position stored in the view's tag.
     */
    public class MyOrdersAdapter extends BaseAdapter implements View.OnClickListener {
        private Context mContext;
        private ArrayList<MyOrder> mAMyOrderLst;
        private Typeface mTf, mTfBold;
        private LayoutInflater inflate;
        /**
         * Reached steps of the status strip are drawn at fullAlpha and pending ones at halfAlpha.
         */
        float fullAlpha = 1, halfAlpha = (float) 0.5;

        public MyOrdersAdapter(Context context, ArrayList<MyOrder> myOrderLst) {
            mContext = context;
            // Keeps a reference to the caller's list, not a copy, so changes made through
            // mMyOrderLst show up after notifyDataSetChanged.
            mAMyOrderLst = myOrderLst;
            mTf = StaticUtils.GET_LST_VW_TF(mContext);
            mTfBold = StaticUtils.setAppBoldFont(mContext);
        }

        @Override
        public int getCount() {
            return mAMyOrderLst.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the order id string, not the MyOrder itself.
            return (mAMyOrderLst.get(position)).getOrderId();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are inflated and looked up only when the list has no recycled view to
            // offer; the holder stored as the tag spares findViewById on reuse.
            if (convertView == null) {
                inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflate.inflate(R.layout.list_item_my_orders_group, null);

                holder = new ViewHolder();
                holder.mTxtDeliveryAccepted = (TextView) convertView.findViewById(R.id.txt_my_order_accepted);
                holder.mTxtDeliveryPackaging = (TextView) convertView.findViewById(R.id.txt_my_order_packaging);
                holder.mTxtDeliveryShipping = (TextView) convertView.findViewById(R.id.txt_my_order_shipping);
                holder.mTxtDeliveryDelivered = (TextView) convertView.findViewById(R.id.txt_my_order_delivered);
                holder.mTvOrderId = (TextView) convertView.findViewById(R.id.xTvOrderId);
                holder.mTvOrderDate = (TextView) convertView.findViewById(R.id.xTvOrderDate);
                holder.mTvOrderTotal = (TextView) convertView.findViewById(R.id.xTvOrderTotal);
                holder.mTvEdited = (TextView) convertView.findViewById(R.id.xTvEdited);
                holder.mTvRupeeSymbol = (TextView) convertView.findViewById(R.id.xTvRupeeSymbol);
                holder.mTvBusinessName = (TextView) convertView.findViewById(R.id.xTvBusinessName);
                holder.mTvCancelOrder = (TextView) convertView.findViewById(R.id.xTvCancelOrder);
                holder.mTvTotalItemsCount = (TextView) convertView.findViewById(R.id.xTvTotalItemsCount);
                holder.mTvDeliveryDate = (TextView) convertView.findViewById(R.id.xTvDeliveryDate);
                holder.mTvPaymentStatus = (TextView) convertView.findViewById(R.id.xTvPaymentStatus);
                holder.mTvModeOfPayment = (TextView) convertView.findViewById(R.id.xTvModeOfPayment);
                holder.mTvRate = (TextView) convertView.findViewById(R.id.xTvRate);
                holder.mRatingBar = (RatingBar) convertView.findViewById(R.id.xRatingBar);

                holder.mLinLayNormalStatus = (LinearLayout) convertView.findViewById(R.id.xLinLayNormalStatus);
                holder.mIvStsOrderReceived = (ImageView) convertView.findViewById(R.id.xIvStsOrderReceived);
                holder.mIvStsPacking = (ImageView) convertView.findViewById(R.id.xIvStsPacking);
                holder.mIvStsShipping = (ImageView) convertView.findViewById(R.id.xIvStsShipping);
                holder.mIvStsDelivered = (ImageView) convertView.findViewById(R.id.xIvStsDelivered);
                holder.mLine1 = convertView.findViewById(R.id.xLine1);
                holder.mLine2 = convertView.findViewById(R.id.xLine2);
                holder.mLine3 = convertView.findViewById(R.id.xLine3);
                holder.mLine4 = convertView.findViewById(R.id.xLine4);
                holder.mLine5 = convertView.findViewById(R.id.xLine5);
                holder.mLine6 = convertView.findViewById(R.id.xLine6);

                holder.mTvOrderId.setTypeface(mTf);
                holder.mTvOrderDate.setTypeface(mTf);
                holder.mTvOrderTotal.setTypeface(StaticUtils.setAppBoldFont(mContext));
                holder.mTvEdited.setTypeface(mTf);
                holder.mTvRupeeSymbol.setTypeface(StaticUtils.setAppBoldFont(mContext));
                holder.mTvBusinessName.setTypeface(mTf);
                holder.mTvCancelOrder.setTypeface(mTfBold);
                holder.mTvTotalItemsCount.setTypeface(mTf);
                holder.mTvDeliveryDate.setTypeface(mTf);
                holder.mTvPaymentStatus.setTypeface(mTf);
                holder.mTvModeOfPayment.setTypeface(mTf);
                holder.mTvRate.setTypeface(mTf);

                holder.mTxtDeliveryAccepted.setTypeface(mTf);
                holder.mTxtDeliveryPackaging.setTypeface(mTf);
                holder.mTxtDeliveryShipping.setTypeface(mTf);
                holder.mTxtDeliveryDelivered.setTypeface(mTf);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MyOrder mAOrder = mAMyOrderLst.get(position);

            // Everything from here on is set on every bind, because a recycled view still shows
            // the last row's values.
            holder.mTvOrderId.setText("Order Id: " + mAOrder.getOrderId());
            holder.mTvOrderDate.setText("Ordered Date: " + mAOrder.getOrderDate());
            holder.mTvDeliveryDate.setText("Expected Delivery: " + mAOrder.getDeliveryDate());
            holder.mTvTotalItemsCount.setText("Total Items: " + mAOrder.getOrderedItemsCount());
            holder.mTvModeOfPayment.setText("Mode of Payment: " + mAOrder.getModeOfPayment());
            // The final amount is parsed and written back, so "0450" shows as "450"; a value that
            // is not a plain integer throws and breaks the bind.
            holder.mTvOrderTotal.setText(String.valueOf(Integer.parseInt(mAOrder.getFinalAmount())));
            holder.mTvBusinessName.setText(mAOrder.getBusinessName());

            // Updating the Edited field
            if (mAOrder.getmReturnedByMerchant().equalsIgnoreCase("0")) {
                holder.mTvEdited.setVisibility(View.GONE);
            } else {
                holder.mTvEdited.setVisibility(View.VISIBLE);
            }

            // The order status alone decides the Rate link, rating bar, status strip, cancel link
            // and delivery date visibility.
            updateOrderStatus(mAOrder.getOrderStatus(), holder.mLinLayNormalStatus, holder.mTvCancelOrder, holder.mTvDeliveryDate,
                    holder.mIvStsOrderReceived, holder.mIvStsPacking, holder.mIvStsShipping, holder.mIvStsDelivered,
                    holder.mLine1, holder.mLine2, holder.mLine3, holder.mLine4, holder.mLine5, holder.mLine6, holder.mTvRate,
                    holder.mRatingBar, mAOrder.getmRating(), holder.mTxtDeliveryAccepted, holder.mTxtDeliveryPackaging,
                    holder.mTxtDeliveryShipping, holder.mTxtDeliveryDelivered);

            String paymentStatus = mAOrder.getPaymentStatus();

            // Maps payment codes 1 to 4 to labels; any other code leaves the text as it was.
            if (paymentStatus.equalsIgnoreCase("1")) {
                holder.mTvPaymentStatus.setText("Payment Status: Active");
            } else if (paymentStatus.equalsIgnoreCase("2")) {
                holder.mTvPaymentStatus.setText("Payment Status: Completed");
            } else if (paymentStatus.equalsIgnoreCase("3")) {
                holder.mTvPaymentStatus.setText("Payment Status: Cancelled by user");
            } else if (paymentStatus.equalsIgnoreCase("4")) {
                holder.mTvPaymentStatus.setText("Payment Status: Cancelled by merchant");
            }
            holder.mTvPaymentStatus.setVisibility(View.GONE);

            // Ids starting with "TM" get a "Merchant Payment" label with no click listener, and
            // the status strip is hidden. This runs after updateOrderStatus, so it overrides
            // whatever visibility that call gave the strip.
            if (mAOrder.getOrderId().startsWith("TM")) {
                holder.mTvCancelOrder.setText("Merchant Payment");
                holder.mTvCancelOrder.setOnClickListener(null);
                holder.mLinLayNormalStatus.setVisibility(View.GONE);
            } else {
                holder.mTvCancelOrder.setText("Cancel Order");
                holder.mTvCancelOrder.setOnClickListener(this);
            }

            // The tag is reset on each bind because a recycled link may now belong to a different
            // position.
            holder.mTvCancelOrder.setTag(position);
            holder.mTvRate.setOnClickListener(this);
            holder.mTvRate.setTag(position);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The tag holds the boxed position set in getView, so the cast unboxes it back to the
            // row index.
            int position = (int) v.getTag();
            MyOrder mAOrder = mAMyOrderLst.get(position);
            if (v.getId() == R.id.xTvCancelOrder) {
                // Only statuses up to 3 open the cancel screen, with the same order plus extra
                // charge total as the detail screen. Since updateOrderStatus hides the link for
                // status 3, it can only be tapped on status 1 or 2 rows. A non-numeric status
                // throws.
                if (Integer.parseInt(mAOrder.getOrderStatus()) <= 3) {
                    Intent intent = new Intent(mContext, CancelOrderScreen.class);
                    Bundle b = new Bundle();
                    b.putString("keyOrderId", mAOrder.getOrderId());
                    b.putString("keyOrderTotal", String.valueOf(Integer.parseInt(mAOrder.getOrderTotal()) + Integer.parseInt(mAOrder.getExtraCharge())));
                    b.putString("keyBusinessName", mAOrder.getBusinessName());
                    b.putString("keyBusinessImage", mAOrder.getBusinessImage());
                    intent.putExtras(b);
                    mContext.startActivity(intent);
                    // Uses the outer fragment's activity for the transition, because mContext is
                    // typed only as a Context.
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            } else if (v.getId() == R.id.xTvRate) {
                mShowRatingDialog(mAOrder.getOrderId(), mAOrder.getBusinessId(), position);
            }
        }

        /**
         * Draws one of six status codes. The strip reads received, line1, line2, packing, line3,
         * line4, shipping, line5, line6, delivered, and each element turns opaque once its step is
         * reached. For example, status "3" makes received, line1, line2 and packing opaque and
         * leaves the rest at half. A code outside 1 to 6 changes none of these views, so a
         * recycled row keeps the previous row's state.
         */
        private void updateOrderStatus(String mOrderStatus, LinearLayout mLinLayNormalStatus, TextView mTvCancelOrder, TextView mTvDeliveryDate, ImageView mIvStsOrderReceived, ImageView mIvStsPacking,
                                       ImageView mIvStsShipping, ImageView mIvStsDelivered, View mLine1, View mLine2, View mLine3, View mLine4, View mLine5, View mLine6, TextView mTvRate, RatingBar mRatingBar,
                                       String rating, TextView mTxtDeliveryAccepted, TextView mTxtDeliveryPackaging, TextView mTxtDeliveryShipped, TextView mTxtDeliveryDelivered) {

            if (mOrderStatus.equalsIgnoreCase("1")) // placed
            {
                mTvRate.setVisibility(View.GONE);
                mRatingBar.setVisibility(View.GONE);

                mLinLayNormalStatus.setVisibility(View.VISIBLE);

                mTvCancelOrder.setVisibility(View.VISIBLE);
                mTvDeliveryDate.setVisibility(View.VISIBLE);
                // Status "1" dims every step, including the received icon.
                mIvStsOrderReceived.setAlpha(halfAlpha);
                mLine1.setAlpha(halfAlpha);
                mLine2.setAlpha(halfAlpha);
                mIvStsPacking.setAlpha(halfAlpha);
                mLine3.setAlpha(halfAlpha);
                mLine4.setAlpha(halfAlpha);
                mIvStsShipping.setAlpha(halfAlpha);
                mLine5.setAlpha(halfAlpha);
                mLine6.setAlpha(halfAlpha);
                mIvStsDelivered.setAlpha(halfAlpha);

            } else if (mOrderStatus.equalsIgnoreCase("2")) // accepted
            {
                mTvRate.setVisibility(View.GONE);
                mRatingBar.setVisibility(View.GONE);

                mLinLayNormalStatus.setVisibility(View.VISIBLE);

                mTvCancelOrder.setVisibility(View.VISIBLE);
                mTvDeliveryDate.setVisibility(View.VISIBLE);
                mIvStsOrderReceived.setAlpha(fullAlpha);
                mLine1.setAlpha(halfAlpha);
                mLine2.setAlpha(halfAlpha);
                mIvStsPacking.setAlpha(halfAlpha);
                mLine3.setAlpha(halfAlpha);
                mLine4.setAlpha(halfAlpha);
                mIvStsShipping.setAlpha(halfAlpha);
                mLine5.setAlpha(halfAlpha);
                mLine6.setAlpha(halfAlpha);
                mIvStsDelivered.setAlpha(halfAlpha);
            } else if (mOrderStatus.equalsIgnoreCase("3")) // under packing
            {
                mTvRate.setVisibility(View.GONE);
                mRatingBar.setVisibility(View.GONE);

                mLinLayNormalStatus.setVisibility(View.VISIBLE);

                // From status "3" on, the cancel link is hidden.
                mTvCancelOrder.setVisibility(View.GONE);
                mTvDeliveryDate.setVisibility(View.VISIBLE);
                mIvStsOrderReceived.setAlpha(fullAlpha);
                mLine1.setAlpha(fullAlpha);
                mLine2.setAlpha(fullAlpha);
                mIvStsPacking.setAlpha(fullAlpha);
                mLine3.setAlpha(halfAlpha);
                mLine4.setAlpha(halfAlpha);
                mIvStsShipping.setAlpha(halfAlpha);
                mLine5.setAlpha(halfAlpha);
                mLine6.setAlpha(halfAlpha);
                mIvStsDelivered.setAlpha(halfAlpha);
            } else if (mOrderStatus.equalsIgnoreCase("4")) // Shipping
            {
                mTvRate.setVisibility(View.GONE);
                mRatingBar.setVisibility(View.GONE);

                mLinLayNormalStatus.setVisibility(View.VISIBLE);

                mTvCancelOrder.setVisibility(View.GONE);
                mTvDeliveryDate.setVisibility(View.VISIBLE);
                mIvStsOrderReceived.setAlpha(fullAlpha);
                mLine1.setAlpha(fullAlpha);
                mLine2.setAlpha(fullAlpha);
                mIvStsPacking.setAlpha(fullAlpha);
                mLine3.setAlpha(fullAlpha);
                mLine4.setAlpha(fullAlpha);
                mIvStsShipping.setAlpha(fullAlpha);
                mLine5.setAlpha(halfAlpha);
                mLine6.setAlpha(halfAlpha);
                mIvStsDelivered.setAlpha(halfAlpha);
            } else if (mOrderStatus.equalsIgnoreCase("5")) // Delivered
            {
                // Updating the Rating based on the response
                if (rating.equalsIgnoreCase("0")) {
                    mTvRate.setVisibility(View.VISIBLE);
                    mRatingBar.setVisibility(View.GONE);
                } else {
                    mTvRate.setVisibility(View.GONE);
                    mRatingBar.setVisibility(View.VISIBLE);
                    mRatingBar.setRating(Float.parseFloat(rating));
                }

                mLinLayNormalStatus.setVisibility(View.VISIBLE);

                mTvCancelOrder.setVisibility(View.GONE);
                // Once delivered, the expected delivery date is hidden.
                mTvDeliveryDate.setVisibility(View.GONE);
                mIvStsOrderReceived.setAlpha(fullAlpha);
                mLine1.setAlpha(fullAlpha);
                mLine2.setAlpha(fullAlpha);
                mIvStsPacking.setAlpha(fullAlpha);
                mLine3.setAlpha(fullAlpha);
                mLine4.setAlpha(fullAlpha);
                mIvStsShipping.setAlpha(fullAlpha);
                mLine5.setAlpha(fullAlpha);
                mLine6.setAlpha(fullAlpha);
                mIvStsDelivered.setAlpha(fullAlpha);
            } else if (mOrderStatus.equalsIgnoreCase("6")) // cancel
            {
                mTvRate.setVisibility(View.GONE);
                mRatingBar.setVisibility(View.GONE);

                // A cancelled order hides the whole progress strip along with the cancel link and
                // delivery date.
                mLinLayNormalStatus.setVisibility(View.GONE);

                mTvCancelOrder.setVisibility(View.GONE);
                mTvDeliveryDate.setVisibility(View.GONE);
            }
        }


        /**
         * Caches the row's view references so reuse skips findViewById.
         */
        class ViewHolder {
            ImageView mIvStsOrderReceived, mIvStsPacking, mIvStsShipping, mIvStsDelivered;
            View mLine1, mLine2, mLine3, mLine4, mLine5, mLine6;
            LinearLayout mLinLayNormalStatus;
            TextView mTvOrderId, mTvOrderDate, mTvOrderTotal, mTvEdited, mTvRupeeSymbol, mTvBusinessName, mTvCancelOrder, mTvTotalItemsCount, mTxtDeliveryAccepted, mTxtDeliveryPackaging, mTxtDeliveryShipping, mTxtDeliveryDelivered, mTvDeliveryDate, mTvPaymentStatus, mTvModeOfPayment, mTvRate;
            RatingBar mRatingBar;

        }
    }

    /**
     * Ignores its params and reads mUserId and mPageValue from the fragment. It writes mMyOrderLst
     * on the background thread, and returns one of the base class markers mSuccess, mUnSuccess or
     * mError for onPostExecute.
     */
    class MyOrders extends AsyncTask<String, Void, String> {
        /**
         * Holds the server's "msg" so the unsuccessful branch can show it.
         */
        String mRespMsg = "";

        @Override
        protected void onPreExecute() {
            // Pairs with mDismissProgressDialog, which onPostExecute calls first on every result.
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            String mRes = "";
            try {
                Log.e("USEDID", "" + mUserId);
                // The request is a one-element JSON array holding {userId, page}, stored under the
                // key "json". The ContentValues' string form is what the connection helper
                // receives.
                JSONArray mJsonArray = new JSONArray();

                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mUserId);
                mJsonObj.put("page", mPageValue);

                mJsonArray.put(mJsonObj);

                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonArray.toString());
                System.out.println("MyOrders request " + StaticUtils.MY_ORDERS_URL + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.MY_ORDERS_URL, mCv.toString());
                System.out.println("MyOrders response " + response);
                // A reply that is not JSON, or lacks "msg" or "errorFlg", throws and ends in
                // mError. Only errorFlg "0" counts as success.
                JSONObject mResponseObj = new JSONObject(response);
                mRespMsg = mResponseObj.getString("msg");
                if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {
                    JSONArray mMyOrdersArray = mResponseObj.getJSONArray("myOrders");

                    // Both formats use Locale.US so digits and parsing do not depend on the device
                    // locale. The output keeps only the year, month and day.
                    DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                    // A new list is built on each success. The adapter on screen still holds the
                    // previous list until onPostExecute builds a new one.
                    mMyOrderLst = new ArrayList<>();
                    for (int i = 0; i < mMyOrdersArray.length(); i++) {
                        JSONObject mMyOrdersObj = mMyOrdersArray.getJSONObject(i);
                        String orderdate = "";

                        try {
                            Date date1 = inputFormat.parse(mMyOrdersObj.getString("orderDate"));
                            orderdate = outputFormat.format(date1);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Each field is read with getString, so one missing key in any order
                        // throws and turns the whole fetch into mError.
                        mMyOrderLst.add(new MyOrder(mMyOrdersObj.getString("orderId"), orderdate, mMyOrdersObj.getString("orderTotal"), mMyOrdersObj.getString("orderStatus"),
                                mMyOrdersObj.getString("deliveryDate"), mMyOrdersObj.getString("numberOfProducts"), mMyOrdersObj.getString("businessId"),
                                mMyOrdersObj.getString("businessName"), mMyOrdersObj.getString("businessImage"), mMyOrdersObj.getString("businessAddress"), mMyOrdersObj.getString("businessContact"),
                                mMyOrdersObj.getString("paymentStatus"), mMyOrdersObj.getString("extraCharge"), mMyOrdersObj.getString("deliveryCharge"), mMyOrdersObj.getString("serviceTaxes"),
                                mMyOrdersObj.getString("walletAmount"), mMyOrdersObj.getString("couponAmount"), mMyOrdersObj.getString("finalAmount"), mMyOrdersObj.getString("modeOfPayment"), mMyOrdersObj.getString("rating"), mMyOrdersObj.getString("reduceByMerch")));
                    }
                    mRes = mSuccess;
                } else {
                    mRes = mUnSuccess;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRes = mError;
            }
            return mRes;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            if (getActivity() == null) return; // the user left My Orders while they were fetched
            // On the paged fetch the footer is added only when a full page came back; 10 orders
            // against page "10" adds it, and 7 does not. After the footer's fetch-all request it
            // is removed. "-1" is never parsed, because this branch skips it.
            if (result.equalsIgnoreCase(mSuccess)) {
                if (!mPageValue.equalsIgnoreCase(mFetAllOrders)) {
                    if (mMyOrderLst.size() >= Integer.parseInt(mPageValue)) {
                        mListView.addFooterView(mFooterView);
                    }
                } else {
                    mListView.removeFooterView(mFooterView);
                }

                // A fresh adapter wraps the new list. Setting the empty view here means the empty
                // message appears only after a successful fetch that returned no orders.
                mMyOrdersAdapter = new MyOrdersAdapter(getActivity(), mMyOrderLst);
                mListView.setAdapter(mMyOrdersAdapter);
                mListView.setEmptyView(mTvEmptyView);
            } else if (result.equalsIgnoreCase(mUnSuccess)) {
                // The server's own message explains a non-zero errorFlg; errors caught in
                // doInBackground show a fixed message instead.
                mShowMessageAlertDialog(getActivity(), "", mRespMsg, true, "");
            } else if (result.equalsIgnoreCase(mError)) {
                mShowMessageAlertDialog(getActivity(), "", StaticUtils.ERROR_OCCURED, true, "");
            }
        }
    }
}
