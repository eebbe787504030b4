/*
 * Shows the cart's contents grouped by business as a pinned-header list, then starts checkout.
 * onCreate sets up the views and loads everything from TezzDatabase once: the distinct businesses,
 * each business's summed amount, each business's item rows, and the grand total. These
 * section-indexed lists are passed to the inner CheckOutAdapter as the same objects, so both the
 * activity and the adapter read and change them. The +/- buttons on each row write the new
 * quantity to the database, patch the in-memory lists and totals, and send a local CART_UPDATED
 * broadcast. The checkout button checks the total, the login state and the network, then runs
 * CheckMobileVerification, whose result arrives in onMobileVerificationPostExecute and picks the
 * next screen.
 */
package me.renvozo.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.helperclasses.PinnedHeaderListView;
import me.renvozo.helperclasses.SectionedBaseAdapter;
import me.renvozo.interfaces.CheckMobileVerificationPostListener;
import me.renvozo.models.CheckOutBusinessItem;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;

/**
 * Activity that lists the cart by business and receives the mobile verification result through
 * CheckMobileVerificationPostListener.
 */
public class CheckOutScreen extends BaseActivity implements View.OnClickListener,CheckMobileVerificationPostListener{

	//declaring global variables
	private PinnedHeaderListView mHeaderListView;
	/**
	 * The back and checkout buttons; clicks on both go to this activity's onClick, which tells
	 * them apart by reference.
	 */
	private LinearLayout mLinLayBack,mLinLayCheckOut;
	private TextView mTvGrandTotal,mTvPageTitle,mTvBack,mTvEmptyView;
	/**
	 * One entry per section, each an ArrayList<CheckOutBusinessItem>, stored as Object so readers
	 * must cast it back.
	 */
	private ArrayList<Object> mBusinessItemsObj;
	/**
	 * Lists indexed like mBusinessIdLst: business id, display name and average delivery time as
	 * read from the cart table.
	 */
	private ArrayList<String> mBusinessIdLst,mBusinessNameLst,mAvgDeliveryTimeList;
	/**
	 * Per-business amount sum, indexed by section; the adapter's increment and decrement handlers
	 * change it in place.
	 */
	private ArrayList<Integer> mBusinessTotalLst;
	private Typeface mTitleTf;
	/**
	 * Starts at the int default 0 and changes only by adding or subtracting per-item prices, so it
	 * has to move in step with mBusinessTotalLst; checkout is refused unless it is above 0.
	 */
	private int mGrandTotal;
	/**
	 * Passed to CheckOutDetailScreen; it stays "0" when no business is read from the cart.
	 */
	private String finalAvgDeliveryTime = "0";
	/**
	 * Held as a field so the inner adapter's click handler can call notifyDataSetChanged on it.
	 */
	private CheckOutAdapter mCheckOutAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout_screen);
		// Must run before the data load, because the loader writes into mTvGrandTotal and
		// mHeaderListView.
		initializeViews();
		getDataFromCartTableAndSetAdapter();

	}

//	initializing layout components
	private void initializeViews(){
		
		mHeaderListView         = (PinnedHeaderListView)findViewById(R.id.xHeaderListView);
		mLinLayBack             = (LinearLayout)findViewById(R.id.xLinLayBack);
		mLinLayCheckOut         = (LinearLayout)findViewById(R.id.xLinLayCheckOut);
		mTvGrandTotal           = (TextView)findViewById(R.id.xTvGrandTotal);
		mTvPageTitle            = (TextView)findViewById(R.id.xTvPageTitle);
		mTvBack                 = (TextView)findViewById(R.id.xTvBack);
		mTvEmptyView            = (TextView)findViewById(R.id.xTvEmptyView);
		
		// The list typeface from StaticUtils is used for the title, the back label and the empty
		// text.
		mTitleTf                = StaticUtils.GET_LST_VW_TF(this);
		
		mTvPageTitle.setTypeface(mTitleTf);
		mTvBack.setTypeface(mTitleTf);
		mTvEmptyView.setTypeface(mTitleTf);
		
		mTvPageTitle.setText("Checkout");
		mTvGrandTotal.setTypeface(StaticUtils.setAppBoldFont(this));
		((TextView) findViewById(R.id.txt_check_out_total_header)).setTypeface(StaticUtils.setAppBoldFont(this));
		((TextView) findViewById(R.id.txt_check_out_check_out_header)).setTypeface(StaticUtils.setAppBoldFont(this));
		// Replaces the typeface set on the title above, so the title ends up in the bold font.
		mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
		
		//setting on click listener for views
		mLinLayBack.setOnClickListener(this);
		mLinLayCheckOut.setOnClickListener(this);
	}

