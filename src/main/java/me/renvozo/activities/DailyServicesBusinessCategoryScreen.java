/*
 * Shows one business's detail screen: a collapsing header over two swipeable tabs, one listing the
 * business's subscribable services and one showing its information. onCreate reads the business
 * id, distance and category id from the launching intent and checks the locally stored favourites
 * to set the heart icon. It then starts FetchDailyBusinessServices, which calls the server off the
 * main thread and fills mBusinessInformation, mSubscriptionItemLst and mServices. When that
 * finishes, the pager adapter is attached and the tab fragments report list scrolls back through
 * onScroll, which slides the header, scales its inner layout and fades in the title. Favourite
 * toggling and rating each run their own server call, and a login broadcast restarts the screen so
 * the new user state is loaded.
 */
package me.renvozo.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.renvozo.R;
import me.renvozo.backgroundtasks.RatingServicesOrders;
import me.renvozo.baseclasses.BaseFragmentActivity;
import me.renvozo.fragments.services_fragment.DailyServicesBusinessInformationFragment;
import me.renvozo.fragments.services_fragment.DailyServicesBusinessSubscriptionsFragment;
import me.renvozo.fragments.services_fragment.ScrollTabHolderFragment;
import me.renvozo.helperclasses.AlphaForegroundColorSpan;
import me.renvozo.interfaces.RatingPostListener;
import me.renvozo.interfaces.ScrollTabHolder;
import me.renvozo.models.BusinessInformation;
import me.renvozo.models.DailyServiceBusinessSubscriptionItem;
import me.renvozo.models.FavouriteBusiness;
import me.renvozo.models.FavouriteBusinessService;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.PagerSlidingTabStrip;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyServicesBusinessCategoryScreen extends BaseFragmentActivity
		implements ScrollTabHolder, View.OnClickListener, ViewPager.OnPageChangeListener, RatingPostListener
{

	/**
	 * One interpolator shared by all instances; it eases the header's collapse ratio before it
	 * drives the scale animation.
	 */
	private static AccelerateDecelerateInterpolator sSmoothInterpolator = new AccelerateDecelerateInterpolator();
	/**
	 * Image options for the header picture: cached in memory and on disk, EXIF orientation
	 * applied, and a rounded displayer with corner radius 0.
	 */
	private DisplayImageOptions options;
	private LinearLayout mLinLayBack, mLinLayHeader, mLinLayYouRated;
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private TextView mTvBack, mTvBuninessTitle, mTvHeaderTitle, mTvSubscribed, mTvLocation, mTvDistance, mTvRateBusiness;
	private View mHeader;
	private FrameLayout mParentFrameLay;
	private ImageView mIvFavourite, mIvHeader;
	private RatingBar mUserRatingBar;
	private ViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;
	private Typeface mTitleTf, mRegularTf;
	/**
	 * Both are set by the header's first layout pass. The minimum translation is negative, so the
	 * header can slide up only until the tab strip stays visible.
	 */
	private int mHeaderHeight, mMinHeaderTranslation;
	/**
	 * Holds the business name. setTitleAlpha re-applies a fading span to it on every scroll, so it
	 * must exist before any tab fragment can scroll.
	 */
	private SpannableString mSpannableString;
	private AlphaForegroundColorSpan mAlphaForegroundColorSpan;
	/**
	 * Image URLs from the server response, kept so they can be written to the local favourite
	 * services table when the business is favourited.
	 */
	private ArrayList<FavouriteBusinessService> mBusinessServiceImageUrlLst;
	/**
	 * Business ids read from the local favourites table. onCreate checks it to decide the
	 * favourite icon's first state.
	 */
	private ArrayList<String> mFavouriteLst;

	private BusinessInformation mBusinessInformation;
	private ArrayList<DailyServiceBusinessSubscriptionItem> mSubscriptionItemLst;

	/**
	 * Reused on every scroll so the animation does not allocate a rectangle per frame.
	 */
	private RectF mRect1 = new RectF();
	private RectF mRect2 = new RectF();

	/**
	 * isBusinessFavourited selects the request flag in UpdateFavourite and is flipped only after a
	 * successful response. isBusinessSubscribed becomes true if any service comes back with a
	 * non-"0" subscription flag.
	 */
	private Boolean isBusinessFavourited = false, isBusinessSubscribed = false;
	/**
	 * mUserId stays "" when no user row exists, and the fetch uses that to build logged-out items.
	 * mServices must start as "" because service names are appended to it.
	 */
	private String mUserId = "", mBusinessId = "", mBusinessDistance = "", mServices = "", mUserRating, mCategoryId;
	private BroadCstRcv mBroadCstRcv;
	private int mTabHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The order matters here: views must be bound before favourite state is applied, and the
		// intent extras must be read before mBusinessId is checked against the stored favourites.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_services_business_category_screen);
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();

		// Listens for a completed login so the screen can reload with the user's data; the
		// receiver is unregistered in onDestroy.
		mBroadCstRcv = new BroadCstRcv();
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadCstRcv,
				new IntentFilter(StaticUtils.LOGIN_COMPLETED));
		initializeViews();
		getIntentBundleDatas();
		getFavouritesFromDb();
		// The favourite icon is shown only to logged-in users, and its image reflects whether this
		// business id is in the stored list.
		if (mPref.mGetLoginStatus())
		{
			getUserIdFromDb();
			mIvFavourite.setVisibility(View.VISIBLE);
			if (mFavouriteLst.contains(mBusinessId))
			{
				isBusinessFavourited = true;
				mIvFavourite.setImageResource(R.drawable.business_favorite_enabled);				
			}
			else
			{
				isBusinessFavourited = false;			
				mIvFavourite.setImageResource(R.drawable.business_favorite_disabled);
			}
		} else
		{
			mIvFavourite.setVisibility(View.GONE);
		}

		// Without a network the fetch is never started, so the content frame stays invisible
		// behind the alert.
		if (mNetworkStatus.isNetworkAvailable())
		{

			new FetchDailyBusinessServices().execute();
		} else
		{
			mShowMessageAlertDialog(DailyServicesBusinessCategoryScreen.this, StaticUtils.NO_INTERNET_TITLE,
					StaticUtils.NO_INTERNET_MESSAGE, true, false);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Plays the reverse slide animation after the default back handling finishes the activity.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Takes the _id of the first row in the user table. If the table is empty, mUserId keeps its
	 * previous value.
	 */
	private void getUserIdFromDb()
	{
		TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
		Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
		if (mCur.getCount() > 0)
		{
			mCur.moveToFirst();
			mUserId = mCur.getString(mCur.getColumnIndex("_id"));
		}
		mCur.close();
		mDb.close();
	}

	/**
	 * Binds every view, sets fonts and tab strip styling, and arranges for the header to be
	 * measured once it has been laid out.
	 */
	private void initializeViews()
	{
		mTvBack = (TextView) findViewById(R.id.xTvBack);
		mTvBuninessTitle = (TextView) findViewById(R.id.xTvBuninessTitle);
		mTvHeaderTitle = (TextView) findViewById(R.id.xTvHeaderTitle);
		mTvSubscribed = (TextView) findViewById(R.id.xTvSubscribed);
		mTvLocation = (TextView) findViewById(R.id.xTvLocation);
		mTvDistance = (TextView) findViewById(R.id.xTvDistance);
		mTvRateBusiness = (TextView) findViewById(R.id.xTvRateBusiness);
		mIvFavourite = (ImageView) findViewById(R.id.xIvFavourite);
		mIvHeader = (ImageView) findViewById(R.id.xIvHeader);
		mUserRatingBar = (RatingBar) findViewById(R.id.xUserRating);
		mParentFrameLay = (FrameLayout) findViewById(R.id.xParentFrameLay);
		mHeader = findViewById(R.id.xHeader);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.xTabs);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mLinLayBack = (LinearLayout) findViewById(R.id.xLinLayBack);
		mLinLayYouRated = (LinearLayout) findViewById(R.id.xLinLayYouRated);
		mLinLayHeader = (LinearLayout) findViewById(R.id.xLinLayHeader);

		mTitleTf = StaticUtils.GET_LST_VW_TF(this);
		mRegularTf = StaticUtils.GET_LST_VW_TF(this);

		mTvBuninessTitle.setTypeface(StaticUtils.setAppBoldFont(this));
		mTvBack.setTypeface(mTitleTf);
		mTvLocation.setTypeface(mRegularTf);
		mTvDistance.setTypeface(mRegularTf);

		mLinLayBack.setOnClickListener(this);
		mIvFavourite.setOnClickListener(this);

		// The content stays hidden and the texts stay blank until the fetch succeeds and fills
		// them.
		mParentFrameLay.setVisibility(View.INVISIBLE);
		mTvBuninessTitle.setText("");
		mTvHeaderTitle.setText("");
		mTvLocation.setText("");
		mTvDistance.setText("");
		mTvBuninessTitle.setSelected(true);
		mTvHeaderTitle.setTypeface(StaticUtils.setAppCustomFont(this));

		// The activity receives page changes so it can realign the newly selected tab's list with
		// the current header position.
		mPagerSlidingTabStrip.setOnPageChangeListener(this);
		mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(0);

		mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.tab_indigator_color));
		mPagerSlidingTabStrip.setIndicatorHeight((int) getResources().getDimension(R.dimen.indicator_height));
		mPagerSlidingTabStrip.setDividerColor(getResources().getColor(R.color.red));
		mPagerSlidingTabStrip.setUnderlineColor(getResources().getColor(android.R.color.transparent));
		mPagerSlidingTabStrip.setTextSize((int) getResources().getDimension(R.dimen.tab_text_size));
		mPagerSlidingTabStrip.setTabPaddingLeftRight((int) getResources().getDimension(R.dimen.padding_small));
		mPagerSlidingTabStrip.setAllCaps(true);
		mPagerSlidingTabStrip.setTypeface(StaticUtils.SetTabsFont(DailyServicesBusinessCategoryScreen.this), Typeface.BOLD);

		mTabHeight = (int) getResources().getDimension(R.dimen.tab_height);

		// The header's height is known only after layout, so it is read in a one-shot global
		// layout callback.
		mHeader.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{

					@Override
					public void onGlobalLayout()
					{
						// The listener removes itself so later layouts do not recompute the header
						// metrics.
						mHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						mHeaderHeight = mHeader.getHeight();
						Log.e("", "height " + mHeaderHeight);
						// Example: a 600 px header with a 100 px tab height gives -500, so at most
						// 500 px of header can scroll off.
						mMinHeaderTranslation = -mHeaderHeight + mTabHeight;

					}
				});

		// These run before the layout callback, so they print the fields' initial values of 0.
		Log.e("", "mHeaderHeight " + mHeaderHeight);
		Log.e("", "mMinHeaderTranslation " + mMinHeaderTranslation);

	}

	/**
	 * Reads the launch extras. If there are none, the ids keep their defaults: "" for business id
	 * and distance, null for category id.
	 */
	private void getIntentBundleDatas()
	{
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			mBusinessId = bundle.getString("businessId");
			mBusinessDistance = bundle.getString("businessDistance");
			mCategoryId = bundle.getString("categoryId");
		}
	}

	/**
	 * Rebuilds mFavouriteLst from the database rows returned for service type "D". The count check
	 * guards the do-while, which would otherwise read from an empty cursor.
	 */
	private void getFavouritesFromDb()
	{
		mFavouriteLst = new ArrayList<String>();

		TezzDatabase mDb = TezzDatabase.GET_INSTANCE(this);
		Cursor mCur = mDb.getFavouriteBusinessIdLstBasedOnServiceType("D");
		if (mCur.getCount() > 0)
		{
			mCur.moveToFirst();
			do
			{
				mFavouriteLst.add(mCur.getString(mCur.getColumnIndex("_id")));
			}while(mCur.moveToNext());
		}
		mCur.close();
		mDb.close();
	}

	/**
	 * The back row finishes with the same slide animation as the back key. The favourite icon
	 * starts an UpdateFavourite call when a network is available.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == mLinLayBack)
		{
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else if (view == mIvFavourite)
		{
			if (mNetworkStatus.isNetworkAvailable())
			{
				new UpdateFavourite().execute();
			} else
			{
				mShowMessageAlertDialog(DailyServicesBusinessCategoryScreen.this, StaticUtils.NO_INTERNET_TITLE,
						StaticUtils.NO_INTERNET_MESSAGE, false, true);
			}
		}

	}

	/**
	 * Shows a title-less rating dialog with a transparent background that closes on an outside
	 * touch. Its submit button posts the chosen star rating.
	 */
	private void mShowRatingDialog()
	{
		final Dialog mDialog = new Dialog(DailyServicesBusinessCategoryScreen.this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setContentView(R.layout.rating_dialog);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setCancelable(true);
		mDialog.show();

		Window window = mDialog.getWindow();
		final RatingBar mRatingBar = (RatingBar) window.findViewById(R.id.xRatingBar);
		TextView mTvSubmit = (TextView) window.findViewById(R.id.xTvSubmit);

		mTvSubmit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The dialog closes before validation, so a zero rating or a missing network is
				// reported in a separate alert.
				mDialog.dismiss();
				// The star value is truncated to an int: 3.5 stars is sent as 3, and anything
				// below 1 becomes 0.
				int rating = (int) mRatingBar.getRating();
				if (mNetworkStatus.isNetworkAvailable())
				{
					if (rating == 0)
					{
						mShowMessageAlertDialog(DailyServicesBusinessCategoryScreen.this, "", StaticUtils.RATING, false, true);
					} else
					{
						// Posts the rating for this user and business. The result comes back
						// through onRatingPostExecute because this activity is passed as the
						// listener.
						new RatingServicesOrders(DailyServicesBusinessCategoryScreen.this, "", mUserId, mBusinessId, rating, "0", 0,
								DailyServicesBusinessCategoryScreen.this).execute();
					}
				} else
				{
					mShowMessageAlertDialog(DailyServicesBusinessCategoryScreen.this, StaticUtils.NO_INTERNET_TITLE,
							StaticUtils.NO_INTERNET_MESSAGE, false, true);
				}

			}
		});
	}

	/**
	 * Called by RatingServicesOrders. On success the prompt to rate is replaced by a read-only bar
	 * showing the submitted rating. Every outcome shows the returned message.
	 */
	@Override
	public void onRatingPostExecute(String result, String message, int listPosition, String rating)
	{
		if (result.equalsIgnoreCase("mSucess"))
		{
			mShowMessageAlertDialog(DailyServicesBusinessCategoryScreen.this, "", message, false, true);
			mTvRateBusiness.setVisibility(View.GONE);
			mLinLayYouRated.setVisibility(View.VISIBLE);
			mUserRatingBar.setRating(Float.parseFloat(rating));
		} else if (result.equalsIgnoreCase("mUnSucess"))
		{
			mShowMessageAlertDialog(DailyServicesBusinessCategoryScreen.this, "", message, false, true);
		} else
		{
			mShowMessageAlertDialog(DailyServicesBusinessCategoryScreen.this, "", message, false, true);
		}
	}

	/**
	 * Loads the business details and its services off the main thread, keeping the response in
	 * activity fields that onPostExecute then uses to build the tabs.
	 */
	class FetchDailyBusinessServices extends AsyncTask<String, Void, String>
	{
		String mRespMsg = "";

		@Override
		protected void onPreExecute()
		{
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... params)
		{
			// The user id is read again here, so a row written after onCreate is still used in the
			// request.
			TezzDatabase mDbase = TezzDatabase.GET_INSTANCE(DailyServicesBusinessCategoryScreen.this);
			Cursor mCur = mDbase.getAllDataFromTable(mDbase.mUserTable);
			if (mCur.getCount() > 0)
			{
				mCur.moveToFirst();
				mUserId = mCur.getString(mCur.getColumnIndex("_id"));
			}
			mCur.close();

			// This local shadows the activity's mSuccess constant, which is why the success branch
			// below qualifies it with the outer instance.
			String mSuccess = "";
			try
			{
				mSubscriptionItemLst = new ArrayList<DailyServiceBusinessSubscriptionItem>();
				System.out.println("CATEGORY_ID" + mCategoryId);
				Log.e("CATEGORY_ID", "" + mCategoryId);
				// The request body is a one-element JSON array sent as the string form of a
				// ContentValues with the single key "json".
				JSONArray mJsonArray = new JSONArray();
				JSONObject mJsonObj = new JSONObject();
				mJsonObj.put("businessId", mBusinessId);
				mJsonObj.put("userId", mUserId);
				mJsonObj.put("categoryId", mCategoryId);
				mJsonArray.put(mJsonObj);

				ContentValues mCv = new ContentValues();
				mCv.put("json", mJsonArray.toString());
				System.out.println("FetchDailyBusinessServices request " + StaticUtils.DAILY_SERVICES_NEAR_YOU + mCv);

				TezzUrlConnection mConnection = new TezzUrlConnection();
				String response = mConnection
						.mEstablishUrlConnection(StaticUtils.DAILY_SERVICES_NEAR_YOU, mCv.toString());
				System.out.println("FetchDailyBusinessServices response " + response);

				JSONObject mResponseObj = new JSONObject(response);
				mRespMsg = mResponseObj.getString("msg");
				// An errorFlg of "0" means success. Any other value returns mUnSuccess so that
				// onPostExecute shows the server's msg.
				if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0"))
				{
					JSONObject mBusinessInfoObj = mResponseObj.getJSONObject("businessDetails");
					mUserRating = mBusinessInfoObj.getString("userRating");
					mBusinessInformation = new BusinessInformation(mBusinessInfoObj.getString("businessId"),
							mBusinessInfoObj.getString("businessName"), mBusinessInfoObj.getString("image"),
							mBusinessInfoObj.getString("address"), mBusinessInfoObj.getString("contactNumber"),
							mBusinessInfoObj.getString("area"), mBusinessInfoObj.getString("businessOpen"),
							mBusinessInfoObj.getString("businessClose"), mBusinessInfoObj.getDouble("latitude"),
							mBusinessInfoObj.getDouble("longitude"), mBusinessInfoObj.getString("avgDeliveryTime"),
							mBusinessInfoObj.getString("averageRating"), mBusinessInfoObj.getString("totalReview"),
							mBusinessInfoObj.getString("userRating"));

					// Each category image URL is paired with this business id for the favourite
					// services table.
					mBusinessServiceImageUrlLst = new ArrayList<FavouriteBusinessService>();
					JSONArray mServicesImageArray = mBusinessInfoObj.getJSONArray("categoryImage");
					for (int i = 0; i < mServicesImageArray.length(); i++)
					{
						mBusinessServiceImageUrlLst.add(new FavouriteBusinessService(mBusinessId,
								mServicesImageArray.getString(i)));
					}

					// For a business already favourited, its stored service images are replaced
					// with the fresh list by deleting the old rows and then inserting the new
					// ones.
					if (isBusinessFavourited)
					{
						TezzDatabase mDb = TezzDatabase.GET_INSTANCE(DailyServicesBusinessCategoryScreen.this);
						mDb.deleteBusinessFromDsFavouriteServices(mBusinessId);
						mDb.insertDsFavouriteBusinessServices(mBusinessServiceImageUrlLst);
						mDb.close();
					}

					JSONArray mProductArray = mBusinessInfoObj.getJSONArray("serviceDetail");
					for (int i = 0; i < mProductArray.length(); i++)
					{
						JSONObject mProductObj = mProductArray.getJSONObject(i);

						// Builds a bullet-separated list for the information tab, e.g. services
						// "Milk" and "Curd" give " • Milk • Curd".
						mServices = mServices + " \u2022 " + mProductObj.getString("serviceName");

						// Logged-out users get items with subscription flag "6" and blank
						// subscription fields. Logged-in users get flag "0" for unsubscribed
						// services, and for subscribed ones the quantities and dates as well.
						// Prices are truncated, so 12.75 becomes 12.
						if (mUserId.equalsIgnoreCase(""))
						{
							System.out.println("ONE CALLED");
							mSubscriptionItemLst.add(new DailyServiceBusinessSubscriptionItem(mProductObj
									.getString("serviceId"), mProductObj.getString("serviceName"), mProductObj
									.getString("image"), mProductObj.getString("volume"),
									mProductObj.getString("editFlag"), (int) mProductObj.getDouble("price"), "6", "",
									"", "", "", ""));
						} else if (mProductObj.getString("subscriptionFlag").equalsIgnoreCase("0"))
						{
							System.out.println("TWO CALLED : " + mProductObj.getString("subscriptionFlag"));
							mSubscriptionItemLst.add(new DailyServiceBusinessSubscriptionItem(mProductObj
									.getString("serviceId"), mProductObj.getString("serviceName"), mProductObj
									.getString("image"), mProductObj.getString("volume"),
									mProductObj.getString("editFlag"), (int) mProductObj.getDouble("price"),
									mProductObj.getString("subscriptionFlag"), "", "", "", "", ""));
						} else
						{
							System.out.println("THREE CALLED");
							mSubscriptionItemLst.add(new DailyServiceBusinessSubscriptionItem(mProductObj
									.getString("serviceId"), mProductObj.getString("serviceName"), mProductObj
									.getString("image"), mProductObj.getString("volume"),
									mProductObj.getString("editFlag"), (int) mProductObj.getDouble("price"),
									mProductObj.getString("subscriptionFlag"), mProductObj.getString("dailyQuantity"),
									mProductObj.getString("totalSubscribedQty"), mProductObj.getString("remainingQty"),
									mProductObj.getString("subscribedDate"), mProductObj.getString("nextDeliveryDate")));
							// A single subscribed service is enough to show the subscribed label
							// in onPostExecute.
							isBusinessSubscribed = true;
						}
					}
					mSuccess = DailyServicesBusinessCategoryScreen.this.mSuccess;
				} else
				{
					mSuccess = mUnSuccess;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				mSuccess = mError;
			}
			return mSuccess;
		}

		@Override
		protected void onPostExecute(String result)
		{
			mDismissProgressDialog();
			// Here mSuccess is the activity's field, because the doInBackground local is not in
			// scope.
			if (result.equalsIgnoreCase(mSuccess))
			{
				if (mPref.mGetLoginStatus())
				{
					// A user rating of "0" means this user has not rated yet, so the tap-to-rate
					// prompt is shown instead of the rating bar.
					if (mUserRating.equalsIgnoreCase("0"))
					{
						mLinLayYouRated.setVisibility(View.GONE);
						mTvRateBusiness.setVisibility(View.VISIBLE);
						mTvRateBusiness.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								mShowRatingDialog();
							}
						});
					} else
					{
						mTvRateBusiness.setVisibility(View.GONE);
						mLinLayYouRated.setVisibility(View.VISIBLE);
						mUserRatingBar.setRating(Float.parseFloat(mUserRating));
					}
				} else
				{
					mTvRateBusiness.setVisibility(View.GONE);
					mLinLayYouRated.setVisibility(View.GONE);
				}

				// The spannable title is created before the adapter is attached, because fragment
				// scroll callbacks call setTitleAlpha, which reads it.
				mParentFrameLay.setVisibility(View.VISIBLE);
				mSpannableString = new SpannableString(mBusinessInformation.getBusinessName());
				mTvHeaderTitle.setText(mBusinessInformation.getBusinessName());
				mTvLocation.setText(mBusinessInformation.getArea());
				mTvDistance.setText(mBusinessDistance);
				
				// Sorting happens before the list is handed to the adapter, so the subscriptions
				// tab receives it already in order.
				Collections.sort(mSubscriptionItemLst, new SubscriptionComparator());				

				mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), mSubscriptionItemLst, mBusinessInformation,
						mServices);
				mPagerAdapter.setTabHolderScrollingContent(DailyServicesBusinessCategoryScreen.this);
				mViewPager.setAdapter(mPagerAdapter);
				mPagerSlidingTabStrip.setViewPager(mViewPager);
				// Each tab gets half the screen width because the adapter always has two pages.
				mPagerSlidingTabStrip.setTabWidth(mScreenWidth / 2);
				displayHeaderImage(mBusinessInformation.getBusinessImageUrl(), mIvHeader, options);
				if (isBusinessSubscribed)
				{
					mTvSubscribed.setVisibility(View.VISIBLE);
				} else
				{
					mTvSubscribed.setVisibility(View.GONE);
				}
			} else if (result.equalsIgnoreCase(mUnSuccess))
			{
				mShowMessageAlertDialog(DailyServicesBusinessCategoryScreen.this, "", mRespMsg, true, false);
			} else
			{
				mShowMessageAlertDialog(DailyServicesBusinessCategoryScreen.this, "", StaticUtils.ERROR_OCCURED, true,
						false);
			}
		}
	}

	// Orders by subscription flag (descending), then by service name.
	private class SubscriptionComparator implements Comparator<DailyServiceBusinessSubscriptionItem>
	{

		/**
		 * Compares the flags as strings in reverse, so "1" comes before "0". Items with equal
		 * flags are ordered by service name, ignoring case, e.g. "curd" before "Milk".
		 */
		@Override
		public int compare(DailyServiceBusinessSubscriptionItem b1, DailyServiceBusinessSubscriptionItem b2)
		{
			int result = String.valueOf(b2.getmItemSubscriptionFlag()).compareToIgnoreCase(String.valueOf(b1.getmItemSubscriptionFlag()));
			if (result == 0)
			{
				result = String.valueOf(b1.getSubscriptionServiceName()).compareToIgnoreCase(String.valueOf(b2.getSubscriptionServiceName()));
			}
			return result;
		}
	}

	/**
	 * Toggles this business as a favourite on the server and mirrors the result in the local
	 * database. It reads mBusinessInformation, which is filled by FetchDailyBusinessServices.
	 */
	class UpdateFavourite extends AsyncTask<String, Void, String>
	{
		String mRespMsg = "";

		@Override
		protected void onPreExecute()
		{
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... params)
		{
			TezzDatabase mDb = TezzDatabase.GET_INSTANCE(DailyServicesBusinessCategoryScreen.this);
			String mSuccess = "";
			try
			{
				JSONArray mJsonArray = new JSONArray();
				JSONObject mJsonObj = new JSONObject();
				mJsonObj.put("userId", mUserId);
				mJsonObj.put("businessId", mBusinessId);
				mJsonObj.put("serviceType", "D");
				mJsonObj.put("categoryId", mCategoryId);
				// Sends "N" to remove a current favourite and "Y" to add one; the choice depends
				// on the state before the tap.
				if (isBusinessFavourited)
				{
					mJsonObj.put("flag", "N");
				} else
				{
					mJsonObj.put("flag", "Y");
				}
				mJsonArray.put(mJsonObj);

				ContentValues mCv = new ContentValues();
				mCv.put("json", mJsonArray.toString());
				Log.e("UpdateFavourite", "UpdateFavourite req " + StaticUtils.UPDATE_FAVOURITE_URL + mCv.toString());
				TezzUrlConnection mConnection = new TezzUrlConnection();
				String response = mConnection.mEstablishUrlConnection(StaticUtils.UPDATE_FAVOURITE_URL, mCv.toString());
				Log.e("UpdateFavourite", "UpdateFavourite response " + response);

				JSONObject mResponseObj = new JSONObject(response);
				mRespMsg = mResponseObj.getString("msg");
				if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0"))
				{
					// An empty serviceType in the response means the business is no longer a
					// favourite for any type, so its local row is deleted.
					if (mResponseObj.getString("serviceType").equalsIgnoreCase(""))
					{
						mDb.deleteBusinessFromFavourite(mBusinessId);
					}
					else
					{
						// If a local row exists it is updated with the returned service type and
						// category ids. Otherwise a new row is inserted along with the stored
						// service images.
						Cursor cursor = mDb.checkBusinessExistInFavourites(mBusinessId);
						if (cursor.getCount() > 0)
						{
							mDb.updateFavourite(mBusinessId, mResponseObj.getString("serviceType"), mBusinessInformation.getBusinessName(), mBusinessInformation.getBusinessImageUrl(), String.valueOf(mBusinessInformation.getLatitude()),
									String.valueOf(mBusinessInformation.getLongitude()), mBusinessInformation.getAverageDeliveryTime(), mBusinessInformation.getAverageRating(), mResponseObj.getString("oneTimeCategoryId"), mResponseObj.getString("dailyCategoryId"));
						}
						else
						{
							ArrayList<FavouriteBusiness> mFavouriteBusinessLst = new ArrayList<FavouriteBusiness>();
							mFavouriteBusinessLst.add(new FavouriteBusiness(mBusinessId, mResponseObj.getString("serviceType"), mBusinessInformation.getBusinessName(), mBusinessInformation.getBusinessImageUrl(), String.valueOf(mBusinessInformation.getLatitude()),
									String.valueOf(mBusinessInformation.getLongitude()), mBusinessInformation.getAverageDeliveryTime(), mBusinessInformation.getAverageRating(), mResponseObj.getString("oneTimeCategoryId"), mResponseObj.getString("dailyCategoryId")));
									
							mDb.insertFavourites(mFavouriteBusinessLst);
							mDb.insertDsFavouriteBusinessServices(mBusinessServiceImageUrlLst);									
						}
						cursor.close();
					}
					// The database is closed on every path: success, server failure and exception.
					mDb.close();
					mSuccess = DailyServicesBusinessCategoryScreen.this.mSuccess;
				} else
				{
					mDb.close();
					mSuccess = mUnSuccess;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				mDb.close();
				mSuccess = mError;
			}
			return mSuccess;
		}

		@Override
		protected void onPostExecute(String result)
		{
			mDismissProgressDialog();
			if (result.equalsIgnoreCase(mSuccess))
			{
				// The local flag and icon flip only after a successful response, so a failed call
				// leaves the previous state on screen.
				if (isBusinessFavourited)
				{
					isBusinessFavourited = false;					
					mIvFavourite.setImageResource(R.drawable.business_favorite_disabled);
				} else
				{
					isBusinessFavourited = true;				
					mIvFavourite.setImageResource(R.drawable.business_favorite_enabled);
				}
				// Tells other screens in the app that favourites changed.
				LocalBroadcastManager.getInstance(DailyServicesBusinessCategoryScreen.this).sendBroadcast(new Intent(StaticUtils.FAVOURITE_UPDATED));
				Toast.makeText(DailyServicesBusinessCategoryScreen.this, mRespMsg, Toast.LENGTH_SHORT).show();
			} else if (result.equalsIgnoreCase(mUnSuccess))
			{
				Toast.makeText(DailyServicesBusinessCategoryScreen.this, mRespMsg, Toast.LENGTH_SHORT).show();
			} else
			{
				Toast.makeText(DailyServicesBusinessCategoryScreen.this, StaticUtils.ERROR_OCCURED, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Only the visible page moves the header, so scrolls in the off-screen tab are ignored.
	 * Example: with a minimum of -500 and scrollY 200, the header moves to -200 and the ratio is
	 * 0.4. The title alpha clamp(10*ratio - 4) stays 0 up to a ratio of 0.4 and reaches 1 at 0.5.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition)
	{
		if (mViewPager.getCurrentItem() == pagePosition)
		{
			int scrollY = getScrollY(view);
			Log.e("", "scrollY " + scrollY);
			ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));
			float ratio = clamp(ViewHelper.getTranslationY(mHeader) / mMinHeaderTranslation, 0.0f, 1.0f);
			interpolate(mLinLayHeader, sSmoothInterpolator.getInterpolation(ratio));
			setTitleAlpha(clamp(10 * ratio - 4, 0.0f, 1.0f));
		}
	}

	@Override
	public void adjustScroll(int scrollHeight)
	{
	}

	/**
	 * Unregisters the login receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		if (mBroadCstRcv != null)
		{
			LocalBroadcastManager.getInstance(DailyServicesBusinessCategoryScreen.this).unregisterReceiver(mBroadCstRcv);
		}
		super.onDestroy();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	/**
	 * Moves the newly selected tab's list so it matches the visible header part. Example: a 600 px
	 * header translated by -200 gives 400. Holders are looked up by index, which matches the page
	 * position when both pages are registered. Any failure is only printed.
	 */
	@Override
	public void onPageSelected(int position)
	{
		try
		{
			SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter.getScrollTabHolders();
			ScrollTabHolder currentHolder = scrollTabHolders.valueAt(position);
			currentHolder.adjustScroll((int) (mHeader.getHeight() + ViewHelper.getTranslationY(mHeader)));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	/**
	 * Serves two fixed pages built once in the constructor. getItem attaches their arguments and
	 * records each page as a scroll holder so the activity can reach it in onPageSelected.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter
	{

		private ScrollTabHolder mListener;
		private String[] mBusinessTabTitles = new String[] { "Subscriptions", "Information" };
		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;
		private List<Fragment> fragments = new ArrayList<Fragment>();
		private ArrayList<DailyServiceBusinessSubscriptionItem> mASubscriptionItemLst;
		private BusinessInformation mABusinessInformation;
		private String mAServices;

		public MyPagerAdapter(FragmentManager fm, ArrayList<DailyServiceBusinessSubscriptionItem> mSubscriptionItemLst,
				BusinessInformation mBusinessInformation, String mServices)
		{
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
			fragments.add(new DailyServicesBusinessSubscriptionsFragment());
			fragments.add(new DailyServicesBusinessInformationFragment());
			mASubscriptionItemLst = mSubscriptionItemLst;
			mABusinessInformation = mBusinessInformation;
			mAServices = mServices;
		}

		@Override
		public Fragment getItem(int position)
		{
			// The stored fragment is reused rather than rebuilt, and the activity is set as its
			// scroll listener when one was given.
			ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) fragments.get(position);
			mScrollTabHolders.put(position, fragment);
			if (mListener != null)
			{
				fragment.setScrollTabHolder(mListener);
			}
			if (position == 0)
			{
				Bundle b = new Bundle();
				// The header height is read when the page is requested, so it reflects the layout
				// pass if that has already run.
				b.putInt("headerHeight", mHeaderHeight);
				b.putSerializable("subscriptionItemLst", mASubscriptionItemLst);
				b.putString("businessId", mBusinessId);
				fragment.setArguments(b);				
			} 
			else if (position == 1)
			{
				Bundle b = new Bundle();
				b.putInt("headerHeight", mHeaderHeight);
				b.putSerializable("businessInformation", mABusinessInformation);
				b.putString("services", mAServices);
				fragment.setArguments(b);
			}
			Log.e("", "fragment postion " + position);
			return fragments.get(position);
		}

		@Override
		public int getCount()
		{
			return mBusinessTabTitles.length;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager treat every page as changed whenever the data set is
			// reported changed.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return mBusinessTabTitles[position];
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

	// Approximate scroll offset of the list, counting the header once the first row has scrolled away.
	public int getScrollY(AbsListView view)
	{
		View c = view.getChildAt(0);
		if (c == null)
		{
			return 0;
		}
		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();
		int mHeader = 0;
		if (firstVisiblePosition >= 1)
		{
			mHeader = mHeaderHeight;
		}
		return -top + firstVisiblePosition * c.getHeight() + mHeader;
	}

	/**
	 * Returns min when value is below min and max when value is above max; otherwise returns value
	 * unchanged.
	 */
	public static float clamp(float value, float min, float max)
	{
		return Math.max(Math.min(value, max), min);
	}

	/**
	 * Scales the view linearly from 1 at interpolation 0 toward the mRect2 to mRect1 size ratio at
	 * 1, and moves it vertically by half the change in the rectangles' centres. Horizontal
	 * movement is multiplied by 0, so it is always 0.
	 */
	private void interpolate(View view, float interpolation)
	{
		getOnScreenRect(mRect1, view);

		final float scaleX = 1.0f + (mRect2.width() / mRect1.width() - 1.0f) * interpolation;
		final float scaleY = 1.0f + (mRect2.height() / mRect1.height() - 1.0f) * interpolation;
		final float translationX = 0.0F * ((mRect2.left + mRect2.right - mRect1.left - mRect1.right) * interpolation);
		final float translationY = 0.5f * ((mRect2.top + mRect2.bottom - mRect1.top - mRect1.bottom) * interpolation);

		ViewHelper.setTranslationX(view, translationX);
		// The header's own translation is subtracted so the inner layout's net movement is
		// independent of how far the header has slid.
		ViewHelper.setTranslationY(view, translationY - ViewHelper.getTranslationY(mHeader));

		ViewHelper.setScaleX(view, scaleX);
		ViewHelper.setScaleY(view, scaleY);
	}

	/**
	 * Fills the given rectangle with the view's bounds in its parent and returns it, avoiding a
	 * new object.
	 */
	private RectF getOnScreenRect(RectF rect, View view)
	{
		rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		return rect;
	}

	/**
	 * Updates the shared span's alpha and re-sets the spannable text so the title view redraws
	 * with the new transparency.
	 */
	private void setTitleAlpha(float alpha)
	{
		mAlphaForegroundColorSpan.setAlpha(alpha);
		mSpannableString.setSpan(mAlphaForegroundColorSpan, 0, mSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTvBuninessTitle.setText(mSpannableString);
		mTvBuninessTitle.setTextColor(Color.parseColor("#000000"));
	}

	/**
	 * On a completed login, the activity restarts with its original intent so favourites, user id
	 * and rating reload for the new user. Offline, it only shows the no-internet alert.
	 */
	public class BroadCstRcv extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase(StaticUtils.LOGIN_COMPLETED))
			{
				System.out.println("daily category screen onReceive");
				if (mNetworkStatus.isNetworkAvailable())
				{
					finish();
					startActivity(getIntent());
				}
				else
				{
					mShowMessageAlertDialog(DailyServicesBusinessCategoryScreen.this, StaticUtils.NO_INTERNET_TITLE,
							StaticUtils.NO_INTERNET_MESSAGE, true, false);
				}
			}
		}
	}

	/**
	 * Loads the header image with the given options. If loading is cancelled or fails, the header
	 * gets a fixed solid background colour instead of a picture.
	 */
	private void displayHeaderImage(String categoryImageUrl, final ImageView header, DisplayImageOptions options)
	{
		ImageLoader.getInstance().displayImage(categoryImageUrl, header, options, new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				header.setBackgroundColor(Color.parseColor("#7f7f7f"));
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				header.setBackgroundColor(Color.parseColor("#7f7f7f"));
			}
		});
	}

}
