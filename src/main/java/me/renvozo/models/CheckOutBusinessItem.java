/*
 * Mutable checkout line item: an item's identity and display data plus three int amounts for
 * total, order quantity and unit price. Every field except the image URL has a setter, so that URL
 * is fixed once the item is built. Nothing here ties the three amounts to one another.
 */
package me.renvozo.models;

public class CheckOutBusinessItem {
	public CheckOutBusinessItem(String itemId, String itemName, String itemImageUrl, String itemVolume, int itemTotalAmount, int itemOrderQuantiy, int perItemPrice) {
		mItemId = itemId;
		mItemName = itemName;
		mItemImageUrl = itemImageUrl;
		mItemVolume = itemVolume;
		mItemTotalAmount = itemTotalAmount;
		mItemOrderQuantity = itemOrderQuantiy;
		mPerItemPrice = perItemPrice;
	}
	
	public String getItemId() {
		return mItemId;
	}
	
	public String getItemName() {
		return mItemName;
	}
	
	public String getItemImageUrl() {
		return mItemImageUrl;
	}
	
	public String getItemVolume() {
		return mItemVolume;
	}
	
	public int getItemTotalAmount() {
		return mItemTotalAmount;
	}
	
	public int getItemOrderQuantiy() {
		return mItemOrderQuantity;
	}
	
	public int getPerItemPrice() {
		return mPerItemPrice;
	}

	public void setItemId(String itemId) {
		mItemId = itemId;
	}

	public void setItemName(String itemName) {
		mItemName = itemName;
	}

	public void setItemVolume(String itemVolume) {
		mItemVolume = itemVolume;
	}

	/**
	 * The total is stored as given, not derived: with quantity 3 and unit price 20, a caller must
	 * set 60 itself, or the old total remains.
	 */
	public void setItemTotalAmount(int itemTotalAmount) {
		mItemTotalAmount = itemTotalAmount;
	}

	public void setItemOrderQuantity(int itemOrderQuantiy) {
		mItemOrderQuantity = itemOrderQuantiy;
	}

	public void setPerItemPrice(int perItemPrice) {
		mPerItemPrice = perItemPrice;
	}

	private String mItemId;
	private String mItemName;
	private String mItemImageUrl;
	private String mItemVolume;
	private int mItemTotalAmount;
	private int mItemOrderQuantity;
	private int mPerItemPrice;
}