//	getting the distinct business item list from the cart table in the local database
	private void getDataFromCartTableAndSetAdapter(){

		// New lists on every call, so the three lists filled below stay index-aligned with each
		// other.
		mBusinessIdLst                 = new ArrayList<String>();
		mBusinessNameLst               = new ArrayList<String>();
		mAvgDeliveryTimeList              = new ArrayList<String>();
		TezzDatabase                mDb = TezzDatabase.GET_INSTANCE(this);
		// One row per distinct business in the cart, with the columns _business_id, _business_name
		// and _avg_delivery_time.
		Cursor                   mDistinctCur = mDb.getDistinctBusinessIdsFromCart();

		// Guards the do-while so it never reads from an empty cursor; with no rows all lists stay
		// empty and no sections are built.
		if(mDistinctCur.getCount() > 0){
			mDistinctCur.moveToFirst();
			do{
				mBusinessIdLst.add(mDistinctCur.getString(mDistinctCur.getColumnIndex("_business_id")));
				mBusinessNameLst.add(mDistinctCur.getString(mDistinctCur.getColumnIndex("_business_name")));
				mAvgDeliveryTimeList.add(mDistinctCur.getString(mDistinctCur.getColumnIndex("_avg_delivery_time")));
			}while(mDistinctCur.moveToNext());
		} 
		// Values have been copied out, so the cursor can be closed here.
		mDistinctCur.close();

		//		gettting maximum avg delivery time from the available avg delivery times in the cart items
		if(!mAvgDeliveryTimeList.isEmpty()){
			// reverseOrder sorts the Strings in descending String order, so index 0 holds the
			// greatest by that ordering, e.g. ["30","45"] becomes ["45","30"] and "45" is picked.
			// This reorders the list, which is not read by index after this point.
			Collections.sort(mAvgDeliveryTimeList,Collections.<String>reverseOrder());
		    finalAvgDeliveryTime = mAvgDeliveryTimeList.get(0).toString();
			System.out.println("mAvgDeliveryTimeList : "+mAvgDeliveryTimeList.get(0));
		}
//		getting sum of prices of each of the business item for a business
		mBusinessTotalLst = new ArrayList<Integer>();
		// One sum query per business; an entry is appended only when the cursor returns a row.
		for(int i=0;i<mBusinessIdLst.size();i++){
			Cursor mBusinessTotalCur = mDb.getSumOfAmountForBusiness(mBusinessIdLst.get(i));
			if(mBusinessTotalCur.getCount() > 0){
				mBusinessTotalCur.moveToFirst();
				mBusinessTotalLst.add(mBusinessTotalCur.getInt(mBusinessTotalCur.getColumnIndex("businessTotalAmount")));
			}
			mBusinessTotalCur.close();

		}

		//getting a list of all the items having same Business Id in the cart
		mBusinessItemsObj = new ArrayList<Object>();
		for(int i=0;i<mBusinessIdLst.size();i++){
			// Reads every cart row for this business and builds one section list from them.
			Cursor mBusinessItemCur = mDb.getAllBusinessItemsBasedOnBusinessId(mBusinessIdLst.get(i));
			if(mBusinessItemCur.getCount() > 0){
				mBusinessItemCur.moveToFirst();
				ArrayList<CheckOutBusinessItem> mBusinessItemLst = new ArrayList<CheckOutBusinessItem>();
				do{
					// The row total is price times quantity, e.g. price 40 and quantity 3 give
					// 120; the per-item price is kept too, so the +/- handlers can work out new
					// totals.
					int itemPrice = mBusinessItemCur.getInt(mBusinessItemCur.getColumnIndex("_item_price"));
					int orderQuantity = mBusinessItemCur.getInt(mBusinessItemCur.getColumnIndex("_order_quantity"));
					mBusinessItemLst.add(new CheckOutBusinessItem(mBusinessItemCur.getString(mBusinessItemCur.getColumnIndex("_id")),
							mBusinessItemCur.getString(mBusinessItemCur.getColumnIndex("_item_name")),
							mBusinessItemCur.getString(mBusinessItemCur.getColumnIndex("_item_logo_url")),
							mBusinessItemCur.getString(mBusinessItemCur.getColumnIndex("_item_volume")),
							itemPrice * orderQuantity,
							orderQuantity,itemPrice));
				}while(mBusinessItemCur.moveToNext());

				// A section list is added only when the business has at least one item row.
				mBusinessItemsObj.add(mBusinessItemLst);

			}
			mBusinessItemCur.close();
		}
		
//getting the total amount of all the Business darabases
		for(int i=0;i<mBusinessTotalLst.size();i++){
			// Adds up the business totals, e.g. [120, 80] gives 200. This runs once from onCreate,
			// so it starts from 0.
			mGrandTotal = mGrandTotal + mBusinessTotalLst.get(i);
		}
		
		
		Log.e("GrandTotal",""+mGrandTotal);
		mTvGrandTotal.setText(String.valueOf(mGrandTotal));
		// The adapter receives these same list objects, not copies, so changes made through either
		// side are seen by both.
		mCheckOutAdapter = new CheckOutAdapter(this,mBusinessIdLst,mBusinessNameLst,mBusinessTotalLst,mBusinessItemsObj);
		mHeaderListView.setAdapter(mCheckOutAdapter);
		mHeaderListView.setEmptyView(mTvEmptyView);		

	}

	@Override
	public void onClick(View v) {

		// Compares the clicked view by reference with the stored layouts rather than by id.
		if(v == mLinLayBack){
			finish();
			// The slide directions are the reverse of the forward navigation in this class.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}else if(v == mLinLayCheckOut){

//check if grand total amount is greater than zero or not
			if(mGrandTotal > 0){

				//check if user is logged in or not
				if(mPref.mGetLoginStatus()){

					//check for internet connection
					if(mNetworkStatus.isNetworkAvailable()){
						// Checks run in order: total above 0, logged in, network available. Only
						// when all pass does the verification task run, with this activity as the
						// listener.
						new CheckMobileVerification(this).execute();
					}else{
						//show internet error message
						mShowMessageAlertDialog(this,StaticUtils.NO_INTERNET_TITLE,StaticUtils.NO_INTERNET_MESSAGE,
								true,"",false,true);
					}

				}else{
					// Not logged in: the login screen opens and this activity is not finished.
					startActivity(new Intent(this,LoginScreenOne.class));
					overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				}

			}else{
				// A total of 0 or less is treated as an empty cart.
				mShowMessageAlertDialog(this,"",StaticUtils.CART_IS_EMPTY,
						true,"",false,true);
			}

		}
	}
