package me.renvozo.interfaces;

public interface CheckMobileVerificationPostListener {
	public void onMobileVerificationPostExecute(String volleyError, Boolean notExists, String message,String mobileNumber);
}
