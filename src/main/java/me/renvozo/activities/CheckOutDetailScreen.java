/*
 * Collects who receives the order, where, and, for service type "1", when, then runs checkout
 * against the server. The first row of the local user table fills the defaults, and
 * GetSavedAddress reloads the saved addresses on every resume. Proceeding runs PlaceTransaction,
 * which creates the order's transaction once and keeps its id in mTransactionId.
 * mSendDeliveryDetails then hands that id to DeliveryDetailsWebService, whose answer arrives in
 * onDeliveryDetailsPostExecute and opens payment or confirmation. Applying a coupon uses the same
 * transaction, so the coupon and the delivery details go to one order id.
 */
package me.renvozo.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.renvozo.R;
import me.renvozo.adapters.ChooseDeliverAddressAdapter;
import me.renvozo.backgroundtasks.DeliveryDetailsWebService;
import me.renvozo.helperclasses.CustomDatePickerDialog;
import me.renvozo.interfaces.DeliveryDetailsResponseListener;
import me.renvozo.models.SavedAddress;
import me.renvozo.payment.payu.PaymentModeScreen;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

/**
 * Delivery details before payment: who receives the order, at which saved address, and, for shopping orders,
 * when (at least three hours from now). It creates the order's transaction on the server, applies a coupon,
 * and once the server has priced the delivery it opens the payment screen.
 */
