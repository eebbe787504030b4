/*
 * Shows tomorrow's deliveries grouped by business, lets the user raise or lower the quantity of
 * items that may still be edited, and posts those edits to the server. onCreate works out
 * tomorrow's date from the last sync time and loads the businesses for that date, and each
 * business's services, from the local database into lists kept in step by index. The sectioned
 * adapter draws one header per business and one row per service from those same lists. Its plus
 * and minus buttons change the SubscribedItem objects in place. The Save button runs
 * EditSubscriptionWebService, which builds its request from the lists through getBusinessArray.
 */
package me.renvozo.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.helperclasses.PinnedHeaderListView;
import me.renvozo.helperclasses.SectionedBaseAdapter;
import me.renvozo.interfaces.CustomDialogHandlers;
import me.renvozo.models.SubscribedItem;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.CustomDialog;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own back and save clicks. The inner adapter handles the row buttons.
 */
public class EditTomorrowSubscriptionScreen extends BaseActivity implements View.OnClickListener{

	private TextView mTvBack;
	private LinearLayout mLinLayBack;
	private LinearLayout mLinLayEmpty;

	private Typeface mTitleTf;
	private Typeface mRegularTf;
	private PinnedHeaderListView mPinnedHeaderLv;
	private TextView mTvNoResult;
	private TextView mTvTomorrowDate;
	private TextView mTvSave;
	/**
	 * Tomorrow's date in yyyy-MM-dd form. It is set once in onCreate and sent as both fromDate and
	 * toDate of the edit request.
	 */
	private String dateToServer="";

