/*
 * Holds one category of a business's one-time services: an id, name, image URL, a sub-sub-category
 * string and an optional header-plus-description text. The two constructors differ only in whether
 * that last text is given. That text has a getter but no setter, while every other field has both.
 */
package me.renvozo.models;

import java.io.Serializable;

public class OneTimeServiceBusinessCategory implements Serializable {

    private String mCategoryId;

    private String mCategoryName;

    private String mCategoryImageUrl;

    /**
     * Kept as a single string; no splitting into a list happens in this class.
     */
    private String mSubSubCategories;

    /**
     * Unlike the other fields this one has no m prefix and no setter, so only the five-argument
     * constructor can set it.
     */
    private String headerPlusDescription;

    public OneTimeServiceBusinessCategory(String categoryId, String categoryName, String categoryImageUrl, String paramSubSubCategories,String headerPlusDescription) {

        mCategoryId = categoryId;

        mCategoryName = categoryName;

        mCategoryImageUrl = categoryImageUrl;

        mSubSubCategories = paramSubSubCategories;

        this.headerPlusDescription = headerPlusDescription;
    }

    /**
     * This constructor leaves headerPlusDescription at its default of null, so
     * getHeaderPlusDescription returns null for objects built through it.
     */
    public OneTimeServiceBusinessCategory(String categoryId, String categoryName, String categoryImageUrl, String paramSubSubCategories) {

        mCategoryId = categoryId;

        mCategoryName = categoryName;

        mCategoryImageUrl = categoryImageUrl;

        mSubSubCategories = paramSubSubCategories;

    }

    public void setCategoryId(String categoryId) {
        this.mCategoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.mCategoryName = categoryName;
    }

    public void setCategoryImageUrl(String categoryImageUrl) {
        this.mCategoryImageUrl = categoryImageUrl;
    }

    public void setSubSubCategories(String mSubSubCategories) {
        this.mSubSubCategories = mSubSubCategories;
    }

    public String getSubSubCategories() {
        return mSubSubCategories;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getCategoryImageUrl() {
        return mCategoryImageUrl;
    }

    public String getHeaderPlusDescription() {
        return headerPlusDescription;
    }
}
