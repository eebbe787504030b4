/*
 * Lets the user change one subscription's daily quantity and date range, then posts the change to
 * the server. onCreate reads the service details and a clicked date from the launching intent,
 * then builds the views and sets both dates to that clicked date. The quantity buttons and the two
 * date pickers update shared fields, and each change rewrites the summary text. Save checks the
 * range and total credits, then runs EditSubscriptionWebService, which posts JSON. On success it
 * refreshes subscriptions and sends a local broadcast. getIntentValues must run before
 * mInitializeViews, because the view setup reads the intent fields.
 */
package me.renvozo.activities;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.renvozo.R;
import me.renvozo.backgroundtasks.MySubscriptionWebService;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.helperclasses.CustomDatePickerDialog;
import me.renvozo.interfaces.CustomDialogHandlers;
import me.renvozo.interfaces.MySubscriptionPostListener;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.CustomDialog;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own clicks and the Yes/No callbacks of the purchase-credits dialog it shows when the
 * quantity reaches the credit limit.
 */
public class EditSubscriptionScreen extends BaseActivity implements View.OnClickListener, CustomDialogHandlers {

	private TextView mTvBack, mTvPageTitle,mTvSave;
	private LinearLayout mLinLayBack;
	private TextView mItemName, mItemUnitQty, mItemRemianingQty, mItemQtyPerDay,mTvFromDate, mTvToDate;
	private ImageView mIvIncrement, mIvDecrement;
	private TextView mTvQtyDetail;
	private ProgressBar mProgressBar;
	private RelativeLayout mRelLayFromDate,mRelLayToDate;

	/**
	 * These codes only tell datepicker which date it is editing; no activity result is involved.
	 */
	private int mFromDatePickerReqCode = 1,mToDatePickerReqCode = 2;
	/**
	 * formatterIntentDate parses the clicked date. formatterToServer makes the yyyy-MM-dd strings
	 * used for validation and the request. formatterToTxtView makes the day, full month name and
	 * year shown on screen.
	 */
	private SimpleDateFormat formatterIntentDate,formatterToServer,formatterToTxtView;

