/*
 * Shows a business's subscription items in a list that sits under a spacer header, so the rows
 * scroll beneath a header shared with the surrounding tabs. onCreateView builds the list and the
 * spacer. onActivityCreated then reads the "subscriptionItemLst" and "businessId" arguments and
 * binds them through the inner adapter, so it has to run after the view exists. The adapter shows
 * a Subscribe or a View action on each row, depending on login status (mPref) and the item's
 * subscription flag. Scroll events are passed to mScrollTabHolder, and adjustScroll lines the list
 * up with a given header offset.
 */
package me.renvozo.fragments.services_fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.renvozo.R;
import me.renvozo.activities.LoginScreenOne;
import me.renvozo.activities.SubscribeScreen;
import me.renvozo.models.DailyServiceBusinessSubscriptionItem;
import me.renvozo.utils.StaticUtils;

public class DailyServicesBusinessSubscriptionsFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener
{

	private ListView mListView;
	private View fragmentView;
	/**
	 * Holds the business the rows belong to, replaced from the arguments in onActivityCreated and
	 * sent to SubscribeScreen with each subscribe request; Bundle.getString gives null if the key
	 * is absent.
	 */
	private String mBusinessId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		fragmentView = inflater.inflate(
				R.layout.fragment_dailyservices_business_subscriptions,
				container, false);

		mListView = (ListView) fragmentView.findViewById(R.id.xListView);

		View placeHolderView = inflater.inflate(
				R.layout.view_header_business_detail, mListView, false);



		// The spacer is exactly as tall as the header passed in, so the first data row starts just
		// below it; getArguments() must be non-null here, and a missing key yields height 0.
		placeHolderView.getLayoutParams().height = getArguments().getInt(
				"headerHeight");


		// Added before any adapter is set, so the spacer takes list position 0 and the data rows
		// start at position 1, which adjustScroll depends on.
		mListView.addHeaderView(placeHolderView);



		System.out.println("RETURENED_TO ON  CREATED");
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// listview specific code
		mListView.setOnScrollListener(this);


		// populate listview with data from the fragment arguments
		ArrayList<DailyServiceBusinessSubscriptionItem> mSubscriptionItemLst = (ArrayList<DailyServiceBusinessSubscriptionItem>) getArguments()
				.getSerializable("subscriptionItemLst");
		// Read here rather than in onCreateView, and only needed once the adapter's click handler
		// builds the SubscribeScreen extras.
		mBusinessId = getArguments().getString("businessId");
		
