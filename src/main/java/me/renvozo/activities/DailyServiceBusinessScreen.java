/*
 * Shows the nearby daily-service businesses grouped by category, as a tab per category with a map
 * of that category's businesses, and lets the user search them or change the location. Category
 * and business lists arrive from the launching Intent or from a SERVICES_FETCHED broadcast; they
 * are kept as full lists plus filtered copies, and filter, the category pin bitmaps, the pager
 * adapter and the map markers are all rebuilt from the filtered copies. The setup order in
 * onCreate matters: views first, then data, map, pins and adapter. Picking a place in the
 * autocomplete box, or tapping the my-location button, saves new coordinates and starts
 * FetchServicesNearToUser, whose result is expected back as that broadcast.
 */
package me.renvozo.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import me.renvozo.R;
import me.renvozo.adapters.PlaceAutocompleteAdapter;
import me.renvozo.backgroundtasks.FetchServicesNearToUser;
import me.renvozo.backgroundtasks.LatLongToAddress;
import me.renvozo.baseclasses.BaseFragmentActivity;
import me.renvozo.fragments.services_fragment.DailyServicesBusinessFragment;
import me.renvozo.fragments.services_fragment.ScrollTabHolderFragment;
import me.renvozo.interfaces.ScrollTabHolder;
import me.renvozo.models.DailyServiceBusiness;
import me.renvozo.models.DailyServiceCategory;
import me.renvozo.utils.PagerSlidingTabStrip;
import me.renvozo.utils.StaticUtils;

/**
 * Implements several listeners itself, so the map, the pager tabs, the back and search views and
 * the Google API client all call back into this activity.
 */
