/*
 * Collects a payment card's kind (credit or debit), brand, number, holder name and expiry on a
 * form, checks them, and sends them as JSON to the save-card service. onCreate reads the stored
 * user's id and wires two spinners whose selection listeners set the short codes in
 * selectedCCDDType and selectedCardType. Tapping the save text runs validateFeilds, which starts
 * SaveCCDetails only when every check passes. That task copies the field text on the UI thread,
 * builds and sends the request in the background, then finishes the screen if the reply's errorFlg
 * is "0".
 */
package me.renvozo.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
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
import me.renvozo.payment.payu.CardValidator;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Save CC DD Details Activity
 */
public class SaveCardDetailsActivity extends BaseActivity implements View.OnClickListener
{
    private LinearLayout llBack;
    private TextView txtHeader, txtSaveCard;
    private EditText editCardNumber, editCardName, editExpMonth, editExpYear;
    private Spinner spinCCDDType, spinCardType;
    private CheckBox checkSaveCardDetails;
    /**
     * Backing lists for the two spinners; cardTypeList is replaced whole each time the credit or
     * debit brand list is rebuilt.
     */
    private ArrayList<String> ccDDCardsList, cardTypeList;
    /**
     * Short codes sent to the server: "CC" or "DC" for the kind, and codes such as "VISA" or
     * "SMAE" for the brand. Both stay empty until a real option is picked.
     */
    private String selectedCCDDType = "", selectedCardType = "";
    /**
     * Raw reply text, written by the background task and parsed later in onPostExecute on the UI
     * thread.
     */
    private String cardDetailsJson = "";
    /**
     * Id of the first row in the local user table, or empty if that table has no rows; sent as
     * userId.
     */
    private String keyUserId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_card_details);
        ccDDCardsList = new ArrayList<>();

        // Only the first row's _id is used; the cursor is closed whether or not a row was found.
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(SaveCardDetailsActivity.this);
        Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
        if(mCur.getCount() > 0)
        {
            mCur.moveToFirst();
            keyUserId = mCur.getString(mCur.getColumnIndex("_id"));
        }
        mCur.close();

        llBack = (LinearLayout) findViewById(R.id.ll_back_save_card);

        txtHeader = (TextView) findViewById(R.id.txt_save_card_header);
        txtSaveCard = (TextView) findViewById(R.id.txt_save_card_details);

        editCardNumber = (EditText) findViewById(R.id.edit_save_card_number);
        editCardName = (EditText) findViewById(R.id.edit_save_card_name);
        editExpMonth = (EditText) findViewById(R.id.edit_save_card_exp_month);
        editExpYear = (EditText) findViewById(R.id.edit_save_card_exp_year);

        spinCCDDType = (Spinner) findViewById(R.id.spin_select_cc_dd_card);
        spinCardType = (Spinner) findViewById(R.id.spin_select_card_type);

        checkSaveCardDetails = (CheckBox) findViewById(R.id.check_save_save_card_details);

        llBack.setOnClickListener(this);
        txtSaveCard.setOnClickListener(this);

        // The listeners are attached before the adapters are set, so the first selection event
        // after layout reaches them. Position 0 holds the prompt text, which neither listener
        // turns into a code.
        spinCCDDType.setOnItemSelectedListener(ccDDSelectedListner);
        spinCardType.setOnItemSelectedListener(cardSelectedListner);

        // The first entry is a prompt, not a real choice; validateFeilds rejects it by comparing
        // this exact text.
        ccDDCardsList.add("Select CC/DC");
        ccDDCardsList.add("Credit Card");
        ccDDCardsList.add("Debit Card");

        spinCCDDType.setAdapter(new SampleArrayAdapter(this, ccDDCardsList));

        // Shows the credit brand list until the user picks a card kind, so the brand spinner is
        // never empty.
        creditCardTypesList();

        txtHeader.setTypeface(StaticUtils.setAppBoldFont(SaveCardDetailsActivity.this));
        editCardNumber.setTypeface(StaticUtils.setAppCustomFont(SaveCardDetailsActivity.this));
        editCardName.setTypeface(StaticUtils.setAppCustomFont(SaveCardDetailsActivity.this));
        editExpMonth.setTypeface(StaticUtils.setAppCustomFont(SaveCardDetailsActivity.this));
        editExpYear.setTypeface(StaticUtils.setAppCustomFont(SaveCardDetailsActivity.this));
        txtSaveCard.setTypeface(StaticUtils.setAppBoldFont(SaveCardDetailsActivity.this));
        ((TextView)findViewById(R.id.txt_tm_add_new_card_expiry_date_header)).setTypeface(StaticUtils.setAppBoldFont(SaveCardDetailsActivity.this));
        ((TextInputLayout)findViewById(R.id.input_save_card_number)).setTypeface(StaticUtils.setAppCustomFont(SaveCardDetailsActivity.this));
        ((TextInputLayout)findViewById(R.id.input_save_card_name)).setTypeface(StaticUtils.setAppCustomFont(SaveCardDetailsActivity.this));
        ((TextInputLayout)findViewById(R.id.input_save_card_exp_month)).setTypeface(StaticUtils.setAppCustomFont(SaveCardDetailsActivity.this));
        ((TextInputLayout)findViewById(R.id.input_save_card_exp_year)).setTypeface(StaticUtils.setAppCustomFont(SaveCardDetailsActivity.this));
    }

    /**
     * Only the back row and the save text are registered with this listener; any other id falls
     * through and does nothing.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_back_save_card:
                finish();
                break;

            case R.id.txt_save_card_details:
                validateFeilds();
                break;
        }
    }

    /**
     * CC type Selected Listener
     */
    AdapterView.OnItemSelectedListener ccDDSelectedListner = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Matching is on the displayed text, so these strings must stay identical to the
            // entries added in onCreate. Picking a kind rebuilds the brand spinner, which resets
            // its selection to the "Select Card Type" prompt.
            if(spinCCDDType.getSelectedItem().toString().equals("Credit Card"))
            {
                creditCardTypesList();
                selectedCCDDType = "CC";
            }
            else if(spinCCDDType.getSelectedItem().toString().equals("Debit Card"))
            {
                debitCardTypesList();
                selectedCCDDType = "DC";
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    };

    /**
     * Card type Selected Listener
     */
    AdapterView.OnItemSelectedListener cardSelectedListner = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // The prompt only clears the brand icon; it does not change selectedCardType.
            if(spinCardType.getSelectedItem().toString().equals("Select Card Type"))
            {
                editCardNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn,0,0,0);
            }
            else if(spinCardType.getSelectedItem().toString().equals("Visa"))
            {
                // Each brand sets its server code and shows that brand's image at the right of the
                // number field. For example, picking "SBI Maestro" gives "SMAE" and the SBI
                // Maestro image.
                selectedCardType = "VISA";
                editCardNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.visa_curved, 0);
            }
            else if(spinCardType.getSelectedItem().toString().equals("Master"))
            {
                selectedCardType = "MAST";
                editCardNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.mastercard_curved, 0);
            }
            else if(spinCardType.getSelectedItem().toString().equals("Maestro"))
            {
                selectedCardType = "MAES";
                editCardNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.maestro_curved, 0);
            }
            else if(spinCardType.getSelectedItem().toString().equals("SBI Maestro"))
            {
                selectedCardType = "SMAE";
                editCardNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.sbi_maestro_curved, 0);
            }
            else if(spinCardType.getSelectedItem().toString().equals("Citi"))
            {
                selectedCardType = "CITD";
                editCardNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.city_curved, 0);
            }
            else if(spinCardType.getSelectedItem().toString().equals("American Express"))
            {
                selectedCardType = "AMEX";
                editCardNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_card_icn, 0, R.drawable.american_express_curved, 0);
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    };

    /**
     * Validate All Fields
     */
    private void validateFeilds()
    {
        // Checks run in a fixed order and stop at the first failure, so the user sees one message
        // at a time. The spinner prompts are checked first, so neither short code is used while
        // its spinner shows a prompt.
        if(spinCCDDType.getSelectedItem().toString().equals("Select CC/DC"))
        {
            mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Please Select CC/DC", true, "", false, true);
        }
        else if(spinCardType.getSelectedItem().toString().equals("Select Card Type"))
        {
            mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Please Select Card Type", true, "", false, true);
        }
        else
        {
            if(selectedCCDDType.equals("CC"))
            {
                // Credit path: empty number, then a brand-specific pattern check, then a general
                // number check, then name and expiry. Expiry month and year are only checked for
                // being non-empty.
                if(editCardNumber.getText().toString().trim().equals(""))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Please Enter Card Number", true, "", false, true);
                }
                else if (selectedCardType.equalsIgnoreCase("Visa") && !CardValidator.getCCType(editCardNumber.getText().toString().trim()).matches(CardValidator.VISA_CARD))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Wrong Visa credit card number", true, "", false, true);
                }
                else if (selectedCardType.equalsIgnoreCase("Mast") && !CardValidator.getCCType(editCardNumber.getText().toString().trim()).matches(CardValidator.MASTER_CARD))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Wrong Master credit card number", true, "", false, true);
                }
                else if (selectedCardType.equalsIgnoreCase("Amex") && !CardValidator.getCCType(editCardNumber.getText().toString().trim()).matches(CardValidator.AMEX_CARD))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Wrong AE credit card number", true, "", false, true);
                }
                else if (CardValidator.isValidCardNumber(editCardNumber.getText().toString().trim()) != true)
                {
                    // Runs only after any brand-specific check has passed; the number must also
                    // satisfy CardValidator.isValidCardNumber.
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Wrong credit card number", true, "", false, true);
                }
                else if(editCardName.getText().toString().trim().equals(""))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Please Enter Name On Card", true, "", false, true);
                }
                else if(editExpMonth.getText().toString().trim().equals(""))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Please Enter Card Expiry Month", true, "", false, true);
                }
                else if(editExpYear.getText().toString().trim().equals(""))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Please Enter Card Expiry Year", true, "", false, true);
                }
                else
                {
                    // The task's constructor copies the current field text, so edits made after
                    // this point are not sent.
                    new SaveCCDetails().execute();
                }
            }
            else if(selectedCCDDType.equals("DC"))
            {
                // Debit path: each brand code is matched against the type from
                // CardValidator.getDCType. String.matches treats the constant as a regular
                // expression that must match the whole detected type. Example: "SMAE" requires
                // that getDCType(number) match SBI_MAESTRO_CARD.
                if(editCardNumber.getText().toString().trim().equals(""))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Please Enter Card Number", true, "", false, true);
                }
                else if (selectedCardType.equalsIgnoreCase("VISA") && !CardValidator.getDCType(editCardNumber.getText().toString().trim()).matches(CardValidator.VISA_DEBIT_CARD))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Wrong Visa debit card number", true, "", false, true);
                }
                else if (selectedCardType.equalsIgnoreCase("MAST") && !CardValidator.getDCType(editCardNumber.getText().toString().trim()).matches(CardValidator.MASTER_DEBIT_CARD))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Wrong Master debit card number", true, "", false, true);
                }
                else if (selectedCardType.equalsIgnoreCase("MAES") && !CardValidator.getDCType(editCardNumber.getText().toString().trim()).matches(CardValidator.OTHER_MAESTRO_CARD))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Wrong Maestro debit card number", true, "", false, true);
                }
                else if (selectedCardType.equalsIgnoreCase("SMAE") && !CardValidator.getDCType(editCardNumber.getText().toString().trim()).matches(CardValidator.SBI_MAESTRO_CARD))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Wrong SBI Maestro debit card number", true, "", false, true);
                }
                else if (selectedCardType.equalsIgnoreCase("CITD") && !CardValidator.getDCType(editCardNumber.getText().toString().trim()).matches(CardValidator.CITI_DEBIT_CARD))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Wrong Citi debit card number", true, "", false, true);
                }
                else if(editCardName.getText().toString().trim().equals(""))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Please Enter Name On Card", true, "", false, true);
                }
                else if(editExpMonth.getText().toString().trim().equals(""))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Please Enter Card Expiry Month", true, "", false, true);
                }
                else if(editExpYear.getText().toString().trim().equals(""))
                {
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", "Please Enter Card Expiry Year", true, "", false, true);
                }
                else
                {
                    // Same task as the credit path; the type field in the request is set from
                    // selectedCCDDType.
                    new SaveCCDetails().execute();
                }
            }
        }
    }

    /**
     * Debit Card type List
     */
    private void debitCardTypesList()
    {
        // A fresh list and a fresh adapter replace the spinner's contents; the first entry is the
        // prompt that validation rejects.
        cardTypeList = new ArrayList<>();
        cardTypeList.add("Select Card Type");
        cardTypeList.add("Visa");
        cardTypeList.add("Master");
        cardTypeList.add("Maestro");
        cardTypeList.add("SBI Maestro");
        cardTypeList.add("Citi");

        spinCardType.setAdapter(new SampleArrayAdapter(this, cardTypeList));
    }

    /**
     * Credit Card type List
     */
    private void creditCardTypesList()
    {
        // The credit list offers American Express, which the debit list does not; the credit path
        // of validateFeilds has a pattern check for it.
        cardTypeList = new ArrayList<>();
        cardTypeList.add("Select Card Type");
        cardTypeList.add("Visa");
        cardTypeList.add("Master");
        cardTypeList.add("American Express");

        spinCardType.setAdapter(new SampleArrayAdapter(this, cardTypeList));
    }

    /**
     * Async Save CC DD Details
     */
    class SaveCCDetails extends AsyncTask<String, Void, String>
    {
        /**
         * Snapshot of the form, taken on the UI thread because Android views must not be read from
         * the background thread.
         */
        private String cardnumber = "", cardName = "", cardExpMonth = "", cardExpYear = "";

        public SaveCCDetails()
        {
            cardnumber = editCardNumber.getText().toString().trim();
            cardName = editCardName.getText().toString().trim();
            cardExpMonth = editExpMonth.getText().toString().trim();
            cardExpYear = editExpYear.getText().toString().trim();
        }

        @Override
        protected void onPreExecute()
        {
            // The progress dialog stays up until onPostExecute, which dismisses it on every path.
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            try
            {
                // Field names here are the keys the save-card service receives; bankName is always
                // the literal text "null".
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", keyUserId);
                mJsonObj.put("cardType", selectedCardType);
                mJsonObj.put("cardNumber", cardnumber);
                mJsonObj.put("cardName", cardName);
                mJsonObj.put("expireMonth", cardExpMonth);
                mJsonObj.put("expireYear", cardExpYear);
                mJsonObj.put("type", selectedCCDDType);
                mJsonObj.put("bankName", "null");

                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());
                TezzUrlConnection mConnection = new TezzUrlConnection();
                System.out.println("SVA : " + StaticUtils.SAVE_CARD_DETAILS);
                // The ContentValues object's string form is what is handed to the connection
                // helper. Whatever text comes back is kept for onPostExecute, and any exception
                // here returns mError instead.
                cardDetailsJson = mConnection.mEstablishUrlConnection(StaticUtils.SAVE_CARD_DETAILS, mCv.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return mError;
            }
            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result)
        {
            mDismissProgressDialog();
            // Network failure and bad JSON both end in the same generic error dialog; only a
            // parsed reply shows the server's msg.
            if(result.equalsIgnoreCase(mSuccess))
            {
                System.out.println("cardDetailsJson " + cardDetailsJson);

                try
                {
                    JSONObject object = new JSONObject(cardDetailsJson);
                    // errorFlg "0" means saved, so the message is shown and the screen closes. Any
                    // other value shows the message and keeps the form open so it can be
                    // corrected. A missing key throws JSONException, which leads to the generic
                    // error dialog.
                    if(object.getString("errorFlg").equals("0"))
                    {
                        Toast.makeText(SaveCardDetailsActivity.this, "" + object.getString("msg"), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else
                        Toast.makeText(SaveCardDetailsActivity.this, "" + object.getString("msg"), Toast.LENGTH_SHORT).show();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
                }
            }
            else
                mShowMessageAlertDialog(SaveCardDetailsActivity.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
        }
    }
}
