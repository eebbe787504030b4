/*
 * Lets a user set up a recurring daily delivery of one item, choosing a quantity per day, a number
 * of days and a start date, and then hands the order to checkout. Item details arrive in the
 * launching Intent's extras. The +/- buttons, the days field's text watcher and the date dialog
 * all update shared fields, which upDateQtyAndPriceDetails turns into a summary and a total.
 * Checkout validates those fields in a fixed order and, when the user is logged in and online,
 * runs a mobile-verification task with this screen as its listener. Its callback then opens either
 * CheckOutDetailScreen or MobileVerificationScreen.
 */
package me.renvozo.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.helperclasses.CustomDatePickerDialog;
import me.renvozo.interfaces.CheckMobileVerificationPostListener;
import me.renvozo.utils.StaticUtils;

public class SubscribeScreen extends BaseActivity implements View.OnClickListener, CheckMobileVerificationPostListener {

    private Typeface mRegularTf, mTitleTf;

    private TextView mTvSubscriptionName, mTvBack, mTvPageTitle, mTvItemPrice, mTvNoOfDaysLbl;
    private TextView mTvQtyDetail, mTvTotalPrice, mTvInclCharges, mTvSubscriptionStartDate, mTvSubscriptionStartDateLbl;
    private TextView mTvPerDayQtyLbl, mTvPerDayQty, mTvCheckOutBtn;

    private TextView mTvDeliveryVolume, mTvRupeeSymbol;
    private EditText mEtNoOfDays;

    private ProgressBar mProgressBar;

    private ImageView mIvIncrement, mIvDecrement;

    private ImageView mIvSubscriptionItemLogo;

    private LinearLayout mLinLayBack;
    private RelativeLayout mRelLayStartDate;
    private DisplayImageOptions mOptions;

    /**
     * Order state. The per-day quantity changes only through the +/- buttons and never drops below
     * zero through them. The total quantity is set only when checkout passes validation. The item
     * price is a whole number read from the extras.
     */
    private int mPerdayOrderQuantity = 0,
            mTotalOrderQuantity = 0,
            mItemPrice = 0;

