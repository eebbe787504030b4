/*
 * Collects debit card details, checks them, and hands them on to NativePaymentScreen together with
 * the checkout values that arrived in the launching intent. Choosing a card type sets
 * mSelectedBank to a short bank code. Validation uses that code to pick the card-number pattern,
 * and the code is later forwarded and, if asked, saved. Pressing proceed runs mValidateData and
 * then checks connectivity. If the save box is ticked, SaveDCDetails posts the card to the server
 * first and moves on only when the reply's errorFlg is "0"; otherwise the screen moves on
 * directly.
 */
package me.renvozo.payment.payu;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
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

public class DebitCardScreen extends BaseActivity implements AdapterView.OnItemSelectedListener,View.OnClickListener {

    /**
     * Extras from the launching intent, read when the widgets are set up, when forwarding and when
     * saving. The intent must carry extras: getExtras returns null otherwise, and every mBundle
     * read here would then throw.
     */
    private Bundle mBundle;
    /**
     * Spinner labels. Each must match a string compared in onItemSelected exactly, and position 0
     * is the placeholder that leaves no card type chosen.
     */
    private ArrayList<String> cardsList;
    private Spinner mbank_type_spinner;
    private LinearLayout mLinLayBack;
    private TextView mProceed_securely_btn,mTotal_amt_text,mTvObRefNum;
    private SampleArrayAdapter mAdapDebCard;
    /**
     * Bank code set by onItemSelected. Empty means no card type is chosen, which is the first
     * thing mValidateData rejects.
     */
    private String mSelectedBank = "";
    private CheckBox checkSaveCardDetails;
    private EditText debit_card_edit_box, mCard_name_edit_box;
    private EditText mEtMm, mEtYy, mEtCvv;
    private Typeface mTitleTf, mRegularTf;
    /**
     * Raw server reply. SaveDCDetails writes it on the worker thread and parses it in
     * onPostExecute.
     */
    private String cardDetailsJson = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before mInItWidgets looks views up, and mBundle must be set
        // before it, because it reads the amount and transaction id.
        setContentView(R.layout.activity_payu_debit_card_screen);
        mBundle = getIntent().getExtras();
        mInItWidgets();
    }

    private void mInItWidgets() {

        cardsList = new ArrayList<String>();
        cardsList.add("Select Card Type");
        cardsList.add("Visa");
        cardsList.add("Master");
        cardsList.add("SBI Maestro");
        cardsList.add("Citi");

        mTotal_amt_text = (TextView) findViewById(R.id.total_amt_text);
        mTvObRefNum = (TextView) findViewById(R.id.xTvObRefNum);
        mCard_name_edit_box = (EditText) findViewById(R.id.card_name_edit_box);
        // The adapter is built from cardsList after all entries are added, so spinner positions
        // follow the order of the add calls.
        mAdapDebCard = new SampleArrayAdapter(this, cardsList);
        mbank_type_spinner = (Spinner) findViewById(R.id.bank_type_spinner);
        mbank_type_spinner.setAdapter(mAdapDebCard);

        // Each selection goes to onItemSelected, which turns the label into a bank code and an
        // icon.
        mbank_type_spinner.setOnItemSelectedListener(this);
        checkSaveCardDetails = (CheckBox) findViewById(R.id.check_dc_save_details);
        debit_card_edit_box = (EditText) findViewById(R.id.debit_card_edit_box);
        mEtMm = (EditText) findViewById(R.id.xEtMm);
        mEtYy = (EditText) findViewById(R.id.xEtYy);
        mEtCvv = (EditText) findViewById(R.id.xETCvv);

        mProceed_securely_btn = (TextView) findViewById(R.id.proceed_securely_btn);
        mProceed_securely_btn.setOnClickListener(this);

        mLinLayBack = (LinearLayout) findViewById(R.id.xLinLayBack);
        mLinLayBack.setOnClickListener(this);
        TextView mTvAmountPayableLbl= (TextView)findViewById(R.id.xTvAmountPayableLbl);
        TextView mTvValidThruLbl= (TextView)findViewById(R.id.xTvValidThruLbl);
        TextView mTvPageTitle = (TextView)findViewById(R.id.xTvPageTitle);
        TextView mTvBack = (TextView)findViewById(R.id.xTvBack);
        mTvPageTitle.setText("Debit Card");
        // Both typefaces come from the same call, so titles and regular text share one face here.
        mTitleTf = StaticUtils.GET_LST_VW_TF(this);
        mRegularTf = StaticUtils.GET_LST_VW_TF(this);
        TextView mTvNote = (TextView) findViewById(R.id.txt_dc_note);

        mTvNote.setTypeface(mRegularTf);
        mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvBack.setTypeface(mTitleTf);
        checkSaveCardDetails.setTypeface(mRegularTf);
        TextView mTvHeader = (TextView) findViewById(R.id.txt_dc_trno_header);
        mTvHeader.setTypeface(StaticUtils.setAppCustomFont(this));
        debit_card_edit_box.setTypeface(mRegularTf);
        mCard_name_edit_box.setTypeface(mRegularTf);
        mEtMm.setTypeface(mRegularTf);
        mEtYy.setTypeface(mRegularTf);
        mEtCvv.setTypeface(mRegularTf);
        mTotal_amt_text.setTypeface(mRegularTf);
        mTvAmountPayableLbl.setTypeface(mRegularTf);
        mTvValidThruLbl.setTypeface(mRegularTf);
        mProceed_securely_btn.setTypeface(StaticUtils.setAppBoldFont(this));

        TextInputLayout mTextInputLayoutDCName = (TextInputLayout) findViewById(R.id.input_dc_dc_name);
        mTextInputLayoutDCName.setTypeface(StaticUtils.setAppCustomFont(this));

        TextInputLayout mTextInputLayoutDCNumber = (TextInputLayout) findViewById(R.id.input_dc_dc_number);
        mTextInputLayoutDCNumber.setTypeface(StaticUtils.setAppCustomFont(this));

        TextInputLayout mTextInputLayoutDCExpMonth = (TextInputLayout) findViewById(R.id.input_dc_dc_exp_month);
        mTextInputLayoutDCExpMonth.setTypeface(StaticUtils.setAppCustomFont(this));

        TextInputLayout mTextInputLayoutDCExpYear = (TextInputLayout) findViewById(R.id.input_dc_dc_exp_year);
        mTextInputLayoutDCExpYear.setTypeface(StaticUtils.setAppCustomFont(this));

        TextInputLayout mTextInputLayoutDCCvv = (TextInputLayout) findViewById(R.id.input_dc_dc_cvv);
        mTextInputLayoutDCCvv.setTypeface(StaticUtils.setAppCustomFont(this));

        // The amount is shown with a rupee sign in front and passed through Html.fromHtml, so any
        // markup in it is rendered. If the key is absent, the concatenation shows the text "null".
        mTotal_amt_text.setText(Html.fromHtml("\u20b9 " + mBundle.getString("keyFinalPayableAmount")));
        // Concatenating with "" turns a missing transaction id into the text "null" instead of
        // passing null to setText.
        mTvObRefNum.setText(mBundle.getString("keyTransactionId")+"");
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Spinner mSpinner = (Spinner) adapterView;
        // The id check keeps the mapping tied to the card-type spinner, even though this listener
        // could be attached to other adapters.
        if (mSpinner.getId() == R.id.bank_type_spinner) {
            // Labels are tried in order and the first equal one wins. Example: picking "Master"
            // fails the first two checks and matches the third, giving code "MAST", the card icon
            // on the left and the Mastercard icon on the right.
            if (mbank_type_spinner.getSelectedItem().equals("Select Card Type")) {
                debit_card_edit_box.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, 0, 0);
                // Resetting to the placeholder clears the code, so a number typed earlier cannot
                // pass validation without a card type.
                mSelectedBank = "";
            }
            else if (mbank_type_spinner.getSelectedItem().equals("Visa")) {
                debit_card_edit_box.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.visa_curved, 0);
                mSelectedBank = "VISA";
            } else if (mbank_type_spinner.getSelectedItem().equals("Master")) {
                debit_card_edit_box.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.mastercard_curved, 0);
                mSelectedBank = "MAST";
            } else if (mbank_type_spinner.getSelectedItem().equals("Maestro")) {
                debit_card_edit_box.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.maestro_curved, 0);
                mSelectedBank = "MAES";
            } else if (mbank_type_spinner.getSelectedItem().equals("SBI Maestro")) {
                debit_card_edit_box.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.sbi_maestro_curved, 0);
                mSelectedBank = "SMAE";
            } else if (mbank_type_spinner.getSelectedItem().equals("Citi")) {
                debit_card_edit_box.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.city_curved, 0);
                mSelectedBank = "CITD";
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id because this activity is the click listener for both the back
        // layout and the proceed button.
        switch (view.getId()) {
            case R.id.xLinLayBack:
                finish();
                // The animation is set right after finish so the screen slides out to the right.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.proceed_securely_btn:
                // Order matters: input is checked before connectivity, and the save request runs
                // only after both pass.
                if (mValidateData()) {
                    if (mNetworkStatus.isNetworkAvailable()) {
                        if (checkSaveCardDetails.isChecked()) {
                            // A new task is created on every click because an AsyncTask instance
                            // can execute only once.
                            new SaveDCDetails().execute();
                        } else {
                            // Without saving, the flow goes straight to the payment screen with
                            // the current field values.
                            sharingIntentDataToOtherScreen();
                        }
                    } else {
                        mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks run as one else-if chain, so only the first failure shows its message and the rest
     * are skipped. The result is true only when no branch fires. Example: with "VISA" chosen and a
     * number whose getDCType result does not match VISA_DEBIT_CARD, the user sees "Wrong Visa
     * debit card number" and name, month, year and CVV are never checked.
     */
    private boolean mValidateData() {
        boolean mIsValidate = true;

        // The empty code comes from the placeholder, or from no selection being made yet.
        if (mSelectedBank.trim().length() == 0) {
            mShowMessageAlertDialog(this, "", StaticUtils.SELECT_CARD_TYPE, true, "", false, true);
            mIsValidate = false;
        } else if (debit_card_edit_box.getText().toString().trim().length()==0){
            mShowMessageAlertDialog(this, "", "Enter debit card number", true, "",false, true);
            mIsValidate = false;
        }
        else if (mSelectedBank.equalsIgnoreCase("VISA") && !CardValidator.getDCType(debit_card_edit_box.getText().toString().trim()).matches(CardValidator.VISA_DEBIT_CARD)) {
            mShowMessageAlertDialog(this, "", "Wrong Visa debit card number", true, "",false, true);
            mIsValidate = false;
        } else if (mSelectedBank.equalsIgnoreCase("MAST") && !CardValidator.getDCType(debit_card_edit_box.getText().toString().trim()).matches(CardValidator.MASTER_DEBIT_CARD)) {
            mShowMessageAlertDialog(this, "", "Wrong Master debit card number", true, "",false, true);
            mIsValidate = false;
        }else if (mSelectedBank.equalsIgnoreCase("MAES") && !CardValidator.getDCType(debit_card_edit_box.getText().toString().trim()).matches(CardValidator.OTHER_MAESTRO_CARD)) {
            mShowMessageAlertDialog(this, "", "Wrong Maestro debit card number", true, "",false, true);
            mIsValidate = false;
        } else if (mSelectedBank.equalsIgnoreCase("SMAE") && !CardValidator.getDCType(debit_card_edit_box.getText().toString().trim()).matches(CardValidator.SBI_MAESTRO_CARD)) {
            mShowMessageAlertDialog(this, "", "Wrong SBI Maestro debit card number", true, "",false, true);
            mIsValidate = false;
        }else if (mSelectedBank.equalsIgnoreCase("CITD") && !CardValidator.getDCType(debit_card_edit_box.getText().toString().trim()).matches(CardValidator.CITI_DEBIT_CARD)) {
            mShowMessageAlertDialog(this, "", "Wrong Citi debit card number", true, "",false, true);
            mIsValidate = false;
        }
        else if (!CardValidator.isValidCardName(mCard_name_edit_box.getText().toString().trim())) {
            mShowMessageAlertDialog(this, "", "Enter your name", true, "",false, true);
            mIsValidate = false;
        } else if (!CardValidator.isValidDigitMonth(mEtMm.getText().toString().trim())) {
            mShowMessageAlertDialog(this, "", "Invalid Month", true, "",false, true);
            mIsValidate = false;
        } else if (!CardValidator.isValidExpiryYear(mEtYy.getText().toString().trim())) {
            mShowMessageAlertDialog(this, "", "Invalid Year", true, "", false, true);
            mIsValidate = false;
        } else if (!CardValidator.isValidCVV(mEtCvv.getText().toString().trim())) {
            mShowMessageAlertDialog(this, "", "Invalid CVV", true, "",false, true);
            mIsValidate = false;
        }
        return mIsValidate;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super.onBackPressed so the closing screen uses the same
        // slide as the back button.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Copies each checkout value under the same key it arrived with, then adds the card fields
     * under keyPU keys. A key missing from mBundle is forwarded as null, or false for the
     * booleans. It is called from onClick, and from SaveDCDetails only when the server reply is
     * accepted.
     */
    private void sharingIntentDataToOtherScreen() {
        Intent mInt = new Intent(DebitCardScreen.this, NativePaymentScreen.class);
        Bundle bundle = new Bundle();
        bundle.putString("keyTransactionId", mBundle.getString("keyTransactionId"));
        bundle.putString("keyCartTotalAmount", mBundle.getString("keyCartTotalAmount"));
        bundle.putString("keyExtraCharges", mBundle.getString("keyExtraCharges"));
        bundle.putString("keyDeliveryCharges", mBundle.getString("keyDeliveryCharges"));
        bundle.putString("keyCouponAmount", mBundle.getString("keyCouponAmount"));
        bundle.putString("keyWalletAmount",mBundle.getString("keyWalletAmount"));
        bundle.putString("keyFinalPayableAmount", mBundle.getString("keyFinalPayableAmount"));
        bundle.putString("keyPhoneNumber", mBundle.getString("keyPhoneNumber"));
        bundle.putString("keyEmail", mBundle.getString("keyEmail"));
        bundle.putString("keyProductInfo", mBundle.getString("keyProductInfo"));
        bundle.putString("keyUserId", mBundle.getString("keyUserId"));
        bundle.putString("keyFullName",mBundle.getString("keyFullName"));
        bundle.putString("keyServiceType",mBundle.getString("keyServiceType"));

        bundle.putBoolean("keyIsWalletUsed", mBundle.getBoolean("keyIsWalletUsed"));
        bundle.putBoolean("keyIsPayUUsed",mBundle.getBoolean("keyIsPayUUsed"));
        bundle.putBoolean("keyIsCOD",mBundle.getBoolean("keyIsCOD"));
        bundle.putString("keyPayUPaidMode",mBundle.getString("keyPayUPaidMode"));
        // The code comes from the spinner mapping, so it is always one of the short codes set in
        // onItemSelected.
        bundle.putString("keyPUBankCode", mSelectedBank);
        bundle.putString("keyPUPg", "DC");
        bundle.putString("keyPUCardType", "DC");
        // Card fields are read again from the edit boxes at this moment, not taken from the
        // SaveDCDetails snapshot.
        bundle.putString("keyPUCCNum", debit_card_edit_box.getText().toString().trim());
        bundle.putString("keyPUName", mCard_name_edit_box.getText().toString().trim());
        bundle.putString("keyPUCCCvv", mEtCvv.getText().toString().trim());
        bundle.putString("keyPUCCExpMon", mEtMm.getText().toString().trim());
        bundle.putString("keyPUCCExpYear", mEtYy.getText().toString().trim());
        mInt.putExtras(bundle);
        startActivity(mInt);
    }

    /**
     * This is asyntask class for save the card details.
     */
    class SaveDCDetails extends AsyncTask<String, Void, String> {
        private int id;
        private String cardnumber = "";
        private String cardName = "";
        private String cardExpMonth = "";
        private String cardExpYear = "";

        /**
         * Runs on the UI thread when onClick creates the task. It copies the field text so
         * doInBackground never reads views from the worker thread.
         */
        public SaveDCDetails() {
            cardnumber = debit_card_edit_box.getText().toString().trim();
            cardName = mCard_name_edit_box.getText().toString().trim();
            cardExpMonth = mEtMm.getText().toString().trim();
            cardExpYear = mEtYy.getText().toString().trim();
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog opens before the request; onPostExecute dismisses it on every
            // path.
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mBundle.getString("keyUserId"));
                // mSelectedBank is read on the worker thread, so it holds whatever code is set
                // when the request is built.
                mJsonObj.put("cardType", mSelectedBank);
                mJsonObj.put("cardNumber", cardnumber);
                mJsonObj.put("cardName", cardName);
                mJsonObj.put("expireMonth", cardExpMonth);
                mJsonObj.put("expireYear", cardExpYear);
                mJsonObj.put("type", "DC");
                mJsonObj.put("bankName", "null");
                ContentValues mCv = new ContentValues();
                // The JSON text is wrapped under the key "json", and the string form of these
                // values is what gets sent.
                mCv.put("json", mJsonObj.toString());
                TezzUrlConnection mConnection = new TezzUrlConnection();
                // The reply is kept in the shared field. Any exception while building or sending
                // the request returns mError instead.
                cardDetailsJson = mConnection.mEstablishUrlConnection(StaticUtils.SAVE_CARD_DETAILS, mCv.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            // mSuccess here means only that the request finished without an exception; the
            // server's own verdict is read from errorFlg below.
            if (result.equalsIgnoreCase(mSuccess)) {
                System.out.println("cardDetailsJson " + cardDetailsJson);
                try {
                    JSONObject object = new JSONObject(cardDetailsJson);
                    // Only errorFlg "0" moves on to payment. Any other value shows the server's
                    // msg as a toast and keeps the user on this screen.
                    if (object.getString("errorFlg").equals("0")) {
                        sharingIntentDataToOtherScreen();
                    } else {
                        Toast.makeText(DebitCardScreen.this, "" + object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks errorFlg or msg, throws
                    // JSONException and ends in the generic error dialog.
                    e.printStackTrace();
                    mShowMessageAlertDialog(DebitCardScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
                }
            } else {
                // A failure in doInBackground shows the same generic error, and the user stays on
                // this screen to try again.
                mShowMessageAlertDialog(DebitCardScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
            }
        }
    }
}
