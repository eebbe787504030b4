/*
 * Lists the user's favourite daily-service businesses with subscribed ones first.
 * onActivityCreated registers a local receiver for the favourite-updated action and loads the
 * subscribed business ids. It then builds two index-aligned lists, business models and
 * per-business service image URL lists, and binds them to the inner adapter. The receiver reruns
 * that load on each update broadcast. The subscribed-id load must come first, because the
 * favourites load splits rows on mSubscribedLst. Tapping a row opens the business category screen
 * when the network is up, and the receiver is unregistered in onDestroy.
 */
package me.renvozo.fragments.child_fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.activities.DailyServicesBusinessCategoryScreen;
import me.renvozo.adapters.DailyBusinessServiceImageAdapter;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.models.DailyServiceBusiness;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;

public class DailyServiceFavouriteFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private View fragmentView;
	private ListView mListView;
	private DailyServiceFavBusinessAdapter mDailyServiceFavBusinessAdapter;
	private BroadCstRcv mBroadCstRcv;
	private TextView mTvEmptyView;
	/**
	 * Overwritten for every cursor row, so after a load it holds the last row's category id.
	 */
	private String mCategoryId;
	/**
	 * Business ids read from the subscribed table; they drive the subscribed-first ordering and
	 * the subscribed badge.
	 */
	private ArrayList<String> mSubscribedLst;
	private ArrayList<DailyServiceBusiness> mBusinessLst;
	/**
	 * Entry i is an ArrayList<String> of service image URLs for mBusinessLst entry i; getView
	 * casts it back by position.
	 */
	private ArrayList<Object> mServiceImageUrlObj;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.fragmentView = inflater.inflate(R.layout.fragment_favourites_daily_services, container, false);
		return fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mBroadCstRcv != null) // the view is made again: the receiver of the last one goes
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadCstRcv);
		mBroadCstRcv = new BroadCstRcv();
		IntentFilter filter = new IntentFilter(StaticUtils.FAVOURITE_UPDATED);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadCstRcv, filter);
		mListView = (ListView)fragmentView.findViewById(R.id.xListView);
		mTvEmptyView= (TextView)fragmentView.findViewById(R.id.xTvEmptyView);
		mListView.setOnItemClickListener(this);
		// Must run before getFavouritesFromDbAndSetAdapter, which calls contains on
		// mSubscribedLst.
		getSubscribedBusinessFromDb();
		getFavouritesFromDbAndSetAdapter();
	}
	
	private void getFavouritesFromDbAndSetAdapter() {
		// Fresh lists on every call, so a broadcast-triggered reload replaces the rows rather than
		// appending to them.
		mBusinessLst = new ArrayList<DailyServiceBusiness>();
		mServiceImageUrlObj = new ArrayList<Object>();
		ArrayList<DailyServiceBusiness> subscribedBusinessLst = new ArrayList<DailyServiceBusiness>();
		ArrayList<Object> subscribedServiceImageUrlObj = new ArrayList<Object>();
		ArrayList<DailyServiceBusiness> otherBusinessLst = new ArrayList<DailyServiceBusiness>();
		ArrayList<Object> otherServiceImageUrlObj = new ArrayList<Object>();
		TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
		Cursor mCur = mDb.getFavouriteBusinessIdLstBasedOnServiceType("D");
		// moveToFirst is needed before the do-while because the cursor starts before the first
		// row. An empty cursor skips the loop and still binds an empty adapter, so the empty view
		// shows.
		if(mCur.getCount() > 0) {
			mCur.moveToFirst();
			do {
				mCategoryId = mCur.getString(mCur.getColumnIndex("daily_category_id"));
				
				// A row counts as subscribed when its _id string is in mSubscribedLst; this is a
				// linear scan for each favourite.
				if(mSubscribedLst.contains(mCur.getString(mCur.getColumnIndex("_id")))) {
					subscribedBusinessLst.add(new DailyServiceBusiness(
							mCategoryId,
							mCur.getString(mCur.getColumnIndex("_id")),
							mCur.getString(mCur.getColumnIndex("_business_name")),
							mCur.getString(mCur.getColumnIndex("_image_url")),
							mCur.getString(mCur.getColumnIndex("_average_rating")),
							mCur.getDouble(mCur.getColumnIndex("_latitude")),
							mCur.getDouble(mCur.getColumnIndex("_longitude")),
							distanceInKm(mPref.mGetCurrentLatitude(),mPref.mGetCurrentLongitude(), mCur.getDouble(mCur.getColumnIndex("_latitude")),
							mCur.getDouble(mCur.getColumnIndex("_longitude"))).doubleValue()));
					// Created even when the business has no images, so the image list keeps one
					// entry per business and the two lists stay aligned.
					ArrayList<String> mServiceImageUrlLst = new ArrayList<String>();
					Cursor cursor = mDb.getAllFavouriteBusinessServiceImages(mCur.getString(mCur.getColumnIndex("_id")));
					if(cursor.getCount()>0){
						cursor.moveToFirst();
						do {
							mServiceImageUrlLst.add(cursor.getString(cursor.getColumnIndex("_service_image_url")));
						} while(cursor.moveToNext());
					}
					cursor.close();
					// Added in the same branch as its business so the index pairing holds after
					// the two groups are joined.
					subscribedServiceImageUrlObj.add(mServiceImageUrlLst);
				}
				else {
					otherBusinessLst.add(new DailyServiceBusiness(
							mCategoryId,
							mCur.getString(mCur.getColumnIndex("_id")),
							mCur.getString(mCur.getColumnIndex("_business_name")),
							mCur.getString(mCur.getColumnIndex("_image_url")),
							mCur.getString(mCur.getColumnIndex("_average_rating")),
							mCur.getDouble(mCur.getColumnIndex("_latitude")),
							mCur.getDouble(mCur.getColumnIndex("_longitude")),
							distanceInKm(mPref.mGetCurrentLatitude(),mPref.mGetCurrentLongitude(), mCur.getDouble(mCur.getColumnIndex("_latitude")),
							mCur.getDouble(mCur.getColumnIndex("_longitude"))).doubleValue()));
					ArrayList<String> mServiceImageUrlLst = new ArrayList<String>();
					Cursor cursor = mDb.getAllFavouriteBusinessServiceImages(mCur.getString(mCur.getColumnIndex("_id")));
					if(cursor.getCount()>0){
						cursor.moveToFirst();
						do {
							mServiceImageUrlLst.add(cursor.getString(cursor.getColumnIndex("_service_image_url")));
						} while(cursor.moveToNext());
					}
					cursor.close();
					otherServiceImageUrlObj.add(mServiceImageUrlLst);
				}
			} while(mCur.moveToNext());
		}
		mCur.close();
		mDb.close();
		
		// Joins the subscribed group and then the others, keeping cursor order within each group.
		// For cursor rows A (subscribed), B, C (subscribed), the result is A, C, B, and the image
		// lists follow the same order.
		mBusinessLst.addAll(subscribedBusinessLst);
		mBusinessLst.addAll(otherBusinessLst);
		mServiceImageUrlObj.addAll(subscribedServiceImageUrlObj);
		mServiceImageUrlObj.addAll(otherServiceImageUrlObj);
		
		// A new adapter is built on each load instead of notifying the old one; it holds
		// references to these lists.
		mDailyServiceFavBusinessAdapter = new DailyServiceFavBusinessAdapter(getActivity(), mBusinessLst, mServiceImageUrlObj, mSubscribedLst);
		mListView.setAdapter(mDailyServiceFavBusinessAdapter);
		// The list shows mTvEmptyView whenever the adapter count is 0.
		mListView.setEmptyView(mTvEmptyView);
	}

	/**
	 * Reads only the _id column, so the list holds one string per subscribed business row.
	 */
	private void getSubscribedBusinessFromDb() {
		mSubscribedLst = new ArrayList<String>();
		TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
		Cursor mCur = mDb.getSubscribedBusinessFromDB();
		if(mCur.getCount() > 0) {
			mCur.moveToFirst();
			do {
				mSubscribedLst.add(mCur.getString(mCur.getColumnIndex("_id")));
			} while(mCur.moveToNext());
		}
		mCur.close();
		mDb.close();
	}
	
	/**
	 * Cached in each row's tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		TextView mTvBusinessName, mTvRating;
		LinearLayout mLinLayServiceImages;
		ImageView mIvBusinessLogo, mIvFavourite, mIvSubscribed;
		ProgressBar mProgressBar;
	}
	
	public class DailyServiceFavBusinessAdapter extends BaseAdapter {
		private LayoutInflater inflate;
		private Context mContext;
		private ArrayList<DailyServiceBusiness> mABusinessLst;
		private ArrayList<Object> mAServiceImageUrlObj;
		private DailyBusinessServiceImageAdapter mBusinessServiceImageAdapter;
		private ArrayList<String> mASubScribedLst;
		private DisplayImageOptions mOptions;

		public DailyServiceFavBusinessAdapter(Context context, ArrayList<DailyServiceBusiness> businessLst, ArrayList<Object> serviceImageUrlObj, ArrayList<String> subscribedLst) {
			this.mContext = context;
			this.mABusinessLst = businessLst;
			this.mAServiceImageUrlObj = serviceImageUrlObj;
			this.mASubScribedLst = subscribedLst;
			// Logos are cached in memory and on disk, honour EXIF orientation and are drawn with
			// corners rounded by the business_logo_height dimension.
			mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.business_logo_height)))
			.build();
		}

		@Override
		public int getCount() {
			return this.mABusinessLst.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the name string, not the model; onItemClick reads mBusinessLst by position
			// instead.
			return this.mABusinessLst.get(position).getBusinessName();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				this.inflate = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = this.inflate.inflate(R.layout.list_item_dailyservices_business, null);
				holder = new ViewHolder();
				holder.mTvBusinessName = (TextView)convertView.findViewById(R.id.xTvBusinessName);
				holder.mLinLayServiceImages = (LinearLayout)convertView.findViewById(R.id.xLinLayServiceImages);
				holder.mTvRating = (TextView)convertView.findViewById(R.id.xTvRating);
				holder.mIvBusinessLogo = (ImageView)convertView.findViewById(R.id.xIvBusinessLogo);
				holder.mIvFavourite = (ImageView)convertView.findViewById(R.id.xIvFavourite);
				holder.mIvSubscribed = (ImageView)convertView.findViewById(R.id.xIvSubscribed);
				holder.mProgressBar = (ProgressBar)convertView.findViewById(R.id.xProgressBar);
				holder.mTvBusinessName.setTypeface(StaticUtils.GET_LST_VW_TF(this.mContext));
				holder.mTvRating.setTypeface(StaticUtils.GET_LST_VW_TF(this.mContext));
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			DailyServiceBusiness mABusiness = this.mABusinessLst.get(position);
			holder.mTvBusinessName.setText(mABusiness.getBusinessName());
			holder.mTvRating.setText(mABusiness.getRating());
			// The rating string must parse as a float, or parseFloat throws NumberFormatException.
			float rating = Float.parseFloat(mABusiness.getRating());
			setAlphaBasedOnRating(rating, holder.mTvRating);
			if(mASubScribedLst.contains(mABusiness.getBusinessId())) {
				holder.mIvSubscribed.setVisibility(View.VISIBLE);
			}
			else  {
				holder.mIvSubscribed.setVisibility(View.GONE);
			}
			mDisplayImage(mABusiness.getBusinessLogoUrl(), holder.mIvBusinessLogo, holder.mProgressBar, this.mOptions);
			// The cast relies on the load putting an ArrayList<String> at every index.
			ArrayList<String> mAServiceImageUrlLst = (ArrayList<String>) this.mAServiceImageUrlObj.get(position);
			this.mBusinessServiceImageAdapter = new DailyBusinessServiceImageAdapter(this.mContext, mAServiceImageUrlLst);
			// Rows are recycled, so old thumbnails must be removed before this business's images
			// are added.
			holder.mLinLayServiceImages.removeAllViews();
			for(int i = 0; i < mAServiceImageUrlLst.size(); i++) {
				// i <= 6 admits indices 0 to 6, so at most seven thumbnails appear; for 10 URLs, 7
				// are added and the loop runs on without adding.
				if(i <= 6) {
					holder.mLinLayServiceImages.addView(this.mBusinessServiceImageAdapter.getView(i, null, null));
				}
			}
			// Every row in this list is a favourite, so the favourite icon is always visible.
			holder.mIvFavourite.setVisibility(View.VISIBLE);
			return convertView;
		}

		private void mDisplayImage(String url, final ImageView mIvBusinessLogo,final ProgressBar progressBar,
				DisplayImageOptions mOptions) {
			// The progress bar replaces the logo while loading. Success and failure both hide the
			// bar and show the logo view again.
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

		private void setAlphaBasedOnRating(float rating, TextView mTvRating) {
			// Maps ratings to alpha in one-point buckets centred on whole numbers: at most 0.5
			// gives 0.5, then 0.6, 0.7, 0.8, 0.9, and above 4.5 gives 1.0. For example, 3.0 falls
			// in (2.5, 3.5] and gives 0.8. A NaN rating matches no branch and leaves the alpha
			// unchanged.
			if(rating<=0.5) {
				mTvRating.setAlpha(0.5f);
			} else if (rating<=1.5 && rating > 0.5) {
				mTvRating.setAlpha(0.6f);
			} else if (rating<=2.5 && rating > 1.5) {
				mTvRating.setAlpha(0.7f);
			} else if (rating<=3.5 && rating > 2.5) {
				mTvRating.setAlpha(0.8f);
			} else if (rating<=4.5 && rating > 3.5) {
				mTvRating.setAlpha(0.9f);
			} else if (rating > 4.5) {
				mTvRating.setAlpha(1.0f);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mNetworkStatus.isNetworkAvailable()) {
			Intent intent = new Intent(getActivity(), DailyServicesBusinessCategoryScreen.class);
			Bundle b = new Bundle();
			// The position indexes mBusinessLst, the same list the adapter displays.
			DailyServiceBusiness mBusiness =  mBusinessLst.get(position);
			b.putString("businessId", mBusiness.getBusinessId());
			// Passed as preformatted text, e.g. 2.345 becomes "2.3 km".
			b.putString("businessDistance", distanceToString(mBusiness.getDistance()));
			b.putString("categoryId", mBusiness.getCategoryIds());
			
			intent.putExtras(b);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else {
			// Without network, no screen opens and a no-internet alert is shown instead.
			mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
		}
	}
	
	public class BroadCstRcv extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only this action; the case-insensitive check guards against any
			// other action reaching the receiver.
			if(intent.getAction().equalsIgnoreCase(StaticUtils.FAVOURITE_UPDATED)) {
				Log.e("", "daily service fav fragment onReceive");
				// Rebuilds the lists but does not reload mSubscribedLst, so subscription changes
				// show only after onActivityCreated runs again.
				getFavouritesFromDbAndSetAdapter();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Exceptions from unregistering are printed and swallowed so that super.onDestroy still
		// runs.
		if(mBroadCstRcv != null) {
			try {
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadCstRcv);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
}