public class CheckOutDetailScreen extends CheckOutBaseActivity implements View.OnClickListener,
        DeliveryDetailsResponseListener {
    /**
     * Earliest delivery allowed, in hours from now; used both for the default slot in onCreate and
     * for the check in isDeliverySlotAllowed.
     */
    private static final int MINIMUM_DELIVERY_HOURS = 3;

    private Bundle mBundle;
    /**
     * Filled from the first row of the user table in onCreate, and left as empty strings when that
     * table has no rows. mProfileAddress is the delivery address sent when no saved address is
     * chosen.
     */
    private String mUserId = "", mEmail = "", mProfileAddress = "", mProfileFlatAndBuilding = "";
    /**
     * mSavedAddressResponse holds the raw reply of the last GetSavedAddress, or "" before one
     * finishes. mTransactionId stays null until the server creates the transaction, and every
     * later coupon or proceed on this screen reuses it.
     */
    private String mSavedAddressResponse = "", mTransactionId;
    private List<SavedAddress> mAddresses = new ArrayList<>();
    private ChooseDeliverAddressAdapter mAdapter;
    /**
     * Index into mAddresses, or -1 when none is chosen, in which case the profile address is sent
     * with address ID "0"; each reload resets it.
     */
    private int mSelectedAddress = -1;
    /**
     * Starts as the moment the screen is created, and onCreate moves it forward only for service
     * type "1". The date picker changes only the date and the time picker only hour and minute.
     */
    private Calendar mDeliverySlot = Calendar.getInstance();

    private EditText mEtDeliveryName, mEtDeliveryPhone, mEtCouponCode;
    private TextView mTvDeliveryDate, mTvDeliveryTime, mTvApplyCoupon, mTvProceed, mTvAddAddress, mTvRemoveAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_out_detail_screen);
        mBundle = getIntent().getExtras();

        mEtDeliveryName = (EditText) findViewById(R.id.xEtDeliveryName);
        mEtDeliveryPhone = (EditText) findViewById(R.id.xEtDeliveryPhone);
        mEtCouponCode = (EditText) findViewById(R.id.xEtCouponCode);
        mTvDeliveryDate = (TextView) findViewById(R.id.xTvDeliveryDate);
        mTvDeliveryTime = (TextView) findViewById(R.id.xTvDeliveryTime);
        mTvApplyCoupon = (TextView) findViewById(R.id.xTvApplyCoupon);
        mTvProceed = (TextView) findViewById(R.id.xTvProceed);
        mTvAddAddress = (TextView) findViewById(R.id.xTvAddAddress);
        mTvRemoveAddress = (TextView) findViewById(R.id.xTvRemoveAddress);
        LinearLayout mLinLayDeliverySlot = (LinearLayout) findViewById(R.id.xLinLayDeliverySlot);
        ((TextView) findViewById(R.id.xTvPageTitle)).setTypeface(StaticUtils.setAppBoldFont(this));
        overrideFonts(this, findViewById(R.id.xLinLayDetails));

        // The back layout matches none of the named views, so its click reaches the last branch of
        // onClick and closes the screen.
        for (View v : new View[]{findViewById(R.id.xLinLayBack), mTvDeliveryDate, mTvDeliveryTime, mTvApplyCoupon,
                mTvProceed, mTvAddAddress, mTvRemoveAddress}) {
            v.setOnClickListener(this);
        }
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectAddress(position);
            }
        });

        // Only the first user row is read; with no rows mUserId stays "" and the alert below is
        // shown.
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
        Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
        if (mCur.getCount() > 0) {
            mCur.moveToFirst();
            mUserId = mCur.getString(mCur.getColumnIndex("_id"));
            mEmail = mCur.getString(mCur.getColumnIndex("_email"));
            mEtDeliveryName.setText(mCur.getString(mCur.getColumnIndex("_full_name")));
            mEtDeliveryPhone.setText(mCur.getString(mCur.getColumnIndex("_phone_number")));
            // The two parts are joined with "," only when both are filled in, so
            // mValidateAndProceed takes a comma as proof of both, as in "12,Rose Court".
            mProfileFlatAndBuilding = mJoin(mCur, "_flat_number", "_building_name");
            mProfileAddress = mJoin(mCur, "_flat_number", "_building_name", "_street_number_name", "_area", "_city",
                    "_state", "_country", "_postal_code");
        }
        mCur.close();
        mDb.close();
        if (mUserId.equals("")) {
            mShowMessageAlertDialog(this, "", StaticUtils.PERSON_INFORMATION_IS_NULL, true, "", true, false);
        } else if (mEmail == null || mEmail.equals("")) {
            mShowMessageAlertDialog(this, "", StaticUtils.USER_EMAIL_IS_NULL, true, "", true, false);
        }

        // Only service type "1" picks a slot. For any other type the slot layout is hidden, but
        // mDeliverySlot, still set to when the screen opened, is sent with the delivery details.
        if (mBundle.getString("keyServiceType").equalsIgnoreCase("1")) {
            // The first half hour that leaves the store its delivery time, and at least three hours
            mDeliverySlot.add(Calendar.MINUTE, Math.max(MINIMUM_DELIVERY_HOURS * 60, mMinutes(mBundle.getString("avgDeliveryTime")))
                    + 30 - mDeliverySlot.get(Calendar.MINUTE) % 30);
            // Clearing seconds and milliseconds means the time sent in mSendDeliveryDetails ends
            // in ":00".
            mDeliverySlot.set(Calendar.SECOND, 0);
            mDeliverySlot.set(Calendar.MILLISECOND, 0);
            mShowDeliverySlot();
        } else {
            mLinLayDeliverySlot.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so an address added through
        // PickAddressFromMapActivity or removed through RemoveAddressActivity shows up; without
        // network the list keeps what it had.
        if (mNetworkStatus.isNetworkAvailable()) {
            new GetSavedAddress().execute();
        }
    }

    // The profile's address parts that are filled in, joined with ","
    private String mJoin(Cursor cur, String... columns) {
        // Null and blank parts are skipped and the rest trimmed. For example flat "12", building
        // null and street " MG Road " give "12,MG Road", and all-empty parts give "".
        StringBuilder joined = new StringBuilder();
        for (String column : columns) {
            String part = cur.getString(cur.getColumnIndex(column));
            if (part != null && !part.trim().equals("")) {
                joined.append(joined.length() > 0 ? "," : "").append(part.trim());
            }
        }
        return joined.toString();
    }

    // The minutes in an average delivery time such as "45" or "45 mins"
    private int mMinutes(String avgDeliveryTime) {
        // Keeps the first run of digits after any leading non-digits, so "45 mins" gives 45 and
        // "mins" or null gives 0. A digit run too long for an int makes parseInt throw
        // NumberFormatException.
        String digits = avgDeliveryTime == null ? "" : avgDeliveryTime.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.equals("") ? 0 : Integer.parseInt(digits);
    }

    private void mShowDeliverySlot() {
        mTvDeliveryDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(mDeliverySlot.getTime()));
        mTvDeliveryTime.setText(new SimpleDateFormat("HH:mm", Locale.US).format(mDeliverySlot.getTime()));
    }

    private boolean isDeliverySlotAllowed() {
        // Measured from the moment of the check, so a slot that was valid when the screen opened
        // can fail if the user waits.
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.HOUR_OF_DAY, MINIMUM_DELIVERY_HOURS);
        return !mDeliverySlot.before(earliest);
    }

    private void mSelectAddress(int position) {
        mSelectedAddress = position;
        mAdapter.setSelectedIndex(position);
        // Setting the adapter again makes the list redraw with the new highlight.
        setListAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v == mTvDeliveryDate) {
            new CustomDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // set(year, month, day) keeps the hour and minute already chosen; the month is
                    // zero-based, as Calendar and the picker both use.
                    mDeliverySlot.set(year, month, dayOfMonth);
                    mShowDeliverySlot();
                }
            }, mDeliverySlot.get(Calendar.YEAR), mDeliverySlot.get(Calendar.MONTH), mDeliverySlot.get(Calendar.DAY_OF_MONTH), "Delivery Date").show();
        } else if (v == mTvDeliveryTime) {
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Only hour and minute change, so the chosen date stays.
                    mDeliverySlot.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    mDeliverySlot.set(Calendar.MINUTE, minute);
                    mShowDeliverySlot();
                }
            }, mDeliverySlot.get(Calendar.HOUR_OF_DAY), mDeliverySlot.get(Calendar.MINUTE), true).show();
        } else if (v == mTvAddAddress) {
            // The new address appears once onResume reloads the list after this screen returns.
            startActivity(new Intent(this, PickAddressFromMapActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (v == mTvRemoveAddress) {
            Intent intent = new Intent(this, RemoveAddressActivity.class);
            // The raw JSON text of the last load, or "" if none has finished or the load failed.
            intent.putExtra("SAVED_ADDRESS_RESPONSE", mSavedAddressResponse);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (v == mTvApplyCoupon) {
            String mCouponCode = mEtCouponCode.getText().toString().trim();
            if (mCouponCode.equals("")) {
                mShowMessageAlertDialog(this, "", StaticUtils.ENTER_COUPON_CODE, true, "", false, true);
            } else if (mNetworkStatus.isNetworkAvailable()) {
                // Creates the transaction first if there is none, then redeems the coupon. The
                // server's message is shown whether or not it succeeds, and the screen does not
                // proceed.
                new PlaceTransaction(mCouponCode).execute();
            } else {
                mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
            }
        } else if (v == mTvProceed) {
            mValidateAndProceed();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    private void mValidateAndProceed() {
        // Checks run in this order and only the first failure is shown: name, phone, an address,
        // flat and building when the profile address is used, the slot for type "1", then network.
        boolean isShopping = mBundle.getString("keyServiceType").equalsIgnoreCase("1");
        if (mEtDeliveryName.getText().toString().trim().equals("")) {
            mShowMessageAlertDialog(this, "", StaticUtils.ENTER_DELIVERY_NAME, true, "", false, true);
        } else if (mEtDeliveryPhone.getText().toString().trim().equals("")) {
            mShowMessageAlertDialog(this, "", StaticUtils.ENTER_DELIVERY_PHONE, true, "", false, true);
        } else if (mSelectedAddress < 0 && mProfileAddress.equals("")) {
            mShowMessageAlertDialog(this, "", StaticUtils.ENTER_DELIVERY_ADDRESS, true, "", false, true);
        } else if (mSelectedAddress < 0 && !mProfileFlatAndBuilding.contains(",")) {
            mShowMessageAlertDialog(this, "", StaticUtils.ENTER_DELIVERY_BUILDING_NAME_FLAT_NUMBER, true, "", false, true);
        } else if (isShopping && !isDeliverySlotAllowed()) {
            mShowMessageAlertDialog(this, "", StaticUtils.DELIVERY_TIME_TODAY, true, "", false, true);
        } else if (!mNetworkStatus.isNetworkAvailable()) {
            mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
        } else {
            // A null coupon makes PlaceTransaction go on to mSendDeliveryDetails when it succeeds.
            new PlaceTransaction(null).execute();
        }
    }

    // Sends the delivery details once the order's transaction exists on the server
    private void mSendDeliveryDetails() {
        // Built as a copy, so the extras from the previous screen stay as they were and only the
        // copy gains the keys below.
        Bundle bundle = new Bundle(mBundle);
        bundle.putString("keyUserId", mUserId);
        bundle.putString("keyEmail", mEmail);
        bundle.putString("keyTransactionId", mTransactionId);
        bundle.putString("keyFullName", mEtDeliveryName.getText().toString().trim());
        bundle.putString("keyPhoneNumber", mEtDeliveryPhone.getText().toString().trim());
        if (mSelectedAddress >= 0) {
            SavedAddress mAddress = mAddresses.get(mSelectedAddress);
            // A saved address is sent as building, address and landmark joined with commas,
            // together with its own ID; the profile address goes with ID "0".
            bundle.putString("keyDeliveryAddress", mAddress.getAddressBuildingName() + "," + mAddress.getAddressAddress()
                    + "," + mAddress.getAddressLandMark());
            bundle.putString("keyDeliveryAddressID", String.valueOf(mAddress.getAddressId()));
        } else {
            bundle.putString("keyDeliveryAddress", mProfileAddress);
            bundle.putString("keyDeliveryAddressID", "0");
        }
        bundle.putString("keyDeliveryDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(mDeliverySlot.getTime()));
        bundle.putString("keyDeliveryTime", new SimpleDateFormat("HH:mm:ss", Locale.US).format(mDeliverySlot.getTime()));
        // The progress dialog stays up until onDeliveryDetailsPostExecute dismisses it.
        mShowProgressDialog();
        new DeliveryDetailsWebService(this, bundle).execute();
    }

    @Override
    public void onDeliveryDetailsPostExecute(String result, String message, Bundle checkoutData) {
        mDismissProgressDialog();
        // On failure the server's message is shown and the user stays here to try again.
        if (!result.equalsIgnoreCase(mSuccess)) {
            mShowMessageAlertDialog(this, "", message, true, "", false, true);
            return;
        }
        checkoutData.putString("keyServiceTax", "0");
        // Compared as text, so any wallet amount other than exactly "0" counts as wallet used.
        checkoutData.putBoolean("keyIsWalletUsed", !checkoutData.getString("keyWalletAmount").equals("0"));
        checkoutData.putBoolean("keyIsPayUUsed", false);
        checkoutData.putBoolean("keyIsCOD", false);
        // Clears both wallet flags before payment starts; commit writes them at once, so the next
        // screen reads the new values.
        getSharedPreferences("TEZZ_WALLET_PREFS", MODE_PRIVATE).edit().putBoolean("IS_TEZZ_WALLET", false)
                .putBoolean("IS_MERCHANT_TRANSACTION", false).commit();

        Intent intent;
        // Also a text comparison: only exactly "0" skips payment and goes straight to confirmation
        // with a success status.
        if (!checkoutData.getString("keyFinalPayableAmount").equals("0")) {
            intent = new Intent(this, PaymentModeScreen.class);
        } else {
            // The wallet pays for all of it
            intent = new Intent(this, OrderConfirmationScreen.class);
            checkoutData.putString("keyTxnStatusFlag", "1");
            checkoutData.putString("keyTxnStatusMsg", "Success");
        }
        intent.putExtras(checkoutData);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private JSONObject mPost(String url, JSONObject request) throws Exception {
        // Wraps the request in a one-element JSON array under the key "json" and sends the string
        // form of the ContentValues. A reply that is not a JSON object throws, which
        // PlaceTransaction turns into mError.
        JSONArray mJsonArray = new JSONArray();
        mJsonArray.put(request);
        ContentValues mCv = new ContentValues();
        mCv.put("json", mJsonArray.toString());
        return new JSONObject(new TezzUrlConnection().mEstablishUrlConnection(url, mCv.toString()));
    }

    // The order as the server prices it: the cart's items by business, or the subscription asked for
    private JSONObject mTransactionRequest() throws Exception {
        JSONObject mJsonObj = new JSONObject();
        mJsonObj.put("userId", mUserId);
        mJsonObj.put("serviceType", mBundle.getString("keyServiceType"));
        // Service type "0" sends one business and service with its quantities and start date, and
        // reads nothing from the cart.
        if (mBundle.getString("keyServiceType").equalsIgnoreCase("0")) {
            mJsonObj.put("businessId", mBundle.getString("keyBusinessId"));
            mJsonObj.put("serviceId", mBundle.getString("keyServiceId"));
            mJsonObj.put("totalQty", String.valueOf(mBundle.getInt("keyTotalQty")));
            mJsonObj.put("dailyQty", String.valueOf(mBundle.getInt("keyDailyQty")));
            mJsonObj.put("startDate", mBundle.getString("keyStartDate"));
            return mJsonObj;
        }
        // LinkedHashMap keeps businesses in the order first met in the cart. Rows (b1, i1), (b2,
        // i2), (b1, i3) give [{businessId b1, item [i1, i3]}, {businessId b2, item [i2]}], and an
        // empty cart sends an empty business array.
        Map<String, JSONArray> mItemsByBusiness = new LinkedHashMap<>();
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
        Cursor mCur = mDb.getAllDataFromTable(mDb.mCartTable);
        // A new cursor sits before its first row, so moveToNext visits every row.
        while (mCur.moveToNext()) {
            String mBusinessId = mCur.getString(mCur.getColumnIndex("_business_id"));
            if (!mItemsByBusiness.containsKey(mBusinessId)) {
                mItemsByBusiness.put(mBusinessId, new JSONArray());
            }
            JSONObject mItem = new JSONObject();
            mItem.put("itemId", mCur.getString(mCur.getColumnIndex("_id")));
            mItem.put("qty", mCur.getString(mCur.getColumnIndex("_order_quantity")));
            mItemsByBusiness.get(mBusinessId).put(mItem);
        }
        mCur.close();
        mDb.close();
        JSONArray mBusinesses = new JSONArray();
        for (Map.Entry<String, JSONArray> mBusiness : mItemsByBusiness.entrySet()) {
            mBusinesses.put(new JSONObject().put("businessId", mBusiness.getKey()).put("item", mBusiness.getValue()));
        }
        mJsonObj.put("business", mBusinesses);
        return mJsonObj;
    }

    // Creates the order's transaction if there is none yet, then redeems the coupon or sends the delivery details
    class PlaceTransaction extends AsyncTask<String, Void, String> {
        /**
         * Null when proceeding, non-null when applying a coupon; onPostExecute branches on it.
         */
        private final String mCouponCode;
        /**
         * Starts as the generic error and is replaced by the server's msg as each reply arrives.
         */
        private String mResMsg = StaticUtils.ERROR_OCCURED;

        PlaceTransaction(String couponCode) {
            mCouponCode = couponCode;
        }

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Skipped once a transaction exists, so repeated coupon attempts and the final
                // proceed all use one id.
                if (mTransactionId == null) {
                    JSONObject mResponseObj = mPost(mBundle.getString("keyServiceType").equalsIgnoreCase("0")
                            ? StaticUtils.TRANSACTION_DS_URL : StaticUtils.TRANSACTION_URL, mTransactionRequest());
                    mResMsg = mResponseObj.getString("msg");
                    // errorFlg "0" means success. Any other value stops here with the server's
                    // message and leaves mTransactionId null, so the next attempt creates the
                    // transaction again.
                    if (!mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {
                        return mUnSuccess;
                    }
                    mTransactionId = mResponseObj.getString("transactionId");
                }
                if (mCouponCode != null) {
                    JSONObject mJsonObj = new JSONObject();
                    mJsonObj.put("userId", mUserId);
                    mJsonObj.put("transactionId", mTransactionId);
                    mJsonObj.put("couponCode", mCouponCode);
                    JSONObject mResponseObj = mPost(StaticUtils.COUPON_URL, mJsonObj);
                    mResMsg = mResponseObj.getString("msg");
                    return mResponseObj.getString("errorFlg").equalsIgnoreCase("0") ? mSuccess : mUnSuccess;
                }
                return mSuccess;
            } catch (Exception e) {
                e.printStackTrace();
                mResMsg = StaticUtils.ERROR_OCCURED;
                return mError;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mDismissProgressDialog();
            // A coupon attempt always shows its message and never proceeds; a proceed shows a
            // message only when it fails.
            if (mCouponCode != null || !result.equalsIgnoreCase(mSuccess)) {
                mShowMessageAlertDialog(CheckOutDetailScreen.this, "", mResMsg, true, "", false, true);
            } else {
                mSendDeliveryDetails();
            }
        }
    }

    /**
     * Loads the user's saved addresses. Unlike mPost, the request object is sent without the
     * surrounding array.
     */
    class GetSavedAddress extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mUserId);
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());
                return new TezzUrlConnection().mEstablishUrlConnection(StaticUtils.GET_SAVE_ADDRESS, mCv.toString());
            } catch (Exception e) {
                e.printStackTrace();
                // An empty reply makes the parsing in onPostExecute throw, which leaves the
                // address list empty.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            mSavedAddressResponse = response;
            mAddresses = new ArrayList<>();
            try {
                // Parsing stops at the first bad entry, and the entries added before it stay in
                // the list.
                JSONArray savedArray = new JSONObject(response).getJSONObject("savedAddressesDetail").getJSONArray("savedAddress");
                for (int i = 0; i < savedArray.length(); i++) {
                    JSONObject modelObject = savedArray.getJSONObject(i);
                    mAddresses.add(new SavedAddress(modelObject.getInt("id"), modelObject.getString("addressType"),
                            modelObject.getString("buildingName"), modelObject.getString("landmark"), modelObject.getString("address")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A new adapter is built on each load, and the selection is reset because indexes from
            // the last load may no longer match.
            mAdapter = new ChooseDeliverAddressAdapter(1, CheckOutDetailScreen.this, mAddresses);
            mSelectedAddress = -1;
            // The first saved address is chosen by default, so the profile address is used only
            // when the list is empty.
            if (!mAddresses.isEmpty()) {
                mSelectAddress(0);
            } else {
                setListAdapter(mAdapter);
            }
        }
    }
}
