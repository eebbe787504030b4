/*
 * Read-only record of a favourite business: every field is set by the constructor and afterwards
 * only read. Unlike BusinessInformation and DailyServiceBusiness, it stores latitude and longitude
 * as Strings. Callers needing numbers must parse them and handle malformed text.
 */
package me.renvozo.models;

public class FavouriteBusiness {

	public String getBusinessId() {
		return mBusinessId;
	}

	public String getServiceType() {
		return mServiceType;
	}

	public String getBusinessName() {
		return mBusinessName;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public String getAvgDeliveryTime() {
		return mAvgDeliveryTime;
	}

	public String getAvgRating() {
		return mAvgRating;
	}

	/**
	 * oneTimeCatId and dailyCatId come last, after avgRating; because every parameter is a String,
	 * a swapped argument order compiles silently.
	 */
	public FavouriteBusiness(String businessId, String serviceType, String businessName, String imageUrl, String latitude, String longitude, String avgDelTime, String avgRating,String oneTimeCatId,String dailyCatId) {
		mBusinessId = businessId;
		mServiceType = serviceType;
		mBusinessName = businessName;
		mImageUrl = imageUrl;
		mLatitude = latitude;
		mLongitude = longitude;
		mAvgDeliveryTime = avgDelTime;
		mAvgRating = avgRating;
		this.mOneTimeCatId = oneTimeCatId;
		this.mDailyCatId = dailyCatId;
	}

	private String mBusinessId;
	private String mServiceType;
	private String mBusinessName;
	private String mImageUrl;
	private String mLatitude;
	private String mLongitude;
	private String mAvgDeliveryTime;
	private String mAvgRating;

	public String getmOneTimeCatId() {
		return mOneTimeCatId;
	}

    public String getmDailyCatId() {
        return mDailyCatId;
    }

    private String mOneTimeCatId;
	private String mDailyCatId;
}
