/*
 * Callback receiving a user's mobile verification outcome, number and message.
 */
package me.renvozo.interfaces;

public interface CheckMobileVerificationPostListener {
	public void onMobileVerificationPostExecute(String userId, Boolean isMobileVerified, String mobileNumber, String message);
}
