/*
 * Serializable record of one subscribed daily-service item: identity and display data, an int
 * price, and String fields for flags, quantities and dates. Identity, display data, price, both
 * flags and the next delivery date are fixed at construction. Only the daily, total subscribed and
 * remaining quantities and the subscription date have setters. The constructor's argument order
 * differs from the field order, so position matters: price is the sixth argument, with the edit
 * flag just before it and the subscription flag just after.
 */
package me.renvozo.models;

import java.io.Serializable;

public class DailyServiceBusinessSubscriptionItem implements Serializable {
	/**
	 * No check ties the three quantity strings together, so a remaining quantity larger than the
	 * total is stored as given.
	 */
	public DailyServiceBusinessSubscriptionItem(String subscriptionItemId, String subscriptionItemName, String subscriptionItemLogoUrl, String subscriptionItemVolume, String subscriptionItemEditFlag, int subscriptionItemPrice, String subscriptionFlag,String dailyQuantity ,String totalSubscribedQuantity, String remainingQuantity, String subscriptionDate, String nextDeliveryDate) {
		mSubscriptionServiceId = subscriptionItemId;
		mSubscriptionServiceName = subscriptionItemName;
		mSubscriptionItemLogoUrl = subscriptionItemLogoUrl;
		mSubscriptionItemVolume = subscriptionItemVolume;
		mSubscriptionItemEditFlag = subscriptionItemEditFlag;
		mItemSubscriptionFlag=subscriptionFlag;
		mDailyQuantity = dailyQuantity;
		mTotalSubscribedQuantity=totalSubscribedQuantity;
		mRemainingQuantity=remainingQuantity;
		mSubscribedDate=subscriptionDate;
		mSubscriptionItemPrice = subscriptionItemPrice;
		mNxtDeliveryDate=nextDeliveryDate;
	}

	public String getSubscriptionServiceId() {
		return mSubscriptionServiceId;
	}

	public String getSubscriptionServiceName() {
		return mSubscriptionServiceName;
	}
	
	public String getSubscriptionItemVolume() {
		return mSubscriptionItemVolume;
	}
	
	public String getSubscriptionItemLogoUrl() {
		return mSubscriptionItemLogoUrl;
	}
	
	public String getSubscriptionItemEditFlag() {
		return mSubscriptionItemEditFlag;
	}
	
	public int getSubscriptionItemPrice() {
		return mSubscriptionItemPrice;
	}

	public String getmItemSubscriptionFlag() {
		return mItemSubscriptionFlag;
	}
	
	public String getmSubscribedDate() {
		return mSubscribedDate;
	}

	public String getmDailyQuantity() {
		return mDailyQuantity;
	}

	public String getmTotalSubscribedQuantity() {
		return mTotalSubscribedQuantity;
	}

	public String getmRemainingQuantity() {
		return mRemainingQuantity;
	}

	/**
	 * The next delivery date is read-only, set only by the constructor and never derived from the
	 * subscription date or the daily quantity.
	 */
	public String getmNxtDeliveryDate() {
        return mNxtDeliveryDate;
    }

    /**
     * Changing the remaining quantity leaves the total and daily quantities untouched, so a caller
     * that changes one must adjust the others itself.
     */
    public void setmRemainingQuantity(String mRemainingQuantity) {
		this.mRemainingQuantity = mRemainingQuantity;
	}

	public void setmDailyQuantity(String mDailyQuantity) {
		this.mDailyQuantity = mDailyQuantity;
	}

	public void setmTotalSubscribedQuantity(String mTotalSubscribedQuantity) {
		this.mTotalSubscribedQuantity = mTotalSubscribedQuantity;
	}

	public void setmSubscribedDate(String mSubscribedDate) {
		this.mSubscribedDate = mSubscribedDate;
	}

	private String mSubscriptionServiceId;
	private String mSubscriptionServiceName;
	private String mSubscriptionItemLogoUrl;
	private String mSubscriptionItemVolume;
	private String mSubscriptionItemEditFlag;
	private String mItemSubscriptionFlag;
	private String mDailyQuantity;
	private String mTotalSubscribedQuantity;
	private String mRemainingQuantity;
	private String mSubscribedDate;
	private int mSubscriptionItemPrice;
	private String mNxtDeliveryDate;
}
