/*
 * Pairs a one-time service category id with its name as serializable strings; both are set in the
 * constructor and either can be replaced by its setter.
 */
package me.renvozo.models;

import java.io.Serializable;

public class OneTimeServiceCategory implements Serializable {

    private String mCategoryId;

    private String mCategoryName;

    public OneTimeServiceCategory(String categoryId, String categoryName) {

        mCategoryId = categoryId;

        mCategoryName = categoryName;

    }

    public void setCategoryId(String categoryId) {
        this.mCategoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.mCategoryName = categoryName;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

}
