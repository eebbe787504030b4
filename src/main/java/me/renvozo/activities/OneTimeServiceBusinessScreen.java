/*
 * Shows one-time service businesses grouped by category: a tabbed ViewPager with one page per
 * category, above a Google map showing a marker for each business in the selected tab. The intent
 * extras supply two parallel lists, where category i pairs with entry i of the business list, an
 * ArrayList<OneTimeServiceBusiness>. Search text rebuilds filtered copies of both lists, and
 * setBusinessAdapter then rebuilds the pager and map. Picking a new location through the
 * my-location button or the place autocomplete saves it to preferences and starts
 * FetchServicesNearToUser; its SERVICES_FETCHED broadcast replaces all the lists. Cart and
 * favourite broadcasts refresh the cart badge and the pages.
 */
package me.renvozo.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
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
import me.renvozo.fragments.services_fragment.OneTimeServicesBusinessFragment;
import me.renvozo.fragments.services_fragment.ScrollTabHolderFragment;
import me.renvozo.interfaces.ScrollTabHolder;
import me.renvozo.models.OneTimeServiceBusiness;
import me.renvozo.models.OneTimeServiceCategory;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.PagerSlidingTabStrip;
import me.renvozo.utils.StaticUtils;

public class OneTimeServiceBusinessScreen extends BaseFragmentActivity implements OnClickListener, OnPageChangeListener, 
																				  OnInfoWindowClickListener, OnConnectionFailedListener,
																				  OnTouchListener, OnMyLocationButtonClickListener
{
	//variables
	private TextView mTvPageTitle,mTvBack,mTvCartCount,mTvNoResult;
	private EditText mEtSearch;
	private LinearLayout mLinLayBack,mLinLayEmpty;
	private RelativeLayout mRelLayCart;
	private ImageView mIvSearch,mIvNoResult;
	/**
	 * Built in onCreate with enableAutoManage, so the client follows the activity's lifecycle and
	 * reports connection failures to onConnectionFailed; the place autocomplete adapter and
	 * getPlaceById both use it.
	 */
	protected GoogleApiClient mGoogleApiClient;
	private Typeface mTitleTf,mRegularTf;
	/**
	 * xDelta and yDelta hold the finger's offset from the cart badge's margins, taken at
	 * ACTION_DOWN; cartPressCounter counts ACTION_MOVE events in one gesture and decides between
	 * tap and drag.
	 */
	private int xDelta, yDelta,cartPressCounter = 0;
	
	private BroadCstRcv mBroadCstRcv;						// broadcast receiver to refresh the adapter on favourite change and the cart count on cart change
	private BrdCstRcvServicesFetched mBrdCstRcvServicesFetched;  // broadcast receiver  to update when services are fetched
	
	private ViewPager mVPager;
	private OneTimeServicesAdapter mOneTimeServicesAdapter;
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	
	/**
	 * The "all" lists keep the data as received, and the "filtered" lists are what the pager and
	 * map show; in each pair, index i of the category list matches index i of the business list.
	 */
	private ArrayList<OneTimeServiceCategory> mAllCategoryLst,mFilteredCategoryLst;
	private ArrayList<Object> mAllBusinessObj,mFilteredBusinessObj;
	
	private GoogleMap mMap;
	/**
	 * Zoom used for every camera move on this screen: the initial centring in setUpMap and the
	 * jump to a category's businesses.
	 */
	private float mMapZoomLevel = 13;
	/**
	 * Maps each business marker to {category index, business index} in the filtered lists, so an
	 * info-window click can find its business; it is rebuilt whenever markers are redrawn.
	 */
	private HashMap<Marker, int[]> mHashMap;
	/**
	 * Stays null when no pin image could be loaded, and markers then use the default icon.
	 */
	private Bitmap mOneTimeServicePinBitmap=null;
	
	private AutoCompleteTextView mAutocompleteTvChangeLocation;
	private PlaceAutocompleteAdapter mAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The client must exist before intializeViews, which passes it to the
		// PlaceAutocompleteAdapter.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				        .enableAutoManage(this, 0  /* clientId */, this)
				        .addApi(Places.GEO_DATA_API)
				        .build();
		
	    setContentView(R.layout.activity_one_time_service_business_screen);
	    
	    // Both receivers are registered here and unregistered in onDestroy, so they only run while
	    // the activity exists.
	    mBroadCstRcv = new BroadCstRcv();
		IntentFilter filter = new IntentFilter(StaticUtils.CART_UPDATED);
		filter.addAction(StaticUtils.FAVOURITE_UPDATED);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadCstRcv, filter);
			    
		mBrdCstRcvServicesFetched = new BrdCstRcvServicesFetched();
	    IntentFilter intentFilter = new IntentFilter(StaticUtils.SERVICES_FETCHED);
	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    LocalBroadcastManager.getInstance(this).registerReceiver(mBrdCstRcvServicesFetched, intentFilter);
	    
	    // Views must be bound first, because getIntentBundleDatas may focus the location field and
	    // setUpMap uses mMap.
	    intializeViews();
	    
	    getIntentBundleDatas();
	    
	    getCartCountFromDb();
	    
	    // setUpMap creates mHashMap, which setBusinessAdapter clears or fills, so this call must
	    // come before setBusinessAdapter.
	    setUpMap();
	    
	    // The pin bitmap has to be loaded before setBusinessAdapter draws the first tab's markers,
	    // or they get the default icon.
	    getOneTimeServicePinFromSdCard();
	    
	    setBusinessAdapter();
	}
	
	//get all views
	private void intializeViews()
	{
		mVPager = (ViewPager) findViewById(R.id.xVPager);
		mTvPageTitle=(TextView)findViewById(R.id.xTvPageTitle);
		mTvBack=(TextView)findViewById(R.id.xTvBack);
		mTvCartCount=(TextView)findViewById(R.id.xTvCartCount);
		mTvNoResult=(TextView)findViewById(R.id.xTvNoResult);
		mEtSearch=(EditText) findViewById(R.id.xEtSearch);
		mIvSearch=(ImageView)findViewById(R.id.xIvSearch);
		mIvNoResult=(ImageView)findViewById(R.id.xIvNoResult);
		mLinLayBack=(LinearLayout)findViewById(R.id.xLinLayBack);
		mLinLayEmpty=(LinearLayout)findViewById(R.id.xLinLayEmpty);
		mRelLayCart=(RelativeLayout)findViewById(R.id.xRelLayCart);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.xTabs);
		// May give null when the map is unavailable; setUpMap and mChangeBusinessOnMap check for
		// that.
		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		
		mTitleTf=StaticUtils.GET_LST_VW_TF(this);
		mRegularTf =StaticUtils.GET_LST_VW_TF(this);
		
		mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
		mTvBack.setTypeface(mTitleTf);
		mTvCartCount.setTypeface(mRegularTf);
		mEtSearch.setTypeface(mRegularTf);
		mTvNoResult.setTypeface(mRegularTf);
		
		mLinLayBack.setOnClickListener(this);
		mIvSearch.setOnClickListener(this);
		mRelLayCart.setOnClickListener(this);
		mRelLayCart.setOnTouchListener(this);
		mPagerSlidingTabStrip.setOnPageChangeListener(this);
		
		mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.tab_indigator_color));
		mPagerSlidingTabStrip.setIndicatorHeight((int) getResources().getDimension(R.dimen.indicator_height));
		mPagerSlidingTabStrip.setDividerColor(getResources().getColor(R.color.red));
		mPagerSlidingTabStrip.setUnderlineColor(getResources().getColor(android.R.color.transparent));
		mPagerSlidingTabStrip.setTextSize((int) getResources().getDimension(R.dimen.tab_text_size));
		mPagerSlidingTabStrip.setTabPaddingLeftRight((int) getResources().getDimension(R.dimen.padding_small));
		mPagerSlidingTabStrip.setAllCaps(true);
		mPagerSlidingTabStrip.setTypeface(StaticUtils.SetTabsFont(this),Typeface.BOLD);
		
		/**
		 * add listener to search edit text for auto complete search
		 */
		mEtSearch.addTextChangedListener(new TextWatcher() 
		{
            @Override
            public void afterTextChanged(Editable s) 
            {
            	// Each edit to the search box refilters at once; trimming means a query of only
            	// spaces counts as empty and restores the full lists.
            	String text = mEtSearch.getText().toString().trim().toLowerCase(Locale.getDefault());
				filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) { }
        });
		
		/**
		 *  change location 
		 */	
		mAutocompleteTvChangeLocation = (AutoCompleteTextView)findViewById(R.id.xAutocompleteTvChangeLocation);
		mAutocompleteTvChangeLocation.setOnItemClickListener(mAutocompleteClickListener);
		mAutocompleteTvChangeLocation.setTypeface(mRegularTf);
		// Keeps the keyboard from opening for the location field when the screen first shows.
		mInputManager.hideSoftInputFromWindow(mAutocompleteTvChangeLocation.getWindowToken(), 0);
		// Pre-fills the location field with the address last saved in preferences.
		mAutocompleteTvChangeLocation.setText(mPref.mGetLatLngToAddress());
		mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient,BOUNDS_INDIA,null);
		mAutocompleteTvChangeLocation.setAdapter(mAdapter);
	}

	// set business adapter
	private void setBusinessAdapter()
	{
		// A new adapter is built on each call, so every filter or fetch starts the pager again at
		// the first tab.
		mOneTimeServicesAdapter = new OneTimeServicesAdapter(getSupportFragmentManager(),mFilteredCategoryLst,mFilteredBusinessObj);
		mVPager.setAdapter(mOneTimeServicesAdapter);
		mPagerSlidingTabStrip.setViewPager(mVPager);
		// When categories exist, the map is drawn for tab 0, matching the page the new adapter
		// shows first.
		if(mFilteredCategoryLst.size()>0)
		{
			mLinLayEmpty.setVisibility(View.GONE);
			mVPager.setVisibility(View.VISIBLE);
			mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
			mChangeBusinessOnMap(0);
		}else{
			mLinLayEmpty.setVisibility(View.VISIBLE);
			mVPager.setVisibility(View.GONE);
			mPagerSlidingTabStrip.setVisibility(View.INVISIBLE);
			
			// With nothing to show, all markers are cleared and setUpMap puts back only the user's
			// location marker and camera.
			mMap.clear();
			mHashMap.clear();
			setUpMap();
			
			// The empty-state message depends on whether a search is active: "no search result"
			// when there is query text, "service unavailable" otherwise.
			if(mEtSearch.getText().toString().trim().length()>0)
			{
				mIvNoResult.setImageResource(R.drawable.no_results);
				mTvNoResult.setText(StaticUtils.SEARCH_NO_RESULT_BUSINESS);
			}else{
				mIvNoResult.setImageResource(R.drawable.no_ots_exclamation);
				mTvNoResult.setText(StaticUtils.ONE_SERVICE_UNAVAILABLE);
			}
		}	
		
		// Tabs take a quarter of the screen width on tablets and a third elsewhere; on a 1080 px
		// phone each tab is 360 px wide.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if(isTablet)
		{
			mPagerSlidingTabStrip.setTabWidth(mScreenWidth/4);
		}else
		{
			mPagerSlidingTabStrip.setTabWidth(mScreenWidth/3);
		}
	}
	
	// get intent bundles datas
	private void getIntentBundleDatas() 
	{
		// The lists start empty so that, without extras, the screen falls through to the empty
		// state rather than failing on null lists.
		mAllCategoryLst=new ArrayList<OneTimeServiceCategory>();
		mFilteredCategoryLst = new ArrayList<OneTimeServiceCategory>();
		
		mAllBusinessObj = new ArrayList<Object>();
		mFilteredBusinessObj = new ArrayList<Object>();
		
		Boolean isAddressEnteredManually = false;
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null)
		{
			mAllCategoryLst=(ArrayList<OneTimeServiceCategory>) bundle.getSerializable("categoryLst");
			mAllBusinessObj =(ArrayList<Object>) bundle.getSerializable("businessObj");	
			isAddressEnteredManually = bundle.getBoolean("keyClickedEnterManually");
			
			// The filtered lists get their own copies of the elements, so filtering can clear and
			// refill them without touching the full lists.
			mFilteredCategoryLst.addAll(mAllCategoryLst);
			mFilteredBusinessObj.addAll(mAllBusinessObj);
		}
		
		// When the previous screen chose manual entry, the location field takes focus and the
		// keyboard is forced open so the user can type an address.
		if(isAddressEnteredManually)
		{
			mAutocompleteTvChangeLocation.requestFocus();
			mInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
	
	/**
	 * get one-time-service pin from sd card
	 */
	private void getOneTimeServicePinFromSdCard()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Log.e("","lts pin name: "+mPref.mGetOneTimeServicePinName());
		// The pin file name comes from preferences and is looked up under the app's image folder
		// on the device.
		File fileToCheck = new File(StaticUtils.IMAGES_PATH_ON_DEVICE+"/"+mPref.mGetOneTimeServicePinName());
		if(fileToCheck.exists())
		{
		     Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(fileToCheck), options);
		     // If the file is missing or cannot be decoded, the field keeps its earlier value,
		     // which is null on first load.
		     if(bitmap!=null)
		     {
		    	 // Scaled to a square pin_width_height by pin_width_height size so the marker has
		    	 // a fixed on-map size whatever the source image size.
		    	 mOneTimeServicePinBitmap = Bitmap.createScaledBitmap(bitmap,(int)getResources().getDimension(R.dimen.pin_width_height), 
				    		  				(int)getResources().getDimension(R.dimen.pin_width_height), false);   
		     }
		}
	}
	
	/**
	 *  get all cart items from data base
	 *  and set cart count on cart
	 */
	private void getCartCountFromDb()
	{
		TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
		// The badge shows the total quantity, not the number of rows: rows with quantities 2 and 3
		// give 5.
		Cursor mCur = mDb.getAllDataFromTable(mDb.mCartTable);
		int mCartCount = 0;
		if(mCur.getCount()>0)
		{
			mCur.moveToFirst();
			do{
				mCartCount = mCartCount+mCur.getInt(mCur.getColumnIndex("_order_quantity"));
			}while(mCur.moveToNext());
		}
		
		mCur.close();
		mDb.close();
		
		mTvCartCount.setText(String.valueOf(mCartCount));
		// The badge is hidden when the cart is empty, so it only appears once something has been
		// added.
		if(mCartCount>0)
		{
			mRelLayCart.setVisibility(View.VISIBLE);
		}else
		{
			mRelLayCart.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Lets the cart badge be dragged, and still treats a short touch as a click; returning true
	 * consumes every event, so the click only fires through performClick.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	 {
	        final int X = (int) event.getRawX();
	        final int Y = (int) event.getRawY();
	        switch (event.getAction() & MotionEvent.ACTION_MASK) 
	        {
	            case MotionEvent.ACTION_DOWN:
	            	Log.e("","ACTION_DOWN");
	                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
	                // Stores where the finger sits relative to the badge's margins: a touch at raw
	                // X 500 over a left margin of 420 gives xDelta 80.
	                xDelta = X - lParams.leftMargin;
	                yDelta = Y - lParams.topMargin;
	                break;
	            case MotionEvent.ACTION_UP:
	            	Log.e("","ACTION_UP");
	            	Log.e("","cartPressCounter "+cartPressCounter);
	            	// Fewer than 7 move events in the gesture count as a tap, and the counter is
	            	// reset for the next gesture.
	            	if(cartPressCounter<7)
	        		{
	            		view.performClick();
	        			Log.e("","performClick");
	        		}
	            	cartPressCounter=0;
	                break;
	            case MotionEvent.ACTION_POINTER_DOWN:
	            	break;
	            case MotionEvent.ACTION_POINTER_UP:
	            	break;
	            case MotionEvent.ACTION_MOVE:
	            		cartPressCounter++;
	            		// Past 7 move events the badge follows the finger: with xDelta 80 and the
	            		// finger at raw X 560, the left margin becomes 480.
	            		if(cartPressCounter>7)
	            		{
	            			Log.e(" ","ACTION_MOVE");
				            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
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
	 * search all business according to query
	 * @param charText
	 */
	 public void filter(String charText) 
	 {
		 String s=charText.toLowerCase(Locale.getDefault());

		 // Cleared in place because the current adapter holds these same list objects.
		 mFilteredCategoryLst.clear();
		 mFilteredBusinessObj.clear();
	     // An empty query copies the full lists back, undoing any earlier filter.
	     if (s.length() == 0) {
	    	 mFilteredCategoryLst.addAll(mAllCategoryLst);
	    	 mFilteredBusinessObj.addAll(mAllBusinessObj);
	     } 
		    else {
	        for (int i = 0; i <mAllCategoryLst.size(); i++) 
	        {
	        	OneTimeServiceCategory category = mAllCategoryLst.get(i);
	            if (category.getCategoryName().toLowerCase(Locale.getDefault()).contains(s)) 
	            {
	            	mFilteredCategoryLst.add(mAllCategoryLst.get(i));
	            	// Adding the category and its business list together keeps index i of both
	            	// filtered lists pointing at the same category.
	            	mFilteredBusinessObj.add(mAllBusinessObj.get(i));
	            }
	            else
	            {  
	            	ArrayList<OneTimeServiceBusiness> fullBusinessLst=  (ArrayList<OneTimeServiceBusiness>) mAllBusinessObj.get(i);
	        		ArrayList<OneTimeServiceBusiness> filteredBusienssLst = new ArrayList<OneTimeServiceBusiness>();
	        			
	        		Boolean isCategoryAdded = false;	
	        		for(OneTimeServiceBusiness business :fullBusinessLst)
	        		{
	        			if(business.getBusinessName().toLowerCase(Locale.getDefault()).contains(s)){
	        				
	        				// The flag adds the category only once even when several of its
	        				// businesses match.
	        				if(!isCategoryAdded){
	        					mFilteredCategoryLst.add(mAllCategoryLst.get(i));
	        					isCategoryAdded = true;
	        				}
	        				filteredBusienssLst.add(business);
	        			}	        		
	        		}				
	        	// The business list is added exactly when the flag has added its category, so the
	        	// two filtered lists stay the same length.
	        	if(filteredBusienssLst.size()>0)
	        		mFilteredBusinessObj.add(filteredBusienssLst);
	            }
	        }
	    }
	    setBusinessAdapter();
	  }
	
	@Override
	protected void onDestroy()
	{
		if(mBroadCstRcv!=null)
		{
			// Matches the two registrations in onCreate; without them the receivers would still be
			// called after the activity is destroyed.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadCstRcv);
		}
		if(mBrdCstRcvServicesFetched!=null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBrdCstRcvServicesFetched);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Slides this screen out to the right, the reverse of the forward transition.
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Keeps the keyboard from staying on screen after leaving while the location field has
		// focus.
		mInputManager.hideSoftInputFromWindow(mAutocompleteTvChangeLocation.getWindowToken(), 0);
	}
	
	//set up the map
	private void setUpMap()
	{
		// A fresh marker map is made on each call, so this also resets the lookup used by
		// onInfoWindowClick.
		mHashMap = new HashMap<>();	
		
		if(mMap!=null)
		{
			// Centres on the saved current or chosen coordinates and marks them with a default
			// marker.
			LatLng current = new LatLng(mPref.mGetCurrentLatitude(), mPref.mGetCurrentLongitude());
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(current,mMapZoomLevel));
			mMap.addMarker(new MarkerOptions().position(current));
			
			mMap.setMyLocationEnabled(true);
			mMap.setOnInfoWindowClickListener(this);
			mMap.setOnMyLocationButtonClickListener(this);
			
			LocationManager service = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			Boolean isGpsEnabled = service.isProviderEnabled( LocationManager.GPS_PROVIDER );
			// The my-location button is shown only when the GPS provider is on at the time this
			// runs.
			if(isGpsEnabled)
			{
				mMap.getUiSettings().setMyLocationButtonEnabled(true);	
			}else
			{
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
			}	
		}
	}
	
	// onClick 
	@Override
	public void onClick(View view) 
	{
		if(view==mLinLayBack)
		{
			finish();
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		}
		else if(view==mIvSearch)
		{
			// The search icon toggles between the search field and the page title; hiding the
			// field keeps its text, so any filter stays applied.
			if(mEtSearch.getVisibility()==View.GONE)
			{
				mEtSearch.setVisibility(View.VISIBLE);
				mTvPageTitle.setVisibility(View.GONE);
				mEtSearch.requestFocus();
				mInputManager.showSoftInput(mEtSearch, InputMethodManager.SHOW_IMPLICIT);	
			}else
			{
				mEtSearch.setVisibility(View.GONE);
				mTvPageTitle.setVisibility(View.VISIBLE);
				mInputManager.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
			}	
		}
		else if(view==mRelLayCart)
		{
			startActivity(new Intent(this,CheckOutScreen.class));
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}
	
	@Override
	public void onPageSelected(int position)
	{
		mChangeBusinessOnMap(position);
		Log.e("","onPageSelected "+position);
	}
	
	//change business according to page change
	private void mChangeBusinessOnMap(int position)
	{
		try {
			if(mMap!=null)
			 {
				mMap.clear();
				mHashMap.clear();
				
				ArrayList<OneTimeServiceBusiness> mBusinessLst=  (ArrayList<OneTimeServiceBusiness>) mFilteredBusinessObj.get(position);
				System.out.println("mBusinessLst : "+mBusinessLst.size());
				for(int i=0;i<mBusinessLst.size();i++)
				{
					OneTimeServiceBusiness mBusiness = mBusinessLst.get(i);
					
					LatLng businessLatLng = new LatLng(mBusiness.getLatitude(),mBusiness.getLongitude());
					
					MarkerOptions markerOpt = new MarkerOptions().position(businessLatLng).title(mBusiness.getBusinessName());
					
					if(mOneTimeServicePinBitmap!=null){
						markerOpt.icon(BitmapDescriptorFactory.fromBitmap(mOneTimeServicePinBitmap));
					}
					
					Marker marker = mMap.addMarker(markerOpt);
					// Saves the tab and business index for this marker so onInfoWindowClick can
					// find the business again.
					int[] mBusinessListAndBusinessPositon ={position, i};
					mHashMap.put(marker, mBusinessListAndBusinessPositon);
					
					// The camera jumps to the last business in the list, at the screen's zoom
					// level.
					if(i==(mBusinessLst.size()-1))
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(businessLatLng,mMapZoomLevel));
				}
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onInfoWindowClick(Marker marker)
	{
		try {
			if(mNetworkStatus.isNetworkAvailable())
			{
				int[] mBusinessListAndBusinessPositon = mHashMap.get(marker);
				int businessListPosition = mBusinessListAndBusinessPositon[0];
				int businessPosition = mBusinessListAndBusinessPositon[1];
				
				ArrayList<OneTimeServiceBusiness> mBusinessLst=  (ArrayList<OneTimeServiceBusiness>) mFilteredBusinessObj.get(businessListPosition);
				OneTimeServiceBusiness business = mBusinessLst.get(businessPosition);
				OneTimeServicesBusinessFragment page = (OneTimeServicesBusinessFragment) mOneTimeServicesAdapter.instantiateItem(mVPager, businessListPosition);
				page.new FetchCategories(business.getBusinessName(), business.getBusinessId(), distanceToString(business.getDistance())).execute();
				
			}else{
				mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE,false,true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * on my location click
	 */
	@Override
	public boolean onMyLocationButtonClick() 
	{
		Location currrentLocation = mMap.getMyLocation();
		if(currrentLocation!=null)
		{
			if(mNetworkStatus.isNetworkAvailable())
			{
				mShowProgressDialog();
				mPref.mSaveCurrentLatitude(currrentLocation.getLatitude());
				mPref.mSaveCurrentLongitude(currrentLocation.getLongitude());
				new LatLongToAddress(this).execute();
				new FetchServicesNearToUser(this).execute();
			}else{
				mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE,false,true);
			}	
		}else{
			// A null fix from the map means no location yet, so the user gets a message and
			// nothing is saved or fetched.
			mShowMessageAlertDialog(this, "", StaticUtils.CURRENT_LOCATION_NOT_AVAILABLE,false,true);
		}
		return false;	
	}
	
	
	//one time services adapter
	private class OneTimeServicesAdapter extends FragmentStatePagerAdapter 
	{
		private ArrayList<OneTimeServiceCategory> mACategoryLst;
		private ArrayList<Object> mABusinessObj;
		/**
		 * Records each created page by position as a ScrollTabHolder, overwritten when a page is
		 * created again.
		 */
		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;
		private ScrollTabHolder mListener;

		public OneTimeServicesAdapter(FragmentManager fm,ArrayList<OneTimeServiceCategory> categoryLst,
											ArrayList<Object> businessObj) 
		{
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
			
			mACategoryLst = categoryLst;
			mABusinessObj = businessObj;
		}

		@Override
		public Fragment getItem(int position) 
		{
			ArrayList<OneTimeServiceBusiness> mABusinessLst =  (ArrayList<OneTimeServiceBusiness>) mABusinessObj.get(position);
			
			String categoryId = mACategoryLst.get(position).getCategoryId();
			
			ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) OneTimeServicesBusinessFragment.newInstance(position,mABusinessLst,categoryId);
			mScrollTabHolders.put(position, fragment);
			// A page created after a listener has been set gets it; pages created earlier do not
			// get it from this method.
			if (mListener != null) {
				fragment.setScrollTabHolder(mListener);
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			// Tab titles are the category names, in the same order as the pages.
			return mACategoryLst.get(position).getCategoryName();
		}

		@Override
		public int getCount() 
		{
			return mACategoryLst.size();
		}

		// always recreate pages so notifyDataSetChanged refreshes them
		@Override
		public int getItemPosition(Object object) 
		{
			return POSITION_NONE;
		}

		public void setTabHolderScrollingContent(ScrollTabHolder listener) 
		{
			mListener = listener;
		}

		public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() 
		{
			return mScrollTabHolders;
		}
	}
	
	//broadcast receiver   // it updates the pager adapter and the cart count of this screen
	/**
	 * Intent filter: filters those intents whose action is FAVOURITE_UPDATED
	 * Intent filter: Filters those intents whose action is CART_UPDATED
	 */		
	public class BroadCstRcv extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equalsIgnoreCase(StaticUtils.FAVOURITE_UPDATED))
			{
				Log.e("","OneTimeServiceBusinessScreen onReceive "+intent.getAction());
				// Because getItemPosition returns POSITION_NONE, this rebuilds every page so
				// favourite flags are redrawn.
				mOneTimeServicesAdapter.notifyDataSetChanged();
				
			}else if(intent.getAction().equalsIgnoreCase(StaticUtils.CART_UPDATED))
			{
				String action =intent.getStringExtra("action");
				Log.e("","OneTimeServiceBusinessScreen onReceive action "+action);
				// Only the "UpdateCartCount" and "CheckoutUpdated" actions trigger a recount from
				// the database; other cart actions are ignored here.
				if(action.equalsIgnoreCase("UpdateCartCount") || action.equalsIgnoreCase("CheckoutUpdated")){
					getCartCountFromDb();
				}
			}
		}
	}
	
	
	//Broadcast Recevier after Services fetched near To User
	public class BrdCstRcvServicesFetched extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.e("","one time receive services fetched");
			// The progress dialog is dismissed before the result is checked, so it closes on
			// failure too.
			mDismissProgressDialog();
			Bundle bundle = intent.getExtras();
			if(bundle!=null)
			{
				String result = bundle.getString("result");
				if(result.equalsIgnoreCase("Success")){
					
					mAllCategoryLst.clear();
					mAllBusinessObj.clear();
					mFilteredCategoryLst.clear();
					mFilteredBusinessObj.clear();

					// The full lists are replaced by the new extras under the keys
					// "otsCategoryLst" and "otsBusinessObj"; the filtered lists are then refilled
					// from them.
					mAllCategoryLst =(ArrayList<OneTimeServiceCategory>) bundle.getSerializable("otsCategoryLst");
					mAllBusinessObj =(ArrayList<Object>) bundle.getSerializable("otsBusinessObj");	
					
					mFilteredCategoryLst.addAll(mAllCategoryLst);
					mFilteredBusinessObj.addAll(mAllBusinessObj);
					
					// The location field is reset to the newly saved address and unfocused so the
					// autocomplete list closes.
					mAutocompleteTvChangeLocation.setText(mPref.mGetLatLngToAddress());// google place API auto complete
					mAutocompleteTvChangeLocation.clearFocus();
					// Clearing the search text runs the text watcher, which refilters with an
					// empty query before the adapter is rebuilt below.
					mEtSearch.setText("");
					
					// The pin is loaded again, since the pin name in preferences may have changed
					// with the new location's data.
					getOneTimeServicePinFromSdCard();
					setBusinessAdapter();
					
				}else{
					mShowMessageAlertDialog(OneTimeServiceBusinessScreen.this,"",StaticUtils.ERROR_OCCURED,false,true);
				}
			}
		}	
	}
	
//--------------------------------------On change location-----------------------------------------------------------------//
	
	/**
	 * User Select address from Suggested List 
	 */
	 private OnItemClickListener mAutocompleteClickListener=new OnItemClickListener() 
	 {
		@Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
			final AutocompletePrediction item = mAdapter.getItem(position);
	        final String placeId = item.getPlaceId();
	        final CharSequence primaryText = item.getPrimaryText(null);
	        
	        Log.e("", "Autocomplete item selected: " + primaryText);
	        
	        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
	        placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
	        
	        Log.e("", "Called getPlaceById to get Place details for " + placeId);
	    }
	};
	
	/**
	 * Callback for getting place details for auto complete list '
	 */
	 private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() 
	 {
	    @Override
	    public void onResult(PlaceBuffer places) 
	    {
	        // On a failed lookup the buffer is still released before returning, and nothing is
	        // saved.
	        if (!places.getStatus().isSuccess()) 
	        {
	            // Request did not complete successfully
	            Log.e("", "Place query did not complete. Error: " + places.getStatus().toString());
	            places.release();
	            return;
	        }
	        // Get the Place object from the buffer.
	        final Place place = places.get(0);
	        Log.e("", "lat lng"+place.getLatLng());
	        
	        mInputManager.hideSoftInputFromWindow(mAutocompleteTvChangeLocation.getWindowToken(), 0);
			mShowProgressDialog();
			// Saves the chosen address and coordinates first, so the fetch and later screens see
			// the new location.
			mPref.mSaveLatLngToAddress(place.getAddress().toString());
			mPref.mSaveCurrentLatitude(place.getLatLng().latitude);
			mPref.mSaveCurrentLongitude(place.getLatLng().longitude);
			new FetchServicesNearToUser(OneTimeServiceBusinessScreen.this).execute();
	        
	        // The buffer is released once its data has been copied into preferences; the Place
	        // object must not be used after this.
	        places.release();
	    }
	};
	
	/**
	 * called if connection failed between GMS and API
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		  Log.e("","onConnectionFailed: ConnectionResult.getErrorCode() = "  + connectionResult.getErrorCode());
	}
}
