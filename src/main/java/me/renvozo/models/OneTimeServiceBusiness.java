/*
 * Describes one business offering a one-time service: its category ids, id, name, logo URL,
 * rating, map coordinates, distance and average delivery time. The constructor sets every field,
 * and each field also has a matching setter and getter, so instances are mutable. It implements
 * Serializable, and every field is a string or a double, so an instance can be written to an
 * object stream whole.
 */
package me.renvozo.models;

import java.io.Serializable;

public class OneTimeServiceBusiness implements Serializable {

    /**
     * Any number of category ids are held in this one string; this class neither splits nor checks
     * it.
     */
    private String mCategoryIds;

    private String mBusinessId;

    private String mBusinessName;

    private String mBusinessLogoUrl;

    private String mRating;

    /**
     * Coordinates and distance are doubles while rating and delivery time stay strings, so only
     * the doubles can be used in arithmetic without parsing first.
     */
    private double mLatitude;

    private double mLongitude;

    /**
     * Distance is whatever the caller passes; nothing here computes it from the coordinates.
     */
    private double mDistance;

    private String mAvgDeliveryTime;


    public OneTimeServiceBusiness(String categoryIds, String businessId, String businessName, String businessLogoUrl,
                                  String rating, double latitude, double longitude, double distance, String avgDeliveryTime) {

        this.mCategoryIds = categoryIds;

        this.mBusinessId = businessId;

        this.mBusinessName = businessName;

        this.mBusinessLogoUrl = businessLogoUrl;

        this.mRating = rating;

        this.mLatitude = latitude;

        this.mLongitude = longitude;

        this.mDistance = distance;

        this.mAvgDeliveryTime = avgDeliveryTime;
    }

    public void setCategoryIds(String categoryIds) {
        this.mCategoryIds = categoryIds;
    }

    public void setBusinessId(String businessId) {
        this.mBusinessId = businessId;
    }

    public void setBusinessName(String businessname) {
        this.mBusinessName = businessname;
    }

    public void setBusinessLogoUrl(String businessLogoUrl) {
        this.mBusinessLogoUrl = businessLogoUrl;
    }

    public void setRating(String rating) {
        this.mRating = rating;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public void setDistance(double distance) {
        this.mDistance = distance;
    }

    public void setAvgDeliveryTime(String avgDeliveryTime) {
        this.mAvgDeliveryTime = avgDeliveryTime;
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

    public String getAvgDeliveryTime() {
        return mAvgDeliveryTime;
    }
}