		// populate the adapter
		BusinessSubScriptionsAdapter mBusinessSubScriptionsAdapter = new BusinessSubScriptionsAdapter(
				getActivity(), mSubscriptionItemLst);
		mListView.setAdapter(mBusinessSubScriptionsAdapter);
		mBusinessSubScriptionsAdapter.notifyDataSetChanged();

	}

	
	@Override
	public void onResume() {
		super.onResume();
	
	}

	
	/**
	 * Places the first data row (position 1, just past the spacer) scrollHeight pixels from the
	 * top, so for 120 the row sits 120 px down with the spacer filling the space above it.
	 */
	@Override
	public void adjustScroll(int scrollHeight) {

		// With the header fully collapsed (0) and the list already scrolled past the spacer, the
		// current position is kept instead of jumping back to the first row.
		if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
			return;
		}

		mListView.setSelectionFromTop(1, scrollHeight);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Scroll positions go to the holder only when one is set, with a fixed trailing argument
		// of 0.
		if (mScrollTabHolder != null)
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount, 0);
	}

	/**
	 * Binds the item list to recycled rows, switches each row's actions by login state and
	 * subscription flag, and handles both actions' clicks as the shared listener.
	 */
	private class BusinessSubScriptionsAdapter extends BaseAdapter implements View.OnClickListener {

		private Typeface mTfReg;
		private Context mContext;
		private DisplayImageOptions mOptions;
		private ArrayList<DailyServiceBusinessSubscriptionItem> mASubscriptionItemLst;
		private LayoutInflater inflate;

		/**
		 * The list is kept by reference, so later changes to it show after a notifyDataSetChanged;
		 * image options cache in memory and on disk and round corners by the business_logo_height
		 * dimension.
		 */
		public BusinessSubScriptionsAdapter(Context context, ArrayList<DailyServiceBusinessSubscriptionItem> subscriptionItemLst) {

			mContext = context;

			this.mASubscriptionItemLst = subscriptionItemLst;
			
			mTfReg = StaticUtils.GET_LST_VW_TF(mContext);

			mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.business_logo_height))).build();

		}

		/**
		 * A null argument list fails here on the first layout pass.
		 */
		public int getCount() {
			return mASubscriptionItemLst.size();
		}

		/**
		 * Returns the service name rather than the item object.
		 */
		public Object getItem(int position) {
			return mASubscriptionItemLst.get(position).getSubscriptionServiceName();
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row and its ViewHolder only when no recycled view is given; otherwise it
		 * reuses the holder stored in the view's tag and rebinds every field, visibility and tag
		 * for the new position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {

				inflate = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflate.inflate(
						R.layout.list_item_dailyservices_business_subscriptions, null);

				// configure view holder
				holder = new ViewHolder();
				holder.mTvSubscriptionName = (TextView) convertView
						.findViewById(R.id.xTvSubscriptionName);
				holder.mTvDeliveryVolume = (TextView) convertView
						.findViewById(R.id.xTvDeliveryVolume);
				holder.mTvDeliveryDate = (TextView) convertView
						.findViewById(R.id.xTvDeliveryDate);
				
				holder.mTvView = (TextView) convertView.findViewById(R.id.xTvView);
				holder.mTvSubscribe = (TextView) convertView.findViewById(R.id.xTvSubscribe);
				
				holder.mIvSubscriptionItemLogo = (ImageView) convertView
						.findViewById(R.id.xIvSubscriptionItemLogo);
				holder.mProgressBar = (ProgressBar) convertView
						.findViewById(R.id.xProgressBar);

				// configure view
				holder.mTvSubscriptionName.setTypeface(mTfReg);
				holder.mTvDeliveryVolume.setTypeface(mTfReg);
				holder.mTvDeliveryDate.setTypeface(mTfReg);
				holder.mTvView.setTypeface(mTfReg);
				holder.mTvSubscribe.setTypeface(mTfReg);

				// Listeners are attached once per inflated row; the position tags set at the end
				// of getView tell onClick which item a recycled row now shows.
				holder.mTvView.setOnClickListener(this);
				holder.mTvSubscribe.setOnClickListener(this);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// addValues
			DailyServiceBusinessSubscriptionItem mASubScriptionItem = mASubscriptionItemLst
					.get(position);
			
			holder.mTvSubscriptionName.setText(mASubScriptionItem
					.getSubscriptionServiceName());
			
			holder.mTvDeliveryVolume.setText(mASubScriptionItem
					.getSubscriptionItemVolume());
			
			// The date is shown as given by the item, with no reformatting.
			holder.mTvDeliveryDate.setText("Your Next delivery is on "
					+mASubScriptionItem
					.getmNxtDeliveryDate());
			
			mDisplayImage(mASubScriptionItem
					.getSubscriptionItemLogoUrl(), holder.mIvSubscriptionItemLogo,
					holder.mProgressBar, mOptions);

			System.out.println("ADAPTER _FLAGS : " + mASubScriptionItem.getSubscriptionServiceName() + "  :" +  mASubScriptionItem.getmItemSubscriptionFlag());
			
			// Logged out, or logged in with flag "0": only Subscribe is shown and the date and
			// View are hidden; logged in with any other flag: View and the date are shown and
			// Subscribe is hidden. Every branch sets all three views, because recycled rows keep
			// the visibility from their last use. A null flag throws on equalsIgnoreCase.
			if(mPref.mGetLoginStatus())
			{

				
				if(mASubScriptionItem.getmItemSubscriptionFlag().equalsIgnoreCase("0"))
				{

					holder.mTvView.setVisibility(View.GONE);
					holder.mTvDeliveryDate.setVisibility(View.GONE);
					
					holder.mTvSubscribe.setVisibility(View.VISIBLE);
				}
				else
				{

					holder.mTvSubscribe.setVisibility(View.GONE);
					
					holder.mTvView.setVisibility(View.VISIBLE);
					holder.mTvDeliveryDate.setVisibility(View.VISIBLE);		
				}
				
			}
			else
			{

				holder.mTvDeliveryDate.setVisibility(View.GONE);
				
				holder.mTvView.setVisibility(View.GONE);
				holder.mTvSubscribe.setVisibility(View.VISIBLE);
			}

			// The tags are refreshed on every bind, so a recycled row never reports the position
			// it had before.
			holder.mTvView.setTag(position);
			holder.mTvSubscribe.setTag(position);

			return convertView;

		}
		
		/**
		 * Gets the row from the clicked view's Integer tag and tells the two actions apart by view
		 * id.
		 */
		@Override
		public void onClick(View v) {

			int clickedPosition = (Integer) v.getTag();

			if(v.getId() == R.id.xTvSubscribe)
			{
				
				// Login is checked again at click time. A signed-in user goes to SubscribeScreen
				// with the item's details; otherwise the login screen opens and the item is not
				// passed on.
				if(mPref.mGetLoginStatus())
				{
					
					DailyServiceBusinessSubscriptionItem mASubScriptionItem = mASubscriptionItemLst.get(clickedPosition);
					
					Intent intent = new Intent(mContext, SubscribeScreen.class);
					Bundle b = new Bundle();
					b.putString("businessId", mBusinessId);
					b.putString("serviceId", mASubScriptionItem.getSubscriptionServiceId());
					b.putString("itemName", mASubScriptionItem.getSubscriptionServiceName());
					b.putString("itemVolume", mASubScriptionItem.getSubscriptionItemVolume());
					b.putString("itemImageUrl", mASubScriptionItem.getSubscriptionItemLogoUrl());
					b.putInt("itemPrice", mASubScriptionItem.getSubscriptionItemPrice());
					b.putString("subscriptionDate", mASubScriptionItem.getmSubscribedDate());
					intent.putExtras(b);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					
				}
				else
				{
					startActivity(new Intent(getActivity(), LoginScreenOne.class));
					getActivity().overridePendingTransition(
							R.anim.slide_in_right, R.anim.slide_out_left);
				}
				
			}
			else if (v.getId() == R.id.xTvView)
			{

				// Sends every stored field of the item to the detail dialog, with the int price
				// turned into a string there.
				DailyServiceBusinessSubscriptionItem mASubScriptionItem = mASubscriptionItemLst.get(clickedPosition);
				System.out.println("1 : " + mASubScriptionItem.getSubscriptionItemLogoUrl());
				System.out.println("2 : " + mASubScriptionItem.getSubscriptionServiceName());
				System.out.println("3 : " + mASubScriptionItem.getSubscriptionItemVolume());
				System.out.println("4 : " + mASubScriptionItem.getSubscriptionItemPrice());
				System.out.println("5 : " + mASubScriptionItem.getmRemainingQuantity());
				System.out.println("6 : " + mASubScriptionItem.getmTotalSubscribedQuantity());
				System.out.println("7 : " + mASubScriptionItem.getmDailyQuantity());
				System.out.println("8 : " + mASubScriptionItem.getmSubscribedDate());
				
				mShowMessageViewSubscriptionDialog(mASubScriptionItem.getSubscriptionItemLogoUrl(), mASubScriptionItem.getSubscriptionServiceName(), 
						mASubScriptionItem.getSubscriptionItemVolume(), String.valueOf(mASubScriptionItem.getSubscriptionItemPrice()), 
						mASubScriptionItem.getmRemainingQuantity(), mASubScriptionItem.getmTotalSubscribedQuantity(), 
						mASubScriptionItem.getmDailyQuantity(), mASubScriptionItem.getmSubscribedDate());

			}
			
		}
		
		/**
		 * Builds a title-less dialog on a transparent background that closes on an outside touch,
		 * then looks up its views through the window once the content view is set. It fills in the
		 * texts, prefixing the price with the rupee symbol string resource, and loads the image
		 * with the row options.
		 */
		private void mShowMessageViewSubscriptionDialog(String imageUrl, String subName, String subUnitQty, String subPrice, String remainingQty, String totalQty, String perDayQty, String subDate)
		{
		
				Dialog mDialog = new Dialog(getActivity());

			
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				

				mDialog.setContentView(R.layout.popup_view_subscription);
				mDialog.setCanceledOnTouchOutside(true);
				
				mDialog.show();
				
				Window window = mDialog.getWindow();
				
				TextView serviceName = (TextView) window.findViewById(R.id.xTvSubscriptionName);
				TextView serviceUnitQty = (TextView) window.findViewById(R.id.xTvSubscriptionUnitQuantity);
				TextView servicePrice = (TextView) window.findViewById(R.id.xTvServicePrice);
				TextView serviceRemainingQty = (TextView) window.findViewById(R.id.xTvRemainingQty);
				TextView serviceSubscribedQty = (TextView) window.findViewById(R.id.xTvSubscribedQty);
				TextView subscribedPerDayQty = (TextView) window.findViewById(R.id.xTvPerDayQty);
				ImageView subscribeditemImage = (ImageView) window.findViewById(R.id.xIvSubscriptionItemLogo);
				ProgressBar viewSubscriptionProgressBar = (ProgressBar) window.findViewById(R.id.xProgressBar);
				TextView subscribedDate = (TextView) window.findViewById(R.id.xTvSubscribedDate);

				TextView mTvRemainingQtyLbl = (TextView) window.findViewById(R.id.xTvRemainingQtyLbl);
				TextView mTvPerDayQtyLbl = (TextView) window.findViewById(R.id.xTvPerDayQtyLbl);
				TextView mTvSubscribedQtyLbl = (TextView) window.findViewById(R.id.xTvSubscribedQtyLbl);
				TextView mTvDateSubscribedLbl = (TextView) window.findViewById(R.id.xTvDateSubscribedLbl);
				

				serviceName.setTypeface(mTfReg);
				serviceUnitQty.setTypeface(mTfReg);
				servicePrice.setTypeface(mTfReg);
				serviceRemainingQty.setTypeface(mTfReg);
				serviceSubscribedQty.setTypeface(mTfReg);
				subscribedPerDayQty.setTypeface(mTfReg);
				subscribedDate.setTypeface(mTfReg);
				mTvRemainingQtyLbl.setTypeface(mTfReg);
				mTvPerDayQtyLbl.setTypeface(mTfReg);
				mTvSubscribedQtyLbl.setTypeface(mTfReg);
				mTvDateSubscribedLbl.setTypeface(mTfReg);
				
				serviceName.setText(subName);
				serviceUnitQty.setText(subUnitQty);
				serviceRemainingQty.setText(remainingQty);
				serviceSubscribedQty.setText(totalQty);
				subscribedPerDayQty.setText(perDayQty);
				servicePrice.setText(getString(R.string.rupee_symbol) + subPrice);
				
		
				// An empty date leaves the layout's own text, and a null one throws here.
				// Otherwise the text is parsed as "yyyy-MM-dd HH:mm:ss" and shown as short
				// weekday, day and short month. If parsing fails, only the stack trace is printed
				// and the field is set to an empty string.
				if(!subDate.equals(""))
				{
				
					
						DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						DateFormat outputFormat = new SimpleDateFormat("EEE, dd, MMM");
						String outputDateStr = "";
						try 
						{
							Date date = inputFormat.parse(subDate);
							outputDateStr = outputFormat.format(date);
						} 
						catch (Exception e) 
						{

						    	e.printStackTrace();
						}	
						
						subscribedDate.setText(outputDateStr);
					
				}

				mDisplayImage(imageUrl, subscribeditemImage,
						viewSubscriptionProgressBar, mOptions);
								
		}

		/**
		 * The spinner is visible while the image loads and the image view is hidden. On completion
		 * or failure the spinner goes away and the image view comes back, so a failed load still
		 * leaves the view visible, showing whatever the options supply.
		 */
		private void mDisplayImage(String url, final ImageView mIvBusinessLogo, 
				final ProgressBar progressBar, DisplayImageOptions mOptions) 
		{
			ImageLoader.getInstance().displayImage(url, mIvBusinessLogo, mOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
							progressBar.setVisibility(View.VISIBLE);
							mIvBusinessLogo.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							progressBar.setVisibility(View.GONE);
							mIvBusinessLogo.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							progressBar.setVisibility(View.GONE);
							mIvBusinessLogo.setVisibility(View.VISIBLE);
						}
					});
		}

		/**
		 * Caches one row's views so a recycled row skips the findViewById lookups.
		 */
		class ViewHolder {
			TextView mTvSubscriptionName, mTvDeliveryVolume, mTvDeliveryDate, mTvSubscribe, mTvView;
			ImageView mIvSubscriptionItemLogo;
			ProgressBar mProgressBar;
		}

		
	}

}
