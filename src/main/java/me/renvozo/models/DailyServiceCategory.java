/*
 * Serializable category record with an id, a name and an image value; id and name can be replaced
 * later, but the image only at construction.
 */
package me.renvozo.models;

import java.io.Serializable;

public class DailyServiceCategory implements Serializable {

	private String mCategoryId;
	private String mCategoryName;
	private String mCategoryImage;
	
	public DailyServiceCategory(String categoryId, String categoryName, String categoryImage) {
		mCategoryId = categoryId;
		mCategoryName = categoryName;
		mCategoryImage = categoryImage;
	}
	
	public void setCategoryId(String categoryid) {
		mCategoryId = categoryid;
	}
	public void setCategoryName(String categoryName) {
		mCategoryName = categoryName;
	}
	public String getCategoryId() {
		return mCategoryId;
	}
	public String getCategoryName() {
		return mCategoryName;
	}
	/**
	 * Returns the image value exactly as it was given to the constructor.
	 */
	public String getCategoryImage() {
		return mCategoryImage;
	}
	

}
