/*
 * Shows one business's one-time-service products as swipeable category tabs under a collapsing
 * header, with search, a draggable cart badge, a favourite toggle and an info popup that can place
 * a call. onCreate reads the launching Intent's extras, then fills the product lists either
 * straight from those extras (NoSubCategories) or from the products endpoint
 * (FetchSubCategoriesProducts); both end in setBusinessAdapter, which binds the filtered lists to
 * the pager. Category lists and product-list lists are parallel: index i of one pairs with index i
 * of the other, and filter keeps that pairing. Scroll reports from the page fragments drive the
 * header's translation, scaling and title fade, and a local broadcast receiver keeps the cart
 * count and item quantities in step with checkout.
 */
package me.renvozo.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseFragmentActivity;
import me.renvozo.fragments.services_fragment.OneTimeServicesBusinessCategoryFragment;
import me.renvozo.fragments.services_fragment.ScrollTabHolderFragment;
import me.renvozo.helperclasses.AlphaForegroundColorSpan;
import me.renvozo.interfaces.OnPermissionRequestListener;
import me.renvozo.interfaces.ScrollTabHolder;
import me.renvozo.models.BusinessInformation;
import me.renvozo.models.FavouriteBusiness;
import me.renvozo.models.OneTimeServiceBusinessCategory;
import me.renvozo.models.OneTimeServiceBusinessCategoryItem;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.PagerSlidingTabStrip;
import me.renvozo.utils.PermissionManager;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ScrollTabHolder so page fragments can report list scrolls to onScroll,
 * OnTouchListener for dragging the cart badge, and OnPermissionRequestListener for callbacks from
 * PermissionManager.
 */
