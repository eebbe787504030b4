/*
 * Record of one past order: its identity, dates, status and totals, the business fields, and
 * payment details. Every value, money amounts and counts included, is a String stored as passed.
 * Any arithmetic, such as adding delivery charge and tax, needs parsing by the caller, and nothing
 * here checks that the final amount matches its parts. After construction only status, rating and
 * the returned-by-merchant value can change; everything else is fixed.
 */
package me.renvozo.models;

public class MyOrder {
	/**
	 * Takes 21 Strings in a fixed order; since they share one type, swapping arguments such as
	 * wallet_amount and coupon_amount compiles and silently mislabels the data.
	 */
	public MyOrder(String orderId, String orderDate, String orderTotal, String orderStatus, String deliveryDate, String orderedItemsCount, String businessId, String businessName, String businessImage, String businessAddress, String businessPhoneNumber, String paymentStatus, String extraCharge, String delivery_charge, String service_tax, String wallet_amount, String coupon_amount, String final_amount, String mode_of_payment, String rating,String returnedByMerchantQuantity) {
		mOrderId = orderId;
		mOrderDate = orderDate;
		mOrderTotal = orderTotal;
		mOrderStatus = orderStatus;
		mDeliveryDate = deliveryDate;
		mOrderedItemsCount = orderedItemsCount;
		mBusinessId = businessId;
		mBusinessName = businessName;
		mBusinessImage = businessImage;
		mBusinessAddress = businessAddress;
		mBusinessPhoneNumber = businessPhoneNumber;
		mPaymentStatus = paymentStatus;
		mExtraCharge = extraCharge;
		mDeliveryCharge = delivery_charge;
		mServiceTax = service_tax;
		mWalletAmount = wallet_amount;
		mCouponAmount = coupon_amount;
		mFinalAmount = final_amount;
		mModeOfPayment = mode_of_payment;
		mRating = rating;
		// The returnedByMerchantQuantity argument is kept under the shorter field name
		// mReturnedByMerchant.
		mReturnedByMerchant = returnedByMerchantQuantity;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getOrderDate() {
		return mOrderDate;
	}

	/**
	 * The order total is kept apart from the final amount; neither is computed from the other
	 * here.
	 */
	public String getOrderTotal() {
		return mOrderTotal;
	}

	public String getOrderStatus() {
		return mOrderStatus;
	}

	public String getDeliveryDate() {
		return mDeliveryDate;
	}

	public String getOrderedItemsCount() {
		return mOrderedItemsCount;
	}

	public String getBusinessId() {
		return mBusinessId;
	}

	public String getBusinessName() {
		return mBusinessName;
	}

	public String getBusinessImage() {
		return mBusinessImage;
	}

	public String getBusinessAddress() {
		return mBusinessAddress;
	}

	public String getBusinessPhoneNumber() {
		return mBusinessPhoneNumber;
	}

	public String getPaymentStatus() {
		return mPaymentStatus;
	}

	public String getExtraCharge() {
		return mExtraCharge;
	}

	public String getmDeliveryCharge() {
		return mDeliveryCharge;
	}

	public String getmServiceTax() {
		return mServiceTax;
	}

	public String getWalletAmount() {
		return mWalletAmount;
	}

	public String getCouponAmount() {
		return mCouponAmount;
	}

	public String getFinalAmount() {
		return mFinalAmount;
	}

	public String getModeOfPayment() {
		return mModeOfPayment;
	}

	/**
	 * Replaces only the status; payment status and delivery date keep their old values.
	 */
	public void setOrderStatus(String status) {
		mOrderStatus =status;
	}

    public String getmRating() {
        return mRating;
    }

    /**
     * Rating stays a String, and any value, even an empty one, is stored without a range check.
     */
    public void setmRating(String mRating) {
        this.mRating = mRating;
    }

    public String getmReturnedByMerchant() {
		return mReturnedByMerchant;
	}

	public void setmReturnedByMerchant(String mReturnedByMerchant) {
		this.mReturnedByMerchant = mReturnedByMerchant;
	}

	private String mOrderId;
	private String mOrderDate;
	private String mOrderTotal;
	private String mOrderStatus;
	private String mDeliveryDate;
	private String mOrderedItemsCount;
	private String mBusinessId;
	private String mBusinessName;
	private String mBusinessImage;
	private String mBusinessAddress;
	private String mBusinessPhoneNumber;
	private String mPaymentStatus;
	private String mExtraCharge;
	private String mDeliveryCharge;
	private String mServiceTax;
	private String mWalletAmount;
	private String mCouponAmount;
	private String mFinalAmount;
	private String mModeOfPayment;
	private String mRating;
	private String mReturnedByMerchant;
}
