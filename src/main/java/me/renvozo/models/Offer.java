/*
 * Carries one offer's rate, coupon code, description, service type, expiry date and terms, all as
 * strings fixed at construction. The fields are private and only getters exist, so an instance
 * does not change after it is built.
 */
package me.renvozo.models;

public class Offer {

    /**
     * Rate and expiry date stay as strings, so no number or date parsing happens here and callers
     * must parse them.
     */
    private String mRate;
    private String mCouponCode;
    private String mDescription;
    private String mServiceType;
    private String mExpiryDate;
    private String mTermsAndConditions;

    public Offer(String rate, String couponCode, String description, String serviceType, String expiryDate, String termsAndConditions) {
        mRate = rate;
        mCouponCode = couponCode;
        mDescription = description;
        mServiceType = serviceType;
        mExpiryDate = expiryDate;
        mTermsAndConditions = termsAndConditions;
    }

    public String getRate(){
        return mRate;
    }

    public String getCouponCode() {
        return mCouponCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public String getExpiryDate() {
        return mExpiryDate;
    }

    public String getTermsAndConditions() {
        return mTermsAndConditions;
    }
}
