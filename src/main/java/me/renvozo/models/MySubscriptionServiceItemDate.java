/*
 * Holds one dated quantity entry for a service of a business, with an edit flag and a delivery
 * flag. Every value is a string set by the constructor and read back through getters, and there
 * are no setters.
 */
package me.renvozo.models;

public class MySubscriptionServiceItemDate {

    /**
     * These fields have package access rather than private, so other classes in this package can
     * change them directly even though no setters exist.
     */
    String mBusinessId;
    String mServiceId;
    String mDate;
    String mQty;
    String mEditFlag;
    String mDeliveryFlag;

    public MySubscriptionServiceItemDate(String businessId,String serviceId, String date, String qty, String editFlag, String deliveryFlag) {
        mBusinessId = businessId;
        mServiceId = serviceId;
        mDate = date;
        mQty = qty;
        mEditFlag = editFlag;
        mDeliveryFlag = deliveryFlag;
    }

    public String getmBusinessId() {
        return mBusinessId;
    }

    public String getmServiceId() {
        return mServiceId;
    }

    public String getmDate() {
        return mDate;
    }

    public String getmQty() {
        return mQty;
    }

    public String getmEditFlag() {
        return mEditFlag;
    }

    public String getmDeliveryFlag() {
        return mDeliveryFlag;
    }
}
