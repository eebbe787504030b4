/*
 * Lets the user choose how to pay for an order whose amounts and user details arrive as intent
 * extras. On creation it shows the amount breakdown and hides every row whose value is the string
 * "0". It reads two flags from a preference file that can hide the breakdown and the
 * cash-on-delivery option, and starts a background fetch of the user's saved cards. Tapping a
 * payment option forwards the same extras, plus a mode code, to a card, net-banking or native
 * payment screen. Cash on delivery goes, after a Yes/No confirmation, straight to order
 * confirmation. Tapping a saved card asks for its CVV and sends the card's fields on to the native
 * payment screen.
 */
package me.renvozo.payment.payu;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.renvozo.R;
import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.OrderConfirmationScreen;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.interfaces.CustomDialogHandlers;
import me.renvozo.models.SavedCard;
import me.renvozo.utils.CustomDialog;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CustomDialogHandlers so that the stop-transaction dialog, opened by both the back
 * arrow and the system back key, reports its button presses to onCustomDiaLeft and
 * onCustomDiaRight.
 */
public class PaymentModeScreen extends BaseActivity implements View.OnClickListener, CustomDialogHandlers {
    TextView mTvCreditCard, mTvDebitCard, mTvNetBanking, mTvPayUMoney, mTvCOD, mTvCartTotal, mTvExtraCharges, mTvServiceTax, mTvCouponAmount, mTvWalletAmount, mTvFinalPayableAmount, mTxtWallet;
    TextView mTvDeliveryCharges;
    private ListView listSavedCardDetails;
    private CardView cardSavedCardDetails;
    /**
     * Raw response texts are written by the two background tasks in doInBackground and parsed
     * later on the UI thread in their onPostExecute.
     */
    private String deleteSavedCardData = "";
    private String savedCardData = "";
    private String walletTransactionResponse = "";
    private Typeface mTitleTf, mRegularTf;
    private LinearLayout mLinLayBack, llCartDetails;
    /**
     * Intent extras for the whole screen. Every handler reads from it, so the screen must be
     * started with extras that hold all the amount keys used in mInItWidgets.
     */
    private Bundle mBundle;
    /**
     * Both flags are loaded from the preference file during setup, and the CVV dialog writes them
     * back to that file.
     */
    private boolean isTezzWallet,isMerchantTransaction;
    /**
     * Replaced by a new empty list at the start of every fetch or delete task and refilled by
     * GetSavedCardDetails. The item-click listener indexes into it by list position.
     */
    private ArrayList<SavedCard> savedCardsList;
    /**
     * The selected-card fields are filled by the list item click and the CVV dialog, and read only
     * by passingDataToNativePaymentModeScreen.
     */
    private String selectedCardId = "";
    private String selectedCardHolderName = "";
    private String selectedCardNumber = "";
    private String selectedCardExpMonth = "";
    private String selectedCardExpYear = "";
    private String selectedCardCCDDType = "";
    private String selectedCardType = "";
    private String selectedCVV = "";
    private RelativeLayout rlConvenienceCharges, rlDeliveryCharges, rlServiceTax, rlWalletAmountDetails, rlCouponAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before mInItWidgets, because every findViewById there looks up
        // views in it.
        setContentView(R.layout.activity_payment_mode_screen);
        // getExtras returns null when the intent carries no extras, and mInItWidgets would then
        // fail on its first mBundle access.
        mBundle = getIntent().getExtras();
        mInItWidgets();
    }

    private void mInItWidgets() {
        mTvCreditCard = (TextView) findViewById(R.id.xTvCreditCard);
        mTvCreditCard.setOnClickListener(this);
        mTvDebitCard = (TextView) findViewById(R.id.xTvDebitCard);
        mTvDebitCard.setOnClickListener(this);
        mTvNetBanking = (TextView) findViewById(R.id.xTvNetBanking);
        mTvNetBanking.setOnClickListener(this);
        mTvPayUMoney = (TextView) findViewById(R.id.xTvPayUMoney);
        mTvPayUMoney.setOnClickListener(this);
        mTvCOD = (TextView) findViewById(R.id.xTvCOD);
        mTvCOD.setOnClickListener(this);
        mTxtWallet = (TextView) findViewById(R.id.txt_use_tezz_wallet);
        mTxtWallet.setOnClickListener(this);
        mLinLayBack = (LinearLayout) findViewById(R.id.xLinLayBack);
        mLinLayBack.setOnClickListener(this);
        listSavedCardDetails = (ListView) findViewById(R.id.list_pm_saved_card_details);
        cardSavedCardDetails = (CardView) findViewById(R.id.card_pm_saved_Cards);
        TextView mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
        TextView mTvBack = (TextView) findViewById(R.id.xTvBack);
        mTvPageTitle.setText("Payment Method");
        ((TextView) findViewById(R.id.txt_pms_saved_cards_header)).setTypeface(StaticUtils.setAppCustomFont(this));
        mTvCartTotal = (TextView) findViewById(R.id.xTvCartTotal);
        mTvExtraCharges = (TextView) findViewById(R.id.xTvExtraCharges);
        mTvDeliveryCharges = (TextView) findViewById(R.id.xTv_pm_DeliveryCharges);
        mTvServiceTax = (TextView) findViewById(R.id.xTv_pm_Service_tax);
        mTvWalletAmount = (TextView) findViewById(R.id.xTvWalletAmount);
        mTvCouponAmount = (TextView) findViewById(R.id.xTvCouponAmount);
        mTvFinalPayableAmount = (TextView) findViewById(R.id.xTvFinalPayableAmount);
        rlConvenienceCharges = (RelativeLayout) findViewById(R.id.rl_order_confirm_convenience_charges);
        rlDeliveryCharges = (RelativeLayout) findViewById(R.id.rl_order_confirm_delivery_charges);
        rlServiceTax = (RelativeLayout) findViewById(R.id.rl_order_confirm_service_tax);
        rlWalletAmountDetails = (RelativeLayout) findViewById(R.id.rl_order_confirm_wallet_amount);
        rlCouponAmount = (RelativeLayout) findViewById(R.id.rl_order_confirm_coupon_amount);
        llCartDetails = (LinearLayout) findViewById(R.id.xLinLayDeductionDetail);
        // The title and regular typefaces come from the same helper, so both hold the same font.
        mTitleTf = StaticUtils.GET_LST_VW_TF(this);
        mRegularTf = StaticUtils.GET_LST_VW_TF(this);
        mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvBack.setTypeface(mTitleTf);
        mTvCreditCard.setTypeface(mRegularTf);
        mTvDebitCard.setTypeface(mRegularTf);
        mTvNetBanking.setTypeface(mRegularTf);
        mTvPayUMoney.setTypeface(mRegularTf);
        mTvCOD.setTypeface(mRegularTf);
        // Looks up the same view id as llCartDetails, so fonts are applied to the same breakdown
        // container that the wallet flags can hide.
        LinearLayout mLinLayDeductionDetail = (LinearLayout) findViewById(R.id.xLinLayDeductionDetail);
        overrideFonts(this, mLinLayDeductionDetail);
        // The amounts are shown exactly as the strings received. No number formatting or
        // arithmetic is done on this screen.
        mTvCartTotal.setText(mBundle.getString("keyCartTotalAmount"));
        mTvExtraCharges.setText(mBundle.getString("keyExtraCharges"));
        mTvDeliveryCharges.setText(mBundle.getString("keyDeliveryCharges"));
        mTvServiceTax.setText(mBundle.getString("keyServiceTax"));
        mTvWalletAmount.setText(mBundle.getString("keyWalletAmount"));
        mTvCouponAmount.setText(mBundle.getString("keyCouponAmount"));
        mTvFinalPayableAmount.setText(mBundle.getString("keyFinalPayableAmount"));

        // Rows are hidden only on an exact string match with "0". For example, "0" hides the
        // convenience row, but "0.00" or "0.0" leaves it visible showing that text. A missing key
        // returns null, and calling equalsIgnoreCase on it throws.
        if (mBundle.getString("keyExtraCharges").equalsIgnoreCase("0")) {
            rlConvenienceCharges.setVisibility(View.GONE);
        } else {
            rlConvenienceCharges.setVisibility(View.VISIBLE);
        }
        if (mBundle.getString("keyDeliveryCharges").equalsIgnoreCase("0")) {
            rlDeliveryCharges.setVisibility(View.GONE);
        } else {
            rlDeliveryCharges.setVisibility(View.VISIBLE);
        }
        if (mBundle.getString("keyServiceTax").equalsIgnoreCase("0")) {
            rlServiceTax.setVisibility(View.GONE);
        } else {
            rlServiceTax.setVisibility(View.VISIBLE);
        }
        if (mBundle.getString("keyWalletAmount").equalsIgnoreCase("0")) {
            rlWalletAmountDetails.setVisibility(View.GONE);
        } else {
            rlWalletAmountDetails.setVisibility(View.VISIBLE);
        }
        if (mBundle.getString("keyCouponAmount").equalsIgnoreCase("0")) {
            rlCouponAmount.setVisibility(View.GONE);
        } else {
            rlCouponAmount.setVisibility(View.VISIBLE);
        }
        // Both flags default to false when the preference file or the key does not exist yet.
        SharedPreferences walletPrefs = getSharedPreferences("TEZZ_WALLET_PREFS",MODE_PRIVATE);
        isTezzWallet = walletPrefs.getBoolean("IS_TEZZ_WALLET",false);
        isMerchantTransaction = walletPrefs.getBoolean("IS_MERCHANT_TRANSACTION",false);
        System.out.println("IS_TEZZ_WALLET: "+isTezzWallet);

        // If either flag is set, the breakdown and the cash-on-delivery option are hidden. The
        // wallet text is hidden in both branches, so its click case is reachable only if something
        // else makes it visible.
        if (isTezzWallet || isMerchantTransaction){
            llCartDetails.setVisibility(View.GONE);
            mTvCOD.setVisibility(View.GONE);
            mTxtWallet.setVisibility(View.GONE);
        }else {
            llCartDetails.setVisibility(View.VISIBLE);
            mTvCOD.setVisibility(View.VISIBLE);
            mTxtWallet.setVisibility(View.GONE);

        }
        // The saved-card list fills in asynchronously. Until the task's onPostExecute sets an
        // adapter, the list shows no rows.
        new GetSavedCardDetails().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // The listener is registered in onResume, so it is set again on every return to the
        // screen. Positions match savedCardsList because the adapter is built from that same list.
        listSavedCardDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies every field of the tapped card before opening the CVV dialog, because the
                // dialog's payment handler sends these fields rather than the card object.
                selectedCardId = savedCardsList.get(position).getCardId();
                selectedCardHolderName = savedCardsList.get(position).getCardHolderName();
                selectedCardNumber = savedCardsList.get(position).getCardNumber();
                selectedCardExpMonth = savedCardsList.get(position).getCardExpMonth();
                selectedCardExpYear = savedCardsList.get(position).getCardExpYear();
                selectedCardCCDDType = savedCardsList.get(position).getCardCCDDType();
                selectedCardType = savedCardsList.get(position).getCardType();
                mShowForCVVAlertDialog(savedCardsList, position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.xLinLayBack:
                // The back arrow does not leave the screen directly. It opens the same
                // stop-transaction confirmation used by the system back key, and the answer
                // arrives in onCustomDiaLeft.
                CustomDialog.SHOW_DIALOG(this, this, StaticUtils.STOP_TRANSACTION, "Yes", "No", true, false);
                break;
            // Each gateway case first checks connectivity, and without it shows the no-internet
            // alert and starts nothing. Otherwise it copies the same set of incoming keys, forces
            // keyIsPayUUsed to true, and sets keyPayUPaidMode to a code for the chosen method: CC,
            // DC, NB or PM.
            case R.id.xTvCreditCard:
                if (mNetworkStatus.isNetworkAvailable()) {
                    Intent mInt_CC = new Intent(this, CreditCardScreen.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyTransactionId", mBundle.getString("keyTransactionId"));
                    bundle.putString("keyCartTotalAmount", mBundle.getString("keyCartTotalAmount"));
                    bundle.putString("keyExtraCharges", mBundle.getString("keyExtraCharges"));
                    bundle.putString("keyDeliveryCharges", mBundle.getString("keyDeliveryCharges"));
                    bundle.putString("keyServiceTax", mBundle.getString("keyServiceTax"));
                    bundle.putString("keyCouponAmount", mBundle.getString("keyCouponAmount"));
                    bundle.putString("keyWalletAmount", mBundle.getString("keyWalletAmount"));
                    bundle.putString("keyFinalPayableAmount", mBundle.getString("keyFinalPayableAmount"));
                    bundle.putString("keyPhoneNumber", mBundle.getString("keyPhoneNumber"));
                    bundle.putString("keyEmail", mBundle.getString("keyEmail"));
                    bundle.putString("keyProductInfo", mBundle.getString("keyProductInfo"));
                    bundle.putString("keyUserId", mBundle.getString("keyUserId"));
                    bundle.putString("keyFullName", mBundle.getString("keyFullName"));
                    bundle.putString("keyServiceType", mBundle.getString("keyServiceType"));
                    bundle.putBoolean("keyIsWalletUsed", mBundle.getBoolean("keyIsWalletUsed"));
                    bundle.putBoolean("keyIsPayUUsed", true);
                    bundle.putBoolean("keyIsCOD", mBundle.getBoolean("keyIsCOD"));
                    bundle.putString("keyPayUPaidMode", "CC");
                    mInt_CC.putExtras(bundle);
                    // This screen is not finished, so pressing back on the gateway screen returns
                    // here with the same extras.
                    startActivity(mInt_CC);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                }
                break;
            case R.id.xTvDebitCard:
                if (mNetworkStatus.isNetworkAvailable()) {
                    Intent mInt_DC = new Intent(this, DebitCardScreen.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyTransactionId", mBundle.getString("keyTransactionId"));
                    bundle.putString("keyCartTotalAmount", mBundle.getString("keyCartTotalAmount"));
                    bundle.putString("keyExtraCharges", mBundle.getString("keyExtraCharges"));
                    bundle.putString("keyDeliveryCharges", mBundle.getString("keyDeliveryCharges"));
                    bundle.putString("keyServiceTax", mBundle.getString("keyServiceTax"));
                    bundle.putString("keyCouponAmount", mBundle.getString("keyCouponAmount"));
                    bundle.putString("keyWalletAmount", mBundle.getString("keyWalletAmount"));
                    bundle.putString("keyFinalPayableAmount", mBundle.getString("keyFinalPayableAmount"));
                    bundle.putString("keyPhoneNumber", mBundle.getString("keyPhoneNumber"));
                    bundle.putString("keyEmail", mBundle.getString("keyEmail"));
                    bundle.putString("keyProductInfo", mBundle.getString("keyProductInfo"));
                    bundle.putString("keyUserId", mBundle.getString("keyUserId"));
                    bundle.putString("keyFullName", mBundle.getString("keyFullName"));
                    bundle.putString("keyServiceType", mBundle.getString("keyServiceType"));
                    bundle.putBoolean("keyIsWalletUsed", mBundle.getBoolean("keyIsWalletUsed"));
                    bundle.putBoolean("keyIsPayUUsed", true);
                    bundle.putBoolean("keyIsCOD", mBundle.getBoolean("keyIsCOD"));
                    bundle.putString("keyPayUPaidMode", "DC");
                    mInt_DC.putExtras(bundle);
                    startActivity(mInt_DC);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                }
                break;
            case R.id.xTvNetBanking:
                if (mNetworkStatus.isNetworkAvailable()) {
                    Intent mInt_NB = new Intent(this, NetBankingScreen.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyTransactionId", mBundle.getString("keyTransactionId"));
                    bundle.putString("keyCartTotalAmount", mBundle.getString("keyCartTotalAmount"));
                    bundle.putString("keyExtraCharges", mBundle.getString("keyExtraCharges"));
                    bundle.putString("keyDeliveryCharges", mBundle.getString("keyDeliveryCharges"));
                    bundle.putString("keyServiceTax", mBundle.getString("keyServiceTax"));
                    bundle.putString("keyCouponAmount", mBundle.getString("keyCouponAmount"));
                    bundle.putString("keyWalletAmount", mBundle.getString("keyWalletAmount"));
                    bundle.putString("keyFinalPayableAmount", mBundle.getString("keyFinalPayableAmount"));
                    bundle.putString("keyPhoneNumber", mBundle.getString("keyPhoneNumber"));
                    bundle.putString("keyEmail", mBundle.getString("keyEmail"));
                    bundle.putString("keyProductInfo", mBundle.getString("keyProductInfo"));
                    bundle.putString("keyUserId", mBundle.getString("keyUserId"));
                    bundle.putString("keyFullName", mBundle.getString("keyFullName"));
                    bundle.putString("keyServiceType", mBundle.getString("keyServiceType"));
                    bundle.putBoolean("keyIsWalletUsed", mBundle.getBoolean("keyIsWalletUsed"));
                    bundle.putBoolean("keyIsPayUUsed", true);
                    bundle.putBoolean("keyIsCOD", mBundle.getBoolean("keyIsCOD"));
                    bundle.putString("keyPayUPaidMode", "NB");
                    mInt_NB.putExtras(bundle);
                    startActivity(mInt_NB);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                }
                break;
            // Unlike the other gateway cases, this one targets NativePaymentScreen and also sends
            // keyPUPg with the fixed value "PayUMoney".
            case R.id.xTvPayUMoney:
                if (mNetworkStatus.isNetworkAvailable()) {
                    Intent mInt_PayUMoney = new Intent(this, NativePaymentScreen.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyTransactionId", mBundle.getString("keyTransactionId"));
                    bundle.putString("keyCartTotalAmount", mBundle.getString("keyCartTotalAmount"));
                    bundle.putString("keyExtraCharges", mBundle.getString("keyExtraCharges"));
                    bundle.putString("keyDeliveryCharges", mBundle.getString("keyDeliveryCharges"));
                    bundle.putString("keyServiceTax", mBundle.getString("keyServiceTax"));
                    bundle.putString("keyCouponAmount", mBundle.getString("keyCouponAmount"));
                    bundle.putString("keyWalletAmount", mBundle.getString("keyWalletAmount"));
                    bundle.putString("keyFinalPayableAmount", mBundle.getString("keyFinalPayableAmount"));
                    bundle.putString("keyPhoneNumber", mBundle.getString("keyPhoneNumber"));
                    bundle.putString("keyEmail", mBundle.getString("keyEmail"));
                    bundle.putString("keyProductInfo", mBundle.getString("keyProductInfo"));
                    bundle.putString("keyPUPg", "PayUMoney");
                    bundle.putString("keyUserId", mBundle.getString("keyUserId"));
                    bundle.putString("keyFullName", mBundle.getString("keyFullName"));
                    bundle.putString("keyServiceType", mBundle.getString("keyServiceType"));
                    bundle.putBoolean("keyIsWalletUsed", mBundle.getBoolean("keyIsWalletUsed"));
                    bundle.putBoolean("keyIsPayUUsed", true);
                    bundle.putBoolean("keyIsCOD", mBundle.getBoolean("keyIsCOD"));
                    bundle.putString("keyPayUPaidMode", "PM");
                    mInt_PayUMoney.putExtras(bundle);
                    startActivity(mInt_PayUMoney);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                }
                break;
            // Both the cash-on-delivery option and the wallet text open the same confirmation,
            // with the COD title and message.
            case R.id.xTvCOD:
                mShowCODDialog(StaticUtils.COD_TITLE, StaticUtils.COD);
                break;
            case R.id.txt_use_tezz_wallet:
                mShowCODDialog(StaticUtils.COD_TITLE, StaticUtils.COD);
                break;
            default:
                break;
        }
    }

    /**
     * Reuses the generic alert layout as a Yes/No prompt. It hides the OK row and the icons, and
     * relabels the Settings and Retry rows as Yes and No, so the Settings row's listener acts as
     * Yes.
     */
    private void mShowCODDialog(String title, String message) {
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.popup_alert_message);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        // The dialog is shown before its views are looked up. The lookups still work because
        // setContentView has already inflated the layout into the window.
        mDialog.show();
        Window window = mDialog.getWindow();
        TextView mTvAlertTitle = (TextView) window.findViewById(R.id.xTvAlertTitle);
        TextView mTvAlertMessage = (TextView) window.findViewById(R.id.xTvAlertMessage);
        LinearLayout mLinLaySettings = (LinearLayout) window.findViewById(R.id.xLinLaySettings);
        LinearLayout mLinLayRetry = (LinearLayout) window.findViewById(R.id.xLinLayRetry);
        LinearLayout mLinLayOk = (LinearLayout) window.findViewById(R.id.xLinLayOk);
        TextView mTvSettings = (TextView) window.findViewById(R.id.xTvSettings);
        TextView mTvRetry = (TextView) window.findViewById(R.id.xTvRetry);
        View mSeparator = window.findViewById(R.id.xSeparator);
        ImageView mIvSettings = (ImageView) window.findViewById(R.id.xIvSettings);
        ImageView mIvRetry = (ImageView) window.findViewById(R.id.xIvRetry);
        mLinLayOk.setVisibility(View.GONE);
        mIvSettings.setVisibility(View.GONE);
        mIvRetry.setVisibility(View.GONE);
        mSeparator.setVisibility(View.VISIBLE);
        mTvSettings.setText("Yes");
        mTvRetry.setText("No");
        mTvAlertMessage.setTypeface(StaticUtils.setAppCustomFont(this));
        mTvAlertTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvSettings.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvRetry.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvAlertTitle.setText(title);
        mTvAlertMessage.setText(message);
        // Yes dismisses the dialog first, so the dialog is also gone when the no-internet alert
        // appears instead of the confirmation screen.
        mLinLaySettings.setOnClickListener(new View.OnClickListener() { // Yes
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (mNetworkStatus.isNetworkAvailable()) {
                    Intent intent = new Intent(PaymentModeScreen.this, OrderConfirmationScreen.class);
                    // Builds a smaller bundle than the gateway cases. It carries only amounts and
                    // service type, plus a fixed success status flag "1" with the message
                    // "Success", and sets keyIsCOD to true. keyIsPayUUsed is passed through from
                    // the incoming extras rather than forced.
                    Bundle postPGBundle = new Bundle();
                    postPGBundle.putString("keyTransactionId", mBundle.getString("keyTransactionId"));
                    postPGBundle.putString("keyCartTotalAmount", mBundle.getString("keyCartTotalAmount"));
                    postPGBundle.putString("keyDeliveryCharges", mBundle.getString("keyDeliveryCharges"));
                    postPGBundle.putString("keyServiceTax", mBundle.getString("keyServiceTax"));
                    postPGBundle.putString("keyExtraCharges", mBundle.getString("keyExtraCharges"));
                    postPGBundle.putString("keyCouponAmount", mBundle.getString("keyCouponAmount"));
                    postPGBundle.putString("keyWalletAmount", mBundle.getString("keyWalletAmount"));
                    postPGBundle.putString("keyFinalPayableAmount", mBundle.getString("keyFinalPayableAmount"));
                    postPGBundle.putString("keyServiceType", mBundle.getString("keyServiceType"));
                    postPGBundle.putString("keyTxnStatusFlag", "1");
                    postPGBundle.putString("keyTxnStatusMsg", "Success");
                    postPGBundle.putBoolean("keyIsWalletUsed", mBundle.getBoolean("keyIsWalletUsed"));
                    postPGBundle.putBoolean("keyIsPayUUsed", mBundle.getBoolean("keyIsPayUUsed"));
                    postPGBundle.putBoolean("keyIsCOD", true);
                    intent.putExtras(postPGBundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    // Finishing removes this screen from the back stack, so back on the
                    // confirmation screen does not return to payment selection.
                    finish();
                } else {
                    mShowMessageAlertDialog(PaymentModeScreen.this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                }
            }
        });
        mLinLayRetry.setOnClickListener(new View.OnClickListener() { // No
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        CustomDialog.SHOW_DIALOG(this, this, StaticUtils.STOP_TRANSACTION, "Yes", "No", true, false);
    }

    @Override
    public void onCustomDiaLeft(boolean paramFinish) {
        if (paramFinish) {
            Intent mInt = new Intent(getApplicationContext(), HomeScreen.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeScreen instance in the task to the
            // front and closes every activity above it, including this one. No explicit finish
            // call is made here.
            mInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mInt);
        }
    }

    @Override
    public void onCustomDiaRight(boolean paramFinish) {

    }

    /**
     * List adapter for saved cards using the view-holder pattern. Rows are inflated only when no
     * recycled view is passed in, and child views are looked up once and cached in the row's tag.
     */
    private class SavedCardsAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * The field initializer is always overwritten by the constructor, which keeps a reference
         * to the caller's list instead of copying it.
         */
        private List<SavedCard> savedCardsArrayList = new ArrayList<SavedCard>();
        private LayoutInflater inflate;

        public SavedCardsAdapter(Context context, List<SavedCard> savedCardsArrayList) {
            mContext = context;
            this.savedCardsArrayList = savedCardsArrayList;
        }

        @Override
        public int getCount() {
            return savedCardsArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return savedCardsArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                convertView = inflate.inflate(R.layout.listitem_saved_card_details, null);
                holder.txtCardNumber = ((TextView) convertView.findViewById(R.id.txt_saved_card_number));
                holder.imgCardType = ((ImageView) convertView.findViewById(R.id.img_card_type));
                holder.imgRemoveCard = ((ImageView) convertView.findViewById(R.id.img_remove_saved_card_number));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SavedCard card = savedCardsArrayList.get(position);

            // The remove icon is made invisible on every row, including recycled ones, so no
            // delete control is shown in this list.
            holder.imgRemoveCard.setVisibility(View.INVISIBLE);
            String cardNumber = "" + card.getCardNumber();
            // Masks all but the first and last four characters. For example, "1234567812345678"
            // becomes "1234-XXXX-XXXX-5678". The min and max calls clamp short values, so "123"
            // gives "123-XXXX-XXXX-123" instead of throwing. The "" + prefix turns a null number
            // into the text "null".
            holder.txtCardNumber.setText(((cardNumber.substring(0, Math.min(cardNumber.length(), 4))) + "-XXXX-XXXX-" + cardNumber.substring(Math.max(0, cardNumber.length() - 4))));
            holder.txtCardNumber.setTypeface(StaticUtils.setAppCustomFont(mContext));

            // Maps the server's card-type code to a brand drawable. Codes not in this chain set no
            // image, and a null type throws a NullPointerException on equals.
            if (card.getCardType().equals("VISA")) {
                holder.imgCardType.setImageResource(R.drawable.visa_curved);
            } else if (card.getCardType().equals("MAST")) {
                holder.imgCardType.setImageResource(R.drawable.mastercard_curved);
            } else if (card.getCardType().equals("AMEX")) {
                holder.imgCardType.setImageResource(R.drawable.american_express_curved);
            } else if (card.getCardType().equals("MAES")) {
                holder.imgCardType.setImageResource(R.drawable.maestro_curved);
            } else if (card.getCardType().equals("SMAE")) {
                holder.imgCardType.setImageResource(R.drawable.sbi_maestro_curved);
            } else if (card.getCardType().equals("CITD")) {
                holder.imgCardType.setImageResource(R.drawable.city_curved);
            }


            return convertView;
        }

        class ViewHolder {
            TextView txtCardNumber;
            ImageView imgCardType;
            ImageView imgRemoveCard;
        }
    }

    /**
     * Deletes one saved card on the server by user id and card id. On a parseable reply it shows
     * the server's "msg" text and then starts GetSavedCardDetails again to rebuild the list.
     */
    class RemoveCardDetails extends AsyncTask<String, Void, String> {
        private String id;

        public RemoveCardDetails(String id) {

            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The shared list is reset before the request, even though this task only deletes. The
            // refetch started in onPostExecute fills it again.
            savedCardsList = new ArrayList<>();
            try {
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mBundle.getString("keyUserId"));
                mJsonObj.put("id", id);
                ContentValues mCv = new ContentValues();
                // The whole request is one "json" entry. Its string form, which ContentValues
                // writes as key=value, is what gets sent as the request text.
                mCv.put("json", mJsonObj.toString());
                System.out.println("GET_SAVE_CARD_DETAILS request " + StaticUtils.DELETE_SAVED_CARD_DETAILS + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                deleteSavedCardData = mConnection.mEstablishUrlConnection(StaticUtils.DELETE_SAVED_CARD_DETAILS, mCv.toString());
                System.out.println("GET_SAVE_CARD_DETAILS response " + deleteSavedCardData);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure during the request returns the base class's error marker.
                // onPostExecute then only dismisses the progress dialog and shows nothing.
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            if (result.equalsIgnoreCase(mSuccess)) {
                System.out.println("GET_SAVE_CARD_DETAILS respons : " + deleteSavedCardData);
                JSONObject mainObject;
                try {
                    mainObject = new JSONObject(deleteSavedCardData);
                    // A reply without a "msg" key throws JSONException inside this try, so neither
                    // the toast nor the refetch happens.
                    Toast.makeText(PaymentModeScreen.this, "" + mainObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    new GetSavedCardDetails().execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }
    }

    /**
     * Loads the user's saved cards and shows them in the list card. A reply without
     * "savedCardsDetail" hides the card. Request failures and malformed JSON only dismiss the
     * progress dialog, leaving the card's visibility as it was.
     */
    class GetSavedCardDetails extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            // A new list is created for every fetch, so repeated fetches never add duplicate rows
            // to the same list.
            savedCardsList = new ArrayList<>();
            try {
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mBundle.getString("keyUserId"));
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());
                System.out.println("GET_SAVE_CARD_DETAILS request " + StaticUtils.GET_SAVE_CARD_DETAILS + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                savedCardData = mConnection.mEstablishUrlConnection(StaticUtils.GET_SAVE_CARD_DETAILS, mCv.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            if (result.equalsIgnoreCase(mSuccess)) {
                JSONObject mainObject;
                try {
                    mainObject = new JSONObject(savedCardData);
                    if (mainObject.has("savedCardsDetail")) {
                        JSONObject childObject = mainObject.getJSONObject("savedCardsDetail");
                        JSONArray array = childObject.getJSONArray("savedCard");
                        // Each array element must have all seven string keys. A missing key throws
                        // on that element, leaving the earlier cards in savedCardsList but
                        // skipping the adapter update below.
                        for (int k = 0; k < array.length(); k++) {


                            childObject = array.getJSONObject(k);
                            // The constructor takes, in order: id, cardName, cardNumber,
                            // expireMonth, expireYear, type, cardType.
                            SavedCard card = new SavedCard(childObject.getString("id"), childObject.getString("cardName"), childObject.getString("cardNumber"), childObject.getString("expireMonth"), childObject.getString("expireYear"), childObject.getString("type"), childObject.getString("cardType"));
                            savedCardsList.add(card);

                        }
                        // The card stays visible for an empty "savedCard" array, and shows a list
                        // with no rows.
                        cardSavedCardDetails.setVisibility(View.VISIBLE);
                        listSavedCardDetails.setAdapter(new SavedCardsAdapter(PaymentModeScreen.this, savedCardsList));
                        StaticUtils.setListViewHeightBasedOnChildren(listSavedCardDetails);
                    } else {
                        cardSavedCardDetails.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }
    }

    /**
     * Confirmation dialog for deleting the card with the given id, using the remove-address
     * layout. OK closes the dialog and then starts RemoveCardDetails. Cancel only closes it.
     */
    private void mShowPayDetailsAlertDialog(final String id) {
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.popup_remove_address);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mDialog.show();
        Window window = mDialog.getWindow();
        Button btnOk = (Button) window.findViewById(R.id.btn_pop_remove_address_ok);
        Button btnCancel = (Button) window.findViewById(R.id.btn_pop_remove_address_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
                new RemoveCardDetails(id).execute();
            }
        });


    }

    /**
     * Shows the chosen card's brand image and masked number, then collects its CVV. The
     * code-to-image mapping and the masking are the same as in the list rows.
     */
    private void mShowForCVVAlertDialog(final ArrayList<SavedCard> cardsList, int position) {

        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.popup_enter_cvv);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mDialog.show();
        Window window = mDialog.getWindow();
        ((TextView) window.findViewById(R.id.txt_cvv_header)).setTypeface(StaticUtils.setAppBoldFont(this));
        ImageView imgCardType = (ImageView) window.findViewById(R.id.img_cvv_card_type);
        TextView txtCardNumber = (TextView) window.findViewById(R.id.txt_cvv_card_number);
        final EditText editCVV = (EditText) window.findViewById(R.id.edit_cvv_cvv);
        TextView txtMakePayment = (TextView) window.findViewById(R.id.txt_cvv_make_payment);
        editCVV.setCursorVisible(false);
        // The numeric password variation shows digits as dots and opens a number keypad.
        editCVV.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        SavedCard card = cardsList.get(position);
        if (card.getCardType().equals("VISA")) {
            imgCardType.setImageResource(R.drawable.visa_curved);
        } else if (card.getCardType().equals("MAST")) {
            imgCardType.setImageResource(R.drawable.mastercard_curved);
        } else if (card.getCardType().equals("AMEX")) {
            imgCardType.setImageResource(R.drawable.american_express_curved);
        } else if (card.getCardType().equals("MAES")) {
            imgCardType.setImageResource(R.drawable.maestro_curved);
        } else if (card.getCardType().equals("SMAE")) {
            imgCardType.setImageResource(R.drawable.sbi_maestro_curved);
        } else if (card.getCardType().equals("CITD")) {
            imgCardType.setImageResource(R.drawable.city_curved);
        }
        String cardNumber = "" + card.getCardNumber();
        txtCardNumber.setText(((cardNumber.substring(0, Math.min(cardNumber.length(), 4))) + "-XXXX-XXXX-" + cardNumber.substring(Math.max(0, cardNumber.length() - 4))));

        txtMakePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed before both checks. For example, "12" on a card with any type
                // code other than "AMEX" fails the length check (3 needed), while "1234" passes
                // only for "AMEX".
                if (editCVV.getText().toString().trim().equals("")) {
                    mShowMessageAlertDialog(PaymentModeScreen.this, "", "Please Enter CVV", true, "", false, true);
                } else if (editCVV.getText().toString().trim().length() != (card.getCardType().equals("AMEX") ? 4 : 3)) {
                    mShowMessageAlertDialog(PaymentModeScreen.this, "", "Please Enter Valid CVV", true, "", false, true);
                } else {
                    // The CVV is stored in a field because passingDataToNativePaymentModeScreen
                    // reads it from there rather than taking it as an argument.
                    selectedCVV = editCVV.getText().toString().trim();
                    passingDataToNativePaymentModeScreen();
                    // After launching the next screen, writes back the flag values read during
                    // setup. commit writes synchronously on the UI thread.
                    SharedPreferences walletPrefs = getSharedPreferences("TEZZ_WALLET_PREFS",MODE_PRIVATE);
                    SharedPreferences.Editor edit = walletPrefs.edit();
                    edit.putBoolean("IS_TEZZ_WALLET",isTezzWallet);
                    edit.putBoolean("IS_MERCHANT_TRANSACTION",isMerchantTransaction);
                    edit.commit();

                }
            }
        });
    }

    /**
     * Builds the native payment launch from the base incoming keys plus the selected card's
     * fields. The card's CCDD type value is sent under three keys (keyPayUPaidMode, keyPUPg and
     * keyPUCardType), and the card type code goes under keyPUBankCode.
     */
    private void passingDataToNativePaymentModeScreen() {

        Intent mInt = new Intent(this, NativePaymentScreen.class);
        Bundle bundle = new Bundle();
        bundle.putString("keyTransactionId", mBundle.getString("keyTransactionId"));
        bundle.putString("keyCartTotalAmount", mBundle.getString("keyCartTotalAmount"));
        bundle.putString("keyExtraCharges", mBundle.getString("keyExtraCharges"));
        bundle.putString("keyDeliveryCharges", mBundle.getString("keyDeliveryCharges"));
        bundle.putString("keyServiceTax", mBundle.getString("keyServiceTax"));
        bundle.putString("keyCouponAmount", mBundle.getString("keyCouponAmount"));
        bundle.putString("keyWalletAmount", mBundle.getString("keyWalletAmount"));
        bundle.putString("keyFinalPayableAmount", mBundle.getString("keyFinalPayableAmount"));
        bundle.putString("keyPhoneNumber", mBundle.getString("keyPhoneNumber"));
        bundle.putString("keyEmail", mBundle.getString("keyEmail"));
        bundle.putString("keyProductInfo", mBundle.getString("keyProductInfo"));
        bundle.putString("keyUserId", mBundle.getString("keyUserId"));
        bundle.putString("keyFullName", mBundle.getString("keyFullName"));
        bundle.putString("keyServiceType", mBundle.getString("keyServiceType"));
        bundle.putBoolean("keyIsWalletUsed", mBundle.getBoolean("keyIsWalletUsed"));
        bundle.putBoolean("keyIsPayUUsed", true);
        bundle.putBoolean("keyIsCOD", mBundle.getBoolean("keyIsCOD"));
        bundle.putString("keyPayUPaidMode", selectedCardCCDDType);
        bundle.putString("keyPUBankCode", selectedCardType);
        bundle.putString("keyPUPg", selectedCardCCDDType);
        bundle.putString("keyPUCardType", selectedCardCCDDType);
        bundle.putString("keyPUCCNum", selectedCardNumber);
        bundle.putString("keyPUName", selectedCardHolderName);
        bundle.putString("keyPUCCCvv", selectedCVV);
        bundle.putString("keyPUCCExpMon", selectedCardExpMonth);
        bundle.putString("keyPUCCExpYear", selectedCardExpYear);
        mInt.putExtras(bundle);
        // Unlike the gateway cases, no slide transition is applied and this screen is not
        // finished, so back returns to payment selection.
        startActivity(mInt);

    }
}