	/**
	 * Business ids and names are filled in the same loop, so index i in both lists names the same
	 * business and becomes section i of the list.
	 */
	private ArrayList<String> mSubscribedBusinessIdLst;
	private ArrayList<String> mSubscribedBusinessNameLst;
	/**
	 * Each element is an ArrayList<SubscribedItem> for one business. getBusinessArray and the
	 * adapter both cast it back and read index i as the items of business i.
	 */
	private ArrayList<Object> mSubscribedItemsObj;
	private EditTomorrowSubscriptionAdapter mEditTomorrowSubscriptionAdapter;
	/**
	 * Set when at least one loaded service has _service_editable "1" and _edit_flg "0". It decides
	 * whether Save is shown.
	 */
	private Boolean isEdittableItemPresent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_tomorrow_subscriptions);

		initializeViews();

		// The last sync time read from preferences is taken as the server's current time, so
		// "tomorrow" follows that value and not the device clock.
		String serverCurrentTime = mPref.mGetMySubscriptionLastSyncTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(sdf.parse(serverCurrentTime));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// Calendar.add normalises the fields, so a sync time on the last day of a month rolls over
		// to day 1 of the next month and the month name changes with it.
		cal.add(Calendar.DATE,1);
		SimpleDateFormat formater = new SimpleDateFormat("MMMM");
		SimpleDateFormat formaterToDb = new SimpleDateFormat("yyyy-MM-dd");
		// The label shows the day number and the full month name. The database query and the
		// server use the yyyy-MM-dd form of the same day.
		String date = String.valueOf(cal.get(Calendar.DATE));
		String month = formater.format(cal.getTime());
		String mDateToSearchInDb = formaterToDb.format(cal.getTime());
		dateToServer=mDateToSearchInDb;
		mTvTomorrowDate.setText(date+" "+month);
		Log.e("","mDateToSearchInDb "+mDateToSearchInDb);
		mSubscribedBusinessIdLst = new ArrayList<String>();
		mSubscribedBusinessNameLst = new ArrayList<String>();
		mSubscribedItemsObj = new ArrayList<Object>();

		TezzDatabase mDb=TezzDatabase.GET_INSTANCE(EditTomorrowSubscriptionScreen.this);
		// First pass: the distinct businesses that have services on tomorrow's date. If the cursor
		// is empty both lists stay empty and the empty view is shown.
		Cursor mCur=mDb.getDistinctBusinessBasedOnDate(mDateToSearchInDb);
		if(mCur.getCount()>0){
			mCur.moveToFirst();
			do{
				mSubscribedBusinessIdLst.add(mCur.getString(mCur.getColumnIndex("_id")));
				mSubscribedBusinessNameLst.add(mCur.getString(mCur.getColumnIndex("_business_name")));
			}
			while(mCur.moveToNext());
		}
		mCur.close();
		for(int i=0;i<mSubscribedBusinessIdLst.size();i++){

			// Second pass: one query per business. A list is added to mSubscribedItemsObj only
			// when that query returns rows.
			Cursor mCur2=mDb.getAllServicesBasedOnDateAndBusinessId(mDateToSearchInDb,mSubscribedBusinessIdLst.get(i));
			if(mCur2.getCount()>0){
				ArrayList<SubscribedItem> mItemsLst = new ArrayList<SubscribedItem>();
				mCur2.moveToFirst();
				do{
					mItemsLst.add(new SubscribedItem(mCur2.getString(mCur2.getColumnIndex("_id")),
							mCur2.getString(mCur2.getColumnIndex("_service_id")),
							mCur2.getString(mCur2.getColumnIndex("_service_image")),
							mCur2.getString(mCur2.getColumnIndex("_service_name")),
							mCur2.getString(mCur2.getColumnIndex("_service_qty")),
							mCur2.getString(mCur2.getColumnIndex("_service_unit")),
							mCur2.getString(mCur2.getColumnIndex("_remaining_qty")),
							mCur2.getString(mCur2.getColumnIndex("_qty")),
							mCur2.getString(mCur2.getColumnIndex("_service_editable")),
							mCur2.getString(mCur2.getColumnIndex("_delivery_flag")),
							mCur2.getString(mCur2.getColumnIndex("_service_price")),
							mCur2.getString(mCur2.getColumnIndex("_edit_flg")),
							mCur2.getString(mCur2.getColumnIndex("_subscribed_date"))));

					// One item that is editable and not yet edited is enough to turn on Save.
					// Items that are not editable, or already edited, never set the flag.
					if(mCur2.getString(mCur2.getColumnIndex("_service_editable")).equalsIgnoreCase("1") && 
							mCur2.getString(mCur2.getColumnIndex("_edit_flg")).equalsIgnoreCase("0")){
						isEdittableItemPresent=true;
					}
				}
				while(mCur2.moveToNext());
				mSubscribedItemsObj.add(mItemsLst);
			}
			mCur2.close();
		}
		// All cursors are closed before the database, and the lists are complete before the
		// adapter, which reads them directly, is created.
		mDb.close();

		mEditTomorrowSubscriptionAdapter=new EditTomorrowSubscriptionAdapter(EditTomorrowSubscriptionScreen.this);
		mPinnedHeaderLv.setAdapter(mEditTomorrowSubscriptionAdapter);
		mPinnedHeaderLv.setEmptyView(mLinLayEmpty);

		// When nothing can be edited, Save is removed with GONE, not just hidden, so it cannot be
		// clicked.
		if(isEdittableItemPresent){
			mTvSave.setVisibility(View.VISIBLE);
		}else{
			mTvSave.setVisibility(View.GONE);
		}
	}

	/******************************************************************************************
	 * METHOD : initializeViews()
	 * USE : This method is used to set the values to the views
	 * INPUT  : NONE
	 * OUTPUT : NONE
	 ***********************************************************************************************/
	private void initializeViews(){

		mTvBack = (TextView)findViewById(R.id.xTvBack);
		mLinLayBack = (LinearLayout)findViewById(R.id.xLinLayBack);
		mLinLayEmpty = (LinearLayout)findViewById(R.id.xLinLayEmpty);
		mTvSave = (TextView)findViewById(R.id.xTvSave);
		mTvTomorrowDate = (TextView)findViewById(R.id.xTvTomorrowDate);
		mTvNoResult = (TextView)findViewById(R.id.xTvNoResult);
		mPinnedHeaderLv = (PinnedHeaderListView)findViewById(R.id.xPinnedHeaderLvEditSubscptn);

		// Both typefaces come from the same helper, so title and regular text share one font. Only
		// the date label uses the bold font.
		mTitleTf = StaticUtils.GET_LST_VW_TF(EditTomorrowSubscriptionScreen.this);
		mRegularTf = StaticUtils.GET_LST_VW_TF(EditTomorrowSubscriptionScreen.this);

		mTvBack.setTypeface(mTitleTf);
		mTvTomorrowDate.setTypeface(StaticUtils.setAppBoldFont(EditTomorrowSubscriptionScreen.this));
		mTvSave.setTypeface(mTitleTf);
		mTvNoResult.setTypeface(mRegularTf);
		mTvNoResult.setText(StaticUtils.EMPTY_TOMORROW_DELIVERY);


		mLinLayBack.setOnClickListener(this);
		mTvSave.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {

		// Both ways of leaving the screen play the same slide-out animation, so going back looks
		// the same either way.
		if(v == mLinLayBack){
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}else if(v == mTvSave){
			// Connectivity is checked before starting the task. Offline, only the no-internet
			// dialog is shown and nothing is sent.
			if(mNetworkStatus.isNetworkAvailable()){
				new EditSubscriptionWebService().execute();
			}else{
				mShowMessageAlertDialog(EditTomorrowSubscriptionScreen.this,StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE , true, "" , false ,true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Sends tomorrow's edited quantities and turns the result into one of the base class markers
	 * mSuccess, mUnSuccess or mError. onPostExecute picks the dialog from that marker.
	 */
	private class EditSubscriptionWebService extends AsyncTask<String, Void, String>{
		/**
		 * Holds the server's msg text so that onPostExecute can show it for both success and
		 * server-side failure.
		 */
		String mRespMsg="";
		@Override
		protected void onPreExecute() {
			mShowProgressDialog();
		}
		@Override
		protected String doInBackground(String... params) {
			String response = "";
			try {
				String mUserId ="";
				// The user id is the _id of the first row in the user table. If the table is
				// empty, an empty string is sent.
				TezzDatabase mDb=TezzDatabase.GET_INSTANCE(EditTomorrowSubscriptionScreen.this);
				Cursor mCur=mDb.getAllDataFromTable(mDb.mUserTable);
				if(mCur.getCount()>0){
					mCur.moveToFirst();
					mUserId=mCur.getString(mCur.getColumnIndex("_id"));
				}
				mCur.close();
				mDb.close();
				// The request is a JSON array with one object: user id, a date range that starts
				// and ends on tomorrow, and the business array built from the current in-memory
				// quantities.
				JSONArray mJsonArray = new JSONArray();
				JSONObject mJsonObj = new JSONObject();

				mJsonObj.put("userId", mUserId);
				mJsonObj.put("fromDate", dateToServer);
				mJsonObj.put("toDate", dateToServer);
				mJsonObj.put("business", getBusinessArray());

				mJsonArray.put(mJsonObj);
				// The JSON goes under the key "json", and mCv.toString() is what is passed to the
				// connection, not the bare JSON text.
				ContentValues mCv = new ContentValues();
				mCv.put("json", mJsonArray.toString());
				Log.e("","EDIT_SUBSCRIPTION request "+StaticUtils.EDIT_SUBSCRIPTION+mCv);
				TezzUrlConnection mConnection = new TezzUrlConnection();
				response = mConnection.mEstablishUrlConnection(StaticUtils.EDIT_SUBSCRIPTION, mCv.toString());
				Log.e("","EDIT_SUBSCRIPTION response "+response);
				JSONObject mResponseObj = new JSONObject(response);
				// msg is read before errorFlg, so the message is there for either flag. If either
				// key is missing, getString throws and the catch turns the result into mError.
				mRespMsg=mResponseObj.getString("msg");
				String mErrorFlag = mResponseObj.getString("errorFlg");
				// Only an errorFlg of "0" counts as success. Any other value gives mUnSuccess.
				if(mErrorFlag.equalsIgnoreCase("0")){
					response = mSuccess;
				}else{
					response = mUnSuccess;
				}
			} catch (Exception e) {
				e.printStackTrace();
				response = mError;
			}
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			mDismissProgressDialog();
			// The success and server-failure dialogs both show the server message and differ only
			// in their last two flags. Any other result shows StaticUtils.ERROR_OCCURED.
			if(result.equalsIgnoreCase(mSuccess)){
				mShowMessageAlertDialog(EditTomorrowSubscriptionScreen.this,"", mRespMsg, true, "" , true ,false);
			}else if(result.equalsIgnoreCase(mUnSuccess)){
				mShowMessageAlertDialog(EditTomorrowSubscriptionScreen.this,"", mRespMsg, true, "" , false ,true);
			}else{
				mShowMessageAlertDialog(EditTomorrowSubscriptionScreen.this,"", StaticUtils.ERROR_OCCURED, true, "" ,false ,true);
			}
		}
	}

	/**
	 * Builds one entry per business that has at least one item with edit flag "1" and edited flag
	 * "0". Each entry has the businessId and a service array of {serviceId, editQty}. Businesses
	 * with no such items are left out. If a JSON error occurs, the array built so far is returned.
	 */
	private JSONArray getBusinessArray(){

		JSONArray mBusinessArray=new JSONArray();
		try{
			for(int i=0; i<mSubscribedBusinessIdLst.size();i++){
				JSONObject mBusinessObj=new JSONObject();
				JSONArray mItemArray=new JSONArray();
				final ArrayList<SubscribedItem> mItemLst=(ArrayList<SubscribedItem>) mSubscribedItemsObj.get(i);
				for(int j=0;j<mItemLst.size();j++){
					final SubscribedItem mItem=mItemLst.get(j);
					// Uses the same test as the Save check in onCreate, so Save is shown exactly
					// when this method can produce at least one item.
					if(mItem.getServiceEditFlag().equalsIgnoreCase("1") && mItem.getServiceEdited().equalsIgnoreCase("0")){
						JSONObject mItemObj=new JSONObject();
						// serviceId carries the subscription id, and editQty carries the quantity
						// as the plus and minus buttons left it.
						mItemObj.put("serviceId", mItem.getSubscriptionId());
						mItemObj.put("editQty", mItem.getSubscribedQtyPerDate());
						mItemArray.put(mItemObj);
					}
				}
				// Adding the business only after its item loop avoids sending a business with an
				// empty service array.
				if(mItemArray.length()>0){
					mBusinessObj.put("businessId", mSubscribedBusinessIdLst.get(i));
					mBusinessObj.put("service", mItemArray);
					mBusinessArray.put(mBusinessObj);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mBusinessArray;
	}

	/** Adapter which handles section headers and rows objects for the list */
	class EditTomorrowSubscriptionAdapter extends SectionedBaseAdapter implements View.OnClickListener,CustomDialogHandlers {

		/**
		 * The inflater and the two holder fields are overwritten on every bind, so they are valid
		 * only inside the call that set them.
		 */
		private LayoutInflater inflater;
		private HeaderViewHolder header;
		private RowViewHolder row;
		private Typeface mTf;
		private Context mContext;
		/**
		 * The item whose plus button was pressed last. The purchase dialog's left handler reads it
		 * to fill in the subscribe screen.
		 */
		SubscribedItem mItemToPurchase;
		private DisplayImageOptions mOptions;

		public EditTomorrowSubscriptionAdapter(Context context){
			this.mContext = context;
			mTf = StaticUtils.GET_LST_VW_TF(mContext);
			// Images are cached in memory and on disk, follow EXIF orientation, and get rounded
			// corners whose radius is the business_logo_height dimension in pixels.
			mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.business_logo_height)))
			.build();
		}

		@Override
		public Object getItem(int section, int position) {
			return null;
		}

		@Override
		public long getItemId(int section, int position) {
			return 0;
		}

		@Override
		public int getSectionCount() {
			// Sections follow the business list, so a section index is also an index into the name
			// list and the item list.
			return mSubscribedBusinessIdLst.size();
		}

		@Override
		public int getCountForSection(int section) {
			// Relies on mSubscribedItemsObj having an item list at the same index as each
			// business.
			ArrayList<SubscribedItem> mItemLst=(ArrayList<SubscribedItem>) mSubscribedItemsObj.get(section);
			return mItemLst.size();
		}

		class RowViewHolder{
			TextView mTvItemName,mTvItemVolume,mTvRemainingQuantity,mTvOrderQuantity,mTvEditBlockReason;
			ImageView mIvDecrement,mIvIncrement,mIvItemLogo;
			ProgressBar mProgressBar;
			LinearLayout mLinLayIncDec;
		}

		@Override
		public View getItemView(int section, int position, View convertView, ViewGroup parent) {

			// Views are reused: a new row is inflated and its holder stored as the tag only when
			// there is no view to recycle. Otherwise the holder is read back from the tag.
			if (convertView == null) {
				inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_edit_subscription_row, null);
				row = new RowViewHolder();

				row.mTvItemName = (TextView)convertView.findViewById(R.id.xTvItemName);
				row.mTvItemVolume = (TextView)convertView.findViewById(R.id.xTvItemVolume);
				row.mTvRemainingQuantity = (TextView)convertView.findViewById(R.id.xTvRemainingQuantity);
				row.mTvOrderQuantity = (TextView)convertView.findViewById(R.id.xTvOrderQuantity);
				row.mIvIncrement = (ImageView)convertView.findViewById(R.id.xIvIncrement);
				row.mIvDecrement = (ImageView)convertView.findViewById(R.id.xIvDecrement);
				row.mIvItemLogo = (ImageView)convertView.findViewById(R.id.xIvItemLogo);
				row.mProgressBar = (ProgressBar)convertView.findViewById(R.id.xProgressBar);
				row.mLinLayIncDec = (LinearLayout)convertView.findViewById(R.id.xLinLayIncDec);
				row.mTvEditBlockReason = (TextView)convertView.findViewById(R.id.xTvEditBlockReason);

				row.mTvItemName.setTypeface(mTf);
				row.mTvItemVolume.setTypeface(mTf);
				row.mTvRemainingQuantity.setTypeface(mTf);
				row.mTvOrderQuantity.setTypeface(mTf);
				row.mTvEditBlockReason.setTypeface(mTf);
				convertView.setTag(row);
			}else {
				row = (RowViewHolder) convertView.getTag();
			}
			ArrayList<SubscribedItem> mItemLst=(ArrayList<SubscribedItem>) mSubscribedItemsObj.get(section);
			SubscribedItem mItem=mItemLst.get(position);

			row.mTvItemName.setText(mItem.getSubscriptionName());
			row.mTvItemVolume.setText(mItem.getSubscriptionQty()+" "+mItem.getSubscriptionUnit());
			row.mTvRemainingQuantity.setText("Credits Left: "+mItem.getSubscriptionRemainingQty());

			String mSubscribedQuantity = mItem.getSubscribedQtyPerDate();

			row.mTvOrderQuantity.setText(mSubscribedQuantity);
			mDisplayImage(mItem.getSubscriptionImage(), row.mIvItemLogo, row.mProgressBar,mOptions );

			// A recycled row keeps the visibility of the item it showed before, so each branch
			// sets both the plus/minus group and the reason text. Edit flag "0" shows "Not
			// Edittable". Edited "0" shows the buttons. Any other edited value shows "Already
			// Edited".
			if(mItem.getServiceEditFlag().equalsIgnoreCase("0")){
				row.mLinLayIncDec.setVisibility(View.GONE);
				row.mTvEditBlockReason.setVisibility(View.VISIBLE);
				row.mTvEditBlockReason.setText("Not Edittable");
			}else{
				if(mItem.getServiceEdited().equalsIgnoreCase("0")){
					row.mLinLayIncDec.setVisibility(View.VISIBLE);
					row.mTvEditBlockReason.setVisibility(View.GONE);
				}else{
					row.mLinLayIncDec.setVisibility(View.GONE);
					row.mTvEditBlockReason.setVisibility(View.VISIBLE);
					row.mTvEditBlockReason.setText("Already Edited");
				}
			}

			// The tag is rebuilt and the listeners set again on every bind, because a recycled
			// button would otherwise still point at the section and row it had before.
			ArrayList<Integer> positions = new ArrayList<Integer>();
			positions.add(section);
			positions.add(position);

			row.mIvIncrement.setOnClickListener(this);
			row.mIvDecrement.setOnClickListener(this);
			row.mIvIncrement.setTag(positions);
			row.mIvDecrement.setTag(positions);

			return convertView;
		}

		class HeaderViewHolder{
			TextView mTvBusinessName;
		}

		@Override
		public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

			// Uses the same recycling pattern as the rows. The header text is the business name at
			// the section index.
			if (convertView == null) {
				inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_edit_subscriptions_header, null);
				header = new HeaderViewHolder();

				header.mTvBusinessName = (TextView)convertView.findViewById(R.id.xTvBusinessName);
				header.mTvBusinessName.setTypeface(mTf);
				convertView.setTag(header);
			}else {
				header = (HeaderViewHolder) convertView.getTag();
			}
			header.mTvBusinessName.setText(mSubscribedBusinessNameLst.get(section));
			return convertView;
		}

		/******************************************************************************************
		 * METHOD : onClick(View paramView) 
		 * USE : This method handles clicks on the increment and decrement buttons of a row.
		 * INPUT  : paramView - the clicked view
		 * OUTPUT : NONE
		 **********************************************************************************************/
		@Override
		public void onClick(View paramView) {
			// Reads [section, row] from the tag set in getItemView. Both quantities are parsed
			// with Integer.parseInt, so a text that is not a number throws here.
			if(paramView.getId() == R.id.xIvIncrement){
				ArrayList<Integer> clickedPositions = (ArrayList<Integer>) paramView.getTag();
				int clickedSection = clickedPositions.get(0);
				int clickedRow = clickedPositions.get(1);
				ArrayList<SubscribedItem> mItemLst=(ArrayList<SubscribedItem>) mSubscribedItemsObj.get(clickedSection);
				SubscribedItem mItem=mItemLst.get(clickedRow);
				// Stored before the limit check, so that if the purchase dialog opens, its handler
				// knows which item to buy.
				mItemToPurchase=mItemLst.get(clickedRow);
				int remaingQty =Integer.parseInt(mItem.getSubscriptionRemainingQty());
				int tomorrowQty=Integer.parseInt(mItem.getSubscribedQtyPerDate());
				// Tomorrow's quantity may grow only while it is below the remaining credits. With
				// 3 left and 2 ordered, one click gives 3. The next click fails 3 < 3 and opens
				// the dialog instead.
				if(tomorrowQty<remaingQty){
					mItem.setNewSubscribedQuantity(String.valueOf(tomorrowQty+1));
					mItemLst.set(clickedRow, mItem);
					mSubscribedItemsObj.set(clickedSection, mItemLst);
					mEditTomorrowSubscriptionAdapter.notifyDataSetChanged();
				}else{
					// This adapter is passed as the dialog handler, so the dialog's button
					// callbacks come back to onCustomDiaLeft and onCustomDiaRight below.
					CustomDialog.SHOW_DIALOG(EditTomorrowSubscriptionScreen.this,this,StaticUtils.PURCHASE_MORE_CREDITS,"Yes","No",false,false);
				}
			}
			// A separate if, not else-if: each click reaches at most one branch because the ids
			// differ.
			if(paramView.getId() == R.id.xIvDecrement){
				ArrayList<Integer> clickedPositions = (ArrayList<Integer>) paramView.getTag();
				int clickedSection = clickedPositions.get(0);
				int clickedRow = clickedPositions.get(1);
				ArrayList<SubscribedItem> mItemLst=(ArrayList<SubscribedItem>) mSubscribedItemsObj.get(clickedSection);
				SubscribedItem mItem=mItemLst.get(clickedRow);
				int remaingQty =Integer.parseInt(mItem.getSubscriptionRemainingQty());
				int tomorrowQty=Integer.parseInt(mItem.getSubscribedQtyPerDate());
				// The quantity goes down to 0 at the lowest. A click at 0 does nothing and shows
				// no dialog.
				if(tomorrowQty>0){
					mItem.setNewSubscribedQuantity(String.valueOf(tomorrowQty-1));
					mItemLst.set(clickedRow, mItem);
					mSubscribedItemsObj.set(clickedSection, mItemLst);
					mEditTomorrowSubscriptionAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onCustomDiaLeft(boolean paramFinish) {

			// Opens the subscribe screen for the item stored on the last blocked plus click, with
			// its business, service, name, volume label and image. The subscription date is left
			// empty.
			Intent goToSubscribeScreen = new Intent(mContext, SubscribeScreen.class);
			Bundle b = new Bundle();
			b.putString("businessId", mItemToPurchase.getBusinessId());
			b.putString("serviceId", mItemToPurchase.getSubscriptionId());
			b.putString("itemName", mItemToPurchase.getSubscriptionName());
			b.putString("itemVolume", mItemToPurchase.getSubscriptionQty() + " " + mItemToPurchase.getSubscriptionUnit());
			b.putString("itemImageUrl", mItemToPurchase.getSubscriptionImage());
			// The unit price is parsed as a whole number, so a price text with decimals throws
			// NumberFormatException here.
			b.putInt("itemPrice",  Integer.parseInt(mItemToPurchase.getmServiceUnitPrice()));
			b.putString("subscriptionDate", "");
			goToSubscribeScreen.putExtras(b);
			startActivity(goToSubscribeScreen);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		}

		/**
		 * The right-hand dialog button takes no action here.
		 */
		@Override
		public void onCustomDiaRight(boolean paramFinish) {
		}

		/******************************************************************************************
		 * METHOD : mDisplayImage()
		 * USE : This method is used to display the image using Universal ImageLoader
		 * INPUT  : 
		 * 1. url - URL of the image fetched from the server 
		 * 2. mIvBusinessLogo - ImageView in which the logo of the business is to be shown
		 * 3.mOptions - DisplayImageOptions which tell us the options required ext caching, loading image etc...
		 *  
		 * OUTPUT : NONE
		 **********************************************************************************************/
		private void mDisplayImage(String url, final ImageView mIvBusinessLogo,final ProgressBar progressBar,
				DisplayImageOptions mOptions) {
			// Shows the progress bar while the image loads. When loading completes or fails, the
			// bar is hidden and the image view shown again.
			ImageLoader.getInstance().displayImage(url, mIvBusinessLogo,mOptions, new SimpleImageLoadingListener() {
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

}