public class DailyServiceBusinessScreen extends BaseFragmentActivity implements OnClickListener,
		OnPageChangeListener, OnInfoWindowClickListener,
 GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener {

	private ImageView mIvSearch, mIvNoResult;
	private EditText mEtSearch;
	private TextView mTvPageTitle, mTvBack, mTvNoResult;
	private LinearLayout mLinLayBack, mLinLayEmpty;
	private Typeface mTitleTf, mRegularTf;
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private ViewPager mVPager;
	private DailyServicesAdapter mDailyServicesAdapter;
	/**
	 * Index i of a category list pairs with index i of the matching business list below.
	 */
	private ArrayList<DailyServiceCategory> mAllCategoryLst, mFilteredCategoryLst;
	/**
	 * Each element is an ArrayList<DailyServiceBusiness> for the category at the same index; the
	 * element type is Object, so every read casts it.
	 */
	private ArrayList<Object> mAllBusinessObj, mFilteredBusinessObj;
	/**
	 * One pin bitmap per filtered category, in the same order, rebuilt whenever the filtered
	 * categories change.
	 */
	private ArrayList<Bitmap> mCatPinImageLst;
	/**
	 * Maps each business marker to {tab position, index in that tab's business list}, so
	 * onInfoWindowClick can find the business behind a tapped marker.
	 */
	private HashMap<Marker, int[]> mHashMap;
	private BroadCstRcv mBroadCstRcv;
	private BrdCstRcvServicesFetched mBrdCstRcvServicesFetched;
	private AutoCompleteTextView mAutocompleteTvChangeLocation;
	
	private PlaceAutocompleteAdapter mAdapter;

	/**
	 * GoogleApiClient wraps our service connection to Google Play services and
	 * provides access to Google's APIs.
	 */
	protected GoogleApiClient mGoogleApiClient;

	private GoogleMap mMap;
	/**
	 * Shared by every camera move, both to the saved location and to a category's businesses.
	 */
	private float mMapZoomLevel = 13.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// enableAutoManage ties the Places client to this activity's lifecycle and sends
		// connection failures to onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, 0 /* clientId */, this).addApi(Places.GEO_DATA_API).build();
		setContentView(R.layout.activity_daily_services_business_screen);

		mBroadCstRcv = new BroadCstRcv();

		// Favourite changes only refresh the pager fragments; the receiver is unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter(StaticUtils.FAVOURITE_UPDATED);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadCstRcv, filter);

		// New service results replace all lists and rebuild the screen; this receiver is also
		// unregistered in onDestroy.
		mBrdCstRcvServicesFetched = new BrdCstRcvServicesFetched();
		IntentFilter intentFilter = new IntentFilter(StaticUtils.SERVICES_FETCHED);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBrdCstRcvServicesFetched, intentFilter);

		// intializeViews must run first, because getIntentBundleDatas focuses the autocomplete
		// view; setUpMap must run before setBusinessAdapter, because it creates mHashMap; the pins
		// must be loaded before the adapter, because setBusinessAdapter draws tab 0's pins.
		intializeViews();
		getIntentBundleDatas();
		setUpMap();
		getDailyServicePinFromSdCard();
		setBusinessAdapter();
	}

	private void intializeViews() {
		mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
		mTvBack = (TextView) findViewById(R.id.xTvBack);
		mTvNoResult = (TextView) findViewById(R.id.xTvNoResult);
		mEtSearch = (EditText) findViewById(R.id.xEtSearch);
		mIvSearch = (ImageView) findViewById(R.id.xIvSearch);
		mIvNoResult = (ImageView) findViewById(R.id.xIvNoResult);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.xTabs);
		mVPager = (ViewPager) findViewById(R.id.xVPager);
		mLinLayBack = (LinearLayout) findViewById(R.id.xLinLayBack);
		mLinLayEmpty = (LinearLayout) findViewById(R.id.xLinLayEmpty);
		// mMap can be null here, so every map method below checks it first.
		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

		mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
		mTitleTf = StaticUtils.GET_LST_VW_TF(this);
		mRegularTf = StaticUtils.GET_LST_VW_TF(this);
		mTvBack.setTypeface(mTitleTf);
		mEtSearch.setTypeface(mRegularTf);
		mTvNoResult.setTypeface(mRegularTf);

		mLinLayBack.setOnClickListener(this);
		mIvSearch.setOnClickListener(this);

		mPagerSlidingTabStrip.setOnPageChangeListener(this);
		mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.tab_indigator_color));
		mPagerSlidingTabStrip.setIndicatorHeight((int) getResources().getDimension(R.dimen.indicator_height));
		mPagerSlidingTabStrip.setDividerColor(getResources().getColor(R.color.red));
		mPagerSlidingTabStrip.setUnderlineColor(getResources().getColor(android.R.color.transparent));
		mPagerSlidingTabStrip.setTextSize((int) getResources().getDimension(R.dimen.tab_text_size));
		mPagerSlidingTabStrip.setTabPaddingLeftRight((int) getResources().getDimension(R.dimen.padding_small));
		mPagerSlidingTabStrip.setAllCaps(true);
		mPagerSlidingTabStrip.setTypeface(StaticUtils.SetTabsFont(this), Typeface.BOLD);

		mEtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// The text is trimmed and lower-cased here, so only leading or trailing spaces are
				// ignored; an empty result restores the full lists.
				String text = mEtSearch.getText().toString().trim().toLowerCase(Locale.getDefault());
				filter(text);
			}
		});

		mAutocompleteTvChangeLocation = (AutoCompleteTextView) findViewById(R.id.xAutocompleteTvChangeLocation);
		mAutocompleteTvChangeLocation.setOnItemClickListener(mAutocompleteClickListener);
		mAutocompleteTvChangeLocation.setTypeface(mRegularTf);
		// Keeps the keyboard hidden at start even though the location box is filled in below;
		// getIntentBundleDatas may still force it open.
		mInputManager.hideSoftInputFromWindow(mAutocompleteTvChangeLocation.getWindowToken(), 0);
		
		mAutocompleteTvChangeLocation.setText(mPref.mGetLatLngToAddress());
		
		// Suggestions come from the Places client, biased to BOUNDS_INDIA, with no type filter.
		mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient, BOUNDS_INDIA, null);
		mAutocompleteTvChangeLocation.setAdapter(mAdapter);
		
	}

	/**
	 * A new adapter is made on every call, so the pager and the tab strip always show the current
	 * filtered lists.
	 */
	private void setBusinessAdapter() {
		mDailyServicesAdapter = new DailyServicesAdapter(getSupportFragmentManager(), mFilteredCategoryLst, mFilteredBusinessObj);
		mVPager.setAdapter(mDailyServicesAdapter);
		mPagerSlidingTabStrip.setViewPager(mVPager);
		
		// With at least one category the first tab's businesses go on the map at once, because
		// onPageSelected is not called for the starting page.
		if(mFilteredCategoryLst.size() > 0){
			mLinLayEmpty.setVisibility(View.GONE);
			mVPager.setVisibility(View.VISIBLE);
			mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
			mChangeBusinessOnMap(0);
		}else{
			mLinLayEmpty.setVisibility(View.VISIBLE);
			mVPager.setVisibility(View.GONE);
			mPagerSlidingTabStrip.setVisibility(View.INVISIBLE);
			// With no categories all markers and the marker map are cleared, and setUpMap puts the
			// camera and the single location marker back on the saved coordinates.
			if (mMap != null) mMap.clear();
			mHashMap.clear();
			setUpMap();
			// The empty message depends on the search box: any search text means "no match for the
			// search", and an empty box means no service is available here.
			if(mEtSearch.getText().toString().trim().length() > 0){
				mIvNoResult.setImageResource(R.drawable.no_results);
				mTvNoResult.setText(StaticUtils.SEARCH_NO_RESULT_BUSINESS);
			}else{
				mIvNoResult.setImageResource(R.drawable.no_ots_exclamation);
				mTvNoResult.setText(StaticUtils.DAILY_SERVICE_UNAVAILABLE);
			}
		}
		
		
		// Tabs are sized so that four fit across a tablet screen and three across a phone; for
		// example, a 1080 px phone screen gives 360 px tabs.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			mPagerSlidingTabStrip.setTabWidth(mScreenWidth / 4);
		} else {
			mPagerSlidingTabStrip.setTabWidth(mScreenWidth / 3);
		}
	}

	/**
	 * Reads the launch extras "categoryLst", "businessObj" and "keyClickedEnterManually" into the
	 * full lists and copies them into the filtered lists.
	 */
	private void getIntentBundleDatas() {
		// Lists start empty so that later code has non-null lists when there are no extras.
		mAllCategoryLst = new ArrayList<DailyServiceCategory>();
		mFilteredCategoryLst = new ArrayList<DailyServiceCategory>();
		mAllBusinessObj = new ArrayList<Object>();
		mFilteredBusinessObj = new ArrayList<Object>();
		Boolean isAddressEnteredManually = false;
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			mAllCategoryLst = (ArrayList<DailyServiceCategory>) bundle.getSerializable("categoryLst");
			mAllBusinessObj = (ArrayList<Object>) bundle.getSerializable("businessObj");
			isAddressEnteredManually = bundle.getBoolean("keyClickedEnterManually");
			// The filtered lists are separate copies, so clearing them in filter leaves the full
			// lists as they were.
			mFilteredCategoryLst.addAll(mAllCategoryLst);
			mFilteredBusinessObj.addAll(mAllBusinessObj);
		}
		// When the user chose to enter an address by hand, the location box gets focus and the
		// keyboard is forced open.
		if (isAddressEnteredManually) {
			mAutocompleteTvChangeLocation.requestFocus();
			mInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		}
	  
	}

	/**
	 * Centres the map on the location saved in preferences, adds a plain marker there and wires
	 * the map listeners; it is also called again to reset the map when no categories remain.
	 */
	private void setUpMap() {
		// A new marker map is created on every call, so it must run before mChangeBusinessOnMap
		// uses mHashMap.
		mHashMap = new HashMap<Marker, int[]>();
		if (mMap != null) {
			LatLng current = new LatLng(mPref.mGetCurrentLatitude(), mPref.mGetCurrentLongitude());
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(current, mMapZoomLevel));
			mMap.addMarker(new MarkerOptions().position(current));
			mMap.setMyLocationEnabled(true);
			mMap.setOnInfoWindowClickListener(this);
			mMap.setOnMyLocationButtonClickListener(this);
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// GPS is checked only at setup, so the my-location button stays as it was set until
			// setUpMap runs again.
			Boolean isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(isGpsEnabled){
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
				
			}else{
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
			}
			
		}
	}

	/**
	 * Builds one pin bitmap per filtered category from images stored under
	 * StaticUtils.IMAGES_PATH_ON_DEVICE, scaled to the pin_width_height dimension.
	 */
	private void getDailyServicePinFromSdCard() {
		mCatPinImageLst = new ArrayList<Bitmap>();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		for (int i = 0; i < mFilteredCategoryLst.size(); i++) {
			String dsPinUrl = "";
			String dsPinName = "";
			DailyServiceCategory mCategory = mFilteredCategoryLst.get(i);
			dsPinUrl = mCategory.getCategoryImage();
			// The file name is the category id followed by the last path segment of the image URL,
			// with '/' changed to '_'; for example, id "7" with ".../pins/cab.png" gives
			// "7/cab.png", then "7_cab.png".
			dsPinName = (mCategory.getCategoryId() + dsPinUrl.substring(dsPinUrl.lastIndexOf("/"))).replace('/', '_');

			int pinSize = (int) this.getResources().getDimension(R.dimen.pin_width_height);
			File fileToCheck = new File(StaticUtils.IMAGES_PATH_ON_DEVICE + "/" + dsPinName);
			// A missing or undecodable file still adds a blank bitmap of pin size, so the list
			// stays index-aligned with mFilteredCategoryLst.
			if (fileToCheck.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(fileToCheck), options);
				if (bitmap != null) {
					mCatPinImageLst.add(Bitmap.createScaledBitmap(bitmap, pinSize, pinSize, false));
				} else {

					// Bitmap.createBitmap with ARGB_8888 starts fully transparent, so this pin
					// shows as an empty icon.
					Bitmap.Config conf = Bitmap.Config.ARGB_8888;
					Bitmap bmp = Bitmap.createBitmap(pinSize, pinSize, conf);
					new Canvas(bmp);
					mCatPinImageLst.add(bmp);

				}

			} else {

				// Same blank placeholder as above, used when the image file does not exist.
				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				Bitmap bmp = Bitmap.createBitmap(pinSize, pinSize, conf);
				new Canvas(bmp);
				mCatPinImageLst.add(bmp);

			}
		}

	}

	// Filters categories and their businesses by the search text
	public void filter(String charText) {
		// Lower-cases again because filter is public and may be called with text that
		// afterTextChanged did not prepare.
		charText = charText.toLowerCase(Locale.getDefault());
		mFilteredCategoryLst.clear();
		mFilteredBusinessObj.clear();

		// A category is kept whole when its name contains the text; otherwise it is kept with only
		// the businesses whose names contain it. For example, "clean" keeps all of "Cleaning", and
		// keeps "Plumbing" only if a business such as "Clean Pipes" matches, with just that
		// business.
		if (charText.length() == 0) {
			mFilteredCategoryLst.addAll(mAllCategoryLst);
			mFilteredBusinessObj.addAll(mAllBusinessObj);
		} else {
			for (int i = 0; i < mAllCategoryLst.size(); i++) {
				DailyServiceCategory category = mAllCategoryLst.get(i);
				if (category.getCategoryName().toLowerCase(Locale.getDefault()).contains(charText)) {
					mFilteredCategoryLst.add(mAllCategoryLst.get(i));
					mFilteredBusinessObj.add(mAllBusinessObj.get(i));
				} else {
					// Both filtered lists get an entry only when at least one business matches, so
					// they stay the same length and in the same order.
					ArrayList<DailyServiceBusiness> fullBusinessLst = (ArrayList<DailyServiceBusiness>) mAllBusinessObj.get(i);
					ArrayList<DailyServiceBusiness> filteredBusienssLst = new ArrayList<DailyServiceBusiness>();
					Boolean isCategoryAdded = false;
					for (DailyServiceBusiness business : fullBusinessLst) {
						if (business.getBusinessName().toLowerCase(Locale.getDefault()).contains(charText)) {
							if(!isCategoryAdded){
								mFilteredCategoryLst.add(mAllCategoryLst.get(i));
								isCategoryAdded = true;
							}
							filteredBusienssLst.add(business);
						}
					}
					if (filteredBusienssLst.size() > 0) {
						mFilteredBusinessObj.add(filteredBusienssLst);
					}
				}
			}
		}
		// Pins and adapter must be rebuilt after every filter, because both are indexed by
		// filtered category position.
		getDailyServicePinFromSdCard();
		setBusinessAdapter();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering stops broadcasts from reaching views and lists of a destroyed activity.
		if (mBroadCstRcv != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadCstRcv);
		}
		if (mBrdCstRcvServicesFetched != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBrdCstRcvServicesFetched);
		}

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard that the location box or the manual-entry path may have opened.
		mInputManager.hideSoftInputFromWindow(mAutocompleteTvChangeLocation.getWindowToken(), 0);

	}

	@Override
	public void onClick(View view) {
		if (view == mLinLayBack) {

			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		} else if (view == mIvSearch) {

			// The search icon toggles between the title and the search box; hiding the box keeps
			// its text, so the current filter stays in place.
			if (mEtSearch.getVisibility() == View.GONE) {
				mEtSearch.setVisibility(View.VISIBLE);
				mTvPageTitle.setVisibility(View.GONE);
				mEtSearch.requestFocus();
				mInputManager.showSoftInput(mEtSearch, InputMethodManager.SHOW_IMPLICIT);

			} else {
				mEtSearch.setVisibility(View.GONE);
				mTvPageTitle.setVisibility(View.VISIBLE);
				mInputManager.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
		// Each tab change redraws the map with the selected category's businesses.
		mChangeBusinessOnMap(position);
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	/**
	 * Replaces all markers with those of the category at position, each using that category's pin,
	 * and records each marker's indexes in mHashMap.
	 */
	private void mChangeBusinessOnMap(int position) {
		try{
			if (mMap != null) {
				mMap.clear();
				mHashMap.clear();
				// mMap.clear also removes the location marker added by setUpMap, so only business
				// markers remain while a tab is shown.
				ArrayList<DailyServiceBusiness> mBusinessLst = (ArrayList<DailyServiceBusiness>) mFilteredBusinessObj.get(position);
				for (int i = 0; i < mBusinessLst.size(); i++) {
					DailyServiceBusiness mBusiness = mBusinessLst.get(i);
					LatLng businessLatLng = new LatLng(mBusiness.getLatitude(), mBusiness.getLongitude());
					MarkerOptions markerOpt = new MarkerOptions().position(businessLatLng).title(mBusiness.getBusinessName());
					// The pin list is indexed by the same filtered position as the business lists,
					// so a stale pin list after filtering would give the wrong icon or an index
					// error.
					if (mCatPinImageLst.get(position) != null) {
						markerOpt.icon(BitmapDescriptorFactory.fromBitmap(mCatPinImageLst.get(position)));
					}
					Marker marker = mMap.addMarker(markerOpt);
					// Stores {tab position, business index}; for example, the third business in
					// tab 1 is stored as {1, 2}.
					int mBusinessListAndBusinessPositon[] = { position, i };
					mHashMap.put(marker, mBusinessListAndBusinessPositon);
					// The camera moves only once, to the last business in the list, at the shared
					// zoom level.
					if (i == mBusinessLst.size() - 1) {
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(businessLatLng, mMapZoomLevel));
					}
				}
	
			}
		}catch(Exception e){
			// Any error here, such as a position with no business list, is only printed, and the
			// map keeps whatever markers were added before it.
			e.printStackTrace();
		}

	}

	@Override
	public void onInfoWindowClick(Marker marker) {

		try {

			// Opening the business details needs the network; without it an alert is shown and
			// nothing opens.
			if (mNetworkStatus.isNetworkAvailable()) {
				
				// Markers that were not added by mChangeBusinessOnMap have no entry, so the lookup
				// gives null and the exception below is caught and printed.
				int[] mBusinessListAndBusinessPositon = mHashMap.get(marker);
				int businessListPosition = mBusinessListAndBusinessPositon[0];
				int businessPosition = mBusinessListAndBusinessPositon[1];
				
				ArrayList<DailyServiceBusiness> mBusinessLst = (ArrayList<DailyServiceBusiness>) mFilteredBusinessObj.get(businessListPosition);
				DailyServiceBusiness mBusiness = mBusinessLst.get(businessPosition);
	
				Intent intent = new Intent(this, DailyServicesBusinessCategoryScreen.class);
				Bundle b = new Bundle();
				b.putString("businessId", mBusiness.getBusinessId());
				// The distance is passed to the detail screen as already-formatted text.
				b.putString("businessDistance", distanceToString(mBusiness.getDistance()));
				intent.putExtras(b);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, false, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onMyLocationButtonClick() {
		// The map's own location fix is used; with none, the user is told the current location is
		// not available.
		Location currrentLocation = mMap.getMyLocation();
		if(currrentLocation != null) {
			if (mNetworkStatus.isNetworkAvailable()) {
				mShowProgressDialog();
				mPref.mSaveCurrentLatitude(currrentLocation.getLatitude());
				mPref.mSaveCurrentLongitude(currrentLocation.getLongitude());
				new LatLongToAddress(DailyServiceBusinessScreen.this).execute();
				new FetchServicesNearToUser(DailyServiceBusinessScreen.this).execute();
			} else {
				mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, false, true);
			}
		} else {
			mShowMessageAlertDialog(this, "", StaticUtils.CURRENT_LOCATION_NOT_AVAILABLE, false, true);
		}
		// Returning false keeps the map's default action of moving the camera to the user's
		// location.
		return false;
	}

	/**
	 * Pager adapter with one DailyServicesBusinessFragment per category, keeping the fragments by
	 * position so a scroll listener can reach them.
	 */
	private class DailyServicesAdapter extends FragmentStatePagerAdapter {

		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;
		private ScrollTabHolder mListener;
		private ArrayList<DailyServiceCategory> mACategoryLst;
		private ArrayList<Object> mABusinessObj;

		/**
		 * The adapter keeps the lists it is given rather than copies, so changes made to those
		 * lists are seen on the next notifyDataSetChanged.
		 */
		public DailyServicesAdapter(FragmentManager fm, ArrayList<DailyServiceCategory> categoryLst, ArrayList<Object> businessObj) {
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
			mACategoryLst = categoryLst;
			mABusinessObj = businessObj;
		}

		@Override
		public Fragment getItem(int position) {
			ArrayList<DailyServiceBusiness> mABusinessLst = (ArrayList<DailyServiceBusiness>) mABusinessObj.get(position);
			String categoryId = mACategoryLst.get(position).getCategoryId(); 
			ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) DailyServicesBusinessFragment.newInstance(position, categoryId, mACategoryLst, mABusinessLst);
			// Each fragment is recorded by its position and gets the scroll listener if one was
			// set before it was created.
			mScrollTabHolders.put(position, fragment);
			if (mListener != null) {
				fragment.setScrollTabHolder(mListener);
			}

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

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page, which is how a
			// favourite update reaches the fragments.
			return POSITION_NONE;
		}

		/**
		 * Only fragments created after this call get the listener.
		 */
		public void setTabHolderScrollingContent(ScrollTabHolder listener) {
			mListener = listener;
		}

		public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
			return mScrollTabHolders;
		}


	}
	
	/**
	 * Turns a chosen autocomplete suggestion into a place request; the place details arrive later
	 * in mUpdatePlaceDetailsCallback.
	 */
	private OnItemClickListener mAutocompleteClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			/*
         Retrieve the place ID of the selected item from the Adapter.
         The adapter stores each Place suggestion in a AutocompletePrediction from which we
         read the place ID and title.
          */
			final AutocompletePrediction item = mAdapter.getItem(position);
			// Only the place ID is needed for the lookup; the primary text is only logged.
			final String placeId = item.getPlaceId();
			final CharSequence primaryText = item.getPrimaryText(null);

			Log.e("", "Autocomplete item selected: " + primaryText);

         /*
         Issue a request to the Places Geo Data API to retrieve a Place object with additional
         details about the place.
          */
			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
			// The request runs asynchronously through mGoogleApiClient and does not block this
			// click handler.
			placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

			Log.e("", "Called getPlaceById to get Place details for " + placeId);
		}
	};
	
	/**
	 * Callback for results from a Places Geo Data API query that saves the first place
	 * as the current location and fetches the services near to it.
	 */
	private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
		@Override
		public void onResult(PlaceBuffer places) {
			// A failed query still releases the buffer before returning, and the saved location is
			// left unchanged.
			if (!places.getStatus().isSuccess()) {
				// Request did not complete successfully
				Log.e("", "Place query did not complete. Error: " + places.getStatus().toString());
				places.release();
				return;
			}
			// Get the Place object from the buffer.
			final Place place = places.get(0);
			Log.e("", "lat lng" + place.getLatLng());
			mInputManager.hideSoftInputFromWindow(mAutocompleteTvChangeLocation.getWindowToken(), 0);
			
			mShowProgressDialog();
			
			// The address and coordinates are saved before the fetch starts, since
			// FetchServicesNearToUser is given only this activity.
			mPref.mSaveLatLngToAddress(place.getAddress().toString());
			mPref.mSaveCurrentLatitude(place.getLatLng().latitude);
			mPref.mSaveCurrentLongitude(place.getLatLng().longitude);
			
			System.out.println("loc address "+mPref.mGetLatLngToAddress());
			
            // The progress dialog shown above is dismissed in BrdCstRcvServicesFetched when a
            // SERVICES_FETCHED broadcast arrives.
            new FetchServicesNearToUser(DailyServiceBusinessScreen.this).execute();

			// The buffer is released only after the place's address and coordinates have been read
			// from it.
			places.release();
		}
	};
	
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e("", "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

	}
	
	
	/**
	 * Receives FAVOURITE_UPDATED and rebuilds the pager pages so they show the new favourite
	 * state.
	 */
	public class BroadCstRcv extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared ignoring case, but only FAVOURITE_UPDATED is registered for
			// this receiver.
			if (intent.getAction().equalsIgnoreCase(StaticUtils.FAVOURITE_UPDATED)) {
				Log.e("", "daily service business screen onReceive");
				mDailyServicesAdapter.notifyDataSetChanged();

			}

		}

	}

	/**
	 * Receives SERVICES_FETCHED with new results for the saved location and resets the screen to
	 * show them.
	 */
	public class BrdCstRcvServicesFetched extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("", "daily receive services fetched");
			// The dialog is dismissed before the extras are checked, so it closes on success, on
			// failure and when there are no extras.
			mDismissProgressDialog();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {

				// Only a "result" of "Success", in any case, replaces the data; any other value
				// shows a generic error and keeps the current lists.
				if (bundle.getString("result").equalsIgnoreCase("Success")) {

					mAllCategoryLst.clear();
					mAllBusinessObj.clear();
					mFilteredCategoryLst.clear();
					mFilteredBusinessObj.clear();
					
					// The full lists are replaced with the lists from the broadcast; the filtered
					// lists stay the same objects and are refilled below.
					mAllCategoryLst = (ArrayList<DailyServiceCategory>) bundle.getSerializable("dsCategoryLst");
					mAllBusinessObj = (ArrayList<Object>) bundle.getSerializable("dsBusinessObj");
					
					// The filtered lists start as copies of all the new data, since the search
					// text is cleared below.
					mFilteredCategoryLst.addAll(mAllCategoryLst);
					mFilteredBusinessObj.addAll(mAllBusinessObj);

					mAutocompleteTvChangeLocation.setText(mPref.mGetLatLngToAddress());
					mAutocompleteTvChangeLocation.clearFocus();
					// setText notifies the TextWatcher, so filter("") runs, rebuilding the
					// filtered lists and the category pins for the new categories.
					mEtSearch.setText("");

					// Rebuilds the pager and the map from the refreshed filtered lists, showing
					// the empty state when no categories came back.
					setBusinessAdapter();

				} else {
					mShowMessageAlertDialog(DailyServiceBusinessScreen.this, "", StaticUtils.ERROR_OCCURED, false, true);
				}

			}

		}
	}

}