//mobile verification post execute
	@Override
	public void onMobileVerificationPostExecute(String userId,
			Boolean isMobileVerified, String mobileNumber, String message) {


		// Network is checked again here before moving on to the detail screen.
		if(isMobileVerified){
			if(mNetworkStatus.isNetworkAvailable()){
				Intent mIntent = new Intent(this,CheckOutDetailScreen.class);
				Bundle bundle = new Bundle();
				// Extras for the detail screen: service type "1", a product info tag, and the
				// delivery time string chosen in the data load.
				bundle.putString("keyServiceType", "1");
				bundle.putString("keyProductInfo", "TezzProudcts");
				bundle.putString("avgDeliveryTime", finalAvgDeliveryTime);
				mIntent.putExtras(bundle);
				startActivity(mIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}else{
				//show internet error message
				mShowMessageAlertDialog(this,StaticUtils.NO_INTERNET_TITLE,StaticUtils.NO_INTERNET_MESSAGE,
						true,"",false,true);
			}
		}else{
			// Not verified: shows the returned message and opens MobileVerificationScreen with the
			// user id and mobile number.
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this,MobileVerificationScreen.class);
			Bundle bun = new Bundle();
			bun.putString("keyUserId",userId );
			bun.putString("keyMobileNumber",mobileNumber );
			intent.putExtras(bun);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}




	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same slide-back animation as the back button.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}


	/**
	 * An inner, non-static class, so it can reach the activity's mGrandTotal, mTvGrandTotal,
	 * mCheckOutAdapter and the shared lists. Sections are businesses and rows are their items.
	 */
	class CheckOutAdapter extends SectionedBaseAdapter implements View.OnClickListener{

		//declaring variables
		private Context mContext;
		private LayoutInflater inflate;
		private ArrayList<String> mABusinessIdLst,mABusinessNameLst;
		private ArrayList<Integer> mABusinessTotalLst;
		private ArrayList<Object> mABusinessItemsObj;
		private Typeface mTf;
		/**
		 * Built once per adapter: memory and disk caching, EXIF orientation handling, and rounded
		 * corners whose radius comes from business_logo_height.
		 */
		private DisplayImageOptions mOptions;

		public CheckOutAdapter(Context context,ArrayList<String> mBusinessIdLst, 
				ArrayList<String> mBusinessNameLst, ArrayList<Integer> mBusinessTotalLst,
				ArrayList<Object> mBusinessItemsObj)
		{

			//getting data passed by calling activity and initialising the variables
			mContext = context;
			mABusinessIdLst = mBusinessIdLst;
			mABusinessNameLst = mBusinessNameLst;
			mABusinessItemsObj = mBusinessItemsObj;
			mABusinessTotalLst = mBusinessTotalLst;

			//getting typeface from utility class
			mTf = StaticUtils.GET_LST_VW_TF(mContext);
			mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.business_logo_height)))
			.build();
		}
		@Override
		public Object getItem(int section, int position) {
			// Row data is read from mABusinessItemsObj directly, so these return fixed values.
			return null;
		}

		@Override
		public long getItemId(int section, int position) {
			return 0;
		}

		@Override
		public int getSectionCount() {
			// The section count follows the id list; the decrement handler removes a section from
			// all four lists at the same index, which keeps their sizes equal.
			return mABusinessIdLst.size();
		}

		@SuppressWarnings("unchecked")
		@Override
		public int getCountForSection(int section) {
			// The cast is needed because sections are stored as Object.
			ArrayList<CheckOutBusinessItem> mABusinessItemLst = (ArrayList<CheckOutBusinessItem>) mABusinessItemsObj.get(section);
			return mABusinessItemLst.size();
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getItemView(int section, int position, View convertView,
				ViewGroup parent) {

			RowViewHolder holder;
			// A new row is inflated only when there is no recycled view; its child views are
			// looked up once and kept in the holder tag.
			if (convertView == null) 
			{
				inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflate.inflate(R.layout.list_item_checkout_row, null);
				holder = new RowViewHolder();

				holder.mTvBusinessItemName              = (TextView) convertView.findViewById(R.id.xTvCategoryItemName);
				holder.mTvBusinessItemVolume            = (TextView) convertView.findViewById(R.id.xTvItemQuantity);
				holder.mTvBusinessItemTotalAmount       = (TextView) convertView.findViewById(R.id.xTvItemPrice);
				holder.mTvRupeeSymbol                   = (TextView) convertView.findViewById(R.id.xTvRupeeSymbol);
				holder.mTvBusinessItemOrderQuantity     = (TextView) convertView.findViewById(R.id.xTvOrderQuantity);
				holder.mLinLayPrice                     = (LinearLayout) convertView.findViewById(R.id.xLinLayPrice);
				holder.mTvBusinessPerItemPrice          = (TextView) convertView.findViewById(R.id.xTvItemPricePerItem);
				holder.mTvPerItemPriceRupeeSymbol       = (TextView) convertView.findViewById(R.id.xTvRupeeSymbolPerItem);
				holder.mIvIncrement                     = (ImageView) convertView.findViewById(R.id.xIvIncrement);
				holder.mIvDecrement                     = (ImageView) convertView.findViewById(R.id.xIvDecrement);
				holder.mIvCategoryItemLogo              = (ImageView) convertView.findViewById(R.id.xIvCategoryItemLogo);
				holder.mProgressBar                     = (ProgressBar) convertView.findViewById(R.id.xProgressBar);

				holder.mTvBusinessItemName.setTypeface(mTf);
				holder.mTvBusinessItemVolume.setTypeface(mTf);
				holder.mTvBusinessItemTotalAmount.setTypeface(mTf);
				holder.mTvBusinessItemOrderQuantity.setTypeface(mTf);
				holder.mTvRupeeSymbol.setTypeface(mTf);
				holder.mTvBusinessPerItemPrice.setTypeface(mTf);
				holder.mTvPerItemPriceRupeeSymbol.setTypeface(mTf);

				convertView.setTag(holder);

			} else 
			{
				holder = (RowViewHolder) convertView.getTag();
			}

			// Binding runs on every call, because a recycled view still shows the data of its last
			// row.
			ArrayList<CheckOutBusinessItem> mABusinessItemLst = (ArrayList<CheckOutBusinessItem>) mABusinessItemsObj.get(section);
			CheckOutBusinessItem mBusinessItem = mABusinessItemLst.get(position);

			holder.mTvBusinessItemName.setText(mBusinessItem.getItemName());
			holder.mTvBusinessItemVolume.setText(mBusinessItem.getItemVolume());
			holder.mTvBusinessItemTotalAmount.setText(String.valueOf(mBusinessItem.getItemTotalAmount()));
			holder.mTvBusinessItemOrderQuantity.setText(String.valueOf(mBusinessItem.getItemOrderQuantiy()));
			holder.mTvBusinessPerItemPrice.setText(String.valueOf(mBusinessItem.getPerItemPrice()));

			// At quantity 0 the quantity, price block and minus button are hidden; otherwise they
			// are shown again, since a recycled row may have hidden them.
			if(mBusinessItem.getItemOrderQuantiy() == 0){
				holder.mTvBusinessItemOrderQuantity.setVisibility(View.GONE);
				holder.mLinLayPrice.setVisibility(View.GONE);
				holder.mIvDecrement.setVisibility(View.GONE);
			}else{
				holder.mTvBusinessItemOrderQuantity.setVisibility(View.VISIBLE);
				holder.mLinLayPrice.setVisibility(View.VISIBLE);
				holder.mIvDecrement.setVisibility(View.VISIBLE);
			}
			// The progress bar is shown in place of the logo while the image loads.
			mDisplayImage(mBusinessItem.getItemImageUrl(),
					holder.mIvCategoryItemLogo,
					holder.mProgressBar,
					mOptions);
			// A fresh [section, position] list is tagged on both buttons on every bind, so
			// recycled buttons carry the row's current indexes to onClick.
			ArrayList<Integer> positions = new ArrayList<Integer>();
			positions.add(section);positions.add(position);
			// The adapter itself handles the +/- clicks.
			holder.mIvIncrement.setOnClickListener(this);
			holder.mIvDecrement.setOnClickListener(this);
			holder.mIvIncrement.setTag(positions);
			holder.mIvDecrement.setTag(positions);
			return convertView;
		}

		@Override
		public View getSectionHeaderView(int section, View convertView,
				ViewGroup parent) {
			HeaderViewHolder mHeaderholder;
			if (convertView == null) 
			{
				inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflate.inflate(R.layout.list_item_checkout_header, null);

				mHeaderholder = new HeaderViewHolder();

				mHeaderholder.mTvBusinessName = (TextView) convertView.findViewById(R.id.xTvBusinessName);
				mHeaderholder.mTvBusinessTotal = (TextView) convertView.findViewById(R.id.xTvBusinessTotal);
				mHeaderholder.mTvRupeeSymbol = (TextView) convertView.findViewById(R.id.xTvRupeeSymbol);

				mHeaderholder.mTvBusinessName.setTypeface(mTf);
				mHeaderholder.mTvBusinessTotal.setTypeface(mTf);
				mHeaderholder.mTvRupeeSymbol.setTypeface(mTf);

				convertView.setTag(mHeaderholder);

			} 
			else
			{
				mHeaderholder = (HeaderViewHolder)convertView.getTag();
			}
			mHeaderholder.mTvBusinessName.setText(mABusinessNameLst.get(section));
			// The header shows the running business total that the click handlers keep changing.
			mHeaderholder.mTvBusinessTotal.setText(String.valueOf(mABusinessTotalLst.get(section)));
			return convertView;
		}

		//row view holder class
		class RowViewHolder{

			/**
			 * View references found once per inflated row and reused on later binds.
			 */
			TextView mTvBusinessItemName,mTvBusinessItemVolume,mTvBusinessItemTotalAmount,
			mTvBusinessItemOrderQuantity,mTvRupeeSymbol,mTvBusinessPerItemPrice,
			mTvPerItemPriceRupeeSymbol;
			ImageView mIvCategoryItemLogo,mIvIncrement,mIvDecrement;
			ProgressBar mProgressBar;
			LinearLayout	    	mLinLayPrice;

		}

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			
//if the view id is xIvIncrement
			if(v.getId() == R.id.xIvIncrement){
				// Reads back the [section, position] tag set in getItemView.
				ArrayList<Integer> mTmpLst = (ArrayList<Integer>) v.getTag();
				int section = mTmpLst.get(0);
				int position = mTmpLst.get(1);

				// The click is ignored unless both the section and the position still exist in the
				// lists.
				if(mABusinessItemsObj.size()-1 >= section){

					ArrayList<CheckOutBusinessItem> mABusinessItemLst = (ArrayList<CheckOutBusinessItem>) mABusinessItemsObj.get(section);

					if((mABusinessItemLst.size()-1) >=  position){

						CheckOutBusinessItem mABusinessItem = mABusinessItemLst.get(position);
						int oldOrderQuantity = mABusinessItem.getItemOrderQuantiy();

						//update database
						TezzDatabase mDb = TezzDatabase.GET_INSTANCE(mContext);
						// The database is written first with the old quantity plus one, and the
						// in-memory item is then changed to match.
						mDb.updateItemInCart(mABusinessItem.getItemId(), mABusinessIdLst.get(section), oldOrderQuantity+1);
						mDb.close();

						//update CartItem list
						mABusinessItem.setItemOrderQuantity(oldOrderQuantity+1);
						int newOrderQuantity = mABusinessItem.getItemOrderQuantiy();
						int perItemPrice = mABusinessItem.getPerItemPrice();
						// E.g. price 50 with the quantity going from 2 to 3 gives a row total of
						// 150, and both the business total and the grand total rise by 50.
						mABusinessItem.setItemTotalAmount(newOrderQuantity * perItemPrice);
						mABusinessItemLst.set(position, mABusinessItem);
						// Written back through the activity's field, which refers to the same list
						// as mABusinessItemsObj.
						mBusinessItemsObj.set(section, mABusinessItemLst);

						//update business total
						int total = mABusinessTotalLst.get(section);
						mBusinessTotalLst.set(section,total + perItemPrice);

						//update grand total
						mGrandTotal = mGrandTotal + perItemPrice;
						mTvGrandTotal.setText(String.valueOf(mGrandTotal));

						// Redraws the rows and the section headers with the new totals.
						mCheckOutAdapter.notifyDataSetChanged();

						//update cart activity
						Intent intent = new Intent(StaticUtils.CART_UPDATED);
						intent.putExtra("action", "CheckoutUpdated");
						intent.putExtra("businessId", mABusinessIdLst.get(section));
						intent.putExtra("itemId", mABusinessItem.getItemId());
						intent.putExtra("orderQuantity", newOrderQuantity);
						LocalBroadcastManager.getInstance(CheckOutScreen.this).sendBroadcast(intent);
					}
				}
				
				
			}
			
//			decrement code
			else if(v.getId() == R.id.xIvDecrement){
				ArrayList<Integer> mTmpLst = (ArrayList<Integer>) v.getTag();
				int section = mTmpLst.get(0);
				int position = mTmpLst.get(1);

				if(mABusinessItemsObj.size()-1 >= section){

					ArrayList<CheckOutBusinessItem> mABusinessItemLst = (ArrayList<CheckOutBusinessItem>) mABusinessItemsObj.get(section);

					if((mABusinessItemLst.size()-1) >=  position){

						CheckOutBusinessItem mABusinessItem = mABusinessItemLst.get(position);
						int oldOrderQuantity = mABusinessItem.getItemOrderQuantiy();

						if(oldOrderQuantity > 0){

							// A quantity of 1 means this click removes the item: its row is
							// deleted rather than set to 0.
							if(oldOrderQuantity == 1){

								//delete row from database
								TezzDatabase mDb = TezzDatabase.GET_INSTANCE(mContext);
								mDb.deleteItemFromCart(mABusinessItem.getItemId(), mABusinessIdLst.get(section));
								mDb.close();

								//update grand total and business total and sub-total and ui
								int perItemPrice = mABusinessItem.getPerItemPrice();
								//update business total
								int total = mABusinessTotalLst.get(section);
								// E.g. price 50 with a business total of 50 leaves 0; the grand
								// total falls by the same 50.
								mBusinessTotalLst.set(section,total - perItemPrice);
								//update grand total
								mGrandTotal = mGrandTotal - perItemPrice;
								mTvGrandTotal.setText(String.valueOf(mGrandTotal));

								//update cart activity
								Intent intent = new Intent(StaticUtils.CART_UPDATED);
								intent.putExtra("action", "CheckoutUpdated");
								intent.putExtra("businessId", mABusinessIdLst.get(section));
								intent.putExtra("itemId", mABusinessItem.getItemId());
								// An orderQuantity of 0 in the broadcast marks the item as
								// removed.
								intent.putExtra("orderQuantity", 0);
								LocalBroadcastManager.getInstance(CheckOutScreen.this).sendBroadcast(intent);

								//Update cart items list
								mABusinessItemLst.remove(position);
								mBusinessItemsObj.set(section, mABusinessItemLst);
								// Once the last item in a section is gone, the section is removed
								// from all four lists at the same index so they stay aligned;
								// later sections shift down by one and get new tags when they are
								// bound again.
								if(mABusinessItemLst.size() == 0){
									mBusinessIdLst.remove(section);
									mBusinessNameLst.remove(section);
									mBusinessTotalLst.remove(section);
									mBusinessItemsObj.remove(section);
								}

							}else{

								//update database
								TezzDatabase mDb = TezzDatabase.GET_INSTANCE(mContext);
								// Quantity above 1: the database gets the old quantity minus one,
								// and the item, the business total and the grand total each fall
								// by one per-item price.
								mDb.updateItemInCart(mABusinessItem.getItemId(), mABusinessIdLst.get(section), oldOrderQuantity-1);
								mDb.close();

								//update CartItem list
								mABusinessItem.setItemOrderQuantity(oldOrderQuantity-1);
								int newOrderQuantity = mABusinessItem.getItemOrderQuantiy();
								int perItemPrice = mABusinessItem.getPerItemPrice();
								mABusinessItem.setItemTotalAmount(newOrderQuantity * perItemPrice);
								mABusinessItemLst.set(position, mABusinessItem);
								mBusinessItemsObj.set(section, mABusinessItemLst);

								//update business total
								int total = mABusinessTotalLst.get(section);
								mBusinessTotalLst.set(section,total - perItemPrice);

								//update grand total
								mGrandTotal = mGrandTotal - perItemPrice;
								mTvGrandTotal.setText(String.valueOf(mGrandTotal));

								//update cart activity
								Intent intent = new Intent(StaticUtils.CART_UPDATED);
								intent.putExtra("action", "CheckoutUpdated");
								intent.putExtra("businessId", mABusinessIdLst.get(section));
								intent.putExtra("itemId", mABusinessItem.getItemId());
								intent.putExtra("orderQuantity", newOrderQuantity);
								LocalBroadcastManager.getInstance(CheckOutScreen.this).sendBroadcast(intent);

							}
							// Runs after either branch, so the list shows the removed row or the
							// lowered quantity.
							mCheckOutAdapter.notifyDataSetChanged();
						}
					}

				}else{
					Log.e("", "old order quantity is less than zero");
				}
			}

		}

		class HeaderViewHolder{

			TextView mTvBusinessName,mTvBusinessTotal,mTvRupeeSymbol;

		}
		
		/**
		 * While loading, the progress bar is shown and the logo hidden; on completion or failure
		 * the bar is hidden and the logo shown again, so a failed load leaves the logo view
		 * visible.
		 */
		private void mDisplayImage(String imageUrl,final ImageView mIvBusinessLogo,final ProgressBar progressBar,
				DisplayImageOptions mOptions) {

			// The shared ImageLoader instance loads the URL into the logo view using the rounded,
			// cached options built in the constructor.
			ImageLoader.getInstance().displayImage(
					imageUrl, mIvBusinessLogo, mOptions, new SimpleImageLoadingListener() {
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
