/*
 * Serializable record of a daily-service business, all set in the constructor. Name, logo URL,
 * rating and coordinates can be changed afterwards, while category ids, business id and distance
 * cannot. Rating and category ids stay Strings, so any parsing or comparison falls to the caller.
 */
package me.renvozo.models;

import java.io.Serializable;

public class DailyServiceBusiness implements Serializable {

	private String mCategoryIds;
	private String mBusinessId;
	private String mBusinessName;
	private String mBusinessLogoUrl;
	private String mRating;
	private double mLatitude;
	private double mLongitude;
	/**
	 * Distance is set only by the constructor, so setting new coordinates does not refresh it.
	 */
	private double mDistance;
	
	public DailyServiceBusiness(String businessCatIds, String businessId, String businessName, String businessLogoUrl, String rating, double latitude, double longitude, double distance) {
		mCategoryIds = businessCatIds;
		mBusinessId = businessId;
		mBusinessName = businessName;
		mBusinessLogoUrl = businessLogoUrl;
		mRating = rating;
		mLatitude = latitude;
		mLongitude = longitude;
		mDistance = distance;
	}
	public void setBusinessName(String businessname) {
		mBusinessName = businessname;
	}
	public void setBusinessLogoUrl(String businessLogoUrl) {
		mBusinessLogoUrl = businessLogoUrl;
	}
	public void setRating(String rating) {
		mRating = rating;
	}
	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}
	public String getCategoryIds() {
		return mCategoryIds;
	}
	public String getBusinessId() {
		return mBusinessId;
	}

	public String getBusinessName() {
		return mBusinessName;
	}

	public String getBusinessLogoUrl() {
		return mBusinessLogoUrl;
	}

	public String getRating() {
		return mRating;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getDistance() {
		return mDistance;
	}

	/**
	 * Has the same effect as setRating; both write mRating.
	 */
	public void setmRating(String mRating) {
        this.mRating = mRating;
    }
	

}
