/*
 * Read-only line of a past order, holding an item's identity and display data with two quantity
 * and price pairs, the plain pair and the New pair, all Strings.
 */
package me.renvozo.models;

public class MyOrderBusinessItem {
	/**
	 * Both pairs are stored as given; nothing compares them or computes a line total from quantity
	 * times price.
	 */
	public MyOrderBusinessItem(String itemId, String itemName, String itemImage, String itemVolume, String orderQuantity, String itemPrice,String orderQuantityNew, String itemPriceNew) {
		mItemId = itemId;
		mItemName = itemName;
		mItemImage = itemImage;
		mItemVolume = itemVolume;
		mOrderQuantity = orderQuantity;
		mItemPrice = itemPrice;
		mOrderQuantityNew = orderQuantityNew;
		mItemPriceNew = itemPriceNew;
	}
	
	public String getItemId() {
		return mItemId;
	}
	
	public String getItemName() {
		return mItemName;
	}
	
	public String getItemImage() {
		return mItemImage;
	}
	
	public String getItemVolume() {
		return mItemVolume;
	}
	
	public String getOrderQuantity() {
		return mOrderQuantity;
	}
	
	public String getItemPrice() {
		return mItemPrice;
	}

    /**
     * May differ from getOrderQuantity, because nothing links the two values.
     */
    public String getmOrderQuantityNew() {
        return mOrderQuantityNew;
    }

    public String getmItemPriceNew() {
        return mItemPriceNew;
    }

    private String mItemId;
	private String mItemName;
	private String mItemImage;
	private String mItemVolume;
	private String mOrderQuantity;
	private String mItemPrice;
	private String mOrderQuantityNew;
	private String mItemPriceNew;


}
