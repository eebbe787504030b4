/*
 * Shows the outcome of a finished checkout and reports that outcome to the server. onCreate reads
 * the payment result from the launching Intent's extras and two flags from the TEZZ_WALLET_PREFS
 * preferences, then takes one of three paths. A wallet top-up is displayed straight from the
 * extras, while merchant and regular orders post a confirmation through the inner
 * ConfirmOrderWebService task. That task builds a one-element JSON array and sends it; its
 * onPostExecute then fills either the success panel, deduction rows and order IDs, or an error
 * text that quotes the transaction ID. The extras bundle is the state read by both the activity
 * and the task, and both Done and Back lead to HomeScreen.
 */
package me.renvozo.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.renvozo.R;
import me.renvozo.backgroundtasks.MySubscriptionWebService;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.interfaces.MySubscriptionPostListener;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the confirmation screen that also serves as its own click listener, though only the
 * Done text is registered with it.
 */
public class OrderConfirmationScreen extends BaseActivity implements View.OnClickListener {

    /**
     * Holds keyFinalPayableAmount on the wallet and merchant paths and stays empty for regular
     * orders.
     */
    private String merchantAmount = "";
    private LinearLayout mLinLaySuccess, llMerchantOrder;
    private TextView mTvDone, mTvError, mTvOrderIDs;
    private Typeface mRegularTf;
    private TextView txtTotMerchantAmt, txtWalletAmt, txtTotMerchantAmtHeader,
            txtWalletAmtHeader;
    private RelativeLayout rlWalletAmount, rlConvenienceCharges, rlDeliveryCharges, rlServiceTax, rlWalletAmountDetails, rlCouponAmount;
    private TextView mTvCartTotal, mTvExtraCharges, mTvDeliveryCharges, mTvServiceTax, mTvWalletAmount, mTvCouponAmount, mTvFinalPayableAmount;
    /**
     * Intent extras captured in onCreate and read again by ConfirmOrderWebService, both on its
     * background thread and in onPostExecute.
     */
    private Bundle mBundle;
    /**
     * Copied from shared preferences in onCreate; isTezzWallet is tested first, so when both flags
     * are true the wallet path wins.
     */
    private boolean isTezzWallet, isMerchantTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation);
        Log.e("", "OrderConfirmationScreen onCreate");

        /**
         * Init views
         */
        rlWalletAmount = (RelativeLayout) findViewById(R.id.rl_wallet_updated_amount);
        llMerchantOrder = (LinearLayout) findViewById(R.id.ll_merchant_order_confirm);
        txtTotMerchantAmtHeader = (TextView) findViewById(R.id.txt_confirm_merchant_total_amt_header);
        txtTotMerchantAmt = (TextView) findViewById(R.id.txt_confirm_merchant_total_amt);
        txtWalletAmtHeader = (TextView) findViewById(R.id.txt_confirm_wallet_updated_total_amt_header);
        txtWalletAmt = (TextView) findViewById(R.id.txt_confirm_wallet_updated_total_amt);

        /**
         * To hide according to visibility
         */
        rlConvenienceCharges = (RelativeLayout) findViewById(R.id.rl_order_confirm_convenience_charges);
        rlDeliveryCharges = (RelativeLayout) findViewById(R.id.rl_order_confirm_delivery_charges);
        rlServiceTax = (RelativeLayout) findViewById(R.id.rl_order_confirm_service_tax);
        rlWalletAmountDetails = (RelativeLayout) findViewById(R.id.rl_order_confirm_wallet_amount);
        rlCouponAmount = (RelativeLayout) findViewById(R.id.rl_order_confirm_coupon_amount);

        // mBundle is dereferenced below without a null check, so the screen must be started with
        // extras, and keyServiceType in particular must be present.
        mBundle = getIntent().getExtras();
        mLinLaySuccess = (LinearLayout) findViewById(R.id.xLinLaySuccess);
        TextView mTvThankYou = (TextView) findViewById(R.id.xTvThankYou);
        TextView mTvOrderPlacedLbl = (TextView) findViewById(R.id.xTvOrderPlacedLbl);
        mTvOrderIDs = (TextView) findViewById(R.id.xTvOrderIDs);
        mTvDone = (TextView) findViewById(R.id.xTvDone);
        mTvError = (TextView) findViewById(R.id.xTvError);
        //Deduction Details
        mTvCartTotal = (TextView) findViewById(R.id.xTvCartTotal);

        mTvExtraCharges = (TextView) findViewById(R.id.xTvExtraCharges);
        mTvDeliveryCharges = (TextView) findViewById(R.id.xTv_pm_DeliveryCharges);
        mTvServiceTax = (TextView) findViewById(R.id.xTv_pm_Service_tax);
        mTvWalletAmount = (TextView) findViewById(R.id.xTvWalletAmount);
        mTvCouponAmount = (TextView) findViewById(R.id.xTvCouponAmount);
        mTvFinalPayableAmount = (TextView) findViewById(R.id.xTvFinalPayableAmount);

        // One list typeface is applied to the message labels; Done gets the bold app font and the
        // wallet texts the custom font further down.
        mRegularTf = StaticUtils.GET_LST_VW_TF(this);
        mTvThankYou.setTypeface(mRegularTf);
        mTvOrderPlacedLbl.setTypeface(mRegularTf);
        mTvOrderIDs.setTypeface(mRegularTf);
        mTvError.setTypeface(mRegularTf);
        mTvDone.setTypeface(StaticUtils.setAppBoldFont(this));

        SharedPreferences preferences = getSharedPreferences("TEZZ_WALLET_PREFS", Context.MODE_PRIVATE);
        isTezzWallet = preferences.getBoolean("IS_TEZZ_WALLET", false);
        isMerchantTransaction = preferences.getBoolean("IS_MERCHANT_TRANSACTION", false);

        LinearLayout mLinLayDeductionDetail = (LinearLayout) findViewById(R.id.xLinLayDeductionDetail);

        // overrideFonts is inherited and applies fonts across the whole deduction detail subtree
        // at once, instead of view by view.
        overrideFonts(this, mLinLayDeductionDetail);
        mTvDone.setOnClickListener(this);

        // The three outcome views start hidden. Each branch below, or the task's onPostExecute,
        // reveals the ones that match the result, so neither success nor failure shows while
        // confirmation is pending.
        mLinLaySuccess.setVisibility(View.GONE);
        mTvError.setVisibility(View.GONE);
        mTvDone.setVisibility(View.GONE);

        /**
         * Tezz Wallet UI
         */
        txtTotMerchantAmtHeader.setTypeface(StaticUtils.setAppCustomFont(this));
        txtTotMerchantAmt.setTypeface(StaticUtils.setAppCustomFont(this));
        txtWalletAmtHeader.setTypeface(StaticUtils.setAppCustomFont(this));
        txtWalletAmt.setTypeface(StaticUtils.setAppCustomFont(this));

        /**
         * Add the confirmation message
         */

        if (mBundle.getString("keyServiceType").equalsIgnoreCase("1")) {
            TezzDatabase mDb = TezzDatabase.GET_INSTANCE(OrderConfirmationScreen.this);
            mDb.deleteTable(mDb.mCartTable);
            mDb.close();
            mTvOrderPlacedLbl.setText("Your order has been placed. You can track the status of your order in My Orders Page.");
        } else {
            mTvOrderPlacedLbl.setText("Your order has been placed.");
        }

        // Wallet path: no server call is made, and the UI is finished at once from the extras.
        if (isTezzWallet) {
            merchantAmount = mBundle.getString("keyFinalPayableAmount");
            // The amount may hold two values joined by a colon. For example, "500:250" puts 500
            // into the merchant total and 250 into the wallet total, each prefixed with the
            // rupee_symbol string. Without a colon, both texts stay as the layout defines them.
            if (merchantAmount.contains(":")) {
                String[] splitAmt = merchantAmount.split(":");
                txtTotMerchantAmt.setText(getString(R.string.rupee_symbol) + " "
                        + splitAmt[0]);
                txtWalletAmt.setText(getString(R.string.rupee_symbol) + " "
                        + splitAmt[1]);
            }
            llMerchantOrder.setVisibility(View.VISIBLE);
            mLinLayDeductionDetail.setVisibility(View.GONE);
            rlWalletAmount.setVisibility(View.VISIBLE);
            mLinLaySuccess.setVisibility(View.VISIBLE);
            mTvError.setVisibility(View.GONE);
            mTvDone.setVisibility(View.VISIBLE);
            // The transaction ID fills the order ID text because this path gets no POID list from
            // the server.
            mTvOrderIDs.setText("Order ID(s):\n"
                    + mBundle.getString("keyTransactionId"));
        } else if (isMerchantTransaction) {
            merchantAmount = mBundle.getString("keyFinalPayableAmount");
            llMerchantOrder.setVisibility(View.VISIBLE);
            mLinLayDeductionDetail.setVisibility(View.GONE);
            txtTotMerchantAmt.setText(merchantAmount + "");
            rlWalletAmount.setVisibility(View.GONE);
            // mNetworkStatus comes from the base class. When offline, no request is sent; the
            // error text carries the transaction ID for reference, and Done is shown so the user
            // can leave.
            if (mNetworkStatus.isNetworkAvailable()) {
                new ConfirmOrderWebService().execute();
            } else {
                mTvError.setText(StaticUtils.NO_INTERNET_TITLE + "\nPlease note your Transaction ID for reference\n" + mBundle.getString("keyTransactionId"));
                mTvError.setVisibility(View.VISIBLE);
                mTvDone.setVisibility(View.VISIBLE);
            }
        } else {
            // Regular order: the deduction block is made visible here, but its values are filled
            // only after the server confirms the order in onPostExecute.
            rlWalletAmount.setVisibility(View.GONE);
            llMerchantOrder.setVisibility(View.GONE);
            mLinLayDeductionDetail.setVisibility(View.VISIBLE);
            if (mNetworkStatus.isNetworkAvailable()) {
                new ConfirmOrderWebService().execute();
            } else {
                mTvError.setText(StaticUtils.NO_INTERNET_TITLE + "\nPlease note your Transaction ID for reference\n" + mBundle.getString("keyTransactionId"));
                mTvError.setVisibility(View.VISIBLE);
                mTvDone.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only Done is registered, and the identity check keeps any other view from triggering
        // navigation.
        if (v == mTvDone) {
            mGoToHomeScreen();
        }
    }

    @Override
    public void onBackPressed() {
        mGoToHomeScreen();
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, a HomeScreen already in the task is brought forward and the
     * activities above it are closed; otherwise a new one starts. The slide animation replaces the
     * default transition.
     */
    private void mGoToHomeScreen() {
        Intent mInt = new Intent(getApplicationContext(), HomeScreen.class);
        mInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mInt);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * The Class ConfirmOrderWebService.
     */
    class ConfirmOrderWebService extends AsyncTask<String, Void, String> implements MySubscriptionPostListener {

        /** The m res msg. */
        private String mResMsg = "";

        /** The m orderIDs. */
        private String mOrderIds = "";
        
        /**
         * These are filled from optional extras in doInBackground and stay empty when a key is
         * absent. mErrorMessage is also shown by onPostExecute when the payment status flag is not
         * "1".
         */
        String mPaymentId = "";
        String mPayUError = "";
        String mErrorMessage = "";
        String mPaidDateTime = "";

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // The dialog shown here is dismissed in every onPostExecute branch except the one that
            // starts the subscription refresh; in that case onMySubscriptionPostExecute closes it.
            mShowProgressDialog();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(String... strings) {
            // Receives one of the activity's inherited mSuccess, mUnSuccess or mError markers, and
            // onPostExecute compares the result against those same fields.
            String mSuccess;
            try {
                // The PGID code is chosen from the payment sources the extras report, checked in
                // this order: wallet, then PayU, then cash on delivery. For example, wallet plus
                // PayU with mode "cc" gives "602", because the mode match ignores case. Wallet
                // with neither PayU nor COD gives "500". An unmatched mode, or no flag at all,
                // leaves it empty.
                String mPGID = "";
                //Wallet + Payu
                if (mBundle.getBoolean("keyIsWalletUsed")) {

                    // Whenever PayU is flagged, keyPayUPaidMode is read without a null check, so
                    // it must be present. A mode other than NB, CC, DC or PM leaves the code
                    // empty.
                    if (mBundle.getBoolean("keyIsPayUUsed")) {
                        if (mBundle.getString("keyPayUPaidMode").equalsIgnoreCase("NB")) {
                            mPGID = "601";
                        } else if (mBundle.getString("keyPayUPaidMode").equalsIgnoreCase("CC")) {
                            mPGID = "602";
                        } else if (mBundle.getString("keyPayUPaidMode").equalsIgnoreCase("DC")) {
                            mPGID = "603";
                        } else if (mBundle.getString("keyPayUPaidMode").equalsIgnoreCase("PM")) {
                            mPGID = "604";
                        }
                    } else if (mBundle.getBoolean("keyIsCOD")) {
                        mPGID = "1500";
                    } else {
                        mPGID = "500";
                    }
                }

                //Only Payu
                else if (mBundle.getBoolean("keyIsPayUUsed")) {
                    if (mBundle.getString("keyPayUPaidMode").equalsIgnoreCase("NB")) {
                        mPGID = "101";
                    } else if (mBundle.getString("keyPayUPaidMode").equalsIgnoreCase("CC")) {
                        mPGID = "102";
                    } else if (mBundle.getString("keyPayUPaidMode").equalsIgnoreCase("DC")) {
                        mPGID = "103";
                    } else if (mBundle.getString("keyPayUPaidMode").equalsIgnoreCase("PM")) {
                        mPGID = "104";
                    }
                }
                //Cash
                else if (mBundle.getBoolean("keyIsCOD")) {
                    mPGID = "1000";
                }
             
                // These PayU details are optional, and when a key is missing the JSON carries an
                // empty string for it.
                if(mBundle.containsKey("keyPaymentId")){
					mPaymentId = mBundle.getString("keyPaymentId");
				}
				
				if(mBundle.containsKey("keyPayUError")){
					mPayUError = mBundle.getString("keyPayUError");
				}
				
				if(mBundle.containsKey("keyPayUErrorMessage")){
					mErrorMessage = mBundle.getString("keyPayUErrorMessage");
				}
				
				if(mBundle.containsKey("keyPayUAddedOnDateTime")){
					mPaidDateTime = mBundle.getString("keyPayUAddedOnDateTime");
				}

        /*json		: 	[{     
						                "transId":"",
						                "serviceType":"",
						                "transStatusFlag":"",
						                "transStatusMsg":"",
						                "PGID":"",
						                "paymentId":"",
						                "errorCode":"",
						                "errorMsg":"",
						                "payUTxnTime":"",
						                }]*/

                JSONArray mJsonArray = new JSONArray();
                JSONObject mJsonObj = new JSONObject();

                // An extra that is absent comes back as null, and org.json's put with a null value
                // leaves that key out of the object.
                mJsonObj.put("transId", mBundle.getString("keyTransactionId"));
                mJsonObj.put("serviceType", mBundle.getString("keyServiceType"));
                mJsonObj.put("transStatusFlag", mBundle.getString("keyTxnStatusFlag"));
                mJsonObj.put("transStatusMsg", mBundle.getString("keyTxnStatusMsg"));
                mJsonObj.put("PGID", mPGID);
                mJsonObj.put("paymentId", mPaymentId);
                mJsonObj.put("errorCode", mPayUError);
                mJsonObj.put("errorMsg", mErrorMessage);
                mJsonObj.put("payUTxnTime", mPaidDateTime);
				
				mJsonArray.put(mJsonObj);

                // The array is wrapped under a single "json" key, and the ContentValues string
                // form is what gets passed with the CONFIRM_ORDER address.
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonArray.toString());

                System.out.println(StaticUtils.CONFIRM_ORDER + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(
                        StaticUtils.CONFIRM_ORDER, mCv.toString());
                System.out.println(response);

                // The response must be JSON with "msg" and "errorFlg". A parse failure, a missing
                // key or any exception from the connection ends in the catch block with the mError
                // marker.
                JSONObject mResponseObj = new JSONObject(response);
                mResMsg = mResponseObj.getString("msg");

                // errorFlg "0" counts as accepted, and each POIDdetails entry appends its POID.
                // For example, P1 and P2 give "Order ID(s):\nP1\nP2". An empty array leaves
                // mOrderIds empty but still returns success.
                if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {
                    JSONArray mOrderDetailsArray = mResponseObj.getJSONArray("POIDdetails");
                    for (int i = 0; i < mOrderDetailsArray.length(); i++) {
                        JSONObject mOrderDetailObj = mOrderDetailsArray.getJSONObject(i);
                        if (mOrderIds.length() == 0) {
                            mOrderIds += "Order ID(s):\n" + mOrderDetailObj.getString("POID");
                        } else {
                            mOrderIds += "\n" + mOrderDetailObj.getString("POID");
                        }
                    }
                    mSuccess = OrderConfirmationScreen.this.mSuccess;
                } else {
                    // Any other errorFlg gives mUnSuccess, and the server's msg, already stored in
                    // mResMsg, is shown to the user.
                    mSuccess = OrderConfirmationScreen.this.mUnSuccess;
                }

            } catch (Exception e) {
                e.printStackTrace();
                mSuccess = OrderConfirmationScreen.this.mError;
            }
            return mSuccess;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String result) {
            // Here mSuccess resolves to the activity's field, because the local variable of the
            // same name in doInBackground is out of scope.
            if (result.equalsIgnoreCase(mSuccess)) {
                // The server accepted the order, but the payment status flag from the extras
                // decides what shows. Only "1" reveals the success panel; any other value shows
                // the PayU error text.
                if (mBundle.getString("keyTxnStatusFlag").equalsIgnoreCase("1")) {
                    mLinLaySuccess.setVisibility(View.VISIBLE);
                    mTvError.setVisibility(View.GONE);
                    mTvDone.setVisibility(View.VISIBLE);

                    mTvOrderIDs.setText(mOrderIds);
                    //Deduction details
                    mTvCartTotal.setText(mBundle.getString("keyCartTotalAmount"));

                    mTvExtraCharges.setText(mBundle.getString("keyExtraCharges"));
                    // A missing or blank delivery charge, and below it a missing or blank service
                    // tax, is displayed as "0", so the hide checks further down treat it as zero.
                    if (mBundle.containsKey("keyDeliveryCharges")) {
                        if (mBundle.getString("keyDeliveryCharges").trim().equals("")) {
                            mTvDeliveryCharges.setText("0");
                        } else {
                            mTvDeliveryCharges.setText(mBundle.getString("keyDeliveryCharges"));
                        }
                    } else {
                        mTvDeliveryCharges.setText("0");
                    }
                    if (mBundle.containsKey("keyServiceTax")) {
                        if (mBundle.getString("keyServiceTax").trim().equals("")) {
                            mTvServiceTax.setText("0");
                        } else {
                            mTvServiceTax.setText(mBundle.getString("keyServiceTax"));
                        }
                    } else {
                        mTvServiceTax.setText("0");
                    }
                    mTvWalletAmount.setText(mBundle.getString("keyWalletAmount"));
                    mTvCouponAmount.setText(mBundle.getString("keyCouponAmount"));

                    /**
                     * To hide according to available fields
                     */
                    if (mBundle.getString("keyExtraCharges").equalsIgnoreCase
                            ("0")) {
                        rlConvenienceCharges.setVisibility(View.GONE);
                    } else {
                        rlConvenienceCharges.setVisibility(View.VISIBLE);
                    }
                    if (mTvDeliveryCharges.getText().toString().equalsIgnoreCase
                            ("0")) {
                        rlDeliveryCharges.setVisibility(View.GONE);
                    } else {
                        rlDeliveryCharges.setVisibility(View.VISIBLE);
                    }
                    if (mTvServiceTax.getText().toString().equalsIgnoreCase
                            ("0")) {
                        rlServiceTax.setVisibility(View.GONE);
                    } else {
                        rlServiceTax.setVisibility(View.VISIBLE);
                    }
                    if (mBundle.getString("keyWalletAmount").equalsIgnoreCase
                            ("0")) {
                        rlWalletAmountDetails.setVisibility(View.GONE);
                    } else {
                        rlWalletAmountDetails.setVisibility(View.VISIBLE);
                    }
                    if (mBundle.getString("keyCouponAmount").equalsIgnoreCase
                            ("0")) {
                        rlCouponAmount.setVisibility(View.GONE);
                    } else {
                        rlCouponAmount.setVisibility(View.VISIBLE);
                    }


                    mTvFinalPayableAmount.setText(mBundle.getString("keyFinalPayableAmount"));

                    // Service type "0" refreshes subscriptions through MySubscriptionWebService
                    // with this task as its listener, and the progress dialog stays up until that
                    // callback runs.
                    if (mBundle.getString("keyServiceType").equalsIgnoreCase("0")) {
                        if (mNetworkStatus.isNetworkAvailable()) {
                            new MySubscriptionWebService(OrderConfirmationScreen.this, this).execute();
                        } else {
                            // Offline, the subscription refresh is skipped, so the dialog is
                            // closed here instead.
                            mDismissProgressDialog();
                        }
                    } else {
                        mDismissProgressDialog();
                    }
                } else {
                    // mErrorMessage is empty when keyPayUErrorMessage was absent, and in that case
                    // the text starts with the reference line.
                    mDismissProgressDialog();
                    mTvError.setText(mErrorMessage + "\nPlease note your Transaction ID for reference\n"+mBundle.getString("keyTransactionId"));
                    mLinLaySuccess.setVisibility(View.GONE);
                    mTvError.setVisibility(View.VISIBLE);
                    mTvDone.setVisibility(View.VISIBLE);
                }

            } else if (result.equalsIgnoreCase(mUnSuccess)) {
                // errorFlg was not "0", so the server's own message is shown together with the
                // transaction ID.
                mDismissProgressDialog();
                mTvError.setText(mResMsg + "\nPlease note your Transaction ID for reference\n"+mBundle.getString("keyTransactionId"));
                mLinLaySuccess.setVisibility(View.GONE);
                mTvError.setVisibility(View.VISIBLE);
                mTvDone.setVisibility(View.VISIBLE);
            } else {
                // Reached for the mError marker, meaning an exception in doInBackground; a generic
                // error text is shown with the transaction ID.
                mDismissProgressDialog();
                mTvError.setText(StaticUtils.ERROR_OCCURED + "\nPlease note your Transaction ID for reference\n"+mBundle.getString("keyTransactionId"));
                mLinLaySuccess.setVisibility(View.GONE);
                mTvError.setVisibility(View.VISIBLE);
                mTvDone.setVisibility(View.VISIBLE);
            }
        }

        /* (non-Javadoc)
         * @see me.renvozo.interfaces.MySubscriptionPostListener#onMySubscriptionPostExecute(java.lang.String, java.lang.String)
         */
        @Override
        public void onMySubscriptionPostExecute(String result, String message) {
            // Closes the progress dialog that onPostExecute left open while subscriptions were
            // being refreshed.
            mDismissProgressDialog();
        }
    }

}
