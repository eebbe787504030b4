/*
 * Collects credit card details, checks them with CardValidator, then hands the payment on to
 * NativePaymentScreen. The spinner sets mSelectedBank, which drives the CVV length limit, gates
 * validation and is forwarded with the card data. On proceed, input is validated and connectivity
 * checked; if the save box is ticked, SaveCCDetails posts the card to the server and forwards only
 * on a success reply, otherwise the screen forwards at once. Amount, transaction id and user
 * fields come from the starting intent's extras and are passed through unchanged.
 */
package me.renvozo.payment.payu;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.adapters.SampleArrayAdapter;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardScreen extends BaseActivity implements AdapterView.OnItemSelectedListener,View.OnClickListener
{
    private EditText mCard_name_edit_box,creditCardEdit;
    private TextView mTotal_amt_text;
    /**
     * Scheme code from the spinner: empty, VISA, MAST or AMEX; empty means no type chosen.
     */
    private String mSelectedBank ="";
    private TextView mProceed_securely_btn,mTvObRefNum;
    private CheckBox checkSaveDetails;
    private EditText mEtMm,mEtYy,mEtCvv;
    /**
     * Extras from the starting intent; read at setup and again when forwarding or saving, so the
     * caller must supply them.
     */
    private Bundle mBundle;
    private Spinner mbank_type_spinner;
    private SampleArrayAdapter mAdapCreditCard;
    private ArrayList<String> cardsList;
    private LinearLayout mLinLayBack;
    private Typeface mRegularTf,mTitleTf;
    /**
     * Server reply written by SaveCCDetails in the background and parsed in its onPostExecute.
     */
    private String cardDetailsJson = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payu_credit_card_screen);

        // mInItWidgets reads this bundle straight away, so the intent must carry extras.
        mBundle = getIntent().getExtras();
        mInItWidgets();
    }

    private void mInItWidgets()
    {
        cardsList = new ArrayList<>();
        // onItemSelected compares the selection with these exact strings, so renaming an entry
        // here needs the same change there.
        cardsList.add("Select Card Type");
        cardsList.add("Visa");
        cardsList.add("Master");
        cardsList.add("American Express");
        mTotal_amt_text = findViewById(R.id.total_amt_text);
        mTvObRefNum = findViewById(R.id.xTvObRefNum);
        creditCardEdit = findViewById(R.id.credit_card_edit_box);
        mAdapCreditCard = new SampleArrayAdapter(this,cardsList);
        mbank_type_spinner = findViewById(R.id.bank_type_spinner);
        mbank_type_spinner.setAdapter(mAdapCreditCard);
        mbank_type_spinner.setOnItemSelectedListener(this);
        checkSaveDetails = findViewById(R.id.check_cc_save_details);
        mCard_name_edit_box = findViewById(R.id.card_name_edit_box);
        mEtMm = findViewById(R.id.xEtMm);
        mEtYy = findViewById(R.id.xEtYy);
        mEtCvv = findViewById(R.id.xETCvv);
        mProceed_securely_btn = findViewById(R.id.proceed_securely_btn);
        mProceed_securely_btn.setOnClickListener(this);
        mLinLayBack = findViewById(R.id.xLinLayBack);
        mLinLayBack.setOnClickListener(this);

        TextView mTvAmountPayableLbl = findViewById(R.id.xTvAmountPayableLbl);
        TextView mTvValidThruLbl = findViewById(R.id.xTvValidThruLbl);
        TextView mTvPageTitle = findViewById(R.id.xTvPageTitle);
        TextView mTvBack = findViewById(R.id.xTvBack);

        mTvPageTitle.setText("Credit Card");
        // Both typefaces come from the same helper, so title and regular text share one face.
        mTitleTf=StaticUtils.GET_LST_VW_TF(this);
        mRegularTf=StaticUtils.GET_LST_VW_TF(this);
        mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvBack.setTypeface(mTitleTf);

        ((TextView) findViewById(R.id.txt_cc_trno_header)).setTypeface(StaticUtils.setAppCustomFont(this));

        creditCardEdit.setTypeface(mRegularTf);
        mCard_name_edit_box.setTypeface(mRegularTf);
        mEtMm.setTypeface(mRegularTf);
        mEtYy.setTypeface(mRegularTf);
        mEtCvv.setTypeface(mRegularTf);
        mTotal_amt_text.setTypeface(mRegularTf);
        mTvAmountPayableLbl.setTypeface(mRegularTf);
        mTvValidThruLbl.setTypeface(mRegularTf);
        mProceed_securely_btn.setTypeface(StaticUtils.setAppBoldFont(this));

        // Shows the final payable amount from the extras after a currency sign.
        mTotal_amt_text.setText(Html.fromHtml("\u20B9 " + mBundle.getString("keyFinalPayableAmount")));

        mTvObRefNum.setText(StaticUtils.TRANSACTION_REF_NO + mBundle.getString("keyTransactionId"));

        ((TextInputLayout) findViewById(R.id.input_cc_cc_name)).setTypeface(StaticUtils.setAppCustomFont(this));
        ((TextInputLayout) findViewById(R.id.input_cc_cc_number)).setTypeface(StaticUtils.setAppCustomFont(this));
        ((TextInputLayout) findViewById(R.id.input_cc_cc_exp_month)).setTypeface(StaticUtils.setAppCustomFont(this));
        ((TextInputLayout) findViewById(R.id.input_cc_cc_exp_year)).setTypeface(StaticUtils.setAppCustomFont(this));
        ((TextInputLayout) findViewById(R.id.input_cc_cc_cvv)).setTypeface(StaticUtils.setAppCustomFont(this));

        ((TextView) findViewById(R.id.txt_cc_note)).setTypeface(StaticUtils.setAppCustomFont(this));
        checkSaveDetails.setTypeface(StaticUtils.setAppCustomFont(this));
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Spinner mSpinner = (Spinner) adapterView;
        if(mSpinner.getId()==R.id.bank_type_spinner) {
            // Every choice clears the number field and its error, so a number typed for one scheme
            // is never kept under another, then sets the matching card icon.
            if (mbank_type_spinner.getSelectedItem().equals("Select Card Type")) {

                creditCardEdit.setError(null);
                creditCardEdit.setText("");
                creditCardEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, 0, 0);
                mSelectedBank="";
            }
            else if (mbank_type_spinner.getSelectedItem().equals("Visa")) {
                creditCardEdit.setError(null);
                creditCardEdit.setText("");
                creditCardEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.visa_curved,0);
                mSelectedBank="VISA";
                // The CVV field is capped at 3 characters for Visa and Master and 4 for Amex,
                // while isValidCVV accepts either length.
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(3);
                mEtCvv.setFilters(FilterArray);
            }
            else if (mbank_type_spinner.getSelectedItem().equals("Master")) {
                creditCardEdit.setError(null);
                creditCardEdit.setText("");
                creditCardEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn,0, R.drawable.mastercard_curved,0);
                // MAST, not MASTER, is the code mValidateData compares against, ignoring case.
                mSelectedBank="MAST";
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(3);
                mEtCvv.setFilters(FilterArray);
            }
            else if(mbank_type_spinner.getSelectedItem().equals("American Express")) {
                creditCardEdit.setError(null);
                creditCardEdit.setText("");
                creditCardEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn,0, R.drawable.american_express_curved,0);
                mSelectedBank="AMEX";
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(4);
                mEtCvv.setFilters(FilterArray);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Leaves with the same slide animation used by onBackPressed.
            case R.id.xLinLayBack:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;

            case R.id.proceed_securely_btn:
                // Validate, then check the network, then either save first or forward directly;
                // when saving, forwarding waits for the server reply in SaveCCDetails.
                if (mValidateData()) {
                    if (mNetworkStatus.isNetworkAvailable()) {
                        if (checkSaveDetails.isChecked()) {
                            new SaveCCDetails().execute();
                        } else {
                            sharingIntentDataToOtherScreen();
                        }
                    } else {
                        mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE,StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * One else-if chain, so only the first failing check shows a dialog: type chosen, number
     * entered, number's pattern agrees with the chosen type, Luhn checksum, name, month, year,
     * then CVV.
     */
    private boolean mValidateData()
    {
        boolean isValid = true;
        if(mSelectedBank.trim().length() ==0)
        {
            mShowMessageAlertDialog(this,"",StaticUtils.SELECT_CARD_TYPE,true,"",false,true);
            isValid = false;
        }
        else if(creditCardEdit.getText().toString().trim().length() ==0)
        {
            mShowMessageAlertDialog(this,"","Enter credit card number",true,"",false,true);
            isValid = false;
        }
        else if(mSelectedBank.equalsIgnoreCase("Visa") && !CardValidator.getCCType(creditCardEdit.getText().toString().trim()).matches(CardValidator.VISA_CARD))
        {
            mShowMessageAlertDialog(this,"","Wrong Visa credit card number",true,"",false,true);
            isValid = false;
        }
        else if(mSelectedBank.equalsIgnoreCase("Mast") && !CardValidator.getCCType(creditCardEdit.getText().toString().trim()).matches(CardValidator.MASTER_CARD))
        {
            mShowMessageAlertDialog(this,"","Wrong Master credit card number",true,"",false,true);
            isValid = false;
        }
        else if(mSelectedBank.equalsIgnoreCase("Amex") && !CardValidator.getCCType(creditCardEdit.getText().toString().trim()).matches(CardValidator.AMEX_CARD))
        {
            mShowMessageAlertDialog(this,"","Wrong AE credit card number",true,"",false,true);
            isValid = false;
        }
        else if(!CardValidator.isValidCardNumber(creditCardEdit.getText().toString().trim()))
        {
            mShowMessageAlertDialog(this,"","Wrong credit card number",true,"",false,true);
            isValid = false;
        }
        else if(!CardValidator.isValidCardName(mCard_name_edit_box.getText().toString().trim()))
        {
            mShowMessageAlertDialog(this,"","Enter your name",true,"",false,true);
            isValid = false;
        }
        else if(!CardValidator.isValidDigitMonth(mEtMm.getText().toString().trim()))
        {
            mShowMessageAlertDialog(this,"","Invalid Month",true,"",false,true);
            isValid = false;
        }
        else if(!CardValidator.isValidExpiryYear(mEtYy.getText().toString().trim()))
        {
            mShowMessageAlertDialog(this,"","Invalid Year",true,"",false,true);
            isValid = false;
        }
        else if(!CardValidator.isValidCVV(mEtCvv.getText().toString().trim()))
        {
            mShowMessageAlertDialog(this,"","Invalid CVV",true,"",false,true);
            isValid = false;
        }

        return isValid;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Copies the payment fields from the incoming extras unchanged and adds the card details typed
     * here; keys missing from the incoming bundle arrive as null strings or false booleans.
     */
    private void sharingIntentDataToOtherScreen() {
        Intent mInt = new Intent(CreditCardScreen.this, NativePaymentScreen.class);
        Bundle bundle = new Bundle();
        bundle.putString("keyTransactionId", mBundle.getString("keyTransactionId"));
        bundle.putString("keyCartTotalAmount", mBundle.getString("keyCartTotalAmount"));
        bundle.putString("keyExtraCharges", mBundle.getString("keyExtraCharges"));
        bundle.putString("keyDeliveryCharges", mBundle.getString("keyDeliveryCharges"));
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
        bundle.putBoolean("keyIsPayUUsed", mBundle.getBoolean("keyIsPayUUsed"));
        bundle.putBoolean("keyIsCOD", mBundle.getBoolean("keyIsCOD"));
        bundle.putString("keyPayUPaidMode", mBundle.getString("keyPayUPaidMode"));
        // The spinner code, VISA, MAST or AMEX, goes on as the bank code, with gateway and card
        // type both fixed to CC.
        bundle.putString("keyPUBankCode", mSelectedBank);
        bundle.putString("keyPUPg", "CC");
        bundle.putString("keyPUCardType", "CC");
        bundle.putString("keyPUCCNum", creditCardEdit.getText().toString().trim());
        bundle.putString("keyPUName", mCard_name_edit_box.getText().toString().trim());
        bundle.putString("keyPUCCCvv", mEtCvv.getText().toString().trim());
        bundle.putString("keyPUCCExpMon", mEtMm.getText().toString().trim());
        bundle.putString("keyPUCCExpYear", mEtYy.getText().toString().trim());
        mInt.putExtras(bundle);
        startActivity(mInt);
    }

    /**
     * Saves the card off the UI thread, with a progress dialog shown while it runs, and forwards
     * to the payment screen only if the server reports success.
     */
    class SaveCCDetails extends AsyncTask<String,Void,String>
    {
        private String cardnumber="";
        private String cardName="";
        private int id;
        private String cardExpMonth="";
        private String cardExpYear="";

        /**
         * Fields are read here, on the UI thread when onClick creates the task, because views must
         * not be touched from doInBackground.
         */
        public SaveCCDetails() {
            this.cardnumber = creditCardEdit.getText().toString().trim();
            this.cardName = mCard_name_edit_box.getText().toString().trim();
            this.cardExpMonth= mEtMm.getText().toString().trim();
            this.cardExpYear = mEtYy.getText().toString().trim();
        }

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The saved record holds type, number, name and expiry but no CVV; bankName is the
                // literal text null.
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mBundle.getString("keyUserId"));
                mJsonObj.put("cardType", mSelectedBank);
                mJsonObj.put("cardNumber", cardnumber);
                mJsonObj.put("cardName", cardName);
                mJsonObj.put("expireMonth", cardExpMonth);
                mJsonObj.put("expireYear", cardExpYear);
                mJsonObj.put("type", "CC");
                mJsonObj.put("bankName", "null");

                // The JSON sits under the key json in a ContentValues, and that container's string
                // form is what gets posted.
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());
                TezzUrlConnection mConnection = new TezzUrlConnection();
                // The reply is kept in the activity field; the return value only signals whether
                // an exception occurred.
                cardDetailsJson = mConnection.mEstablishUrlConnection(StaticUtils.SAVE_CARD_DETAILS, mCv.toString());
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while building or sending returns mError, which onPostExecute
                // treats as failure.
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground, so the progress dialog is dismissed in
            // every outcome.
            mDismissProgressDialog();
            if (result.equalsIgnoreCase(mSuccess))
            {
                System.out.println("cardDetailsJson "+cardDetailsJson);
                try {
                    JSONObject object = new JSONObject(cardDetailsJson);
                    // errorFlg 0 means saved and forwards; any other value shows the server's msg
                    // as a toast and stays here. A reply that is not JSON or lacks errorFlg throws
                    // JSONException and shows the generic error.
                    if (object.getString("errorFlg").equals("0")) {
                        sharingIntentDataToOtherScreen();
                    } else {
                        Toast toast = Toast.makeText(CreditCardScreen.this,""+object.getString("msg"), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mShowMessageAlertDialog(CreditCardScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
                }

            } else {
                mShowMessageAlertDialog(CreditCardScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            }
        }
    }
}
