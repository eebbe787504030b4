/*
 * Describes one subscribed item of a business: ids, image, name, total and remaining quantity,
 * unit, quantity per date, edit and delivery flags, unit price, an edited marker and the
 * subscribed date, all as strings. The constructor fixes every value except the per-date quantity,
 * which setNewSubscribedQuantity can replace, so that field is the only state that changes after
 * construction.
 */
package me.renvozo.models;

public class SubscribedItem {

    private String businessId;
    private String subscriptionId;
    private String subscriptionImage;
    private String subscriptionName;
    private String subscriptionQty;
    private String subscriptionUnit;
    private String subscriptionRemainingQty;
    private String subscribedQtyPerDate;
    private String serviceEditFlag;
    private String serviceDeliveryFlag;
    /**
     * Unit price is a string, so any cost computed from it and a quantity needs both parsed first.
     */
    private String mServiceUnitPrice;
    private String mServiceEdited;
    private String mSubscribedDate;

    /**
     * Takes thirteen string arguments in a fixed order; since all share one type, swapping two
     * still compiles, so arguments must match the order of the assignments below.
     */
    public SubscribedItem(String businessId, String subscriptionId, String subscriptionImage,
                          String subscriptionName, String subscriptionQty, String subscriptionUnit,
                          String subscriptionRemainingQty, String subscribedQtyPerDate,
                          String serviceEditFlag, String serviceDeliveryFlag, String mServiceUnitPrice,
                          String mServiceEdited, String subscribedDate) {
        this.businessId = businessId;
        this.subscriptionId = subscriptionId;
        this.subscriptionImage = subscriptionImage;
        this.subscriptionName = subscriptionName;
        this.subscriptionQty = subscriptionQty;
        this.subscriptionUnit = subscriptionUnit;
        this.subscriptionRemainingQty = subscriptionRemainingQty;
        this.subscribedQtyPerDate = subscribedQtyPerDate;
        this.serviceEditFlag = serviceEditFlag;
        this.serviceDeliveryFlag = serviceDeliveryFlag;
        this.mServiceUnitPrice = mServiceUnitPrice;
        this.mServiceEdited = mServiceEdited;
        this.mSubscribedDate = subscribedDate;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getSubscriptionImage(){
        return subscriptionImage;
    }

    public String getSubscriptionName(){
        return subscriptionName;
    }

    public String getSubscriptionQty(){
        return subscriptionQty;
    }

    public String getSubscriptionUnit() {
        return subscriptionUnit;
    }

    public String getSubscriptionRemainingQty() {
        return subscriptionRemainingQty;
    }

    public String getSubscribedQtyPerDate() {
        return subscribedQtyPerDate;
    }

    public String getServiceEditFlag() {
        return serviceEditFlag;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getServiceDeliveryFlag() {
        return serviceDeliveryFlag;
    }

    public String getmServiceUnitPrice() {
        return mServiceUnitPrice;
    }

    public String getServiceEdited() {
        return mServiceEdited;
    }

    public String getSubscribedDate() {
        return mSubscribedDate;
    }

    /**
     * Overwrites only the per-date quantity; the total and remaining quantities keep their old
     * values, and this class does not recompute them.
     */
    public void setNewSubscribedQuantity(String newQuantity){
        subscribedQtyPerDate = newQuantity;
    }
}
