/*
 * Reads the checkout extras into mBundle, which the form builder, the result handler and both
 * background tasks read and write. GenerateHash sends part of the form to the server and, on
 * success, renders an auto-submitting HTML form into the WebView. The WebView client watches each
 * navigation for the two return URLs. onPayUResult copies the return query parameters into
 * mBundle. That bundle becomes the confirmation screen's extras, either directly or after
 * ConfirmWalletOrder succeeds; a failed wallet payment stops at an alert.
 */
package me.renvozo.payment.payu;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import me.renvozo.R;
import me.renvozo.activities.OrderConfirmationScreen;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

/**
 * Pays through PayU: opens in a WebView the payment form, signed with the hash the Tezz server computes, which
 * posts itself to PayU, and waits for PayU to send the user back to the success or failure URL. Then it opens the
 * order confirmation; a Tezz wallet top-up is first credited to the wallet.
 */
public class NativePaymentScreen extends BaseActivity implements View.OnClickListener {
    /**
     * Both return URLs are matched by prefix, so any query string after them still matches.
     */
    private final String mSuccessUrl = StaticUtils.FONT_BASE_URL + "payu/success";
    private final String mFailureUrl = StaticUtils.FONT_BASE_URL + "payu/failure";

    /**
     * The intent's extras, read through value and written by onPayUResult and ConfirmWalletOrder;
     * the same object is passed on to the confirmation screen.
     */
    private Bundle mBundle;
    private WebView mWebView;
    /**
     * Read once from shared preferences; onPayUResult uses it to decide whether a paid result must
     * first be credited to the wallet.
     */
    private boolean isTezzWallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_payment_screen);
        mBundle = getIntent().getExtras();
        isTezzWallet = getSharedPreferences("TEZZ_WALLET_PREFS", MODE_PRIVATE).getBoolean("IS_TEZZ_WALLET", false);

        ((TextView) findViewById(R.id.xTvPageTitle)).setTypeface(StaticUtils.setAppBoldFont(this));
        findViewById(R.id.xLinLayBack).setOnClickListener(this);
        mWebView = (WebView) findViewById(R.id.xWebView);
        // JavaScript is needed for the onload handler that submits the generated form.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the return page itself; every
                // other URL, including PayU's own pages, returns false and loads normally.
                if (url.startsWith(mSuccessUrl) || url.startsWith(mFailureUrl)) {
                    onPayUResult(Uri.parse(url), url.startsWith(mSuccessUrl));
                    return true;
                }
                return false;
            }
        });

        // The hash request is the only step that starts the payment, so without a connection the
        // screen just shows the no-internet alert.
        if (mNetworkStatus.isNetworkAvailable()) {
            new GenerateHash().execute();
        } else {
            mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", true, false);
        }
    }

    @Override
    public void onClick(View v) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Missing extras become empty strings, so the form and the JSON requests never hold null
     * values.
     */
    private String value(String key) {
        String value = mBundle.getString(key);
        return value == null ? "" : value;
    }

    // The PayU form, in PayU's field names
    private Map<String, String> mPayUForm(String hash) {
        // LinkedHashMap keeps insertion order, which is the order the hidden inputs are written
        // into the HTML form.
        Map<String, String> form = new LinkedHashMap<>();
        form.put(PayUConstant.PAYU_01_KEY, PayUConstant.PAYU_KEY_VAL);
        form.put(PayUConstant.PAYU_02_TXNID, value("keyTransactionId"));
        form.put(PayUConstant.PAYU_03_HASH, hash);
        form.put(PayUConstant.PAYU_04_AMOUNT, value("keyFinalPayableAmount"));
        form.put(PayUConstant.PAYU_05_FIRST_NAME, value("keyFullName"));
        form.put(PayUConstant.PAYU_06_EMAIL, value("keyEmail"));
        form.put(PayUConstant.PAYU_07_PHONE, value("keyPhoneNumber"));
        form.put(PayUConstant.PAYU_08_PROD_INFO, value("keyProductInfo"));
        form.put(PayUConstant.PAYU_09_SURL, mSuccessUrl);
        form.put(PayUConstant.PAYU_10_FURL, mFailureUrl);
        form.put(PayUConstant.PAYU_12_LAST_NAME, PayUConstant.PAYU_12_LAST_NAME_VAL);
        form.put(PayUConstant.PAYU_13_ADD1, PayUConstant.PAYU_13_ADD1_VAL);
        form.put(PayUConstant.PAYU_14_ADD2, PayUConstant.PAYU_14_ADD2_VAL);
        form.put(PayUConstant.PAYU_15_CITY, PayUConstant.PAYU_15_CITY_VAL);
        form.put(PayUConstant.PAYU_16_STATE, PayUConstant.PAYU_16_STATE_VAL);
        form.put(PayUConstant.PAYU_17_COUNTRY, PayUConstant.PAYU_17_COUNTRY_VAL);
        form.put(PayUConstant.PAYU_18_ZIP, PayUConstant.PAYU_18_ZIP_VAL);
        form.put(PayUConstant.PAYU_19_UDF1, PayUConstant.PAYU_19_UDF1_VAL);
        form.put(PayUConstant.PAYU_20_UDF2, PayUConstant.PAYU_20_UDF2_VAL);
        form.put(PayUConstant.PAYU_21_UDF3, PayUConstant.PAYU_21_UDF3_VAL);
        form.put(PayUConstant.PAYU_22_UDF4, PayUConstant.PAYU_22_UDF4_VAL);
        form.put(PayUConstant.PAYU_23_UDF5, PayUConstant.PAYU_23_UDF5_VAL);
        // PayUMoney gets only the service provider field; any other value, including a missing one
        // read as empty, sends its pg and bank code instead.
        if (value("keyPUPg").equalsIgnoreCase("PayUMoney")) {
            form.put(PayUConstant.PAYU_11_SERVICE_PROVIDER, PayUConstant.PAYU_11_SERVICE_PROVIDER_VAL);
        } else {
            form.put(PayUConstant.PAYU_24_PG, value("keyPUPg"));
            form.put(PayUConstant.PAYU_25_BANK_CODE, value("keyPUBankCode"));
        }
        // Card fields are added only when the extras hold a card number key.
        if (mBundle.containsKey("keyPUCCNum")) {
            form.put(PayUConstant.PAYU_26_CARD_TYPE, value("keyPUCardType"));
            form.put(PayUConstant.PAYU_27_CARD_NO, value("keyPUCCNum"));
            form.put(PayUConstant.PAYU_28_CARD_NAME, value("keyPUName"));
            form.put(PayUConstant.PAYU_29_CARD_CVV, value("keyPUCCCvv"));
            form.put(PayUConstant.PAYU_30_CARD_EXP_MONTH, value("keyPUCCExpMon"));
            form.put(PayUConstant.PAYU_31_CARD_EXP_YEAR, value("keyPUCCExpYear"));
        }
        return form;
    }

    // PayU sends the user back to the success or failure URL with the payment's details
    private void onPayUResult(Uri result, boolean isPaid) {
        // The status flag and message are set for both outcomes, so the confirmation screen finds
        // them either way.
        mBundle.putString("keyTxnStatusFlag", isPaid ? "1" : "0");
        mBundle.putString("keyTxnStatusMsg", isPaid ? "Success" : "Failure");
        // Each missing query parameter is stored as an empty string.
        mBundle.putString("keyPaymentId", result.getQueryParameter("mihpayid") == null ? "" : result.getQueryParameter("mihpayid"));
        mBundle.putString("keyPayUError", result.getQueryParameter("error") == null ? "" : result.getQueryParameter("error"));
        mBundle.putString("keyPayUErrorMessage", result.getQueryParameter("error_Message") == null ? "" : result.getQueryParameter("error_Message"));
        mBundle.putString("keyPayUAddedOnDateTime", result.getQueryParameter("addedon") == null ? "" : result.getQueryParameter("addedon"));
        // Ordinary orders open the confirmation screen whether paid or not; only wallet top-ups
        // branch on the outcome.
        if (!isTezzWallet) {
            mOpenOrderConfirmation();
        } else if (isPaid) {
            new ConfirmWalletOrder().execute();
        } else {
            // A failed top-up stays on this screen and shows PayU's error message together with
            // the transaction ID from the extras.
            mShowMessageAlertDialog(this, "", value("keyPayUErrorMessage") + "\nPlease note your Transaction ID for reference\n"
                    + value("keyTransactionId"), true, "", true, false);
        }
    }

    private void mOpenOrderConfirmation() {
        Intent intent = new Intent(this, OrderConfirmationScreen.class);
        // The whole bundle, PayU return values included, becomes the confirmation screen's extras;
        // finishing removes this screen from the back stack.
        intent.putExtras(mBundle);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Sends the request JSON as the value of a json field, in the text form ContentValues.toString
     * gives, and parses the reply as a JSON object; a reply that is not JSON throws, and the
     * callers turn that into mError.
     */
    private JSONObject mPost(String url, JSONObject request) throws Exception {
        ContentValues mCv = new ContentValues();
        mCv.put("json", request.toString());
        return new JSONObject(new TezzUrlConnection().mEstablishUrlConnection(url, mCv.toString()));
    }

    class GenerateHash extends AsyncTask<String, Void, String> {
        /**
         * mResMsg keeps the generic error text until the server replies, so a failed request still
         * has a message for the alert.
         */
        private String mResMsg = StaticUtils.ERROR_OCCURED, mHash;

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The hash signs these fields only; no card details go to the Tezz server
                Map<String, String> mForm = mPayUForm("");
                JSONObject mJsonObj = new JSONObject();
                // The form is built with an empty hash only to read its values, in the listed
                // order: key, transaction ID, amount, product info, name, email and the five
                // user-defined fields.
                for (String field : new String[]{PayUConstant.PAYU_01_KEY, PayUConstant.PAYU_02_TXNID, PayUConstant.PAYU_04_AMOUNT,
                        PayUConstant.PAYU_08_PROD_INFO, PayUConstant.PAYU_05_FIRST_NAME, PayUConstant.PAYU_06_EMAIL,
                        PayUConstant.PAYU_19_UDF1, PayUConstant.PAYU_20_UDF2, PayUConstant.PAYU_21_UDF3,
                        PayUConstant.PAYU_22_UDF4, PayUConstant.PAYU_23_UDF5}) {
                    mJsonObj.put(field, mForm.get(field));
                }
                JSONObject mResponseObj = mPost(StaticUtils.GENERATE_HASH_URL, mJsonObj);
                mResMsg = mResponseObj.getString("msg");
                // errorFlg "0" means success; any other flag returns mUnSuccess with the server's
                // msg, and a missing field throws into mError.
                if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {
                    mHash = mResponseObj.getString("hash");
                    return mSuccess;
                }
                return mUnSuccess;
            } catch (Exception e) {
                e.printStackTrace();
                return mError;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            // Any result other than mSuccess shows mResMsg, which is still the generic error text
            // if the exception came before msg was read.
            if (!result.equalsIgnoreCase(mSuccess)) {
                mShowMessageAlertDialog(NativePaymentScreen.this, "", mResMsg, true, "", true, false);
                return;
            }
            // A form that posts itself to PayU as soon as the page opens
            StringBuilder mForm = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
                    .append(PayUConstant.PAYU_ACTION).append("\">");
            // The form is rebuilt with the real hash; each value is HTML-escaped, so quotes or
            // angle brackets in a name or address cannot break out of the hidden input's
            // attribute.
            for (Map.Entry<String, String> field : mPayUForm(mHash).entrySet()) {
                mForm.append("<input type=\"hidden\" name=\"").append(field.getKey()).append("\" value=\"")
                        .append(TextUtils.htmlEncode(field.getValue())).append("\"/>");
            }
            // PayU's base URL is the page's origin for relative references; the form posts to
            // PAYU_ACTION, and the later redirect to a return URL is caught by the WebView client.
            mWebView.loadDataWithBaseURL(PayUConstant.PAYU_BASE_URL, mForm.append("</form></body></html>").toString(),
                    "text/html", "UTF-8", null);
        }
    }

    // Credits a paid top-up to the Tezz wallet; the confirmation shows "paid:new balance"
    class ConfirmWalletOrder extends AsyncTask<String, Void, String> {
        private String mResMsg = StaticUtils.ERROR_OCCURED;

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", value("keyUserId"));
                mJsonObj.put("transactionId", value("keyTransactionId"));
                mJsonObj.put("paymentId", value("keyPaymentId"));
                JSONObject mResponseObj = mPost(StaticUtils.TEZZ_ADD_MONEY_URL, mJsonObj);
                mResMsg = mResponseObj.getString("msg");
                if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {
                    // The payable amount becomes "paid:balance"; "500" with a returned amount of
                    // "1200" gives "500:1200".
                    mBundle.putString("keyFinalPayableAmount", value("keyFinalPayableAmount") + ":" + mResponseObj.getString("amount"));
                    return mSuccess;
                }
                return mUnSuccess;
            } catch (Exception e) {
                e.printStackTrace();
                return mError;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            // Only success opens the confirmation; otherwise the alert shows the server's message
            // and the screen stays open.
            if (result.equalsIgnoreCase(mSuccess)) {
                mOpenOrderConfirmation();
            } else {
                mShowMessageAlertDialog(NativePaymentScreen.this, "", mResMsg, true, "", true, false);
            }
        }
    }
}
