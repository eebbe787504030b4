/*
 * Runs the main screen, with a side drawer of menu rows over one content area whose fragment is
 * swapped in place. onCreate registers two local broadcast receivers, binds the views, fills the
 * drawer profile from the local user table, shows the offers badge and loads the home fragment.
 * Every click goes through onClick, which usually toggles the drawer, checks the mPref login flag
 * for members-only rows and the network for rows that fetch content, then replaces the fragment
 * and page title. Logout runs an AsyncTask against the server and, on success, clears the user
 * tables and redraws the drawer; onDestroy removes both receivers.
 */
package me.renvozo.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import me.renvozo.R;
import me.renvozo.backgroundtasks.MySubscriptionWebService;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.baseclasses.BaseFragmentActivity;
import me.renvozo.fragments.menu_fragments.AboutUsFragment;
import me.renvozo.fragments.menu_fragments.ContactUsFragment;
import me.renvozo.fragments.menu_fragments.Fragment_tezz_money;
import me.renvozo.fragments.menu_fragments.HomeFragment;
import me.renvozo.fragments.menu_fragments.MyFavouritesFragment;
import me.renvozo.fragments.menu_fragments.MyOrdersFragment;
import me.renvozo.fragments.menu_fragments.MySubscriptionsFragment;
import me.renvozo.fragments.menu_fragments.MyWalletFragment;
import me.renvozo.fragments.menu_fragments.OffersFragment;
import me.renvozo.fragments.menu_fragments.PrivacyPolicyFragment;
import me.renvozo.fragments.menu_fragments.TermsAndConditionsFragment;
import me.renvozo.helperclasses.RoundedImageView;
import me.renvozo.interfaces.MySubscriptionPostListener;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeScreen extends BaseFragmentActivity implements View.OnClickListener, MySubscriptionPostListener {

    /**
     * Holds the menu panel; mOpenCloseDrawer toggles its start-edge drawer.
     */
    private DrawerLayout mDrawerLayout;
    private ScrollView mSvDrawerMenu;
    private ImageView mIvDrawer, mIvEditProfile;
    private RoundedImageView mIvProfile;
    private Typeface mRegTf;
    /**
     * mTvToday is a header action made visible only by onMySubscriptionPostExecute; most drawer
     * rows and the back key hide it again.
     */
    private TextView mTvPageTitle, mTvToday;
    private LinearLayout mLinLaySignIn, mLinLayHome, mLinLayMyOrders, mLinLayMyFavourites, mLinLayMyWallet,
            mTezzMoney,mLinLayOffers, mLinLayAboutUs, mLinLayAddress, mLinLayTerms, mLinLayPrivacy, mLinLayContactUs, mLinLayRateUs, mLinLayLogout;
    private LinearLayout mLinLayMySubscriptions;
    private LinearLayout mLinLayProfileBg;
    /**
     * mTvOffersCount is the badge that updateOffersCount rewrites and shows or hides.
     */
    private TextView mTvName, mTvSignIn, mTvEmail, mTvPhoneNumber, mTvAddress, mTvOffersCount;
    /**
     * Both receivers are kept in fields so onDestroy can unregister the same instances registered
     * in onCreate.
     */
    private BroadCstRcv mBroadCstRcv;
    /**
     * Rebuilt on every checkLoginStatus call and used only for the profile picture load.
     */
    private DisplayImageOptions options;
    private BrdCstRcvServicesFetched mBrdCstRcvServicesFetched;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        // broadcast receiver for login completed
        mBroadCstRcv = new BroadCstRcv();
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // process arrive; a completed login elsewhere triggers a drawer refresh.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadCstRcv, new IntentFilter(StaticUtils.LOGIN_COMPLETED));

        // broadcast receiver for services fetched
        mBrdCstRcvServicesFetched = new BrdCstRcvServicesFetched();
        IntentFilter intentFilter = new IntentFilter(StaticUtils.SERVICES_FETCHED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The offers badge is recounted when this fires with a Success result.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBrdCstRcvServicesFetched, intentFilter);

        // Views must be bound before the next two calls, since both write to them.
        initializeViews();

        checkLoginStatus();

        updateOffersCount();

        // The Today action starts hidden because the first content is the home fragment.
        mTvToday.setVisibility(View.GONE);

        HomeFragment mFragment = new HomeFragment();
        // Initial content goes in without any login or network check.
        mChangeFragmentContent(mFragment, "T E Z Z");

    }

    // initialize views
    private void initializeViews() {

        // get widgets ids to initialize views
        mDrawerLayout = (DrawerLayout) findViewById(R.id.xDrawerLayout);

        mSvDrawerMenu = (ScrollView) findViewById(R.id.xSvDrawerMenu);

        mIvDrawer = (ImageView) findViewById(R.id.xIvDrawer);
        mIvEditProfile = (ImageView) findViewById(R.id.xIvEditProfile);
        mIvProfile = (RoundedImageView) findViewById(R.id.xIvProfile);

        mLinLaySignIn = (LinearLayout) findViewById(R.id.xLinLaySignIn);

        mLinLayHome = (LinearLayout) findViewById(R.id.xLinLayHome);
        mLinLayMyOrders = (LinearLayout) findViewById(R.id.xLinLayMyOrders);
        mLinLayMySubscriptions = (LinearLayout) findViewById(R.id.xLinLayMySubscriptions);
        mLinLayMyFavourites = (LinearLayout) findViewById(R.id.xLinLayMyFavourites);
        mLinLayMyWallet = (LinearLayout) findViewById(R.id.xLinLayMyWallet);
        mTezzMoney = (LinearLayout) findViewById(R.id.xLinLayMyMoney);
        mLinLayOffers = (LinearLayout) findViewById(R.id.xLinLayOffers);
        mLinLayAboutUs = (LinearLayout) findViewById(R.id.xLinLayAboutUs);
        mLinLayAddress = (LinearLayout) findViewById(R.id.xLinLayMyAddress);
        mLinLayTerms = (LinearLayout) findViewById(R.id.xLinLayTerms);
        mLinLayPrivacy = (LinearLayout) findViewById(R.id.xLinLayPrivacy);
        mLinLayContactUs = (LinearLayout) findViewById(R.id.xLinLayContactUs);
        mLinLayRateUs = (LinearLayout) findViewById(R.id.xLinLayRateUs);
        mLinLayLogout = (LinearLayout) findViewById(R.id.xLinLayLogout);
        mLinLayProfileBg = (LinearLayout) findViewById(R.id.xLinLayProfileBg);

        mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
        mTvToday = (TextView) findViewById(R.id.xTvToday);
        mTvName = (TextView) findViewById(R.id.xTvName);
        mTvSignIn = (TextView) findViewById(R.id.xTvSignIn);
        mTvEmail = (TextView) findViewById(R.id.xTvEmail);
        mTvPhoneNumber = (TextView) findViewById(R.id.xTvPhoneNumber);
        mTvAddress = (TextView) findViewById(R.id.xTvAddress);

        TextView mTvHome = (TextView) findViewById(R.id.xTvHome);
        TextView mTvMyOrders = (TextView) findViewById(R.id.xTvMyOrders);
        TextView mTvMySubscriptions = (TextView) findViewById(R.id.xTvMySubscriptions);
        TextView mTvMyFavourites = (TextView) findViewById(R.id.xTvMyFavourites);
        TextView mTvMyAddress = (TextView) findViewById(R.id.xTvMyAddress);
        TextView mTvMyWallet = (TextView) findViewById(R.id.xTvMyWallet);
        TextView mTvMyMoney = (TextView) findViewById(R.id.xTvMyMoney);
        TextView mTvOffers = (TextView) findViewById(R.id.xTvOffers);
        TextView mTvAboutUs = (TextView) findViewById(R.id.xTvAboutUs);
        TextView mTvTerms = (TextView) findViewById(R.id.xTvTerms);
        TextView mTvPrivacy = (TextView) findViewById(R.id.xTvPrivacy);
        TextView mTvContactUs = (TextView) findViewById(R.id.xTvContactUs);
        TextView mTvRateUs = (TextView) findViewById(R.id.xTvRateUs);
        TextView mTvLogout = (TextView) findViewById(R.id.xTvLogout);
        mTvOffersCount = (TextView) findViewById(R.id.xTvOffersCount);

        // set fonts
        mRegTf = StaticUtils.GET_LST_VW_TF(this);
        // The page title and Today get their own fonts; all drawer labels and profile texts share
        // the one regular typeface.
        mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvToday.setTypeface(StaticUtils.GET_LST_VW_TF(this));
        mTvName.setTypeface(mRegTf);
        mTvSignIn.setTypeface(mRegTf);
        mTvEmail.setTypeface(mRegTf);
        mTvPhoneNumber.setTypeface(mRegTf);
        mTvAddress.setTypeface(mRegTf);
        mTvMyMoney.setTypeface(mRegTf);
        mTvHome.setTypeface(mRegTf);
        mTvMyOrders.setTypeface(mRegTf);
        mTvMySubscriptions.setTypeface(mRegTf);
        mTvMyFavourites.setTypeface(mRegTf);
        mTvMyAddress.setTypeface(mRegTf);
        mTvMyWallet.setTypeface(mRegTf);
        mTvOffers.setTypeface(mRegTf);
        mTvAboutUs.setTypeface(mRegTf);
        mTvTerms.setTypeface(mRegTf);
        mTvPrivacy.setTypeface(mRegTf);
        mTvContactUs.setTypeface(mRegTf);
        mTvRateUs.setTypeface(mRegTf);
        mTvLogout.setTypeface(mRegTf);
        mTvOffersCount.setTypeface(mRegTf);

        // set onclick listener for every widget
        mIvDrawer.setOnClickListener(this);
        mIvEditProfile.setOnClickListener(this);
        mTvSignIn.setOnClickListener(this);
        mLinLayHome.setOnClickListener(this);
        mLinLayMyOrders.setOnClickListener(this);
        mLinLayMySubscriptions.setOnClickListener(this);
        mLinLayMyFavourites.setOnClickListener(this);
        mLinLayMyWallet.setOnClickListener(this);
        mTezzMoney.setOnClickListener(this);
        mLinLayOffers.setOnClickListener(this);
        mLinLayAboutUs.setOnClickListener(this);
        mLinLayAddress.setOnClickListener(this);
        mLinLayTerms.setOnClickListener(this);
        mLinLayPrivacy.setOnClickListener(this);
        mLinLayContactUs.setOnClickListener(this);
        mLinLayRateUs.setOnClickListener(this);
        mLinLayLogout.setOnClickListener(this);
        mTvToday.setOnClickListener(this);

        DisplayMetrics mMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        // The drawer panel gets 65% of the screen width in pixels, truncated: a 1080 px wide
        // screen gives (int) 702.0 = 702 px.
        int mPanelWidth = (int) (mMetrics.widthPixels * 0.65);
        mSvDrawerMenu.getLayoutParams().width = mPanelWidth;

    }

    /**
     * Drawer state comes from the local user table: any row means signed in and shows profile,
     * address and logout; zero rows show the sign-in row and hide those three.
     */
    private void checkLoginStatus() {

        // Caches the profile image in memory and on disk and respects EXIF orientation when
        // decoding.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
        // Only the first row of the user table is read below.
        Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);

        if (mCur.getCount() > 0){

            mLinLaySignIn.setVisibility(View.GONE);
            mLinLayProfileBg.setVisibility(View.VISIBLE);
            mLinLayAddress.setVisibility(View.VISIBLE);
            mLinLayLogout.setVisibility(View.VISIBLE);

            mCur.moveToFirst();

            String mFullName = mCur.getString(mCur.getColumnIndex("_full_name"));
            String mEmail = mCur.getString(mCur.getColumnIndex("_email"));
            String mProfileImage = mCur.getString(mCur.getColumnIndex("_profile_image"));
            String mPhoneNumber = mCur.getString(mCur.getColumnIndex("_phone_number"));

            String mFlatNumber = mCur.getString(mCur.getColumnIndex("_flat_number"));
            String mBuildingName = mCur.getString(mCur.getColumnIndex("_building_name"));
            String mStreetNumberAndName = mCur.getString(mCur.getColumnIndex("_street_number_name"));
            String mArea  = mCur.getString(mCur.getColumnIndex("_area"));
            String mCity = mCur.getString(mCur.getColumnIndex("_city"));
            String mState = mCur.getString(mCur.getColumnIndex("_state"));
            String mCountry = mCur.getString(mCur.getColumnIndex("_country"));
            String mPostalCode = mCur.getString(mCur.getColumnIndex("_postal_code"));

            // Address parts in display order; the loop below joins only the non-empty ones.
            String[] fullAddress = new String[]{mFlatNumber, mBuildingName, mStreetNumberAndName, mArea, mCity, mState, mCountry, mPostalCode};

            mTvName.setText(mFullName);
            mTvEmail.setText(mEmail);

            Log.e("", "mPhoneNumber "+mPhoneNumber);
            Log.e("", "fullAddress "+fullAddress);

            // An empty phone number hides the phone line rather than showing a blank one.
            if (!mPhoneNumber.equalsIgnoreCase("")){

                mTvPhoneNumber.setVisibility(View.VISIBLE);
                mTvPhoneNumber.setText(mPhoneNumber);

            }else{

                mTvPhoneNumber.setVisibility(View.GONE);

            }

            String mFullAddress = "";

            // Joins non-empty parts with ", " and no leading separator: flat "12", building "",
            // street "Main Road", city "Town" and the rest empty give "12, Main Road, Town".
            for (String mAddress : fullAddress){

                if (!mAddress.equalsIgnoreCase("")){
                    if (mFullAddress.length() == 0){
                        mFullAddress = mFullAddress + mAddress;
                    }else {
                        mFullAddress = mFullAddress + ", "+mAddress;
                    }
                }

            }

            // The address line is shown only when the joined text is non-blank, after passing
            // through StaticUtils.makeFirstLetterOfWordCapital.
            if (mFullAddress.trim().length() > 0){
                mTvAddress.setVisibility(View.VISIBLE);
                mTvAddress.setText(StaticUtils.makeFirstLetterOfWordCapital(mFullAddress));
            }else{
                mTvAddress.setVisibility(View.GONE);
            }

            // An empty image URL hides the profile picture entirely.
            if (!mProfileImage.equalsIgnoreCase("")){

                // load image with profile image loader
                mIvProfile.setVisibility(View.VISIBLE);

                // Loading is asynchronous; the listener runs once the bitmap is ready and
                // recolours the rounded view's border.
                ImageLoader.getInstance().displayImage(mProfileImage, mIvProfile, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Shrinking to 8x7 means the average colour below is taken over 56 pixels,
                        // not the full photo.
                        Bitmap cover = Bitmap.createScaledBitmap(loadedImage, 8,7,true);
                        BitmapDrawable background = new BitmapDrawable(getResources(), cover);

                        // The border takes the inverse of the photo's average colour so it
                        // contrasts with the picture.
                        String mInvertedHexColor = mGetInvertedHexColorFromBitmap(cover);
                        Log.e("", "mInvertedHexColor "+mInvertedHexColor);
                        mIvProfile.setBorderColor(Color.parseColor(mInvertedHexColor));

                        Log.e("", "loaded");
                    }
                });

            }else{
               mIvProfile.setVisibility(View.GONE);

            }

        }else{

            mLinLaySignIn.setVisibility(View.VISIBLE);
            mLinLayProfileBg.setVisibility(View.GONE);
            mLinLayLogout.setVisibility(View.GONE);
            mLinLayAddress.setVisibility(View.GONE);

        }

        // Cursor and database are closed on every call; the image load started above keeps running
        // on its own.
        mCur.close();
        mDb.close();

    }

    /**
     * The badge shows the offers table's row count: 3 rows show "3" and make the badge visible, 0
     * rows hide it.
     */
    private void updateOffersCount(){

        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
        Cursor cursor = mDb.getAllDataFromTable(mDb.mOffersTable);
        int offersCnt = cursor.getCount();
        cursor.close();
        mDb.close();
        mTvOffersCount.setText(String.valueOf(offersCnt));
        if (offersCnt > 0){
            mTvOffersCount.setVisibility(View.VISIBLE);
        }else {
            mTvOffersCount.setVisibility(View.GONE);
        }
        Log.e("", "offers count updated");

    }

    @Override
    public void onClick(View view) {

        // Drawer rows toggle the drawer first; since a row is only tappable inside the open
        // drawer, the toggle closes it. The header icon opens or closes it either way.
        if (view == mIvDrawer) {

            mOpenCloseDrawer();

        } else if (view == mTvSignIn) {

            // isLoggedIn is called for its side effect here: when signed out it opens the login
            // screen.
            mOpenCloseDrawer();
            isLoggedIn();

        } else if (view == mTvToday){
            // The Today action only sends a local TODAY_DATE broadcast for any listening
            // component.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(StaticUtils.TODAY_DATE));

        } else if (view == mIvEditProfile) {

            mOpenCloseDrawer();
            startActivity(new Intent(this, UserProfileEditSecreen.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } else if (view == mLinLayHome) {

            mOpenCloseDrawer();

            mTvToday.setVisibility(View.GONE);
            // Replacement is skipped when the same fragment type already fills the content area,
            // so re-tapping a row does not rebuild it.
            if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof HomeFragment)) {

                HomeFragment mFragment = new HomeFragment();
                mChangeFragmentContent(mFragment, "T E Z Z");

            }

        } else if (view == mLinLayMyOrders) {

            mOpenCloseDrawer();
            mTvToday.setVisibility(View.GONE);

            // isLoggedIn both answers and, when signed out, launches the login screen, so a
            // signed-out tap ends there.
            if (isLoggedIn()) {

                if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof MyOrdersFragment)) {


                    // Server-backed fragments are checked for network first; offline, a message
                    // dialog shows and the current fragment stays.
                    if (mNetworkStatus.isNetworkAvailable()) {

                        MyOrdersFragment mFragment = new MyOrdersFragment();
                        mChangeFragmentContent(mFragment, "My Orders");

                    } else {
                        mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, false, true);
                    }

                }
            }

        } else if (view == mLinLayMySubscriptions) {

            mOpenCloseDrawer();

            // This row does not hide Today and does not swap content itself: the progress dialog
            // stays up while MySubscriptionWebService runs with this activity passed in, and
            // onMySubscriptionPostExecute, which this activity implements, shows the fragment.
            if (isLoggedIn()) {

                if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof MySubscriptionsFragment)) {
                    if (mNetworkStatus.isNetworkAvailable()){
                        mShowProgressDialog();
                        new MySubscriptionWebService(this, this).execute();
                    }else {
                        mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, false, true);
                    }
                }
            }

        } else if (view == mLinLayMyFavourites) {

            mOpenCloseDrawer();
            mTvToday.setVisibility(View.GONE);

            if (isLoggedIn()) {

                if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof MyFavouritesFragment)) {

                    // Favourites need login but no network check.
                    MyFavouritesFragment mFragment = new MyFavouritesFragment();
                    mChangeFragmentContent(mFragment, "My Favourites");

                }

            }

        } else if (view == mLinLayMyWallet) {

            mOpenCloseDrawer();
            mTvToday.setVisibility(View.GONE);

            if (isLoggedIn()) {

                if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof MyWalletFragment)) {

                    if (mNetworkStatus.isNetworkAvailable()) {

                        MyWalletFragment mFragment = new MyWalletFragment();
                        mChangeFragmentContent(mFragment, "View Subscriptions");
                    } else {
                        mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, false, true);
                    }

                }

            }

        } else if (view == mTezzMoney) {

            mOpenCloseDrawer();
            mTvToday.setVisibility(View.GONE);

            if (isLoggedIn()) {

                if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof Fragment_tezz_money)) {

                    if (mNetworkStatus.isNetworkAvailable()) {

                        Fragment_tezz_money mFragment = new Fragment_tezz_money();
                        // This fragment is shown with an empty page title.
                        mChangeFragmentContent(mFragment, "");
                    } else {
                        mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, false, true);
                    }

                }

            }

        } else if (view == mLinLayOffers) {

            mOpenCloseDrawer();
            mTvToday.setVisibility(View.GONE);

            if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof OffersFragment)) {

                // Offers need neither login nor network.
                OffersFragment mFragment = new OffersFragment();
                mChangeFragmentContent(mFragment, "Offers");

            }

        } else if (view == mLinLayAboutUs) {

            mOpenCloseDrawer();
            mTvToday.setVisibility(View.GONE);

            if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof AboutUsFragment)) {

                if (mNetworkStatus.isNetworkAvailable()) {

                    AboutUsFragment mFragment = new AboutUsFragment();
                    mChangeFragmentContent(mFragment, "About Us");
                } else {
                    mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, false, true);
                }

            }

        } else if (view == mLinLayAddress) {

            mOpenCloseDrawer();

            // Saved addresses open as a separate activity with a slide animation; the content
            // fragment is left unchanged.
            Intent i = new Intent(HomeScreen.this, MySavedAddressActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);



        } else if (view == mLinLayTerms) {

            mOpenCloseDrawer();
            mTvToday.setVisibility(View.GONE);

            if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof TermsAndConditionsFragment)) {

                if (mNetworkStatus.isNetworkAvailable()) {

                    TermsAndConditionsFragment mFragment = new TermsAndConditionsFragment();
                    mChangeFragmentContent(mFragment, "Terms & Conditions");
                } else {
                    mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, false, true);
                }

            }

        } else if (view == mLinLayPrivacy) {

            mOpenCloseDrawer();
            mTvToday.setVisibility(View.GONE);

            if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof PrivacyPolicyFragment)) {

                if (mNetworkStatus.isNetworkAvailable()) {

                    PrivacyPolicyFragment mFragment = new PrivacyPolicyFragment();
                    mChangeFragmentContent(mFragment, "Privacy Policy");
                } else {
                    mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, false, true);
                }

            }

        } else if (view == mLinLayContactUs) {

            mOpenCloseDrawer();
            mTvToday.setVisibility(View.GONE);

            if (!(getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof ContactUsFragment)) {

                ContactUsFragment mFragment = new ContactUsFragment();
                mChangeFragmentContent(mFragment, "Contact Us");

            }

        } else if (view == mLinLayRateUs) {

            mOpenCloseDrawer();
            mTvToday.setVisibility(View.GONE);
            launchRateOnMarketIntent();

        } else if (view == mLinLayLogout) {

            // Logout goes through a Yes/No dialog first and leaves the drawer as it is.
            mShowLogoutExitDialog(this, StaticUtils.LOGOUT_TITLE, StaticUtils.LOGOUT_MESSAGE, true);

        }
    }

    private void launchRateOnMarketIntent() {

        // Builds a market-scheme link to this app's own package; if no installed app can open it,
        // startActivity throws ActivityNotFoundException and a message dialog shows instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            mShowMessageAlertDialog(this, "", StaticUtils.MARKET_NOT_FOUND, false, true);
        }

    }

    // public method - yes/no confirmation dialog for logout or exit.
    public void mShowLogoutExitDialog(final Context context, String title, String message, final boolean isLogout) {

        /*
        * 1. create dialog without title and with custom layout
        * 2. set transparent background to window
        * 3. set type face to widgets
        * 4. set title and message of dialog
        * 5. use settings and retry buttons as "Yes" and "No", hide ok button
        * 6. "Yes" logs out or finishes the activity, "No" dismisses the dialog
        */

        final Dialog mDialog = new Dialog(context);
        // The no-title feature has to be requested before setContentView; the transparent window
        // background lets the layout's own shape show.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.popup_alert_message);
        mDialog.setCanceledOnTouchOutside(true);
        // Shown before the view lookups, which go through the dialog window that holds the content
        // set above.
        mDialog.show();

        Window window = mDialog.getWindow();

        TextView mTvAlertTitle = (TextView) window.findViewById(R.id.xTvAlertTitle);
        TextView mTvAlertMessage = (TextView) window.findViewById(R.id.xTvAlertMessage);
        LinearLayout mLinLaySettings = (LinearLayout) window.findViewById(R.id.xLinLaySettings);
        LinearLayout mLinLayRetry = (LinearLayout) window.findViewById(R.id.xLinLayRetry);
        LinearLayout mLinLayOk = (LinearLayout) window.findViewById(R.id.xLinLayOk);
        TextView mTvSettings = (TextView) window.findViewById(R.id.xTvSettings);
        TextView mTvRetry = (TextView) window.findViewById(R.id.xTvRetry);
        ImageView mIvSettings = (ImageView) window.findViewById(R.id.xIvSettings);
        ImageView mIvRetry = (ImageView) window.findViewById(R.id.xIvRetry);

        mTvAlertTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvAlertMessage.setTypeface(StaticUtils.setAppCustomFont(this));
        mTvSettings.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvRetry.setTypeface(StaticUtils.setAppBoldFont(this));

        mTvAlertTitle.setText(title);
        mTvAlertMessage.setText(message);

        // The layout's settings and retry buttons are reused as Yes and No, with their icons and
        // the OK button hidden.
        mTvSettings.setText("Yes");
        mTvRetry.setText("No");

        mIvSettings.setVisibility(View.GONE);
        mIvRetry.setVisibility(View.GONE);

        mLinLayOk.setVisibility(View.GONE);

        mLinLaySettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mDialog.dismiss();

                // Yes starts the server logout in the logout case, or finishes this activity in
                // the exit case; either way the dialog is dismissed first.
                if (isLogout){
                    new LogOutWebService().execute();
                }else{
                    HomeScreen.this.finish();
                }

            }
        });

        mLinLayRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                mDialog.dismiss();

            }
        });

    }

    // check login status and open the login screen if the user is not logged in.
    private Boolean isLoggedIn() {
        Boolean b;
        // Login state here comes from mPref.mGetLoginStatus, not from the user table that
        // checkLoginStatus reads; a false answer also opens LoginScreenOne.
        if (mPref.mGetLoginStatus()) {
            b = true;
        } else {
            startActivity(new Intent(HomeScreen.this, LoginScreenOne.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            b = false;
        }
        return b;
    }

    // section to change child fragment.
    private void mChangeFragmentContent(BaseFragment mFragment, String pageTitle) {
        // The title is set before the replace, and the transaction is not added to the back stack,
        // so back navigation is handled by onBackPressed instead.
        mTvPageTitle.setText(pageTitle);
        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        mTransaction.replace(R.id.xLinLayFragmentContent, mFragment);
        mTransaction.commit();
    }

    // close and open drawer.
    private void mOpenCloseDrawer() {
        // Same call opens a closed drawer or closes an open one.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    private String mGetInvertedHexColorFromBitmap(Bitmap bitmap){

        // Black is returned when no bitmap is given.
        String colorHex = "#000000";

        if(bitmap!=null){
            // Channel sums stay small in int: each pixel adds at most 255 per channel.
            int r=0,g=0,b=0,c,pixelCount=0;
            for(int y=0;y < bitmap.getHeight();++y){
                for(int x=0;x < bitmap.getWidth();++x){
                    c=bitmap.getPixel(x, y);
                    pixelCount++;
                    r+=Color.red(c);
                    g+=Color.green(c);
                    b+=Color.blue(c);
                }
            }

            // Integer division truncates; a red sum of 11200 over 56 pixels gives an average of
            // 200.
            int red = (r/pixelCount);
            int green = (g/pixelCount);
            int blue = (b/pixelCount);

            // Each average is inverted against 255: averages (200, 100, 0) become (55, 155, 255).
            red = 255 - red;
            green = 255 - green;
            blue = 255 - blue;

            // Two uppercase hex digits per channel: (55, 155, 255) gives "#379BFF", a form
            // Color.parseColor accepts.
            colorHex = String.format("#%02X%02X%02X", red, green, blue);

        }

        return colorHex;

    }

    // public method callback- fetch my subscription data web service onpostexecute method.
    @Override
    public void onMySubscriptionPostExecute(String result, String message) {

        // The progress dialog from the subscriptions row is dismissed in both outcomes; "Success"
        // is matched ignoring case.
        mDismissProgressDialog();

        if (result.equalsIgnoreCase("Success")){

            // This is the only place Today is made visible, alongside the subscriptions fragment.
            mTvToday.setVisibility(View.VISIBLE);

            MySubscriptionsFragment mFragment = new MySubscriptionsFragment();
            mChangeFragmentContent(mFragment, "My Subscription");

        }else{

            mShowMessageAlertDialog(this, "", message, false, true);

        }

    }

    /**
     * Server logout in three steps: progress dialog on the UI thread, request on a background
     * thread, then the result code mSuccess, mUnsuccess or mError handled in onPostExecute.
     */
    class LogOutWebService extends AsyncTask<String, Void, String> {

        /**
         * Written in the background step and read in onPostExecute; it stays empty unless the
         * server's msg was parsed.
         */
        String responseMessage = "";

        @Override
        protected void onPreExecute() {
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {

            String mUserId = "";
            final TezzDatabase mDb = TezzDatabase.GET_INSTANCE(HomeScreen.this);
            Cursor cursor = mDb.getAllDataFromTable(mDb.mUserTable);

            // The user id comes from the first user-table row's _id column; with no row it stays
            // empty and is still sent.
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                mUserId = cursor.getString(cursor.getColumnIndex("_id"));
            }
            cursor.close();

            TezzUrlConnection mConnection;
            String response;
            JSONArray js_arr = new JSONArray();
            JSONObject js_obj = new JSONObject();
            ContentValues mcv = null;
            JSONObject responseObj;

            final TezzDatabase tezzDB = TezzDatabase.GET_INSTANCE(HomeScreen.this);
            String mReturnValue;

            try {

                // The body is a one-element JSON array holding userId and deviceId, the latter
                // from mPref.mGetGcmRegToken, put under the key json in a ContentValues whose
                // toString form is what gets sent.
                js_obj.put("userId", mUserId);
                js_obj.put("deviceId", mPref.mGetGcmRegToken());
                js_arr.put(js_obj);
                mcv = new ContentValues();
                mcv.put("json", String.valueOf(js_arr));

                mConnection = new TezzUrlConnection();
                response = mConnection.mEstablishUrlConnection(StaticUtils.LOGOUT_URL, mcv.toString());
                Log.e("REQUEST_LOGOUT ", StaticUtils.LOGOUT_URL +mcv.toString());
                Log.e("RESPONSE_LOGOT", ""+response);
                // Any failure from here on, such as a failed connection, a non-JSON body or a
                // missing msg or errorFlg, falls into the catch and yields mError.
                responseObj = new JSONObject(response);

                responseMessage = responseObj.getString("msg");

                int mErrorFlag = responseObj.getInt("errorFlg");

                // An errorFlg of 0 means the server accepted the logout; any other value makes
                // onPostExecute show the server's msg instead.
                if (mErrorFlag == 0){

                    tezzDB.close();
                    mReturnValue = "mSuccess";

                }else{

                    tezzDB.close();
                    mReturnValue = "mUnsuccess";

                }


            } catch (Exception e) {

                tezzDB.close();
                e.printStackTrace();
                mReturnValue = "mError";

            }

            return mReturnValue;

        }

        @Override
        protected void onPostExecute(String s) {

            mDismissProgressDialog();

            // On success the local data is cleared before the drawer is redrawn, so
            // checkLoginStatus sees the signed-out state.
            if (s.equalsIgnoreCase("mSuccess")){

                TezzDatabase mDb = TezzDatabase.GET_INSTANCE(HomeScreen.this);

                // Only user-specific tables are emptied; the offers table is kept, so the badge
                // count survives logout.
                mDb.deleteTable(mDb.mUserTable);
                mDb.deleteTable(mDb.mUserWalletTable);
                mDb.deleteTable(mDb.mFavouriteTable);
                mDb.deleteTable(mDb.mDsFavouriteBusinessServicesTable);
                mDb.deleteTable(mDb.mMySubscriptionServiceListTable);
                mDb.deleteTable(mDb.mMySubscriptionDateListTable);
                mDb.close();

                // The mPref login flag is cleared too, so isLoggedIn now sends members-only taps
                // to the login screen.
                mPref.mSaveLoginStatus(false);
                mPref.mSaveMySubscriptionLastSyncTime("");

                // send broadcast as logout completed
                Intent loggedOut = new Intent(StaticUtils.LOGOUT_COMPLETED);
                // Tells other local listeners that the user signed out.
                LocalBroadcastManager.getInstance(HomeScreen.this).sendBroadcast(loggedOut);

                // With the user table now empty, the drawer switches back to the sign-in row.
                checkLoginStatus();

                // Only these three member fragments are swapped for home; any other fragment stays
                // on screen.
                if (getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof MyOrdersFragment
                        || getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof MySubscriptionsFragment
                        || getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof MyFavouritesFragment) {

                    HomeFragment mFragment = new HomeFragment();
                    mChangeFragmentContent(mFragment, "T E Z Z");

                }

                Toast.makeText(HomeScreen.this, ""+responseMessage, Toast.LENGTH_SHORT).show();

            }else if (s.equalsIgnoreCase("mUnsuccess")){

                mShowMessageAlertDialog(HomeScreen.this, "", responseMessage, false, true);

            }else if (s.equalsIgnoreCase("mError")){

                // mError shows a generic server error, since no server message was parsed.
                mShowMessageAlertDialog(HomeScreen.this, "", StaticUtils.SERVER_ERROR, false, true);

            }

        }
    }

    @Override
    protected void onDestroy() {
        // Null checks guard the unregister calls; each receiver was registered in onCreate.
        if (mBroadCstRcv != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadCstRcv);
        }
        if (mBrdCstRcvServicesFetched != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBrdCstRcvServicesFetched);
        }
        super.onDestroy();

    }

    // public inner class - broadcast receiver that refreshes the drawer profile after login

    public class BroadCstRcv extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the login-completed action, by rereading the user table into the
            // drawer.
            if (intent.getAction().equalsIgnoreCase(StaticUtils.LOGIN_COMPLETED)) {
                Log.e("", "Home screen onReceive");
                checkLoginStatus();
            }
        }
    }

    public class BrdCstRcvServicesFetched extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("", "home screen receive services fetched");
            Bundle bundle = intent.getExtras();
            // Extras may be absent; only a result of Success, in any letter case, triggers the
            // recount.
            if (bundle != null) {
                String result = bundle.getString("result");
                if (result.equalsIgnoreCase("Success")){
                    updateOffersCount();
                }
            }
        }
    }

    // on backpressed
    @Override
    public void onBackPressed() {

        // Today is hidden whatever the back key leads to.
        mTvToday.setVisibility(View.GONE);

        // Back on the home fragment asks whether to exit; anywhere else it returns to home instead
        // of popping a back stack.
        if (getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof HomeFragment) {

            mShowLogoutExitDialog(this, StaticUtils.EXIT_TITLE, StaticUtils.EXIT_MESSAGE, false);

        } else {

            HomeFragment mFragment = new HomeFragment();
            mChangeFragmentContent(mFragment, "T E Z Z");

        }

    }

}
