/*
 * Shows the details of one order. Its summary amounts, status and merchant data come in as intent
 * extras, and its product lines come from a server call. onCreate registers a receiver for
 * order-cancelled broadcasts, then builds a list header and the status tracker from the extras. If
 * the network is available it runs OrderDetail, otherwise it closes the screen. A successful fetch
 * binds the products through ItemsAdapter below that header. The cancel link opens
 * CancelOrderScreen with the same extras, and a later success broadcast for this order id switches
 * the tracker to its cancelled state. The call icon dials the merchant, asking for the phone-call
 * permission at runtime on newer platforms.
 */
package me.renvozo.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.BaseAdapter;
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
import me.renvozo.interfaces.OnPermissionRequestListener;
import me.renvozo.models.MyOrderBusinessItem;
import me.renvozo.utils.PermissionManager;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the click listener for its back link, cancel link and call icon, and is also
 * given to PermissionManager as the permission listener.
 */
public class MyOrderDetailScreen extends BaseActivity implements View.OnClickListener, OnPermissionRequestListener {

    private LinearLayout mLinLayBack, mLinLayNormalStatus;
    private TextView mTvCancelOrder, mTvStsOrderReceived, mTvStsPacking, mTvStsShipping, mTvStsDelivered;
    private TextView mTvCancelledStatus;
    private ImageView mIvStsOrderReceived, mIvStsPacking, mIvStsShipping, mIvStsDelivered, mIvCallMerchant;
    private View mLine1, mLine2, mLine3, mLine4, mLine5, mLine6;
    private LinearLayout mLinLayBottom, mLinLayCancelOrder;
    private Typeface mTitleTf, mRegTf, mTfBold;
    private ListView mListView;
    /**
     * Intent extras read everywhere without null checks. The header values, the order id sent to
     * the server, the phone number and the cancel-broadcast match all come from here, and the
     * whole bundle is forwarded to CancelOrderScreen.
     */
    private Bundle mBundle;
    private BrdCstRcv mBroadCstRcv;
    /**
     * Filled on the AsyncTask's background thread and read in onPostExecute on the UI thread. Each
     * fetch replaces the list rather than appending to it.
     */
    private ArrayList<MyOrderBusinessItem> mItemLst;
    private PermissionManager mPermissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorder_detail_screen);

        mPermissionManager = new PermissionManager(this, this);

        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as the activity.
        mBroadCstRcv = new BrdCstRcv();
        IntentFilter intentFilter = new IntentFilter(StaticUtils.ORDER_CANCELLED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mBroadCstRcv, intentFilter);

        // Read before initializeViews because that method fills every header field from these
        // extras.
        mBundle = getIntent().getExtras();

        initializeViews();

        // The background request is started only after the views exist, since onPostExecute shows
        // the list and bottom bar. Without network the screen closes at once, and onDestroy still
        // unregisters the receiver.
        if (mNetworkStatus.isNetworkAvailable()) {
            new OrderDetail().execute();
        } else {
            finish();
        }
    }

    /**
     * Binds the views, applies fonts and builds the list header from the extras. It hides optional
     * amount rows, keeps the list and bottom bar hidden until the fetch succeeds, and finally
     * applies the order status.
     */
    private void initializeViews() {
        TextView mTvBack = (TextView) findViewById(R.id.xTvBack);
        TextView mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);

        mTvCancelOrder = (TextView) findViewById(R.id.xTvCancelOrder);

        mTvStsOrderReceived = (TextView) findViewById(R.id.xTvStsOrderReceived);
        mTvStsPacking = (TextView) findViewById(R.id.xTvStsPacking);
        mTvStsShipping = (TextView) findViewById(R.id.xTvStsShipping);
        mTvStsDelivered = (TextView) findViewById(R.id.xTvStsDelivered);
        mTvCancelledStatus = (TextView) findViewById(R.id.xTvCancelledStatus);

        mIvStsOrderReceived = (ImageView) findViewById(R.id.xIvStsOrderReceived);
        mIvStsPacking = (ImageView) findViewById(R.id.xIvStsPacking);
        mIvStsShipping = (ImageView) findViewById(R.id.xIvStsShipping);
        mIvStsDelivered = (ImageView) findViewById(R.id.xIvStsDelivered);

        mLine1 = findViewById(R.id.xLine1);
        mLine2 = findViewById(R.id.xLine2);
        mLine3 = findViewById(R.id.xLine3);
        mLine4 = findViewById(R.id.xLine4);
        mLine5 = findViewById(R.id.xLine5);
        mLine6 = findViewById(R.id.xLine6);

        mLinLayBack = (LinearLayout) findViewById(R.id.xLinLayBack);
        mLinLayCancelOrder = (LinearLayout) findViewById(R.id.xLinLayCancelOrder);
        mLinLayNormalStatus = (LinearLayout) findViewById(R.id.xLinLayNormalStatus);
        mLinLayBottom = (LinearLayout) findViewById(R.id.xLinLayBottom);

        mListView = (ListView) findViewById(R.id.xListView);

        // Starting dimmed state for the first step; updateOrderStatus sets the final alpha for
        // every known status.
        mIvStsOrderReceived.setAlpha(0.5f);

        mTitleTf = StaticUtils.GET_LST_VW_TF(this);
        mRegTf = StaticUtils.GET_LST_VW_TF(this);
        mTfBold = StaticUtils.setAppBoldFont(this);
        mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvBack.setTypeface(mTitleTf);
        mTvStsOrderReceived.setTypeface(mRegTf);
        mTvStsPacking.setTypeface(mRegTf);
        mTvStsShipping.setTypeface(mRegTf);
        mTvStsDelivered.setTypeface(mRegTf);
        mTvCancelOrder.setTypeface(mTfBold);
        mTvCancelledStatus.setTypeface(StaticUtils.setAppBoldFont(this));

        mLinLayBack.setOnClickListener(this);
        mTvCancelOrder.setOnClickListener(this);

        mTvPageTitle.setSelected(true);

        // INVISIBLE rather than GONE keeps their layout space reserved until OrderDetail decides
        // to show them.
        mLinLayBottom.setVisibility(View.INVISIBLE);
        mListView.setVisibility(View.INVISIBLE);

        //Header View
        LayoutInflater inflater = getLayoutInflater();
        // Inflated against the ListView with attachToRoot false so the header gets list layout
        // params without being attached yet.
        final ViewGroup header = (ViewGroup) inflater.inflate(R.layout.view_header_myorder_detail, mListView, false);

        TextView mTvBusinessName = (TextView) header.findViewById(R.id.xTvBusinessName);
        TextView mTvBusinessTotal = (TextView) header.findViewById(R.id.xTvBusinessTotal);
        TextView mTvCartTotalLbl = (TextView) header.findViewById(R.id.xTvCartTotalLbl);
        TextView mTvCartTotal = (TextView) header.findViewById(R.id.xTvCartTotal);
        TextView mTvExtraChargesLbl = (TextView) header.findViewById(R.id.xTvExtraChargesLbl);
        TextView mTvExtraCharges = (TextView) header.findViewById(R.id.xTvExtraCharges);
        TextView mTvDeliveryChargesLbl = (TextView) header.findViewById(R.id.xTvDeliveryChargesLbl);
        TextView mTvDeliveryCharges = (TextView) header.findViewById(R.id.xTvDeliveryCharges);
        TextView mTvServiiceTaxLbl = (TextView) header.findViewById(R.id.xTvServiceChargesLbl);
        TextView mTvServiceTax = (TextView) header.findViewById(R.id.xTvServiceCharges);
        TextView mTvWalletAmountLbl = (TextView) header.findViewById(R.id.xTvWalletAmountLbl);
        TextView mTvWalletAmount = (TextView) header.findViewById(R.id.xTvWalletAmount);
        TextView mTvCouponAmountLbl = (TextView) header.findViewById(R.id.xTvCouponAmountLbl);
        TextView mTvCouponAmount = (TextView) header.findViewById(R.id.xTvCouponAmount);
        TextView mTvFinalAmountLbl = (TextView) header.findViewById(R.id.xTvFinalAmountLbl);
        TextView mTvFinalAmount = (TextView) header.findViewById(R.id.xTvFinalAmount);
        TextView mTvModeOfPaymentLbl = (TextView) header.findViewById(R.id.xTvModeOfPaymentLbl);
        TextView mTvModeOfPayment = (TextView) header.findViewById(R.id.xTvModeOfPayment);
        TextView mTvEditedAmtLbl = (TextView) header.findViewById(R.id.xTvEditedAmtLbl);
        TextView mTvEditedAmt = (TextView) header.findViewById(R.id.xTvEditedAmt);
        TextView mTvBusinesAddress = (TextView) header.findViewById(R.id.xTvBusinesAddress);
        LinearLayout mLinLayReturnedByMer = (LinearLayout) header.findViewById(R.id.xLinLayReturnedByMer);
        mIvCallMerchant = (ImageView) header.findViewById(R.id.xIvCallMerchant);

        LinearLayout llConvenienceCharges = (LinearLayout) header.findViewById(R.id.ll_myorder_convenience_charges);
        LinearLayout llDeliveryCharges = (LinearLayout) header.findViewById(R.id.ll_myorder_delivery_charges);
        LinearLayout llServiceTax = (LinearLayout) header.findViewById(R.id.ll_myorder_service_tax);
        LinearLayout llWalletAmount = (LinearLayout) header.findViewById(R.id.ll_myorder_wallet_amount);
        LinearLayout llCouponAmount = (LinearLayout) header.findViewById(R.id.ll_myorder_coupon_amount);

        mTvBusinessName.setTypeface(mRegTf);
        mTvBusinessTotal.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvCartTotalLbl.setTypeface(mRegTf);
        mTvCartTotal.setTypeface(mRegTf);
        mTvExtraChargesLbl.setTypeface(mRegTf);
        mTvExtraCharges.setTypeface(mRegTf);
        mTvDeliveryChargesLbl.setTypeface(mRegTf);
        mTvDeliveryCharges.setTypeface(mRegTf);
        mTvServiiceTaxLbl.setTypeface(mRegTf);
        mTvServiceTax.setTypeface(mRegTf);
        mTvWalletAmountLbl.setTypeface(mRegTf);
        mTvWalletAmount.setTypeface(mRegTf);
        mTvCouponAmountLbl.setTypeface(mRegTf);
        mTvCouponAmount.setTypeface(mRegTf);
        mTvFinalAmountLbl.setTypeface(mRegTf);
        mTvFinalAmount.setTypeface(mRegTf);
        mTvModeOfPaymentLbl.setTypeface(mRegTf);
        mTvModeOfPayment.setTypeface(mRegTf);
        mTvBusinesAddress.setTypeface(mRegTf);
        mTvEditedAmtLbl.setTypeface(mRegTf);
        mTvEditedAmt.setTypeface(mRegTf);

        mIvCallMerchant.setOnClickListener(this);

        // The header is added before any adapter because older platform versions reject
        // addHeaderView after setAdapter. The null adapter is replaced in onPostExecute once the
        // items arrive.
        mListView.addHeaderView(header);
        mListView.setAdapter(null);

        // Amounts are shown exactly as the extras hold them, prefixed with the rupee symbol
        // string, with no number formatting.
        mTvPageTitle.setText("Order: " + mBundle.getString("keyOrderId"));
        mTvBusinessName.setText(mBundle.getString("keyBusinessName"));
        mTvBusinessTotal.setText(getString(R.string.rupee_symbol) + mBundle.getString("keyFinalAmount"));
        mTvCartTotal.setText(getString(R.string.rupee_symbol) + mBundle.getString("keyCartAmount"));
        mTvExtraCharges.setText(getString(R.string.rupee_symbol) + mBundle.getString("keyExtraCharges"));
        mTvDeliveryCharges.setText(getString(R.string.rupee_symbol) + mBundle.getString("keyDeliveryCharges"));
        mTvServiceTax.setText(getString(R.string.rupee_symbol) + mBundle.getString("keyServiceTax"));
        mTvWalletAmount.setText(getString(R.string.rupee_symbol) + mBundle.getString("keyWalletAmount"));
        mTvCouponAmount.setText(getString(R.string.rupee_symbol) + mBundle.getString("keyCouponAmount"));
        mTvFinalAmount.setText(getString(R.string.rupee_symbol) + mBundle.getString("keyFinalAmount"));
        mTvModeOfPayment.setText(mBundle.getString("keyModeOfPayment"));
        mTvBusinesAddress.setText(mBundle.getString("keyBusinessAddress"));

        // An optional charge row is hidden only when its extra is exactly "0". A value such as
        // "0.00" still shows the row. Each key must be present, because the string is dereferenced
        // directly.
        if (mBundle.getString("keyExtraCharges").equalsIgnoreCase("0")) {
            llConvenienceCharges.setVisibility(View.GONE);
        } else {
            llConvenienceCharges.setVisibility(View.VISIBLE);
        }

        if (mBundle.getString("keyDeliveryCharges").equalsIgnoreCase("0")) {
            llDeliveryCharges.setVisibility(View.GONE);
        } else {
            llDeliveryCharges.setVisibility(View.VISIBLE);
        }

        if (mBundle.getString("keyServiceTax").equalsIgnoreCase("0")) {
            llServiceTax.setVisibility(View.GONE);
        } else {
            llServiceTax.setVisibility(View.VISIBLE);
        }

        if (mBundle.getString("keyWalletAmount").equalsIgnoreCase("0")) {
            llWalletAmount.setVisibility(View.GONE);
        } else {
            llWalletAmount.setVisibility(View.VISIBLE);
        }

        if (mBundle.getString("keyCouponAmount").equalsIgnoreCase("0")) {
            llCouponAmount.setVisibility(View.GONE);
        } else {
            llCouponAmount.setVisibility(View.VISIBLE);
        }

        // A non-zero returned-by-merchant value shows the edited-amount row with that value; "0"
        // hides the whole row.
        if (mBundle.getString("keyReturnedByMerchant").equalsIgnoreCase("0")) {
            mLinLayReturnedByMer.setVisibility(View.GONE);
        } else {
            mLinLayReturnedByMer.setVisibility(View.VISIBLE);
            mTvEditedAmt.setText(getString(R.string.rupee_symbol) + mBundle.getString("keyReturnedByMerchant"));
        }

        updateOrderStatus(mBundle.getString("keyOrderStatus"));
    }

    /**
     * Maps the status code to the tracker. "1" dims every step, "2" lights received, "3" adds
     * packing, "4" adds shipping and "5" lights everything. "6" swaps the tracker for the
     * cancelled label. Any other code leaves the alphas as they were.
     */
    private void updateOrderStatus(String mOrderStatus) {
        Log.e("", "orderStatus " + mOrderStatus);
        // Numeric test for the cancel option: codes 1 and 2 show it, 3 and above hide it. A
        // non-numeric code throws NumberFormatException. "02" parses as 2 and shows the link, but
        // it matches none of the string branches below.
        if (Integer.parseInt(mOrderStatus) < 3) {
            mLinLayCancelOrder.setVisibility(View.VISIBLE);
        } else {
            mLinLayCancelOrder.setVisibility(View.GONE);
        }

        // Each branch sets all fourteen tracker views, so calling this again after a status change
        // fully overrides the earlier state.
        if (mOrderStatus.equalsIgnoreCase("1")) {
            mIvStsOrderReceived.setAlpha(0.5f);
            mTvStsOrderReceived.setAlpha(0.5f);
            mLine1.setAlpha(0.5f);
            mLine2.setAlpha(0.5f);
            mIvStsPacking.setAlpha(0.5f);
            mTvStsPacking.setAlpha(0.5f);
            mLine3.setAlpha(0.5f);
            mLine4.setAlpha(0.5f);
            mIvStsShipping.setAlpha(0.5f);
            mTvStsShipping.setAlpha(0.5f);
            mLine5.setAlpha(0.5f);
            mLine6.setAlpha(0.5f);
            mIvStsDelivered.setAlpha(0.5f);
            mTvStsDelivered.setAlpha(0.5f);
        } else if (mOrderStatus.equalsIgnoreCase("2")) {

            mIvStsOrderReceived.setAlpha(1.0f);
            mTvStsOrderReceived.setAlpha(1.0f);
            mLine1.setAlpha(0.5f);
            mLine2.setAlpha(0.5f);
            mIvStsPacking.setAlpha(0.5f);
            mTvStsPacking.setAlpha(0.5f);
            mLine3.setAlpha(0.5f);
            mLine4.setAlpha(0.5f);
            mIvStsShipping.setAlpha(0.5f);
            mTvStsShipping.setAlpha(0.5f);
            mLine5.setAlpha(0.5f);
            mLine6.setAlpha(0.5f);
            mIvStsDelivered.setAlpha(0.5f);
            mTvStsDelivered.setAlpha(0.5f);

        } else if (mOrderStatus.equalsIgnoreCase("3")) {

            mIvStsOrderReceived.setAlpha(1.0f);
            mTvStsOrderReceived.setAlpha(1.0f);
            mLine1.setAlpha(1.0f);
            mLine2.setAlpha(1.0f);
            mIvStsPacking.setAlpha(1.0f);
            mTvStsPacking.setAlpha(1.0f);
            mLine3.setAlpha(0.5f);
            mLine4.setAlpha(0.5f);
            mIvStsShipping.setAlpha(0.5f);
            mTvStsShipping.setAlpha(0.5f);
            mLine5.setAlpha(0.5f);
            mLine6.setAlpha(0.5f);
            mIvStsDelivered.setAlpha(0.5f);
            mTvStsDelivered.setAlpha(0.5f);

        } else if (mOrderStatus.equalsIgnoreCase("4")) {

            mIvStsOrderReceived.setAlpha(1.0f);
            mTvStsOrderReceived.setAlpha(1.0f);
            mLine1.setAlpha(1.0f);
            mLine2.setAlpha(1.0f);
            mIvStsPacking.setAlpha(1.0f);
            mTvStsPacking.setAlpha(1.0f);
            mLine3.setAlpha(1.0f);
            mLine4.setAlpha(1.0f);
            mIvStsShipping.setAlpha(1.0f);
            mTvStsShipping.setAlpha(1.0f);
            mLine5.setAlpha(0.5f);
            mLine6.setAlpha(0.5f);
            mIvStsDelivered.setAlpha(0.5f);
            mTvStsDelivered.setAlpha(0.5f);

        } else if (mOrderStatus.equalsIgnoreCase("5")) {

            mIvStsOrderReceived.setAlpha(1.0f);
            mTvStsOrderReceived.setAlpha(1.0f);
            mLine1.setAlpha(1.0f);
            mLine2.setAlpha(1.0f);
            mIvStsPacking.setAlpha(1.0f);
            mTvStsPacking.setAlpha(1.0f);
            mLine3.setAlpha(1.0f);
            mLine4.setAlpha(1.0f);
            mIvStsShipping.setAlpha(1.0f);
            mTvStsShipping.setAlpha(1.0f);
            mLine5.setAlpha(1.0f);
            mLine6.setAlpha(1.0f);
            mIvStsDelivered.setAlpha(1.0f);
            mTvStsDelivered.setAlpha(1.0f);

        } else if (mOrderStatus.equalsIgnoreCase("6")) {
            // Cancelled state hides the normal tracker and the cancel option. Nothing in this
            // method makes them visible again.
            mTvCancelledStatus.setVisibility(View.VISIBLE);
            mLinLayNormalStatus.setVisibility(View.GONE);
            mLinLayCancelOrder.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatch is by view identity against the three views that had this listener attached.
     */
    @Override
    public void onClick(View v) {
        if (v == mLinLayBack) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (v == mTvCancelOrder) {
            Intent intent = new Intent(this, CancelOrderScreen.class);
            // The whole extras bundle is forwarded so the cancel screen receives the order id and
            // the other order data.
            intent.putExtras(mBundle);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (v == mIvCallMerchant) {
            try {
                // ACTION_CALL dials immediately and needs the CALL_PHONE permission. Without it
                // the platform throws a SecurityException, which the generic catch below turns
                // into the not-supported dialog.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel: " + mBundle.getString("keyBusinessPhoneNumber")));

                // From Android 6.0 (M) on, the permission must be granted at runtime. On older
                // versions it was granted at install, so the call starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (!mPermissionManager.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
                        // Request code 50 is the one onRequestPermissionsResult handles.
                        mPermissionManager.requestPermission(Manifest.permission.CALL_PHONE, 50);
                    } else {
                        startActivity(intent);
                    }

                } else {
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                mShowMessageAlertDialog(this, "", StaticUtils.CALL_NOT_SUPPORTED, true, "", false, true);
            } catch (Exception e) {
                e.printStackTrace();
                mShowMessageAlertDialog(this, "", StaticUtils.CALL_NOT_SUPPORTED, true, "", false, true);
            }
        }
    }

    /**
     * The intent is rebuilt because the one from onClick no longer exists. On a grant the call
     * starts at once; on a denial the request goes back to mPermissionManager, so the user is
     * asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel: " + mBundle.getString("keyBusinessPhoneNumber")));
        switch (requestCode) {
            case 50: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("Permission Granted, Now you can make calls.");
                    startActivity(intent);
                } else {
                    System.out.println("Permission Denied, You cannot access location data.");
                    mPermissionManager.requestPermission(Manifest.permission.CALL_PHONE, 50);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * The permission is compared with ==, which matches here because the CALL_PHONE constant
     * passed in is the same interned string. When CALL_PHONE was denied before, a message is shown
     * instead of another system prompt. Otherwise the system request is made with the caller's
     * request code.
     */
    @Override
    public void onPermissionRequest(String paramPermission, boolean isPermissionDeniedBefore, int paramRequestCode) {
        if (paramPermission == android.Manifest.permission.CALL_PHONE && isPermissionDeniedBefore) {
            mShowMessageAlertDialog(this, "", StaticUtils.APP_PHONE_CALL_PERMISSION_DISABLED_MSG, true, "", false, true);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{paramPermission}, paramRequestCode);
        }
    }

    @Override
    public void onDestroy() {
        if (mBroadCstRcv != null) {
            unregisterReceiver(mBroadCstRcv);
        }
        super.onDestroy();
    }

    /**
     * Inner, non-static receiver, so it can read mBundle and call updateOrderStatus on this
     * activity.
     */
    public class BrdCstRcv extends BroadcastReceiver {

        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            Log.e("", "order detail receive");
            // The intent filter already limits delivery to this action; the check repeats it
            // before reading extras.
            if (mIntent.getAction().equalsIgnoreCase(StaticUtils.ORDER_CANCELLED)) {
                Bundle mExtras = mIntent.getExtras();
                if (mExtras != null) {
                    // Only a "Success" result whose cancelledOrderId equals this screen's order id
                    // changes the display. For example, a broadcast for order "A1" is ignored by a
                    // screen showing "B2".
                    if (mExtras.getString("result").equalsIgnoreCase("Success")) {
                        if (mBundle.getString("keyOrderId").equalsIgnoreCase(mExtras.getString("cancelledOrderId"))) {
                            updateOrderStatus("6");
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same slide-back animation as the back link in onClick.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Fetches the product lines for this order. doInBackground returns one of the three marker
     * strings mSuccess, mUnSuccess or mError, and onPostExecute branches on that marker. mRespMsg
     * carries the server message from the background thread to the dialog.
     */
    class OrderDetail extends AsyncTask<String, Void, String> {
        String mRespMsg = "";

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // The request body is a one-element JSON array, for order "TM12"
                // [{"POID":"TM12"}], stored under the key "json". The string form of the
                // ContentValues is what gets sent.
                JSONArray mJsonArray = new JSONArray();
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("POID", mBundle.getString("keyOrderId"));
                mJsonArray.put(mJsonObj);

                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonArray.toString());

                Log.e("MY_ORDER_DETAIL_REQ", StaticUtils.MY_ORDER_DETAIL_URL + mCv);

                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.MY_ORDER_DETAIL_URL, mCv.toString());
                Log.e("", "MY_ORDER_DETAIL_RES" + response);
                // A response that is not JSON, or lacks msg or errorFlg, throws and ends up as
                // mError.
                JSONObject mResponseObj = new JSONObject(response);
                // The message is read before the flag so that it is available for the
                // unsuccessful-result dialog too.
                mRespMsg = mResponseObj.getString("msg");
                if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {
                    JSONArray mMyOrderItemsArray = mResponseObj.getJSONArray("OrderProductDetails");
                    mItemLst = new ArrayList<>();

                    // Every product entry must carry all eight keys as strings. One missing key
                    // throws and fails the whole fetch, with no partial list.
                    for (int i = 0; i < mMyOrderItemsArray.length(); i++) {
                        JSONObject mMyOrderItemObj = mMyOrderItemsArray.getJSONObject(i);
                        mItemLst.add(new MyOrderBusinessItem(mMyOrderItemObj.getString("itemId"), mMyOrderItemObj.getString("itemName"),
                                mMyOrderItemObj.getString("image"), mMyOrderItemObj.getString("volume"), mMyOrderItemObj.getString("qty"),
                                mMyOrderItemObj.getString("price"), mMyOrderItemObj.getString("newQty"), mMyOrderItemObj.getString("newPrice")));
                    }

                    return mSuccess;
                } else {
                    return mUnSuccess;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return mError;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so the progress dialog is closed before any branch shows the
            // list or a dialog.
            mDismissProgressDialog();
            if (result.equalsIgnoreCase(mSuccess)) {
                // Orders whose id starts with "TM" never show the bottom bar; all others show it
                // after a successful fetch.
                if (mBundle.getString("keyOrderId").startsWith("TM")) {
                    mLinLayBottom.setVisibility(View.GONE);
                } else {
                    mLinLayBottom.setVisibility(View.VISIBLE);
                }
                mListView.setVisibility(View.VISIBLE);
                // The adapter keeps a reference to the list just built in doInBackground, not a
                // copy.
                ItemsAdapter mItemsAdapter = new ItemsAdapter(MyOrderDetailScreen.this, mItemLst);
                mListView.setAdapter(mItemsAdapter);
            } else if (result.equalsIgnoreCase(mUnSuccess)) {
                mShowMessageAlertDialog(MyOrderDetailScreen.this, "", mRespMsg, true, "", true, false);
            } else if (result.equalsIgnoreCase(mError)) {
                mShowMessageAlertDialog(MyOrderDetailScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", true, false);
            }
        }
    }

    /**
     * Read-only adapter over the fetched items. It reuses a product row layout with its increment
     * and decrement buttons hidden. Positions it receives start at 0 for the first item, because
     * the ListView's header wrapper offsets them past the header.
     */
    class ItemsAdapter extends BaseAdapter {

        private LayoutInflater inflate;
        private ArrayList<MyOrderBusinessItem> mAItemLst;
        private Typeface mTf;
        private Context mContext;
        private DisplayImageOptions mOptions;

        ItemsAdapter(Context context, ArrayList<MyOrderBusinessItem> itemLst) {
            mContext = context;
            mAItemLst = itemLst;
            mTf = StaticUtils.GET_LST_VW_TF(mContext);

            // Images are cached in memory and on disk, EXIF orientation is honoured, and corners
            // are rounded with a radius taken from the business_logo_height dimension.
            mOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.business_logo_height)))
                    .build();
        }

        @Override
        public int getCount() {
            return mAItemLst.size();
        }

        /**
         * Placeholders: nothing in this file looks items up by position or id.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Fonts, colours and hidden buttons are set once when a row is inflated, since they
            // never change per item. Recycled rows only get their data rebound.
            if (convertView == null) {
                inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflate.inflate(R.layout.list_item_onetimeservices_business_category, null);
                holder = new ViewHolder();
                holder.mTvCategoryItemName = (TextView) convertView.findViewById(R.id.xTvCategoryItemName);
                holder.mTvItemVolume = (TextView) convertView.findViewById(R.id.xTvItemQuantity);
                holder.mTvOrderQuantity = (TextView) convertView.findViewById(R.id.xTvOrderQuantity);
                holder.mTvOrderQuantityNew = (TextView) convertView.findViewById(R.id.xTvOrderQuantityNew);
                holder.mTvOrderPriceNew = (TextView) convertView.findViewById(R.id.xTvOrderPriceNew);
                holder.mTvItemPrice = (TextView) convertView.findViewById(R.id.xTvItemPrice);
                holder.mTvRupeeSymbol = (TextView) convertView.findViewById(R.id.xTvRupeeSymbol);
                holder.mIvIncrement = (ImageView) convertView.findViewById(R.id.xIvIncrement);
                holder.mIvDecrement = (ImageView) convertView.findViewById(R.id.xIvDecrement);
                holder.mIvCategoryItemLogo = (ImageView) convertView.findViewById(R.id.xIvCategoryItemLogo);
                holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.xProgressBar);
                holder.mTvCategoryItemName.setTypeface(mTf);
                holder.mTvItemVolume.setTypeface(mTf);
                holder.mTvOrderQuantity.setTypeface(mTf);
                holder.mTvOrderQuantityNew.setTypeface(mTf);
                holder.mTvItemPrice.setTypeface(mTf);
                holder.mTvRupeeSymbol.setTypeface(mTf);
                holder.mIvDecrement.setVisibility(View.GONE);
                holder.mIvIncrement.setVisibility(View.GONE);
                holder.mTvOrderQuantity.setTextColor(Color.parseColor("#BABABA"));
                holder.mTvOrderQuantityNew.setTextColor(Color.parseColor("#d32f2f"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final MyOrderBusinessItem mItem = mAItemLst.get(position);
            holder.mTvCategoryItemName.setText(mItem.getItemName());
            holder.mTvItemVolume.setText(mItem.getItemVolume());
            holder.mTvOrderQuantity.setText("x " + mItem.getOrderQuantity());
            holder.mTvItemPrice.setText("" + mItem.getItemPrice());

            // A newQty of "0" means the merchant changed nothing, so both reduction labels are
            // hidden. Both branches set visibility because a recycled row may still show the
            // previous item's state. For newQty "2" and newPrice "40", the labels read "(-2)" and
            // "(-40" plus the rupee symbol string plus ")".
            if (mItem.getmOrderQuantityNew().equalsIgnoreCase("0")) {
                holder.mTvOrderQuantityNew.setVisibility(View.GONE);
                holder.mTvOrderPriceNew.setVisibility(View.GONE);
            } else {
                holder.mTvOrderQuantityNew.setVisibility(View.VISIBLE);
                holder.mTvOrderPriceNew.setVisibility(View.VISIBLE);
                holder.mTvOrderQuantityNew.setText("(-" + mItem.getmOrderQuantityNew() + ")");
                holder.mTvOrderPriceNew.setText("(-" + mItem.getmItemPriceNew() + getResources().getString(R.string.rupee_symbol) + ")");
            }

            // Each bind starts a load for the row's image; the loader handles caching per
            // mOptions.
            mDisplayImage(mItem.getItemImage(), holder.mIvCategoryItemLogo, holder.mProgressBar, mOptions);
            return convertView;
        }

        /**
         * Holds the row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView mTvCategoryItemName, mTvItemVolume, mTvRupeeSymbol, mTvItemPrice, mTvOrderQuantity, mTvOrderQuantityNew;
            TextView mTvOrderPriceNew;
            ImageView mIvIncrement, mIvDecrement, mIvCategoryItemLogo;
            ProgressBar mProgressBar;
        }

        /**
         * Shows the row's spinner while loading and hides the image. On completion or failure, the
         * spinner is hidden and the image view shown again.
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
    }
}
