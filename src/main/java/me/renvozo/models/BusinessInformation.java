/*
 * Serializable holder for one business's details, filled once through the constructor and
 * afterwards only read, since it has no setters. Apart from latitude and longitude, every value is
 * kept as a String exactly as passed, including open and close times, ratings and review counts.
 * Callers therefore parse and format those themselves. Being Serializable, an instance can be put
 * whole into a Bundle or Intent extra.
 */
package me.renvozo.models;

import java.io.Serializable;

public class BusinessInformation implements Serializable {

	/**
	 * Each parameter maps onto one field, and no value is checked, so a null argument is stored as
	 * a null field.
	 */
	public BusinessInformation(String businessId, String businessName, String businessImageUrl, String address, String contactNumber, String area, String businessOpenTime, String businessCloseTime, double latitude, double longitude, String averageDeliveryTime, String averageRating, String totalReviews, String userRating) {
		mBusinessId = businessId;
		mBusinessName = businessName;
		mBusinessImageUrl = businessImageUrl;
		mAddress = address;
		mContactNumber = contactNumber;
		mArea = area;
		mBusinessOpen = businessOpenTime;
		mBusinessClose = businessCloseTime;
		mLatitude = latitude;
		mLongitude = longitude;
		mAvgDeliveryTime = averageDeliveryTime;
		mAverageRating = averageRating;
		mTotalReviews = totalReviews;
		mUserRating = userRating;
	}

	public String getBusinessId() {
		return mBusinessId;
	}

	public String getBusinessName() {
		return mBusinessName;
	}

	public String getBusinessImageUrl() {
		return mBusinessImageUrl;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getContactNumber() {
		return mContactNumber;
	}

	public String getArea() {
		return mArea;
	}

	public String getBusinessOpen() {
		return mBusinessOpen;
	}

	public String getBusinessClose() {
		return mBusinessClose;
	}

	public String getTotalReviews() {
		return mTotalReviews;
	}

	public String getAverageDeliveryTime() {
		return mAvgDeliveryTime;
	}

	public String getAverageRating() {
		return mAverageRating;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getmUserRating() {
		return mUserRating;
	}

	private String mBusinessId;
	private String mBusinessName;
	private String mBusinessImageUrl;
	private String mAddress;
	private String mContactNumber;
	private String mArea;
	private String mBusinessOpen;
	private String mBusinessClose;
	/**
	 * The coordinates are primitive doubles, so unlike the String fields they can never be null.
	 */
	private double mLatitude;
	private double mLongitude;
	private String mAvgDeliveryTime;
	private String mAverageRating;
	private String mTotalReviews;
	private String mUserRating;
}