public class OneTimeServiceBusinessProductScreen extends BaseFragmentActivity implements ScrollTabHolder, View.OnClickListener,
        ViewPager.OnPageChangeListener, View.OnTouchListener, OnPermissionRequestListener {
    /**
     * A single shared interpolator eases the header collapse ratio in onScroll before it reaches
     * interpolate.
     */
    private static final AccelerateDecelerateInterpolator sSmoothInterpolator = new AccelerateDecelerateInterpolator();
    private ImageView mIvHeader, mIvSearch, mIvNoResult;
    private EditText mEtSearch;
    private RelativeLayout mRelLayCart, mParentRelLay, mHeader;
    private LinearLayout mLinLayBack, mLinLayHeader, mLinLayEmpty;
    /**
     * mRect1 is refilled with the header content's bounds on each interpolate call; mRect2 gives
     * the bounds that scaling and vertical translation move toward as the collapse ratio reaches
     * 1.
     */
    private RectF mRect1 = new RectF();
    private RectF mRect2 = new RectF();
    private TextView mTvCartCount, mTvBuninessTitle, mTvHeaderTitle, mTvLocation, mTvDistance, mTvNoResult, mTvBack;
    private ViewPager mViewPager;
    /**
     * mHeaderHeight is measured once after the first layout; mMinHeaderTranslation is the most
     * negative header offset, which leaves only the tab strip height showing; xDelta and yDelta
     * hold the finger-to-margin offset captured on ACTION_DOWN for the cart drag.
     */
    private int mHeaderHeight, mMinHeaderTranslation, mTabHeight, xDelta, yDelta;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private SpannableString mSpannableString;
    private AlphaForegroundColorSpan mAlphaForegroundColorSpan;
    private Typeface mTitleTf, mRegularTf;
    private String mBusinessId = "", mBusinessDistance = "";
    /**
     * The full list for the current load, the subset currently bound to the pager, and the copy
     * read from the Intent, which is used only when no sub-category id was passed.
     */
    private ArrayList<OneTimeServiceBusinessCategory> mAllSubCategoryLst, mFilteredSubCategoryLst, mBundleAllSubCategoryLst;
    /**
     * Parallel to the category lists above; each element is an ArrayList of
     * OneTimeServiceBusinessCategoryItem and is cast back wherever it is read.
     */
    private ArrayList<Object> mFilteredProductItemObj, mAllProductItemObj, mBundleAllProductItemObj;
    private BusinessCategoryAdapter mBusinessCategoryAdapter;
    private BusinessInformation mBusinessInformation;
    private ArrayList<String> mFavouriteLst;
    private BroadCstRcv mBroadCstRcv;
    private ImageView mIvFavourite, mIvInfo;
    /**
     * isBusinessHasSubCategory is set by FetchSubCategoriesProducts; when it is false the tab
     * indicator is hidden because there is only one unnamed tab.
     */
    private Boolean isBusinessFavourited = false, isBusinessHasSubCategory = false;
    private DisplayImageOptions options;
    private PermissionManager mPermissionManager;
    /**
     * Counts ACTION_MOVE events since the last ACTION_UP so onTouch can tell a tap from a drag.
     */
    private int cartPressCounter = 0;
    /**
     * mSubCategoryId selects the data source in onCreate: an empty value uses the Intent's lists,
     * any other value starts the network fetch.
     */
    private String mSubCategoryId = "", mCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_time_services_business_product_screen);

        // The cart receiver is registered before any list loads so no cart change is lost, and
        // onDestroy unregisters it.
        mBroadCstRcv = new BroadCstRcv();
        IntentFilter filter = new IntentFilter(StaticUtils.CART_UPDATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadCstRcv, filter);

        mPermissionManager = new PermissionManager(this, this);

        // Header images are cached in memory and on disk, EXIF orientation is honoured, and the
        // rounded displayer uses a corner radius of 0.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0)).build();

        initializeViews();

        // Must run before the favourite check and the data-source branch below, because both read
        // mBusinessId and mSubCategoryId set here.
        getIntentBundleDatas();

        getCartCountFromDb();
        // Created here because getFavouritesFromDb appends to this list rather than creating it.
        mFavouriteLst = new ArrayList<String>();
        // Favourites are read and the heart shown only for a logged-in user; otherwise the icon is
        // hidden, so UpdateFavourite cannot be started from it.
        if (mPref.mGetLoginStatus()) {
            getFavouritesFromDb();
            mIvFavourite.setVisibility(View.VISIBLE);
            if (mFavouriteLst.contains(mBusinessId)) {
                isBusinessFavourited = true;
                mIvFavourite.setImageResource(R.drawable.business_favorite_enabled);
            } else {
                isBusinessFavourited = false;
                mIvFavourite.setImageResource(R.drawable.business_favorite_disabled);
            }
        } else {
            mIvFavourite.setVisibility(View.GONE);
        }

        // With no sub-category id the lists come from the Intent and no network check is needed;
        // otherwise the fetch needs a connection and a dialog is shown without one.
        if (mSubCategoryId.equalsIgnoreCase("")) {
            new NoSubCategories().execute();
        } else {
            if (mNetworkStatus.isNetworkAvailable()) {
                new FetchSubCategoriesProducts().execute();
            } else {
                mShowMessageAlertDialog(OneTimeServiceBusinessProductScreen.this,
                        StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, false);
            }
        }
        System.out.println("DELIVERY_TIME : "
                + mBusinessInformation.getAverageDeliveryTime());
    }

    /**
     * Binds views, sets fonts and tab strip styling, measures the header after layout and installs
     * the search watcher; the content area stays invisible until a loader task succeeds.
     */
    private void initializeViews() {

        mTvBuninessTitle = (TextView) findViewById(R.id.xTvBuninessTitle);
        mTvHeaderTitle = (TextView) findViewById(R.id.xTvHeaderTitle);
        mTvBack = (TextView) findViewById(R.id.xTvBack);
        mTvLocation = (TextView) findViewById(R.id.xTvLocation);
        mTvDistance = (TextView) findViewById(R.id.xTvDistance);
        mTvCartCount = (TextView) findViewById(R.id.xTvCartCount);
        mTvNoResult = (TextView) findViewById(R.id.xTvNoResult);
        mEtSearch = (EditText) findViewById(R.id.xEtSearch);
        mIvFavourite = (ImageView) findViewById(R.id.xIvFavourite);
        mIvInfo = (ImageView) findViewById(R.id.xIvInfo);
        mIvHeader = (ImageView) findViewById(R.id.xIvHeader);
        mIvSearch = (ImageView) findViewById(R.id.xIvSearch);
        mIvNoResult = (ImageView) findViewById(R.id.xIvNoResult);
        mHeader = (RelativeLayout) findViewById(R.id.xHeader);
        mRelLayCart = (RelativeLayout) findViewById(R.id.xRelLayCart);
        mParentRelLay = (RelativeLayout) findViewById(R.id.xParentRelLay);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.xTabs);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mLinLayBack = (LinearLayout) findViewById(R.id.xLinLayBack);
        mLinLayHeader = (LinearLayout) findViewById(R.id.xLinLayHeader);
        mLinLayEmpty = (LinearLayout) findViewById(R.id.xLinLayEmpty);

        mTitleTf = StaticUtils.GET_LST_VW_TF(this);
        mRegularTf = StaticUtils.GET_LST_VW_TF(this);

        mTvBuninessTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvBack.setTypeface(mTitleTf);
        mTvLocation.setTypeface(mRegularTf);
        mTvDistance.setTypeface(mRegularTf);
        mTvCartCount.setTypeface(mRegularTf);
        mEtSearch.setTypeface(mRegularTf);
        mTvNoResult.setTypeface(mRegularTf);

        mLinLayBack.setOnClickListener(this);
        mIvFavourite.setOnClickListener(this);
        mIvInfo.setOnClickListener(this);
        mRelLayCart.setOnClickListener(this);
        mIvSearch.setOnClickListener(this);
        mRelLayCart.setOnTouchListener(this);

        // Hidden until a loader's onPostExecute shows it, so the blank labels set below are not
        // seen while loading.
        mParentRelLay.setVisibility(View.INVISIBLE);
        mTvBuninessTitle.setText("");
        mTvHeaderTitle.setText("");
        mTvLocation.setText("");
        mTvDistance.setText("");

        mTvBuninessTitle.setSelected(true);
        mTvHeaderTitle.setTypeface(StaticUtils.setAppCustomFont(this));
        mPagerSlidingTabStrip.setOnPageChangeListener(this);
        // The title span starts fully transparent; setTitleAlpha raises it as the header
        // collapses.
        mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(0);

        mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.tab_indigator_color));
        mPagerSlidingTabStrip.setIndicatorHeight((int) getResources().getDimension(R.dimen.indicator_height));
        mPagerSlidingTabStrip.setDividerColor(getResources().getColor(R.color.red));
        mPagerSlidingTabStrip.setUnderlineColor(getResources().getColor(android.R.color.transparent));
        // change tab text size here
        mPagerSlidingTabStrip.setTextSize((int) getResources().getDimension(R.dimen.tab_text_size));
        mPagerSlidingTabStrip.setTabPaddingLeftRight((int) getResources().getDimension(R.dimen.padding_small));
        mPagerSlidingTabStrip.setAllCaps(true);
        mPagerSlidingTabStrip.setTypeface(StaticUtils.SetTabsFont(this), Typeface.BOLD);
        // The tab height is what stays visible once the header has fully collapsed, so it enters
        // mMinHeaderTranslation.
        mTabHeight = (int) getResources().getDimension(R.dimen.tab_height);

        // The header's height is unknown until the first layout pass, so it is read here and the
        // listener removes itself to run only once. Example: a 300 px header with 48 px tabs gives
        // mMinHeaderTranslation = -252. Before this runs both values are 0, and pages created
        // earlier receive that height.
        mHeader.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        mHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mHeaderHeight = mHeader.getHeight();
                        System.out.println("height " + mHeaderHeight);
                        mMinHeaderTranslation = -mHeaderHeight + mTabHeight;
                    }
                });

        // Every edit re-filters the pager; the text is trimmed and lowercased in the default
        // locale, so "  Milk " searches for "milk".
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Log.e("AFTER_TEXT", "AFTER_TEXT");
                String text = mEtSearch.getText().toString().trim()
                        .toLowerCase(Locale.getDefault());
                filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    /**
     * Reads the extras set by the launching screen; without a bundle every field keeps its initial
     * value ("" for the ids and distance, null for the rest).
     */
    private void getIntentBundleDatas() {
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            mBusinessId = bundle.getString("businessId");
            mBusinessDistance = bundle.getString("businessDistance");
            mSubCategoryId = bundle.getString("subCategoryId");
            mCategoryId = bundle.getString("categoryId");
            mBusinessInformation = (BusinessInformation) bundle
                    .getSerializable("businessInformation");
            // Unchecked casts; these two lists must be index-aligned like the fetched ones,
            // because filter and the adapter pair them by position.
            mBundleAllSubCategoryLst = (ArrayList<OneTimeServiceBusinessCategory>) bundle
                    .getSerializable("subcategoryLst");
            mBundleAllProductItemObj = (ArrayList<Object>) bundle
                    .getSerializable("productLst");
        }
    }

    /**
     * Sums _order_quantity over every row of the cart table, not only this business's rows: rows
     * of 2 and 3 show "5". A total of 0 hides the badge with GONE, which also removes the tap and
     * drag target. Cursor and database are closed before the views change; the receiver calls this
     * again on cart updates.
     */
    private void getCartCountFromDb() {
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
        Cursor mCur = mDb.getAllDataFromTable(mDb.mCartTable);
        int mCartCount = 0;
        if (mCur.getCount() > 0) {
            mCur.moveToFirst();
            do {
                mCartCount += mCur.getInt(mCur
                        .getColumnIndex("_order_quantity"));
            } while (mCur.moveToNext());
        }
        mCur.close();
        mDb.close();
        mTvCartCount.setText(String.valueOf(mCartCount));
        if (mCartCount > 0) {
            mRelLayCart.setVisibility(View.VISIBLE);
        } else {
            mRelLayCart.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the _id of each stored favourite for service type "O"; onCreate then checks whether
     * mBusinessId is among them to pick the heart icon.
     */
    private void getFavouritesFromDb() {
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
        Cursor mCur = mDb.getFavouriteBusinessIdLstBasedOnServiceType("O");
        if (mCur.getCount() > 0) {
            mCur.moveToFirst();
            do {
                mFavouriteLst.add(mCur.getString(mCur
                        .getColumnIndex("_id")));
            } while (mCur.moveToNext());
        }
        mCur.close();
        mDb.close();
        Log.e("", "mFavouriteLst detail " + mFavouriteLst);

    }

    /**
     * Returning true consumes every event on the cart badge, so its click listener runs only
     * through the performClick call below. A gesture with 0–6 moves is a tap, one with 8 or more
     * drags the badge, and exactly 7 does neither.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Stores the finger's offset from the badge margins so later moves keep the same grab
            // point: raw X 500 with leftMargin 420 gives xDelta 80.
            case MotionEvent.ACTION_DOWN:
                Log.e("", "ACTION_DOWN");
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                xDelta = X - lParams.leftMargin;
                yDelta = Y - lParams.topMargin;
                break;

            case MotionEvent.ACTION_UP:
                Log.e("", "ACTION_UP");
                Log.e("", "cartPressCounter " + cartPressCounter);
                // a short press counts as a click, a longer move drags the cart
                if (cartPressCounter < 7) {
                    view.performClick();
                    Log.e("", "performClick");
                }
                cartPressCounter = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                cartPressCounter++;
                // From the eighth move on, the margins follow the finger: raw X 600 with xDelta 80
                // gives leftMargin 520. Right and bottom margins are fixed at -250 on each move.
                if (cartPressCounter > 7) {
                    Log.e(" ", "ACTION_MOVE");
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
                            .getLayoutParams();

                    layoutParams.leftMargin = X - xDelta;
                    layoutParams.topMargin = Y - yDelta;
                    layoutParams.rightMargin = -250;
                    layoutParams.bottomMargin = -250;
                    view.setLayoutParams(layoutParams);
                }
                break;
        }
        mRelLayCart.invalidate();
        return true;
    }

    /**
     * Only request code 50 is handled, the code used when the phone number asks for CALL_PHONE. A
     * grant starts the call at once; a denial asks again through PermissionManager, which answers
     * via onPermissionRequest. The call Intent is built before the switch so both branches see it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Intent phone_intent = new Intent(Intent.ACTION_CALL);
        phone_intent.setData(Uri.parse("tel: " + mBusinessInformation.getContactNumber()));
        switch (requestCode) {
            case 50:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out
                            .println("Permission Granted, Now you can make calls.");
                    startActivity(phone_intent);
                } else {
                    System.out
                            .println("Permission Denied, You cannot access location data.");
                    mPermissionManager.requestPermission(
                            Manifest.permission.CALL_PHONE, 50);
                }
                break;
        }
    }

    /**
     * Called back by PermissionManager: if CALL_PHONE was denied before, a message is shown
     * instead of the system prompt; otherwise the system request is made and its answer arrives in
     * onRequestPermissionsResult.
     */
    @Override
    public void onPermissionRequest(String permission, boolean isPermissionDeniedBefore, int requestCode) {
        if (permission == Manifest.permission.CALL_PHONE
                && isPermissionDeniedBefore) {
            mShowMessageAlertDialog(
                    OneTimeServiceBusinessProductScreen.this, "",
                    StaticUtils.APP_PHONE_CALL_PERMISSION_DISABLED_MSG, false, true);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
        }
    }

    /**
     * Unregisters the cart receiver and dismisses any progress dialog a running task may still
     * show.
     */
    @Override
    protected void onDestroy() {
        Log.e("ONDESTROY", "ONDESTROY");
        if (null != mBroadCstRcv)
            LocalBroadcastManager.getInstance(OneTimeServiceBusinessProductScreen.this)
                    .unregisterReceiver(mBroadCstRcv);
        mDismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Handles back, search, favourite, info and cart; the cart branch is reached through
     * performClick in onTouch.
     */
    @Override
    public void onClick(View view) {
        if (view == mLinLayBack) {
            finish();
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
        } else if (view == mIvSearch) {
            Log.e("", "search clicked");
            // Search toggles between the search field and the title, showing or hiding the soft
            // keyboard; hiding does not clear the text, so the current filter stays applied.
            if (mEtSearch.getVisibility() == View.GONE) {
                Log.e("", "search set vis");
                mEtSearch.setVisibility(View.VISIBLE);
                mTvBuninessTitle.setVisibility(View.GONE);
                mEtSearch.requestFocus();
                mInputManager.showSoftInput(mEtSearch,
                        InputMethodManager.SHOW_IMPLICIT);
            } else {
                Log.e("", "search set gone");
                mEtSearch.setVisibility(View.GONE);
                mTvBuninessTitle.setVisibility(View.VISIBLE);
                mInputManager.hideSoftInputFromWindow(
                        mEtSearch.getWindowToken(), 0);
            }
        } else if (view == mIvFavourite) {
            // The favourite state flips only after the server confirms, in
            // UpdateFavourite.onPostExecute, and not here.
            if (mNetworkStatus.isNetworkAvailable()) {
                new UpdateFavourite().execute();
            } else {
                mShowMessageAlertDialog(OneTimeServiceBusinessProductScreen.this,
                        StaticUtils.NO_INTERNET_TITLE,
                        StaticUtils.NO_INTERNET_MESSAGE, false, true);
            }
        } else if (view == mIvInfo) {
            mShowInfoDialog();
        } else if (view == mRelLayCart) {
            startActivity(new Intent(OneTimeServiceBusinessProductScreen.this,
                    CheckOutScreen.class));
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
        }

    }

    /**
     * Builds the info popup from mBusinessInformation; the dialog is shown first and its views are
     * then looked up through its window. Everything runs in one try: a failure after show(), such
     * as a NumberFormatException from Float.parseFloat on a non-numeric average rating, is logged
     * and leaves the popup open with the later fields and the call listener unset.
     */
    private void mShowInfoDialog() {

        try {
            final Dialog mDialog = new Dialog(this);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            mDialog.setContentView(R.layout.popup_onetimeservice_business_info);
            mDialog.setCanceledOnTouchOutside(true);

            mDialog.show();
            Window window = mDialog.getWindow();

            final TextView mTvPhoneNumber = (TextView) window
                    .findViewById(R.id.xTvPhoneNumber);
            TextView mTvDeliveryHours = (TextView) window
                    .findViewById(R.id.xTvDeliveryHours);
            TextView mTvAddress = (TextView) window
                    .findViewById(R.id.xTvAddress);
            RatingBar mRatingBar = (RatingBar) window
                    .findViewById(R.id.xRatingBar);
            TextView mTvReviewCount = (TextView) window
                    .findViewById(R.id.xTvReviewCount);

            TextView mTvPhoneNumberLbl = (TextView) window.findViewById(R.id.xTvPhoneNumberLbl);
            TextView mTvDeliveryHoursLbl = (TextView) window.findViewById(R.id.xTvDeliveryHoursLbl);
            TextView mTvAddressLbl = (TextView) window.findViewById(R.id.xTvAddressLbl);
            TextView mTvReviewLbl = (TextView) window.findViewById(R.id.xTvReviewLbl);

            mTvPhoneNumber.setTypeface(mRegularTf);
            mTvDeliveryHours.setTypeface(mRegularTf);
            mTvAddress.setTypeface(mRegularTf);
            mTvReviewCount.setTypeface(mRegularTf);
            mTvPhoneNumberLbl.setTypeface(mRegularTf);
            mTvDeliveryHoursLbl.setTypeface(mRegularTf);
            mTvAddressLbl.setTypeface(mRegularTf);
            mTvReviewLbl.setTypeface(mRegularTf);

            // Opening and closing values are joined with " - ", e.g. "8 AM - 10 PM".
            mTvDeliveryHours.setText(mBusinessInformation.getBusinessOpen()
                    + " - " + mBusinessInformation.getBusinessClose());
            mTvPhoneNumber.setText(mBusinessInformation.getContactNumber());
            mTvAddress.setText(mBusinessInformation.getAddress());
            mRatingBar.setRating(Float.parseFloat(mBusinessInformation
                    .getAverageRating()));
            mTvReviewCount.setText("(" + mBusinessInformation.getTotalReviews()
                    + " Reviews)");

            // On Android M and later the CALL_PHONE grant is checked; if missing it is requested
            // with code 50 and the call starts later in onRequestPermissionsResult. Below M the
            // call starts directly. ActivityNotFoundException or any other exception shows the
            // CALL_NOT_SUPPORTED message.
            mTvPhoneNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent phone_intent = new Intent(Intent.ACTION_CALL);
                        phone_intent.setData(Uri.parse("tel: " + mBusinessInformation.getContactNumber()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (mPermissionManager
                                    .isPermissionGranted(Manifest.permission.CALL_PHONE)) {
                                startActivity(phone_intent);
                            } else {
                                mPermissionManager.requestPermission(
                                        Manifest.permission.CALL_PHONE, 50);
                            }
                        } else {
                            startActivity(phone_intent);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        mShowMessageAlertDialog(
                                OneTimeServiceBusinessProductScreen.this, "",
                                StaticUtils.CALL_NOT_SUPPORTED, false, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mShowMessageAlertDialog(
                                OneTimeServiceBusinessProductScreen.this, "",
                                StaticUtils.CALL_NOT_SUPPORTED, false, true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new adapter on each call over the filtered lists themselves, not copies, so later
     * clear and add calls in filter change what the adapter reads; the tab strip is rebound to it.
     * A non-empty result loads the first category's header image, an empty one shows the no-result
     * view. Tab width is a quarter of the screen on tablets and a third otherwise: 1080 px on a
     * phone gives 360 px tabs.
     */
    private void setBusinessAdapter() {
        mBusinessCategoryAdapter = new BusinessCategoryAdapter(
                getSupportFragmentManager(), mFilteredSubCategoryLst,
                mFilteredProductItemObj);
        mBusinessCategoryAdapter.setTabHolderScrollingContent(this);
        mViewPager.setAdapter(mBusinessCategoryAdapter);
        mPagerSlidingTabStrip.setViewPager(mViewPager);
        if (mFilteredSubCategoryLst.size() > 0) {
            mLinLayEmpty.setVisibility(View.GONE);
            mViewPager.setVisibility(View.VISIBLE);
            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
            displayHeaderImage(mFilteredSubCategoryLst.get(0)
                    .getCategoryImageUrl(), mIvHeader, options);
        } else {
            mLinLayEmpty.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.GONE);
            mPagerSlidingTabStrip.setVisibility(View.GONE);
            mTvNoResult.setText(StaticUtils.SEARCH_NO_RESULT_PRODUCT);
        }
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (isTablet) {
            mPagerSlidingTabStrip.setTabWidth(mScreenWidth / 4);
        } else {
            mPagerSlidingTabStrip.setTabWidth(mScreenWidth / 3);
        }
    }

    /**
     * An empty query restores every category with its full list. Otherwise a category whose name
     * matches is kept with its whole product list; for one that doesn't, only its matching
     * products are kept, and it is added once and only if at least one matches, so both lists stay
     * index-aligned. Example "milk": category "Milkshakes" keeps all its products; "Dairy" with
     * "Milk 1L" and "Bread" keeps only "Milk 1L". The pager is then rebound to a new adapter.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        mFilteredSubCategoryLst.clear();
        mFilteredProductItemObj.clear();
        if (charText.length() == 0) {
            mFilteredSubCategoryLst.addAll(mAllSubCategoryLst);
            mFilteredProductItemObj.addAll(mAllProductItemObj);
        } else {
            for (int i = 0; i < mAllSubCategoryLst.size(); i++) {
                OneTimeServiceBusinessCategory category = mAllSubCategoryLst
                        .get(i);
                if (category.getCategoryName()
                        .toLowerCase(Locale.getDefault()).contains(charText)) {
                    mFilteredSubCategoryLst.add(mAllSubCategoryLst.get(i));
                    mFilteredProductItemObj
                            .add(mAllProductItemObj.get(i));
                } else {
                    ArrayList<OneTimeServiceBusinessCategoryItem> fullProductLst = (ArrayList<OneTimeServiceBusinessCategoryItem>) mAllProductItemObj
                            .get(i);
                    ArrayList<OneTimeServiceBusinessCategoryItem> filteredProductLst = new ArrayList<OneTimeServiceBusinessCategoryItem>();
                    Boolean isCategoryAdded = false;
                    for (OneTimeServiceBusinessCategoryItem product : fullProductLst) {
                        if (product.getCategoryItemName()
                                .toLowerCase(Locale.getDefault())
                                .contains(charText)) {
                            if (!isCategoryAdded) {
                                mFilteredSubCategoryLst
                                        .add(mAllSubCategoryLst.get(i));
                                isCategoryAdded = true;
                            }
                            filteredProductLst.add(product);
                        }
                    }
                    if (filteredProductLst.size() > 0)
                        mFilteredProductItemObj.add(filteredProductLst);
                }
            }
        }
        setBusinessAdapter();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Swaps the header image for the new page and tells that page's holder the visible header
     * height, i.e. height plus translation: 300 + (-252) = 48. A holder not yet created by getItem
     * makes get return null; that exception, like an out-of-range index, is caught and logged.
     */
    @Override
    public void onPageSelected(int position) {
        Log.e("", "onPageSelected " + position);
        try {
            displayHeaderImage(mFilteredSubCategoryLst.get(position).getCategoryImageUrl(),
                    mIvHeader, options);
            SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mBusinessCategoryAdapter
                    .getScrollTabHolders();
            ScrollTabHolder currentHolder = scrollTabHolders.get(position);
            currentHolder.adjustScroll((int) (mHeader.getHeight() + ViewHelper
                    .getTranslationY(mHeader)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void adjustScroll(int scrollHeight) {

    }

    /**
     * Reacts only to the list of the page currently shown. The header moves up with the list but
     * stops at mMinHeaderTranslation: with a minimum of -252, scrollY 100 gives -100 and ratio
     * about 0.40, while scrollY 400 gives -252 and ratio 1. The eased ratio drives interpolate;
     * the title alpha 5r-4, clamped, stays 0 until r = 0.8, is 0.5 at 0.9 and 1 at full collapse.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount, int pagePosition) {
        if (mViewPager.getCurrentItem() == pagePosition) {
            int scrollY = getScrollY(view);
            Log.e("", "scrollY " + scrollY);
            ViewHelper.setTranslationY(mHeader,
                    Math.max(-scrollY, mMinHeaderTranslation));
            float ratio = clamp(
                    ViewHelper.getTranslationY(mHeader)
                            / mMinHeaderTranslation, 0.0f, 1.0f);
            interpolate(mLinLayHeader,
                    sSmoothInterpolator.getInterpolation(ratio));
            setTitleAlpha(clamp(5.0F * ratio - 4.0F, 0.0F, 1.0F));
        }

    }

    /**
     * Estimates the scroll distance from the first visible child, treating every row as that
     * child's height, and adds mHeaderHeight once the first row has scrolled off. Example:
     * position 0 with top -40 gives 40; position 2, height 100, top -30 and a 300 px header give
     * 30 + 200 + 300 = 530. An empty list gives 0.
     */
    public int getScrollY(AbsListView view) {
        View c = view.getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();
        int headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = mHeaderHeight;
        }
        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }

    /**
     * On a cancelled or failed load the header gets a fixed background colour; a successful load
     * needs nothing extra.
     */
    private void displayHeaderImage(String mImage, final ImageView header,
                                    DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(mImage, header, options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        header.setBackgroundColor(Color.parseColor("#7f7f7f"));
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        header.setBackgroundColor(Color.parseColor("#7f7f7f"));
                    }
                });
    }

    /**
     * Limits value to [min, max]: clamp(1.3, 0, 1) is 1 and clamp(-0.2, 0, 1) is 0.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }

    /**
     * At ratio 0 the view keeps scale 1 and no shift; at ratio 1 its scale equals mRect2's size
     * over mRect1's and its vertical centre moves to mRect2's centre, since 0.5 × (top + bottom)
     * is the centre. translationX is multiplied by 0 and stays 0. The header's own translation is
     * subtracted so the vertical move is measured against the header's shift.
     */
    private void interpolate(View view, float interpolatedRatio) {
        getOnScreenRect(mRect1, view);
        float scaleX = 1.0F + interpolatedRatio
                * (mRect2.width() / mRect1.width() - 1.0F);
        float scaleY = 1.0F + interpolatedRatio
                * (mRect2.height() / mRect1.height() - 1.0F);
        float translationX = 0.0F * (interpolatedRatio
                * (mRect2.left + mRect2.right - mRect1.left - mRect1.right));
        float translationY = 0.5F * (interpolatedRatio
                * (mRect2.top + mRect2.bottom - mRect1.top - mRect1.bottom));

        ViewHelper.setTranslationX(view, translationX);
        ViewHelper.setTranslationY(view,
                translationY - ViewHelper.getTranslationY(mHeader));
        ViewHelper.setScaleX(view, scaleX);
        ViewHelper.setScaleY(view, scaleY);
    }

    /**
     * Fills rect with the view's layout bounds in its parent's coordinates, without translation or
     * scale, and returns that same rect.
     */
    private RectF getOnScreenRect(RectF rect, View view) {
        rect.set(view.getLeft(), view.getTop(), view.getRight(),
                view.getBottom());
        return rect;
    }

    /**
     * Reapplies the alpha span over the whole business name and sets it on the title; depends on
     * mSpannableString, which the loader tasks create in onPostExecute.
     */
    private void setTitleAlpha(float alpha) {
        mAlphaForegroundColorSpan.setAlpha(alpha);
        mSpannableString.setSpan(mAlphaForegroundColorSpan, 0, mSpannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvBuninessTitle.setText(mSpannableString);
    }

    /**
     * One fragment page per category: titles come from the category list and page contents from
     * the parallel product lists at the same index.
     */
    private class BusinessCategoryAdapter extends FragmentStatePagerAdapter {

        private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;
        private ArrayList<OneTimeServiceBusinessCategory> mACategoryLst;
        private ArrayList<Object> mAProductItemObj;
        private ScrollTabHolder mListener;

        public BusinessCategoryAdapter(FragmentManager fm,
                                       ArrayList<OneTimeServiceBusinessCategory> mCategoryLst,
                                       ArrayList<Object> mCategoryItemObj) {
            super(fm);
            mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
            this.mACategoryLst = mCategoryLst;
            this.mAProductItemObj = mCategoryItemObj;
        }

        /**
         * Each page gets its position, the header height at creation time, the business id, name
         * and delivery time, and its own product list. The fragment is stored under its position
         * so onPageSelected can reach it, and the activity is set as its scroll holder.
         */
        @Override
        public Fragment getItem(int position) {
            ArrayList<OneTimeServiceBusinessCategoryItem> mAProductItemLst = (ArrayList<OneTimeServiceBusinessCategoryItem>) mAProductItemObj
                    .get(position);
            ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) OneTimeServicesBusinessCategoryFragment
                    .newInstance(position, mHeaderHeight, mBusinessId,
                            mBusinessInformation.getBusinessName(),
                            mBusinessInformation.getAverageDeliveryTime(),
                            mAProductItemLst);

            mScrollTabHolders.put(position, fragment);
            if (mListener != null)
                fragment.setScrollTabHolder(mListener);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mACategoryLst.get(position).getCategoryName();
        }

        @Override
        public int getCount() {
            return mACategoryLst.size();
        }

        /**
         * POSITION_NONE makes the pager treat every existing page as removed on
         * notifyDataSetChanged, so the receiver's update rebuilds pages with the new quantities.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public void setTabHolderScrollingContent(ScrollTabHolder listener) {
            mListener = listener;
        }

        public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
            return mScrollTabHolders;
        }
    }

    /**
     * Copies the Intent's lists into fresh lists element by element, keeping order and index
     * pairing; the filtered lists start empty and are filled on the UI thread in onPostExecute.
     */
    private class NoSubCategories extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(Void... params) {

            mAllSubCategoryLst = new ArrayList<OneTimeServiceBusinessCategory>();
            mAllProductItemObj = new ArrayList<Object>();
            mFilteredSubCategoryLst = new ArrayList<OneTimeServiceBusinessCategory>();
            mFilteredProductItemObj = new ArrayList<Object>();

            for (int i = 0; i < mBundleAllSubCategoryLst.size(); i++) {
                mAllSubCategoryLst.add(i, mBundleAllSubCategoryLst.get(i));
            }
            for (int i = 0; i < mBundleAllProductItemObj.size(); i++) {
                mAllProductItemObj.add(i, mBundleAllProductItemObj.get(i));
            }
            // The literal "mSuccess" returned here is the same string onPostExecute compares
            // against.
            return "mSuccess";
        }

        @Override
        protected void onPostExecute(String mResult) {
            mDismissProgressDialog();
            // Shows the content, creates the spannable used by the title fade and fills the header
            // labels before binding the pager.
            if (mResult.equalsIgnoreCase("mSuccess")) {
                mParentRelLay.setVisibility(View.VISIBLE);
                mSpannableString = new SpannableString(mBusinessInformation.getBusinessName());
                mTvHeaderTitle.setText(mBusinessInformation.getBusinessName());
                mTvLocation.setText(mBusinessInformation.getArea());
                mTvDistance.setText(mBusinessDistance);
                mFilteredSubCategoryLst.addAll(mAllSubCategoryLst);
                mFilteredProductItemObj.addAll(mAllProductItemObj);
                setBusinessAdapter();
            }

        }

    }

    /**
     * The lists are replaced at the start of doInBackground so each load starts empty. The request
     * JSON holds businessId and subCategoryId, is stored under "json" in a ContentValues, and that
     * object's string form goes to TezzUrlConnection. An errorFlg of "0" means success; the
     * response's msg is kept for the failure dialog.
     */
    class FetchSubCategoriesProducts extends AsyncTask<String, Void, String> {

        String mRespMsg = "";

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                mAllSubCategoryLst = new ArrayList<OneTimeServiceBusinessCategory>();
                mFilteredSubCategoryLst = new ArrayList<OneTimeServiceBusinessCategory>();
                mAllProductItemObj = new ArrayList<Object>();
                mFilteredProductItemObj = new ArrayList<Object>();

                System.out.println("SUB_CATEGORY_ID" + mSubCategoryId);

                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("businessId", mBusinessId);
                mJsonObj.put("subCategoryId", mSubCategoryId);
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonObj.toString());
                System.out.println("OneTimeBusinessProducts request "
                        + StaticUtils.ONE_TIME_PRODUCTS_URL + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(
                        StaticUtils.ONE_TIME_PRODUCTS_URL, mCv.toString());
                System.out.println("OneTimeBusinessProducts response "
                        + response);
                JSONObject mResponseObj = new JSONObject(response);
                mRespMsg = mResponseObj.getString("msg");

                if (mResponseObj.getString("errorFlg")
                        .equalsIgnoreCase("0")) {

                    JSONObject oneTimeProductDetail = mResponseObj
                            .getJSONObject("oneTimeProductDetail");

                    // Two response shapes are read: a subSubCategories array gives one tab per
                    // entry, each with its own oneTimeProduct list; a top-level oneTimeProduct
                    // gives a single category with empty id and name and subCategoryImage as its
                    // header. With neither key the result is still success with empty lists, and
                    // setBusinessAdapter shows the empty view.
                    if (oneTimeProductDetail
                            .has("subSubCategories")) {
                        isBusinessHasSubCategory = true;
                        JSONArray subCategories = oneTimeProductDetail
                                .getJSONArray("subSubCategories");
                        for (int i = 0; i < subCategories.length(); i++) {
                            JSONObject subCategoriesObj = subCategories
                                    .getJSONObject(i);
                            mAllSubCategoryLst
                                    .add(new OneTimeServiceBusinessCategory(
                                            subCategoriesObj
                                                    .getString("subSubCategoryId"),
                                            subCategoriesObj
                                                    .getString("subSubCategoryName"),
                                            subCategoriesObj
                                                    .getString("subSubCategoryimage"),
                                            ""));
                            JSONArray oneTimeProduct = subCategoriesObj
                                    .getJSONArray("oneTimeProduct");
                            ArrayList<OneTimeServiceBusinessCategoryItem> mProductItemLst = new ArrayList<OneTimeServiceBusinessCategoryItem>();
                            for (int x = 0; x < oneTimeProduct.length(); x++) {
                                JSONObject mOTSCategoryItemObj = oneTimeProduct
                                        .getJSONObject(x);
                                // Each product's cart row is looked up by item id and business id;
                                // a found row's _order_quantity becomes the starting quantity,
                                // otherwise 0. The database is opened and closed once per product.
                                // Price is read as a double and cast to int, truncating 12.99 to
                                // 12.
                                TezzDatabase mDb = TezzDatabase
                                        .GET_INSTANCE(OneTimeServiceBusinessProductScreen.this);
                                Cursor mCur1 = mDb
                                        .checkItemExistsInCart(
                                                mOTSCategoryItemObj.getString("itemId"),
                                                mBusinessId);
                                if (mCur1.getCount() > 0) {
                                    mCur1.moveToFirst();
                                    mProductItemLst
                                            .add(new OneTimeServiceBusinessCategoryItem(
                                                    mOTSCategoryItemObj
                                                            .getString("itemId"),
                                                    mOTSCategoryItemObj
                                                            .getString("ItemName"),
                                                    mOTSCategoryItemObj
                                                            .getString("image"),
                                                    mOTSCategoryItemObj
                                                            .getString("qty"),
                                                    (int) mOTSCategoryItemObj
                                                            .getDouble("price"),
                                                    mCur1.getInt(mCur1
                                                            .getColumnIndex("_order_quantity"))));
                                } else {
                                    mProductItemLst
                                            .add(new OneTimeServiceBusinessCategoryItem(
                                                    mOTSCategoryItemObj
                                                            .getString("itemId"),
                                                    mOTSCategoryItemObj
                                                            .getString("ItemName"),
                                                    mOTSCategoryItemObj
                                                            .getString("image"),
                                                    mOTSCategoryItemObj
                                                            .getString("qty"),
                                                    (int) mOTSCategoryItemObj
                                                            .getDouble("price"),
                                                    0));
                                }
                                mCur1.close();
                                mDb.close();
                            }
                            // Added in the same iteration as its category, which keeps the two
                            // lists index-aligned.
                            mAllProductItemObj.add(mProductItemLst);
                        }
                    } else if (oneTimeProductDetail
                            .has("oneTimeProduct")) {
                        isBusinessHasSubCategory = false;
                        JSONArray oneTimeProduct = oneTimeProductDetail
                                .getJSONArray("oneTimeProduct");
                        mAllSubCategoryLst
                                .add(new OneTimeServiceBusinessCategory("", "",
                                        oneTimeProductDetail
                                                .getString("subCategoryImage"),
                                        ""));
                        ArrayList<OneTimeServiceBusinessCategoryItem> mProductItemLst = new ArrayList<OneTimeServiceBusinessCategoryItem>();
                        for (int k = 0; k < oneTimeProduct.length(); k++) {
                            JSONObject mOTSCategoryItemObj = oneTimeProduct
                                    .getJSONObject(k);
                            TezzDatabase mDb = TezzDatabase
                                    .GET_INSTANCE(OneTimeServiceBusinessProductScreen.this);
                            Cursor mCur1 = mDb.checkItemExistsInCart(
                                    mOTSCategoryItemObj
                                            .getString("itemId"),
                                    mBusinessId);
                            if (mCur1.getCount() > 0) {
                                mCur1.moveToFirst();
                                mProductItemLst
                                        .add(new OneTimeServiceBusinessCategoryItem(
                                                mOTSCategoryItemObj
                                                        .getString("itemId"),
                                                mOTSCategoryItemObj
                                                        .getString("ItemName"),
                                                mOTSCategoryItemObj
                                                        .getString("image"),
                                                mOTSCategoryItemObj
                                                        .getString("qty"),
                                                (int) mOTSCategoryItemObj
                                                        .getDouble("price"),
                                                mCur1.getInt(mCur1
                                                        .getColumnIndex("_order_quantity"))));
                            } else {
                                mProductItemLst
                                        .add(new OneTimeServiceBusinessCategoryItem(
                                                mOTSCategoryItemObj
                                                        .getString("itemId"),
                                                mOTSCategoryItemObj
                                                        .getString("ItemName"),
                                                mOTSCategoryItemObj
                                                        .getString("image"),
                                                mOTSCategoryItemObj
                                                        .getString("qty"),
                                                (int) mOTSCategoryItemObj
                                                        .getDouble("price"),
                                                0));
                            }

                            mCur1.close();
                            mDb.close();
                        }
                        mAllProductItemObj.add(mProductItemLst);
                    }
                    // mSuccess, mUnSuccess and mError come from the base activity; any exception,
                    // such as a network failure or a missing JSON key, returns mError.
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
        protected void onPostExecute(String mResult) {
            mDismissProgressDialog();
            // With a flat product list the indicator height is set to 0 before binding, since the
            // single tab has nothing to switch between.
            if (mResult.equalsIgnoreCase(mSuccess)) {
                mParentRelLay.setVisibility(View.VISIBLE);
                mSpannableString = new SpannableString(mBusinessInformation.getBusinessName());
                mTvHeaderTitle.setText(mBusinessInformation.getBusinessName());
                mTvBuninessTitle.setText(mBusinessInformation.getBusinessName());
                mTvLocation.setText(mBusinessInformation.getArea());
                mTvDistance.setText(mBusinessDistance);

                mFilteredSubCategoryLst.addAll(mAllSubCategoryLst);
                mFilteredProductItemObj.addAll(mAllProductItemObj);
                if (!isBusinessHasSubCategory) {
                    mPagerSlidingTabStrip.setIndicatorHeight(0);
                }
                setBusinessAdapter();
            } else if (mResult.equalsIgnoreCase(mUnSuccess)) {

                // An error flag other than "0" shows the server's own msg text.
                mShowMessageAlertDialog(OneTimeServiceBusinessProductScreen.this, "", mRespMsg, true, false);

            } else {

                mShowMessageAlertDialog(OneTimeServiceBusinessProductScreen.this, "",
                        StaticUtils.ERROR_OCCURED, true, false);

            }

        }

    }

    /**
     * Sends the favourite change, then updates the local favourites table from the response; the
     * heart icon and isBusinessFavourited change only in onPostExecute.
     */
    class UpdateFavourite extends AsyncTask<String, Void, String> {

        String mRespMsg = "";

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... args) {

            String mUserId = "";
            TezzDatabase mDb = TezzDatabase
                    .GET_INSTANCE(OneTimeServiceBusinessProductScreen.this);
            try {

                // The user id is the _id of the first row of the user table; an empty table sends
                // "".
                Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);

                if (mCur.getCount() > 0) {
                    mCur.moveToFirst();
                    mUserId = mCur.getString(mCur
                            .getColumnIndex("_id"));
                }

                mCur.close();

                JSONArray mJsonArray = new JSONArray();
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("userId", mUserId);
                mJsonObj.put("businessId", mBusinessId);
                mJsonObj.put("serviceType", "O");
                mJsonObj.put("categoryId", mCategoryId);

                // The flag follows the current state: "N" while favourited, "Y" while not; on
                // success onPostExecute flips the state to match.
                if (isBusinessFavourited)
                    mJsonObj.put("flag", "N");
                else
                    mJsonObj.put("flag", "Y");

                // The single object is wrapped in an array and stored under "json", unlike the
                // product request, which sends a bare object.
                mJsonArray.put(mJsonObj);
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonArray.toString());

                Log.e("UpdateFavourite", "UpdateFavourite request "
                        + StaticUtils.UPDATE_FAVOURITE_URL + mCv);

                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(
                        StaticUtils.UPDATE_FAVOURITE_URL, mCv.toString());
                Log.e("UpdateFavourite", "UpdateFavourite response " + response);

                JSONObject mResponseObj = new JSONObject(response);
                mRespMsg = mResponseObj.getString("msg");

                if (mResponseObj.getString("errorFlg")
                        .equalsIgnoreCase("0")) {
                    // An empty serviceType in the response removes the local favourite row.
                    // Otherwise the row is updated if it exists or inserted if not, with the
                    // response's serviceType and both category ids plus the business details held
                    // here.
                    if (mResponseObj.getString("serviceType")
                            .equalsIgnoreCase("")) {
                        mDb.deleteBusinessFromFavourite(mBusinessId);
                    } else {
                        Cursor cursor = mDb.checkBusinessExistInFavourites(mBusinessId);
                        if (cursor.getCount() > 0) {
                            mDb.updateFavourite(mBusinessId,
                                    mResponseObj.getString("serviceType"),
                                    mBusinessInformation.getBusinessName(),
                                    mBusinessInformation.getBusinessImageUrl(),
                                    String.valueOf(mBusinessInformation.getLatitude()),
                                    String.valueOf(mBusinessInformation.getLongitude()),
                                    mBusinessInformation.getAverageDeliveryTime(),
                                    mBusinessInformation.getAverageRating(),
                                    mResponseObj.getString("oneTimeCategoryId"),
                                    mResponseObj.getString("dailyCategoryId"));
                        } else {
                            ArrayList<FavouriteBusiness> mFavouriteBusinessLst = new ArrayList<FavouriteBusiness>();
                            mFavouriteBusinessLst.add(new FavouriteBusiness(mBusinessId, mResponseObj.getString("serviceType"),
                                    mBusinessInformation.getBusinessName(),
                                    mBusinessInformation.getBusinessImageUrl(),
                                    String.valueOf(mBusinessInformation.getLatitude()),
                                    String.valueOf(mBusinessInformation.getLongitude()),
                                    mBusinessInformation.getAverageDeliveryTime(),
                                    mBusinessInformation.getAverageRating(),
                                    mResponseObj.getString("oneTimeCategoryId"),
                                    mResponseObj.getString("dailyCategoryId")));
                            mDb.insertFavourites(mFavouriteBusinessLst);
                        }
                        cursor.close();
                    }
                    // The database is closed on every return path, including the exception path.
                    mDb.close();
                    return mSuccess;
                } else {
                    mDb.close();
                    return mUnSuccess;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mDb.close();
                return mError;
            }
        }

        @Override
        protected void onPostExecute(String mResult) {
            mDismissProgressDialog();
            // On success the heart and flag flip, FAVOURITE_UPDATED is broadcast locally and the
            // server msg is shown; an unsuccessful reply shows the server msg with no state
            // change, and an exception shows the generic error.
            if (mResult.equalsIgnoreCase(mSuccess)) {
                if (isBusinessFavourited) {
                    isBusinessFavourited = false;
                    mIvFavourite.setImageResource(R.drawable.business_favorite_disabled);
                } else {
                    isBusinessFavourited = true;
                    mIvFavourite.setImageResource(R.drawable.business_favorite_enabled);
                }
                LocalBroadcastManager.getInstance(OneTimeServiceBusinessProductScreen.this).sendBroadcast(new Intent(StaticUtils.FAVOURITE_UPDATED));
                Toast.makeText(OneTimeServiceBusinessProductScreen.this,
                        mRespMsg, Toast.LENGTH_SHORT).show();
            } else if (mResult.equalsIgnoreCase(mUnSuccess)) {
                Toast.makeText(OneTimeServiceBusinessProductScreen.this,
                        mRespMsg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(OneTimeServiceBusinessProductScreen.this,
                        StaticUtils.ERROR_OCCURED, Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Handles CART_UPDATED local broadcasts: "UpdateCartCount" only refreshes the badge, while
     * "CheckoutUpdated" also pushes a new quantity into this screen's items when the event names
     * this business.
     */
    public class BroadCstRcv extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(StaticUtils.CART_UPDATED)) {

                String action = intent.getStringExtra("action");
                Log.e("", "OneTimeServiceBusinessProductScreen onReceive action " + action);
                if (action.equalsIgnoreCase("UpdateCartCount")) {
                    getCartCountFromDb();
                } else if (action.equalsIgnoreCase("CheckoutUpdated")) {
                    getCartCountFromDb();
                    String businessId = intent.getStringExtra("businessId");
                    String itemId = intent.getStringExtra("itemId");
                    int orderQuantity = intent.getIntExtra("orderQuantity", 0);

                    Log.e("", businessId + " " + itemId + " " + orderQuantity);

                    if (mBusinessId.equalsIgnoreCase(businessId)) {
                        // Clearing the search field fires the TextWatcher, which already calls
                        // filter(""), and the explicit call repeats it. Because filter("") uses
                        // addAll, the filtered list holds the same list and item objects as the
                        // full list, so the quantity change below reaches both.
                        mEtSearch.setText("");
                        filter("");
                        // Only the first item whose id matches, ignoring case, is updated;
                        // notifyDataSetChanged then recreates the pages through POSITION_NONE, and
                        // the method returns. The set calls put back the same objects already
                        // stored there.
                        for (int i = 0; i < mFilteredProductItemObj.size(); i++) {
                            ArrayList<OneTimeServiceBusinessCategoryItem> mProductItemLst = (ArrayList<OneTimeServiceBusinessCategoryItem>) mFilteredProductItemObj.get(i);
                            for (int j = 0; j < mProductItemLst.size(); j++) {
                                OneTimeServiceBusinessCategoryItem productItem = mProductItemLst.get(j);
                                if (productItem.getCategoryItemId().equalsIgnoreCase(itemId)) {
                                    productItem.setCategoryItemOrderQuantity(orderQuantity);
                                    mProductItemLst.set(j, productItem);
                                    mFilteredProductItemObj.set(i, mProductItemLst);
                                    mBusinessCategoryAdapter.notifyDataSetChanged();
                                    return;
                                }
                            }
                        }
                    }

                }
            }
        }
    }

}