    /**
     * Values from the launching Intent, plus the start date in yyyy-MM-dd form, which is the form
     * sent on to checkout. Checkout refuses to continue while the start date is an empty string.
     */
    private String mBusinessId = "",
            mServiceId = "",
            mItemName = "",
            mItemVolume = "",
            mItemImageUrl = "",
            mSubscribedDate = "",
            mSubscriptionStartDate = "";

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_service_subscribe);

        // Rounded, memory- and disk-cached display options for the item image. They must be built
        // before getIntentBundleDatas runs, because that method passes them to mDisplayImage.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer((int) getResources().getDimension(R.dimen.business_logo_height)))
                .build();

        initializeViews();
        // Must run after initializeViews so the views exist. The summary and total are first
        // filled in here, once the item name, volume and price are known.
        getIntentBundleDatas();
    }

    private void initializeViews() {

        mTvBack = (TextView) findViewById(R.id.xTvBack);
        mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
        mLinLayBack = (LinearLayout) findViewById(R.id.xLinLayBack);
        mTvSubscriptionName = (TextView) findViewById(R.id.xTvSubscriptionName);
        mTvDeliveryVolume = (TextView) findViewById(R.id.xTvDeliveryVolume);
        mTvRupeeSymbol = (TextView) findViewById(R.id.xTvRupeeSymbol);
        mTvItemPrice = (TextView) findViewById(R.id.xTvItemPrice);
        mTvNoOfDaysLbl = (TextView) findViewById(R.id.xTvNoOfDaysLbl);
        mTvPerDayQtyLbl = (TextView) findViewById(R.id.xTvPerDayQtyLbl);
        mTvPerDayQty = (TextView) findViewById(R.id.xTvPerDayQty);
        mTvCheckOutBtn = (TextView) findViewById(R.id.xTvCheckOutBtn);
        mTvSubscriptionStartDateLbl = (TextView) findViewById(R.id.xTvSubscriptionStartDateLbl);
        mTvSubscriptionStartDate = (TextView) findViewById(R.id.xTvSubscriptionStartDate);
        mTvQtyDetail = (TextView) findViewById(R.id.xTvQtyDetail);
        mTvTotalPrice = (TextView) findViewById(R.id.xTvTotalPrice);
        mTvInclCharges = (TextView) findViewById(R.id.xTvInclCharges);
        mEtNoOfDays = (EditText) findViewById(R.id.xEtNoOfDays);

        mIvIncrement = (ImageView) findViewById(R.id.xIvIncrement);
        mIvDecrement = (ImageView) findViewById(R.id.IvDecrement);

        mRelLayStartDate = (RelativeLayout) findViewById(R.id.xRelLayStartDate);
        mIvSubscriptionItemLogo = (ImageView) findViewById(R.id.xIvSubscriptionItemLogo);
        mProgressBar = (ProgressBar) findViewById(R.id.xProgressBar);


        mTitleTf = StaticUtils.GET_LST_VW_TF(this);
        mRegularTf = StaticUtils.GET_LST_VW_TF(this);

        mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvBack.setTypeface(mTitleTf);
        mTvSubscriptionName.setTypeface(mRegularTf);
        mTvDeliveryVolume.setTypeface(mRegularTf);
        mTvRupeeSymbol.setTypeface(mRegularTf);
        mTvItemPrice.setTypeface(mRegularTf);
        mTvNoOfDaysLbl.setTypeface(mRegularTf);
        mTvPerDayQtyLbl.setTypeface(mRegularTf);
        mTvSubscriptionStartDateLbl.setTypeface(mRegularTf);
        mTvSubscriptionStartDate.setTypeface(mRegularTf);
        mTvPerDayQty.setTypeface(mRegularTf);
        mEtNoOfDays.setTypeface(mRegularTf);
        mTvQtyDetail.setTypeface(mRegularTf);
        mTvTotalPrice.setTypeface(mRegularTf);
        mTvCheckOutBtn.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvInclCharges.setTypeface(mRegularTf);

        mLinLayBack.setOnClickListener(this);
        mIvIncrement.setOnClickListener(this);
        mIvDecrement.setOnClickListener(this);
        mTvCheckOutBtn.setOnClickListener(this);
        mRelLayStartDate.setOnClickListener(this);

        // Shows the starting per-day quantity of zero; the +/- handlers keep this label in step
        // afterwards.
        mTvPerDayQty.setText(String.valueOf(mPerdayOrderQuantity));
        mTvInclCharges.setText("[Incl. Delivery Charges]");

        // Every edit to the days field recomputes the summary and total, so typed input and button
        // presses feed the same calculation.
        mEtNoOfDays.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                upDateQtyAndPriceDetails();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Preselects tomorrow so checkout already has a start date even if the user never opens
        // the date dialog.
        showTomorrowDateOnView();
    }

    /**
     * Sets two forms of tomorrow's date: a day-month-year label for display, and the yyyy-MM-dd
     * string kept in mSubscriptionStartDate for the checkout bundle. The server format is pinned
     * to Locale.UK so that string does not depend on the device locale, while the display format
     * follows the device default.
     */
    public void showTomorrowDateOnView() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrow = calendar.getTime();
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMMM yyyy");
        SimpleDateFormat srvFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        String dayDate = dayFormat.format(tomorrow.getTime());
        mTvSubscriptionStartDate.setText(dayDate + "");
        mSubscriptionStartDate = srvFormat.format(tomorrow.getTime());
    }

    /**
     * Copies item details from the Intent extras. With no extras the empty-string and zero
     * defaults stay; a missing key gives null for a string and 0 for itemPrice. It then fills the
     * item labels, starts the image load and computes the first summary.
     */
    private void getIntentBundleDatas() {

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mBusinessId = bundle.getString("businessId");
            mServiceId = bundle.getString("serviceId");
            mItemName = bundle.getString("itemName");
            mItemVolume = bundle.getString("itemVolume");
            mItemImageUrl = bundle.getString("itemImageUrl");
            mItemPrice = bundle.getInt("itemPrice");
            mSubscribedDate = bundle.getString("subscriptionDate");
        }

        mTvSubscriptionName.setText(mItemName);
        mTvDeliveryVolume.setText(mItemVolume);
        mTvItemPrice.setText(mItemPrice + "");
        mDisplayImage(mItemImageUrl, mIvSubscriptionItemLogo, mProgressBar, mOptions);
        upDateQtyAndPriceDetails();
    }

    @Override
    public void onClick(View v) {
        // Back link closes the screen with the same reverse slide that onBackPressed uses.
        if (v == mLinLayBack) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (v == mIvIncrement) {
            mPerdayOrderQuantity++;
            mTvPerDayQty.setText(String.valueOf(mPerdayOrderQuantity));
            upDateQtyAndPriceDetails();
        } else if (v == mIvDecrement) {
            // Decrement stops at zero, so the per-day quantity never goes negative through the
            // buttons.
            if (mPerdayOrderQuantity > 0) {
                mPerdayOrderQuantity--;
                mTvPerDayQty.setText(String.valueOf(mPerdayOrderQuantity));
                upDateQtyAndPriceDetails();
            }
        } else if (v == mRelLayStartDate) {
            datepicker();
        } else if (v == mTvCheckOutBtn) {
            // Checkout checks, in order: days entered, days non-zero, per-day quantity non-zero,
            // start date set, user logged in, network available. The first check that fails shows
            // its own message and stops. For example, 2 per day over 30 days stores a total of 60
            // before the verification task starts, so the callback can put it in the checkout
            // bundle.
            if (mEtNoOfDays.getText().toString().trim().length() > 0) {
                int noOfDays = Integer.parseInt(mEtNoOfDays.getText().toString().trim());
                if (noOfDays != 0) {
                    if (mPerdayOrderQuantity != 0) {
                        mTotalOrderQuantity = mPerdayOrderQuantity * noOfDays;
                        if (!mSubscriptionStartDate.equalsIgnoreCase("")) {
                            if (mPref.mGetLoginStatus()) {

                                if (mNetworkStatus.isNetworkAvailable()) {
                                    new CheckMobileVerification(SubscribeScreen.this).execute();
                                } else {
                                    mShowMessageAlertDialog(SubscribeScreen.this, StaticUtils.NO_INTERNET_TITLE,
                                            StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
                                }
                            } else {
                                // A user who is not logged in goes to the login screen instead,
                                // and this screen stays on the stack.
                                startActivity(new Intent(SubscribeScreen.this, LoginScreenOne.class));
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        } else {
                            mShowMessageAlertDialog(SubscribeScreen.this, "", StaticUtils.SPECIFY_SUBSCRIPTION_START_DATE, true, "", false, true);
                        }
                    } else {
                        mShowMessageAlertDialog(SubscribeScreen.this, "", StaticUtils.DAILY_QUANTITY_ZERO, true, "", false, true);
                    }
                } else {
                    mShowMessageAlertDialog(SubscribeScreen.this, "", StaticUtils.DAYS_IS_ZERO, true, "", false, true);
                }
            } else {
                mShowMessageAlertDialog(SubscribeScreen.this, "", StaticUtils.ENTER_DAYS, true, "", false, true);
            }

        }
    }

    @Override
    public void onMobileVerificationPostExecute(String userId, Boolean isMobileVerified, String mobileNumber, String message) {
        // A verified user goes to checkout with the service type, business and service ids, total
        // and daily quantities and the yyyy-MM-dd start date. Network availability is checked
        // again here, after the verification result.
        if (isMobileVerified) {

            if (mNetworkStatus.isNetworkAvailable()) {
                Intent intent = new Intent(SubscribeScreen.this, CheckOutDetailScreen.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyServiceType", "0");
                bundle.putString("keyProductInfo", "TezzProudcts");
                bundle.putString("keyBusinessId", mBusinessId);
                bundle.putString("keyServiceId", mServiceId);
                bundle.putInt("keyTotalQty", mTotalOrderQuantity);
                bundle.putInt("keyDailyQty", mPerdayOrderQuantity);
                bundle.putString("keyStartDate", mSubscriptionStartDate);

                intent.putExtras(bundle);
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                mShowMessageAlertDialog(SubscribeScreen.this, StaticUtils.NO_INTERNET_TITLE,
                        StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
            }
        } else {
            // An unverified user sees the returned message and is sent to mobile verification with
            // the user id and number from the result.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(SubscribeScreen.this, MobileVerificationScreen.class);
            Bundle bundle = new Bundle();
            bundle.putString("keyUserId", userId);
            bundle.putString("keyMobileNumber", mobileNumber);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Builds the summary sentence and total price from the per-day quantity, the days field (blank
     * counts as 0) and the item price. For example, 2 per day, 30 days and a price of 25 give "You
     * will receive 2 x <name> <volume> for 30 day(s)." and a total of 2 x 30 x 25 = 1500 after the
     * rupee symbol.
     */
    private void upDateQtyAndPriceDetails() {
        int mDays = 0;
        String days = mEtNoOfDays.getText().toString().trim();
        if (days.length() > 0) {
            mDays = Integer.parseInt(days);
        }
        String mQtyDetail = "You will receive " + String.valueOf(mPerdayOrderQuantity) + " x " + mItemName + " " +
                mItemVolume + " for " + String.valueOf(mDays) + " day(s).";
        mTvQtyDetail.setText(mQtyDetail);
        mTvTotalPrice.setText("Total Price: " + getString(R.string.rupee_symbol) + String.valueOf(mPerdayOrderQuantity * mDays * mItemPrice));
        Log.e("", "mDays " + mDays + " mPerdayOrderQuantity " + mPerdayOrderQuantity +
                " mItemPrice " + mItemPrice + " total " + (mPerdayOrderQuantity * mDays * mItemPrice));
    }

    /**
     * Opens a date dialog that starts on tomorrow and cannot go earlier. The chosen date replaces
     * both the displayed label and mSubscriptionStartDate.
     */
    private void datepicker() {
        // Start from tomorrow's date
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        int mYear = c.get(Calendar.YEAR),
                mMonth = c.get(Calendar.MONTH),
                mDay = c.get(Calendar.DAY_OF_MONTH);

        // Launch Date Picker Dialog

        CustomDatePickerDialog dpd = new CustomDatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    // Reuses the captured calendar c, so the minimum date set below is read before
                    // any selection changes it.
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Display Selected date in TextView
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        c.set(Calendar.YEAR, year);
                        SimpleDateFormat srvFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                        SimpleDateFormat formatterToTxtView = new SimpleDateFormat("dd MMMM yyyy");
                        String mStartDateToTxtView = formatterToTxtView.format(c.getTime());

                        // Only this yyyy-MM-dd value goes to checkout; the other string is just
                        // for the label.
                        mSubscriptionStartDate = srvFormat.format(c.getTime());
                        Log.e("", "mStartDateToSrv " + mSubscriptionStartDate + " mStartDateToTxtView " + mStartDateToTxtView);
                        mTvSubscriptionStartDate.setText(mStartDateToTxtView);
                    }
                }, mYear, mMonth, mDay, "Select Subscription Start Date");

        // The minimum is tomorrow in milliseconds, taken from c as computed above. It is set
        // before show so earlier days cannot be picked.
        dpd.getDatePicker().setMinDate(c.getTimeInMillis());
        dpd.show();


    }


    /**
     * Loads the item image through the shared ImageLoader. While the image loads, the progress bar
     * takes the image view's place. On completion or failure the bar is hidden and the image view
     * is shown again.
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
