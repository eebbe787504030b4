/*
 * Holds one orderable item within a business category: its id, name, logo URL, a volume string, an
 * integer price and an integer order quantity. The constructor sets every field, and each field
 * also has a setter and a getter, so the same object can be updated in place. It implements
 * Serializable, and all its fields are strings or ints.
 */
package me.renvozo.models;

import java.io.Serializable;

public class OneTimeServiceBusinessCategoryItem implements Serializable {

    private String mCategoryItemId;

    private String mCategoryItemName;

    private String mCategoryItemLogoUrl;

    /**
     * Volume is free text, kept apart from the numeric price and quantity.
     */
    private String mCategoryItemVolume;

    /**
     * Price and quantity are plain ints with no range check in this class; a zero or negative
     * value is stored exactly as given.
     */
    private int mCategoryItemPrice;

    private int mCategoryItemOrderQuantity;


    public OneTimeServiceBusinessCategoryItem(String categoryItemId, String categoryItemName, String categoryItemLogoUrl,
                                              String categoryItemVolume, int categoryItemPrice, int categoryItemOrderQuantity) {

        mCategoryItemId = categoryItemId;

        mCategoryItemName = categoryItemName;

        mCategoryItemLogoUrl = categoryItemLogoUrl;

        mCategoryItemVolume = categoryItemVolume;

        mCategoryItemPrice = categoryItemPrice;

        mCategoryItemOrderQuantity = categoryItemOrderQuantity;
    }

    public void setCategoryItemId(String categoryItemId) {
        this.mCategoryItemId = categoryItemId;
    }

    public void setCategoryItemName(String categoryItemName) {
        this.mCategoryItemName = categoryItemName;
    }

    public void setCategoryItemVolume(String categoryItemVolume) {
        this.mCategoryItemVolume = categoryItemVolume;
    }

    public void setCategoryItemLogoUrl(String categoryItemLogoUrl) {
        this.mCategoryItemLogoUrl = categoryItemLogoUrl;
    }

    public void setCategoryItemPrice(int categoryItemPrice) {
        this.mCategoryItemPrice = categoryItemPrice;
    }

    /**
     * Replaces the quantity outright rather than adding to it; for example, a quantity of 2 set to
     * 3 becomes 3, not 5.
     */
    public void setCategoryItemOrderQuantity(int categoryItemOrderQuantity) {
        this.mCategoryItemOrderQuantity = categoryItemOrderQuantity;
    }

    public String getCategoryItemId() {
        return mCategoryItemId;
    }

    public String getCategoryItemName() {
        return mCategoryItemName;
    }

    public String getCategoryItemVolume() {
        return mCategoryItemVolume;
    }

    public String getCategoryItemLogoUrl() {
        return mCategoryItemLogoUrl;
    }

    public int getCategoryItemPrice() {
        return mCategoryItemPrice;
    }

    public int getCategoryItemOrderQuantity() {
        return mCategoryItemOrderQuantity;
    }
}
