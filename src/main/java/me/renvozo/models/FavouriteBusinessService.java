/*
 * Read-only pairing of a business id with one service image URL; nothing stops several instances
 * sharing a business id.
 */
package me.renvozo.models;

public class FavouriteBusinessService {

	public String getBusinessId() {
		return mBusinessId;
	}

	public String getServiceImageUrl() {
		return mServiceImageUrl;
	}

	public FavouriteBusinessService(String businessId, String serviceImageUrl) {
		mBusinessId = businessId;
		mServiceImageUrl = serviceImageUrl;
	}

	private String mBusinessId;
	private String mServiceImageUrl;

}
