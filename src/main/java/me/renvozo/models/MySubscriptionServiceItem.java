/*
 * Record of one subscribed service together with its business, built by the constructor and
 * exposing only getters. All fourteen values are Strings, including price, the editable flag, the
 * date and the four quantities, so callers parse them. The fields have package access rather than
 * private, so classes in this package can read or change them directly, bypassing the getters.
 */
package me.renvozo.models;

public class MySubscriptionServiceItem {
	
/**
 * The first five parameters share their field names, so each of those assignments needs this;
 * without it the parameter would be assigned to itself and the field would stay null.
 */
public MySubscriptionServiceItem(String mBusinessId, String mBusinessName, String mServiceId, String mServiceName,
                                 String mServiceImage, String serviceVolume, String serviceUnit, String servicePrice,
                                 String serviceEditable, String subscribedDate, String subscribedQty, String totalQty, String dailyQty, String remainingQty) {
		super();
		this.mBusinessId = mBusinessId;
		this.mBusinessName = mBusinessName;
		this.mServiceId = mServiceId;
		this.mServiceName = mServiceName;
		this.mServiceImage = mServiceImage;
		this.mServiceVolume = serviceVolume;
		this.mServiceUnit = serviceUnit;
		this.mServicePrice = servicePrice;
        this.mServiceEditable = serviceEditable;
        this.mSubscribedDate = subscribedDate;
        this.mSubscribedQty = subscribedQty;
        this.mTotalQty = totalQty;
        this.mDailyQty = dailyQty;
        this.mRemainingQty = remainingQty;
	}

	public String getmBusinessId() {
		return mBusinessId;
	}

	public String getmBusinessName() {
		return mBusinessName;
	}

	public String getmServiceId() {
		return mServiceId;
	}

	public String getmServiceName() {
		return mServiceName;
	}

	public String getmServiceImage() {
		return mServiceImage;
	}

	public String getmServiceQty() {
		return mServiceVolume;
	}

	public String getmServiceUnit() {
		return mServiceUnit;
	}
	public String getmServicePrice() {
		return mServicePrice;
	}
    public String getmSubscribedDate() {
        return mSubscribedDate;
    }

    public String getmSubscribedQty() {
        return mSubscribedQty;
    }

    public String getmTotalQty() {
        return mTotalQty;
    }

    public String getmDailyQty() {
        return mDailyQty;
    }

    public String getmRemainingQty() {
        return mRemainingQty;
    }

    public String getmServiceEditable(){
        return mServiceEditable;
    }

    String mBusinessId, mBusinessName, mServiceId, mServiceName, mServiceImage, mServiceVolume, mServiceUnit, mServicePrice,mServiceEditable,mSubscribedDate,mSubscribedQty,mTotalQty,mDailyQty,mRemainingQty;

}
