/*
 * Builds list rows for daily-service businesses. Each row shows a name, a rating, a rounded logo
 * loaded asynchronously through Universal Image Loader, a strip of category icons and favourite
 * and subscribed badges. The icons come from matching the business's comma-separated category ids
 * against the category list; each match's image URL is then rendered through
 * DailyBusinessServiceImageAdapter. The badges appear only when the stored login status is true
 * and the business id is in the favourite or subscribed id list. The rating text grows more opaque
 * in steps of 0.1 as the rating rises.
 */
package me.renvozo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.regex.Pattern;

import me.renvozo.R;
import me.renvozo.models.DailyServiceBusiness;
import me.renvozo.models.DailyServiceCategory;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.StaticUtils;

public class DailyServiceBusinessAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater inflate;
	private TezzPreferences mPref;
	private DailyBusinessServiceImageAdapter mBusinessServiceImageAdapter;
	private ArrayList<String> mAFavouriteLst,mASubscribedLst;
	private ArrayList<DailyServiceCategory> mACategoryLst;
	private ArrayList<DailyServiceBusiness> mABusinessLst;
	/**
	 * The typeface is fetched once in the constructor and applied only when a row is inflated.
	 */
	private Typeface mTf;
	/**
	 * These options are shared by every logo load: they cache in memory and on disk, honour EXIF
	 * orientation, and round corners with a radius equal to the logo height dimension truncated to
	 * whole pixels.
	 */
	private DisplayImageOptions mOptions;
	
	public DailyServiceBusinessAdapter(Context mContext,
			ArrayList<String> mAFavouriteLst,
			ArrayList<String> mASubscribedLst, 
			ArrayList<DailyServiceCategory> mACategoryLst,
			ArrayList<DailyServiceBusiness> mABusinessLst) {

		this.mContext=mContext;
		this.mAFavouriteLst=mAFavouriteLst;
		this.mASubscribedLst=mASubscribedLst;
		this.mACategoryLst=mACategoryLst;
		this.mABusinessLst=mABusinessLst;
		mPref=TezzPreferences.GET_INSTANCE(mContext);
		mTf=StaticUtils.GET_LST_VW_TF(mContext);
		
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
		// Returns the business name String, not the DailyServiceBusiness, so code that calls
		// getItem receives text.
		return mABusinessLst.get(position).getBusinessName();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			inflate = (LayoutInflater)
					mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflate.inflate(R.layout.list_item_dailyservices_business,null);	
			holder=new ViewHolder();
			
			holder.mTvBusinessName=(TextView)convertView.findViewById(R.id.xTvBusinessName);
			holder.mLinLayServiceImages=(LinearLayout)convertView.findViewById(R.id.xLinLayServiceImages);
			holder.mTvRating=(TextView)convertView.findViewById(R.id.xTvRating);
			
			holder.mIvBusinessLogo=(ImageView)convertView.findViewById(R.id.xIvBusinessLogo);
			holder.mIvFavourite=(ImageView)convertView.findViewById(R.id.xIvFavourite);
			holder.mIvSubscribed=(ImageView)convertView.findViewById(R.id.xIvSubscribed);
			
			holder.mProgressBar=(ProgressBar)convertView.findViewById(R.id.xProgressBar);
			
			// The typeface is set only at inflation, and recycled rows keep it.
			holder.mTvBusinessName.setTypeface(mTf);
			holder.mTvRating.setTypeface(mTf);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		DailyServiceBusiness mABusiness=mABusinessLst.get(position);
		
		holder.mTvBusinessName.setText(mABusiness.getBusinessName());
		holder.mTvRating.setText(mABusiness.getRating());
		
		mDisplayImage(mABusiness.getBusinessLogoUrl(),holder.mIvBusinessLogo,
				holder.mProgressBar,mOptions);
		
		// To find Service Images for each Business
		ArrayList<String> mACategoryImageUrls=new ArrayList<String>();
		// Pattern.quote makes the comma literal, so "3,7" splits into "3" and "7". Icons follow
		// the order of the ids, ids with no matching category are skipped, and the break keeps
		// only the first category that matches each id.
		String[] catIds=mABusiness.getCategoryIds().split(Pattern.quote(","));
		for(int i=0;i<catIds.length;i++)
		{
			for(int j=0;j<mACategoryLst.size();j++)
			{
				if(catIds[i].equalsIgnoreCase(mACategoryLst.get(j).getCategoryId()))
				{
					mACategoryImageUrls.add(mACategoryLst.get(j).getCategoryImage());
					break;
				}
			}
		}
		
		// A new inner adapter is made on every bind and is used here only to build icon views.
		mBusinessServiceImageAdapter=new DailyBusinessServiceImageAdapter(mContext, mACategoryImageUrls);
		// Clearing is needed because a recycled row still holds the previous business's icons.
		holder.mLinLayServiceImages.removeAllViews();
		for(int i=0;i<mACategoryImageUrls.size();i++)
		{
			// The condition i<=6 admits indexes 0 through 6, so at most seven icons are added.
			if(i<=6)
			{
				holder.mLinLayServiceImages.addView(mBusinessServiceImageAdapter.getView(i, null, null));
			}
			else
				break;
		}
		
		// When the stored login status is false, both badges are hidden whatever the two id lists
		// contain.
		if(mPref.mGetLoginStatus())
		{
			if(mAFavouriteLst.contains(mABusiness.getBusinessId()))
			{
				holder.mIvFavourite.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.mIvFavourite.setVisibility(View.GONE);
			}
			
			if(mASubscribedLst.contains(mABusiness.getBusinessId()))
			{
				holder.mIvSubscribed.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.mIvSubscribed.setVisibility(View.GONE);
			}
		}
		else
		{
			holder.mIvFavourite.setVisibility(View.GONE);
			holder.mIvSubscribed.setVisibility(View.GONE);
		}
		
		// The rating arrives as a string, and Float.parseFloat throws NumberFormatException when
		// it is not numeric.
		float mRatingTemp=Float.parseFloat(mABusiness.getRating());
		setAlphaBasedOnRating(mRatingTemp,holder.mTvRating);
		return convertView;
	}
	
	/**
	 * Upper bounds are inclusive, so 3.5 gives 0.8 and 3.6 gives 0.9. NaN fails every comparison,
	 * which leaves the alpha a recycled row already had.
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
		
		TextView mTvBusinessName,mTvRating;
		ImageView mIvBusinessLogo,
		mIvFavourite,mIvSubscribed;
		ProgressBar mProgressBar;
		LinearLayout mLinLayServiceImages;
		
	}
	
	/**
	 * While a load runs, the logo is hidden and the spinner shown; on completion or failure the
	 * two swap back, so the logo view returns even when the image could not be fetched.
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

}