	// Intent values and selected dates
	private String mBusinessId,mServiceId,mServiceImage,mServiceName,mServiceUnitQty,mClickedDate,mFromDateToServer,mToDateToTxtView,
					mToDateToServer;
	/**
	 * The display and server strings for each date are always written together by updateFromDate
	 * or updateToDate, so they stay in step.
	 */
	private String mFromDateToTxtView;
	/**
	 * mServiceQtyPerDay is changed by the +/- buttons and sent as editQty. mServiceRemianingQty is
	 * its upper bound and the limit on the total for the whole range.
	 */
	private int mServiceRemianingQty,mServiceQtyPerDay,mServiceUnitprice;
	private ImageView mItemImage;
	private DisplayImageOptions mOptions;
	private Typeface mRegularTf,mTitleTf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_my_subscription);
		// get Intent values
		getIntentValues();
		// initialize views
		mInitializeViews();
	}
	// get Intent values
	private void getIntentValues() {
		Intent intent =     getIntent();
		mBusinessId      =   intent.getStringExtra("businessId");
		mServiceId       =   intent.getStringExtra("serviceId");
		mServiceImage    =   intent.getStringExtra("itemImage");
		mServiceName     =   intent.getStringExtra("itemName");
		mServiceUnitQty  =   intent.getStringExtra("itemUnitQty");
		// These parses throw if an extra is missing or not a whole number, so the intent must
		// carry all three numeric extras as strings.
		mServiceRemianingQty     =   Integer.valueOf(intent.getStringExtra("itemRemainingQty"));
		mServiceQtyPerDay        =   Integer.parseInt(intent.getStringExtra("itemDailyQty"));
		mServiceUnitprice        =   Integer.valueOf(intent.getStringExtra("itemUnitprice"));
		// Expected in yyyy-MM-dd form, since formatterIntentDate parses it.
		mClickedDate    =   intent.getStringExtra("clickedDate");
	}

	// initialize views
	private void mInitializeViews() {

		mTvBack        =  (TextView)findViewById(R.id.xTvBack);
		mTvPageTitle        =  (TextView)findViewById(R.id.xTvPageTitle);
		mTvPageTitle.setText("Edit Subscription");
		mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
		mLinLayBack    =  (LinearLayout)findViewById(R.id.xLinLayBack);
		mItemName      =  (TextView)findViewById(R.id.xTvSubscriptionItem);
		mItemUnitQty   =  (TextView)findViewById(R.id.xTvSubscriptionUnitQuantity);
		mItemRemianingQty =  (TextView)findViewById(R.id.xTvSubscriptionCredits);
		mItemQtyPerDay =  (TextView)findViewById(R.id.xTvSubscriptionQuantity);
		mIvIncrement    =  (ImageView)findViewById(R.id.xIvIncrement);
		mIvDecrement    =  (ImageView)findViewById(R.id.IvDecrement);
		mRelLayFromDate      =  (RelativeLayout)findViewById(R.id.xRelLayFromDate);
		mRelLayToDate        =  (RelativeLayout)findViewById(R.id.xRelLayToDate);
		mTvSave              =  (TextView)findViewById(R.id.xTvSave);
		mTvFromDate          =  (TextView)findViewById(R.id.xTvFromDate);
		mTvToDate            =  (TextView)findViewById(R.id.xTvToDate);
		TextView mTvFromDateLbl           =  (TextView)findViewById(R.id.xTvFromDateLbl);
		TextView mTvToDateLbl             =  (TextView)findViewById(R.id.xTvToDateLbl);
		mTvQtyDetail         =  (TextView)findViewById(R.id.xTvQtyDetail);
		mProgressBar         =  (ProgressBar)findViewById(R.id.xProgressBar);
		mItemImage      =  (ImageView)findViewById(R.id.xIvCategoryItemLogo);

		mTitleTf         =         StaticUtils.GET_LST_VW_TF(this);
		mRegularTf         =         StaticUtils.GET_LST_VW_TF(this);

		mTvPageTitle.setTypeface(mTitleTf);
		mTvBack.setTypeface(mTitleTf);
		mItemName.setTypeface(mRegularTf);
		mItemUnitQty.setTypeface(mRegularTf);
		mItemRemianingQty.setTypeface(mRegularTf);
		mItemQtyPerDay.setTypeface(mRegularTf);
		mTvFromDate.setTypeface(mRegularTf);
		mTvToDate.setTypeface(mRegularTf);
		mTvSave.setTypeface(StaticUtils.setAppBoldFont(this));
		mTvQtyDetail.setTypeface(mRegularTf);
		mTvFromDateLbl.setTypeface(mRegularTf);
		mTvToDateLbl.setTypeface(mRegularTf);;

		mLinLayBack.setOnClickListener(this);
		mIvIncrement.setOnClickListener(this);
		mIvDecrement.setOnClickListener(this);
		mRelLayFromDate.setOnClickListener(this);
		mRelLayToDate.setOnClickListener(this);
		mTvSave.setOnClickListener(this);

		mItemName.setText(mServiceName);
		mItemUnitQty.setText(mServiceUnitQty);
		mItemRemianingQty.setText("Credits Left: "+ String.valueOf(mServiceRemianingQty));

		// The formatters must exist before updateFromDate and updateToDate run below, or those
		// calls would fail.
		formatterIntentDate         = new SimpleDateFormat("yyyy-MM-dd");
		formatterToServer           = new SimpleDateFormat("yyyy-MM-dd",Locale.UK);
		formatterToTxtView          = new SimpleDateFormat("dd MMMM yyyy");

		// If mClickedDate cannot be parsed, cal keeps the current time, so both dates default to
		// today.
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(formatterIntentDate.parse(mClickedDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// From and To start equal, so the first range is a single day.
		updateFromDate(cal);
		updateToDate(cal);
		updateQtyDetailTextView();
		// Images are cached in memory and on disk, and drawn with rounded corners whose radius
		// comes from the logo-height dimension.
		mOptions                = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer((int) getResources().getDimension(R.dimen.business_logo_height)))
				.build();

		mDisplayImage(mServiceImage,mItemImage,mProgressBar,mOptions);
	}



	/**
	 * Stores both the display and server forms of the chosen date. The server form is what
	 * mValidateFields and the request body read.
	 */
	private void updateToDate(Calendar cal) {
		mToDateToTxtView = formatterToTxtView.format(cal.getTime());
		mToDateToServer = formatterToServer.format(cal.getTime());
		mTvToDate.setText(mToDateToTxtView);
	}

	private void updateFromDate(Calendar cal) {
		mFromDateToTxtView = formatterToTxtView.format(cal.getTime());
		mFromDateToServer = formatterToServer.format(cal.getTime());
		mTvFromDate.setText(mFromDateToTxtView);
	}


	/**
	 * Call this after any change to quantity or dates. It also refreshes the per-day quantity
	 * label from the same field.
	 */
	private void updateQtyDetailTextView() {
		mItemQtyPerDay.setText(String.valueOf(mServiceQtyPerDay));
		final String qtyDetail = "You will receive "+mServiceQtyPerDay+" x "+mServiceName+" from "+
				mFromDateToTxtView+" to "+mToDateToTxtView+".";

		mTvQtyDetail.setText(qtyDetail);
	}

	// set images to views
	private void mDisplayImage(final String mServiceImageUrl, final ImageView mIvBusinessLogo, final ProgressBar progressBar, DisplayImageOptions mOptions) {
		// The progress bar shows while loading and hides on completion or failure. The image view
		// is shown again in both cases, so a failed load leaves an empty view rather than a
		// spinner.
		ImageLoader.getInstance().displayImage(mServiceImageUrl, mIvBusinessLogo, mOptions, new SimpleImageLoadingListener() {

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

	@Override
	public void onClick(View view) {

		// Clicks are routed by comparing the view's identity with the stored fields.
		if (view == mLinLayBack) {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		else if(view == mTvSave){
			mValidateFields();
		}
		else if(view == mIvIncrement){

			// The daily quantity may rise until it equals the remaining credits. One more tap
			// offers the purchase dialog instead of incrementing.
			if(mServiceQtyPerDay < mServiceRemianingQty){
				mServiceQtyPerDay++;
				updateQtyDetailTextView();
			}else{
				CustomDialog.SHOW_DIALOG(this, this, StaticUtils.PURCHASE_MORE_CREDITS, "Yes", "No", false, false);

			}
		}
		else if(view == mIvDecrement){

			// The quantity can go down to zero but not below.
			if(mServiceQtyPerDay > 0){
				mServiceQtyPerDay--;
				updateQtyDetailTextView();
			}
		}
		else if(view == mRelLayFromDate){
			datepicker(mFromDatePickerReqCode);
		}
		else if(view == mRelLayToDate){
			datepicker(mToDatePickerReqCode);
		}
	}

	/**
	 * Checks that To is not before From and that days × daily quantity fits in the remaining
	 * credits. For example, From equal to To counts as 1 day, so a quantity of 3 needs at least 3
	 * credits.
	 */
	private void mValidateFields() {
		final Date from = mFormatStringToDate(mFromDateToServer);
		final Date to = mFormatStringToDate(mToDateToServer);

		if (to.after(from) || to.equals(from)) {
			/*edit subscription*/
			long daysCount = getDaysCount(to, from);
			long totalQty = daysCount * mServiceQtyPerDay;
			Log.e("", "daysCount " + daysCount + " totalQty "+ totalQty);

			// Only when credits suffice and the network is up does the request run. Every other
			// case shows a dialog and stays on this screen.
			if (totalQty <= mServiceRemianingQty){

				if(mNetworkStatus.isNetworkAvailable()){
					new EditSubscriptionWebService().execute();

				} else {
					mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE,
							true, "", false, true);
				}

			} else {
				mShowMessageAlertDialog(this, "", StaticUtils.INSUFFICIENT_CREDITS, true, "", false, true);
			}

		} else {
			mShowMessageAlertDialog(this, "", StaticUtils.FRM_BEFORE_TO, true, "", false, true);
		}

	}

	/**
	 * Counts days inclusively. Rounding the millisecond gap, instead of truncating it, keeps
	 * whole-day steps exact. For example, dates two days apart give a gap of about 48 hours, so
	 * days is 2 and the result is 3.
	 */
	private long getDaysCount(Date todate, Date fromdate) {
		long diff = todate.getTime() - fromdate.getTime();
		Log.e("", "fromdate " + fromdate + " todate "+ todate);

		long days = Math.round(diff / (1000.0 * 60 * 60 * 24)); // a day may have 23 or 25 hours
		return 1 + days;
	}

	// return String format to Date format
	private Date mFormatStringToDate(String sDate) {
		// Returns null if the string does not parse.
		Date date = null;
		try {
			date = formatterToServer.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/*************************** Custom Dialog - Yes or No ***********************************/
	@Override
	public void onCustomDiaLeft(boolean paramFinish) {
		// Runs when the user picks Yes on the purchase-credits dialog. It passes this service's
		// details to SubscribeScreen with an empty subscriptionDate. This screen is not finished,
		// so Back returns here.
		Intent subscribe = new Intent(this , SubscribeScreen.class);
		final Bundle bundle = new Bundle();

		bundle.putString("businessId",mBusinessId);
		bundle.putString("serviceId",mServiceId);
		bundle.putString("itemName",mServiceName);
		bundle.putString("itemVolume",mServiceUnitQty);
		bundle.putString("itemImageUrl",mServiceImage);
		bundle.putInt("itemPrice",mServiceUnitprice);
		bundle.putString("subscriptionDate","");

		subscribe.putExtras(bundle);
		startActivity(subscribe);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * No leaves the quantity at the credit limit and does nothing else.
	 */
	@Override
	public void onCustomDiaRight(boolean paramFinish) {

	}

	/*************************** Date picker *****************************************/

	private void datepicker(final int requestNumber) {
		final Calendar c = Calendar.getInstance();
		String mTitle = "";
		// The From picker starts at the clicked date. The To picker starts at the current From
		// date.
		if(requestNumber == mFromDatePickerReqCode) {
			try {
				c.setTime(formatterIntentDate.parse(mClickedDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			mTitle = "Select From Date";
		}
		else if(requestNumber == mToDatePickerReqCode){
			try {
				c.setTime(formatterToServer.parse(mFromDateToServer));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			mTitle = "Select To Date";
		}

		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		CustomDatePickerDialog dpd = new CustomDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// The same calendar c is changed in place. Only the matching date is updated, and
				// the other keeps its value.
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				c.set(Calendar.YEAR, year);

				if(requestNumber == mFromDatePickerReqCode)
					updateFromDate(c);
				else if(requestNumber == mToDatePickerReqCode)
					updateToDate(c);

				updateQtyDetailTextView();
			}
		}, mYear, mMonth, mDay,mTitle);
		// The minimum is the picker's starting date. So From cannot go before the clicked date,
		// and To cannot go before From as it was when the picker opened. Moving From later
		// afterwards can still leave To earlier, which mValidateFields catches.
		dpd.getDatePicker().setMinDate(c.getTimeInMillis());
		dpd.show();
	}



	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**************************** Async task EditSubscriptionWebService ***************************************/
	private class EditSubscriptionWebService extends AsyncTask<String, Void, String> implements MySubscriptionPostListener{
		/**
		 * Holds the server's msg text for the dialogs shown after the request and after the
		 * refresh.
		 */
		String mRespMsg = "";
		@Override
		protected void onPreExecute() {
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... params) {

			String result="" ;
			try{
				/*get user id from users table*/
				String mUserId = "";
				// The user id comes from the first row of the user table. If the table is empty,
				// an empty id is sent.
				TezzDatabase mDb = TezzDatabase.GET_INSTANCE(EditSubscriptionScreen.this);
				Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
				if(mCur.getCount()>0){
					mCur.moveToFirst();
					mUserId = mCur.getString(mCur.getColumnIndex("_id"));
				}
				mCur.close(); mCur = null; mDb.close();

				// The body is an array with one object: userId, fromDate, toDate, and business,
				// which holds one entry with businessId and a service list of one serviceId and
				// editQty.
				JSONArray mJsonArray = new JSONArray();

				JSONObject mJsonObj = new JSONObject();
				mJsonObj.put("userId",mUserId);
				mJsonObj.put("fromDate",mFromDateToServer);
				mJsonObj.put("toDate",mToDateToServer);
				mJsonObj.put("business",getBusinessArray());
				mJsonArray.put(mJsonObj);

				ContentValues mCv     = 	new ContentValues();
				mCv.put("json", mJsonArray.toString());

				Log.e("", "EDIT_SUBSCRIPTION request " + StaticUtils.EDIT_SUBSCRIPTION + mCv);
				TezzUrlConnection mConnection = new TezzUrlConnection();
				// The body sent is the string form of the ContentValues, which holds the JSON
				// array under the key json.
				String response     =       mConnection.mEstablishUrlConnection(StaticUtils.EDIT_SUBSCRIPTION, mCv.toString());
				Log.e("", "EDIT_SUBSCRIPTION response " + response);

				JSONObject mResponseObj = new JSONObject(response);
				mRespMsg        =       mResponseObj.getString("msg");
				// An errorFlg of "0" means success, and any other value means the server refused.
				// Any exception from the database, network or JSON parsing leads to mError.
				if(mResponseObj.getString("errorFlg").equalsIgnoreCase("0")){
					result = mSuccess;
				}
				else{
					result = mUnSuccess;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result = mError;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// On success the progress dialog stays up while MySubscriptionWebService refreshes the
			// list. This task is its listener, so onMySubscriptionPostExecute dismisses the
			// dialog.
			if(result.equalsIgnoreCase(mSuccess)){

				if(mNetworkStatus.isNetworkAvailable()){
					new MySubscriptionWebService(EditSubscriptionScreen.this,this).execute();
				} else {
					mDismissProgressDialog();
					// Offline after a successful edit: the change is already saved, so the server
					// message is shown with the same flag pair as the success dialogs.
					mShowMessageAlertDialog(EditSubscriptionScreen.this, "", mRespMsg, true, "", true, false);
				}

			} else if(result.equalsIgnoreCase(mUnSuccess))	{
				mDismissProgressDialog();
				mShowMessageAlertDialog(EditSubscriptionScreen.this, "", mRespMsg, true, "", false, true);
			} else {
				mDismissProgressDialog();
				mShowMessageAlertDialog(EditSubscriptionScreen.this, "", StaticUtils.ERROR_OCCURED, true, "", false, true);
			}
		}

		@Override
		public void onMySubscriptionPostExecute(String result, String message) {
			// Receives the result of the subscription refresh started in onPostExecute.
			mDismissProgressDialog();
			if(result.equalsIgnoreCase("Success")){

				Intent subscriptionEdited = new Intent();
				// A local broadcast tells screens registered for SUBSCRIPTION_EDITED that the data
				// changed. It goes out only after a successful refresh.
				subscriptionEdited.setAction(StaticUtils.SUBSCRIPTION_EDITED);
				LocalBroadcastManager.getInstance(EditSubscriptionScreen.this).sendBroadcast(subscriptionEdited);

				// This shows the message from the edit request, not the refresh's own message.
				mShowMessageAlertDialog(EditSubscriptionScreen.this, "", mRespMsg, true, "", true, false);
			}
			else{
				mShowMessageAlertDialog(EditSubscriptionScreen.this, "", message, true, "", true, false);
			}
		}

		// Return JSON Array for EditSubscriptionWebService request
		private JSONArray getBusinessArray() {
			// If building the object fails, the exception is swallowed and an empty or partial
			// array is returned, which is still sent.
			JSONArray   mBusinessArray  = new JSONArray();
			try {
				JSONObject  mBusinessObj    = new JSONObject();
				// Service array
				JSONArray mItemArray     = new JSONArray();

				JSONObject mItemObj = new JSONObject();
				mItemObj.put("serviceId",mServiceId);
				// The quantity is sent as a string, not a number.
				mItemObj.put("editQty",String.valueOf(mServiceQtyPerDay));

				mItemArray.put(mItemObj);

				mBusinessObj.put("businessId", mBusinessId);
				mBusinessObj.put("service", mItemArray);
				mBusinessArray.put(mBusinessObj);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return mBusinessArray;
		}
	}


}
