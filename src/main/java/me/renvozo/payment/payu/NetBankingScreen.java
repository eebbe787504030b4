/*
 * Lets the user choose a net-banking bank for a PayU payment, shows the payable amount and
 * transaction reference handed over in the launching intent's extras, and then forwards the
 * payment to NativePaymentScreen. The spinner listener keeps mSelectedBankCode in step with the
 * chosen row by reading the index-aligned mBankCode array. The proceed button copies the incoming
 * extras into a fresh bundle and adds the bank code and the pg value "NB". The header back link
 * and the system back button both close the screen with the same slide-out animation.
 */
package me.renvozo.payment.payu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.utils.StaticUtils;

/**
 * Acts as its own spinner and click listener, so each callback branches on the view id or on the
 * spinner position.
 */
public class NetBankingScreen extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private ArrayAdapter<String> mBankAdapter;
    private Spinner mBank_spinner;
    private TextView mTotal_amt_text, mTvObRefNum;
    private TextView mProceed_securely_btn;
    /**
     * Extras from the launching intent; both mInItWidgets and onClick read them directly, so the
     * caller must supply them.
     */
    private Bundle mBundle;
    private LinearLayout mLinLayBack;
    private Typeface mTitleTf, mRegularTf;

    /**
     * Position 0 is the prompt row, not a bank. This array must keep the same length and order as
     * mBankCode, because each spinner position is used directly as an index into mBankCode.
     */
    private String mBanks[] = {"Select Bank", "AXIS Bank NetBanking", "Bank of India", "Bank of Maharashtra",
            "Canara Bank", "Catholic Syrian Bank", "Central Bank Of India", "CityUnion", "Corporation Bank",
            "Deutsche Bank Netbanking", "Development Credit Bank", "Dhanlaxmi Netbanking", "Federal Bank", "HDFC Bank",
            "ICICI Netbanking", "Indian Bank", "Indian Overseas Bank", "IndusInd Bank",
            "Industrial Development Bank of India", "ING Vysya Netbanking", "Jammu and Kashmir Bank", "Karnataka Bank",
            "Karur Vysya - Corporate Netbanking", "Karur Vysya - Retail Netbanking", "Kotak Bank Netbanking",
            "Punjab Nation Bank - Corporate Netbanking", "Punjab Nation Bank - Retail Netbanking", "South Indian Bank",
            "State Bank of Bikaner and Jaipur", "State Bank of Hyderabad", "State Bank of India",
            "State Bank of Mysore", "State Bank of Patiala", "State Bank of Travancore",
            "Union Bank - Corporate Netbanking", "Union Bank - Retail Netbanking", "United Bank Of India",
            "Vijaya Bank", "Yes Bank"};

    // bank codes, index-aligned with mBanks
    private String mBankCode[] = {"-1", "AXIB", "BOIB", "BOMB", "CABB", "CSBN", "CBIB", "CUBB", "CRPB", "DSHB",
            "DCBB", "DLSB", "FEDB", "HDFB", "ICIB", "INDB", "INOB", "INIB", "IDBB", "INGB", "JAKB", "KRKB",
            "KRVBC", "KRVB", "162B", "CPNB", "PNBB", "SOIB", "SBBJB", "SBHB", "SBIB", "SBMB", "SBPB", "SBTB",
            "UBIBC", "UBIB", "UNIB", "VJYB", "YESB"};

    /**
     * "-1" matches mBankCode[0], the code for the prompt row. Until a real bank is picked,
     * proceeding only shows the SELECT_BANK dialog.
     */
    private String mSelectedBankCode = "-1";

    // onCreate(START)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payu_netbanking_screen);

        mBundle = getIntent().getExtras();

        // Runs after setContentView, since the findViewById lookups need the inflated layout.
        mInItWidgets();

    }

    // mInItWidgets(START)
    private void mInItWidgets() {

        // loading the spinner with the bank list
        mBankAdapter = new ArrayAdapter<String>(this, R.layout.view_spinner_item, mBanks);
        // Uses one item layout for both the closed spinner and its drop-down rows.
        mBankAdapter.setDropDownViewResource(R.layout.view_spinner_item);

        mBank_spinner = (Spinner) findViewById(R.id.bank_spinner);
        mBank_spinner.setAdapter(mBankAdapter);
        // From here on, every selection change rewrites mSelectedBankCode through onItemSelected.
        mBank_spinner.setOnItemSelectedListener(this);

        mTotal_amt_text = (TextView) findViewById(R.id.total_amt_text);
        mTvObRefNum = (TextView) findViewById(R.id.xTvObRefNum);
        mProceed_securely_btn = (TextView) findViewById(R.id.proceed_securely_btn);
        mProceed_securely_btn.setOnClickListener(this);

        mLinLayBack = (LinearLayout) findViewById(R.id.xLinLayBack);
        mLinLayBack.setOnClickListener(this);

        TextView mTvAmountPayableLbl = (TextView) findViewById(R.id.xTvAmountPayableLbl);
        TextView mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
        TextView mTvBack = (TextView) findViewById(R.id.xTvBack);

        mTvPageTitle.setText("Net Banking");

        mTitleTf = StaticUtils.GET_LST_VW_TF(this);
        mRegularTf = StaticUtils.GET_LST_VW_TF(this);

        mTvPageTitle.setTypeface(mTitleTf);
        mTvBack.setTypeface(mTitleTf);

        mTvAmountPayableLbl.setTypeface(mRegularTf);
        mTotal_amt_text.setTypeface(mRegularTf);

        mProceed_securely_btn.setTypeface(StaticUtils.setAppBoldFont(this));

        // Prefixes the amount string with the rupee sign (U+20B9) before rendering it through
        // Html.fromHtml.
        mTotal_amt_text.setText(Html.fromHtml("\u20B9 " + mBundle.getString("keyFinalPayableAmount")));

        mTvObRefNum.setText(StaticUtils.TRANSACTION_REF_NO + mBundle.getString("keyTransactionId"));

    }

    // onClick(START)
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.xLinLayBack:
                finish();
                overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
                break;
            case R.id.proceed_securely_btn:
                // The "-1" code means the prompt row is still selected, so no bank has been
                // chosen.
                if (mSelectedBankCode.equalsIgnoreCase("-1")) {
                    mShowMessageAlertDialog(NetBankingScreen.this, "", StaticUtils.SELECT_BANK, true, "",
                            false, true);
                } else {

                    // Checks connectivity before navigating. With no network the user stays on
                    // this screen and sees a dialog instead.
                    if (mNetworkStatus.isNetworkAvailable()) {

                        Intent mInt = new Intent(NetBankingScreen.this, NativePaymentScreen.class);

                        // A fresh bundle receives only the keys listed below, so any other
                        // incoming extra does not reach NativePaymentScreen.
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
                        // Carries the selected bank's code; for example, picking "HDFC Bank" at
                        // position 13 sends "HDFB".
                        bundle.putString("keyPUBankCode", mSelectedBankCode);
                        // The "NB" pg value marks this payment as net banking rather than another
                        // payment mode.
                        bundle.putString("keyPUPg", "NB");

                        mInt.putExtras(bundle);
                        startActivity(mInt);

                        // Logs the forwarded amounts to standard output after the next activity
                        // has been started.
                        System.out.println("N_keyCartTotalAmount " + bundle.getString("keyCartTotalAmount"));

                        System.out.println("N_keyExtraCharges " + bundle.getString("keyExtraCharges"));

                        System.out.println("N_keyDeliveryCharges " + bundle.getString("keyDeliveryCharges"));

                        System.out.println("N_keyWalletAmount " + bundle.getString("keyWalletAmount"));

                        System.out.println("N_keyCouponAmount " + bundle.getString("keyCouponAmount"));

                        System.out.println("N_keyFinalPayableAmount " + bundle.getString("keyFinalPayableAmount"));

                    } else {
                        mShowMessageAlertDialog(NetBankingScreen.this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "",
                                false, true);
                    }

                }
                break;
        }
    }

    // onItemSelected(START)
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Indexes mBankCode by spinner position; for example, position 1 gives "AXIB".
        mSelectedBankCode = mBankCode[position];

    }

    /**
     * Leaves the last selected code unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    // override the method to handle when user pressed the native back button
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the closing screen uses the same slide-right transition as the
        // header back link.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
