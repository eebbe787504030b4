/*
 * Callback receiving a subscription request's result string and message text.
 */
package me.renvozo.interfaces;

public interface MySubscriptionPostListener {
	public void onMySubscriptionPostExecute(String result, String message);
}
