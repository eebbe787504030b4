/*
 * Builds list rows for one-time-service businesses. Each row shows the name, the rating, the
 * distance formatted in kilometres, the average delivery time and a rounded logo loaded
 * asynchronously through Universal Image Loader. A favourite badge shows only when the stored
 * login status is true and the business id appears in the favourite id list. The opacity of the
 * rating text rises in steps of 0.1 with the parsed rating.
 */
package me.renvozo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.models.OneTimeServiceBusiness;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.StaticUtils;

public class OneTimeBusinessAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater inflate;
	private TezzPreferences mPref;
	private ArrayList<String> mAFavouriteLst;
	private ArrayList<OneTimeServiceBusiness> mABusinessLst;
	/**
	 * These options are shared by every logo load: they cache in memory and on disk, honour EXIF
	 * orientation, and round corners with a radius equal to the logo height dimension truncated to
	 * whole pixels.
	 */
	private DisplayImageOptions mOptions;
	
	public OneTimeBusinessAdapter(Context mContext, ArrayList<String> mAFavouriteLst,
			ArrayList<OneTimeServiceBusiness> mABusinessLst) {

		this.mContext=mContext;
		this.mAFavouriteLst=mAFavouriteLst;
		this.mABusinessLst=mABusinessLst;
		mPref=TezzPreferences.GET_INSTANCE(mContext);

		mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.business_logo_height)))
				.build();
	}

	@Override
	public int getCount() {
		return mABusinessLst.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the OneTimeServiceBusiness model itself, so callers can cast the result to read
		// its fields.
		return mABusinessLst.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// Only fresh rows are inflated and given typefaces; recycled rows reuse the ViewHolder
		// kept in the tag.
		if (convertView == null) {
			inflate = (LayoutInflater)
					mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflate.inflate(R.layout.list_item_onetimeservices_business,null);	
			holder=new ViewHolder();
			
			holder.mTvBusinessName=(TextView)convertView.findViewById(R.id.xTvBusinessName);
			holder.mTvRating=(TextView)convertView.findViewById(R.id.xTvRating);
			holder.mTvDistance=(TextView)convertView.findViewById(R.id.xTvDistance);
			holder.mTvAvgDeliveryTime=(TextView)convertView.findViewById(R.id.xTvAvgDeliveryTime);
			
			holder.mIvBusinessLogo=(ImageView)convertView.findViewById(R.id.xIvBusinessLogo);
			holder.mIvFavourite=(ImageView)convertView.findViewById(R.id.xIvFavourite);
			
			holder.mProgressBar=(ProgressBar)convertView.findViewById(R.id.xProgressBar);
			
			// The typeface is requested once for each text view, and only when the row is first
			// built.
			holder.mTvBusinessName.setTypeface(StaticUtils.GET_LST_VW_TF(mContext));
			holder.mTvRating.setTypeface(StaticUtils.GET_LST_VW_TF(mContext));
			holder.mTvDistance.setTypeface(StaticUtils.GET_LST_VW_TF(mContext));
			holder.mTvAvgDeliveryTime.setTypeface(StaticUtils.GET_LST_VW_TF(mContext));
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		OneTimeServiceBusiness mBusiness=mABusinessLst.get(position);
		
		holder.mTvBusinessName.setText(mBusiness.getBusinessName());
		holder.mTvRating.setText(mBusiness.getRating());
		// A raw double such as 2.36 is displayed as "2.4 km".
		holder.mTvDistance.setText(distanceToString(mBusiness.getDistance()));
		holder.mTvAvgDeliveryTime.setText(mBusiness.getAvgDeliveryTime());
		
		mDisplayImage(mBusiness.getBusinessLogoUrl(),holder.mIvBusinessLogo,
				holder.mProgressBar,mOptions);
		
		// When logged out, the badge stays hidden even if the id is in the favourite list.
		if(mPref.mGetLoginStatus())
		{
			if(mAFavouriteLst.contains(mBusiness.getBusinessId()))
			{
				holder.mIvFavourite.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.mIvFavourite.setVisibility(View.GONE);
			}
		}
		else
		{
			holder.mIvFavourite.setVisibility(View.GONE);
		}
		
		// The rating arrives as a string, and Float.parseFloat throws NumberFormatException when
		// it is not numeric.
		float mRatingTemp=Float.parseFloat(mBusiness.getRating());
		setAlphaBasedOnRating(mRatingTemp,holder.mTvRating);
		
		return convertView;
	}
	
	/**
	 * The bands have inclusive upper bounds, so 4.5 gives 0.9 and 4.51 gives 1.0. NaN matches no
	 * branch and leaves the previous alpha in place.
	 */
	private void setAlphaBasedOnRating(float rating,TextView mTvRating)
	{
		if(rating<=0.5)
		{
			mTvRating.setAlpha(0.5f);
		}
		else if(rating<=1.5 && rating>0.5)
		{
			mTvRating.setAlpha(0.6f);
		}
		else if(rating<=2.5 && rating>1.5)
		{
			mTvRating.setAlpha(0.7f);
		}
		else if(rating<=3.5 && rating>2.5)
		{
			mTvRating.setAlpha(0.8f);
		}
		else if(rating<=4.5 && rating>3.5)
		{
			mTvRating.setAlpha(0.9f);
		}
		else if(rating>4.5)
		{
			mTvRating.setAlpha(1.0f);
		}
	}
	
	class ViewHolder {
		
		TextView mTvBusinessName,mTvRating,mTvDistance,mTvAvgDeliveryTime;
		ImageView mIvBusinessLogo,mIvFavourite;
		ProgressBar mProgressBar;
		
	}
	
	/**
	 * While a load runs, the spinner is shown and the logo hidden; on completion or failure the
	 * logo returns and the spinner goes.
	 */
	private void mDisplayImage(String url,
			final ImageView mIvBusinessLogo,
			final ProgressBar progressBar,
			DisplayImageOptions mOptions) {
		ImageLoader.getInstance().displayImage(url,mIvBusinessLogo,mOptions,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
						progressBar.setVisibility(View.VISIBLE);
						mIvBusinessLogo.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
						
						progressBar.setVisibility(View.GONE);
						mIvBusinessLogo.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
						
						progressBar.setVisibility(View.GONE);
						mIvBusinessLogo.setVisibility(View.VISIBLE);
					}
				});
	}
	
	/**
	 * Rounds to one decimal place and appends " km", so 12 becomes "12.0 km". String.format uses
	 * the default locale, so some locales show a comma instead of the decimal point.
	 */
	private String distanceToString(double distance) {
		return String.format("%.1f",distance) + " km";
	}
	
}
