/*
 * Callback delivering a delivery-details result, message and checkout Bundle.
 */
package me.renvozo.interfaces;

import android.os.Bundle;

public interface DeliveryDetailsResponseListener {
	public void onDeliveryDetailsPostExecute(String result, String message, Bundle checkoutData);
}
