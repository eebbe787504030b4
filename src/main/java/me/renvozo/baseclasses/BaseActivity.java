/*
 * Base activity that the app's screens extend to share a progress spinner, a custom alert popup,
 * font and email helpers, and two background network calls. onCreate must run before any helper,
 * because it builds the spinner, network checker and preferences that the helpers use. Each
 * background task shows the spinner and posts a JSON body built from stored data or user input. It
 * then reads the reply's errorFlg and msg into one of the status strings in mSuccess, mUnSuccess
 * and mError, and either hands the result to a listener or shows the alert popup. Taps on the
 * alert's buttons come back through onOkClicked and onRetryClicked, which subclasses override.
 */
package me.renvozo.baseclasses;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.renvozo.R;
import me.renvozo.interfaces.CheckMobileVerificationPostListener;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.NetworkStatus;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	/**
	 * Kept so the forgot-password task can close this popup after a successful request; it stays
	 * null until showForgotPasswordDialog runs.
	 */
	private Dialog mForgotPswDialog;
	public ProgressDialog mProgressDialog;
	public TezzPreferences mPref;
	public NetworkStatus mNetworkStatus;

	/**
	 * Status tokens that doInBackground returns and onPostExecute compares case-insensitively;
	 * both sides read these same fields, so they stay in step if a value changes.
	 */
	public String mSuccess = "Success", mUnSuccess = "UnSuccess",
			mError = "Error";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNetworkStatus = new NetworkStatus(this);
		mPref = TezzPreferences.GET_INSTANCE(this);
		mProgressDialog = new ProgressDialog(this);
		// Not cancelable, so Back cannot remove the spinner while a request runs; only a task's
		// onPostExecute dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Please Wait...");
	}

	/**
	 * The null check covers calls made before onCreate has built the dialog.
	 */
	public void mShowProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.show();
	}

	public void mDismissProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	/**
	 * True while an alert popup is up, so a second call does not show another on top of it; the Ok
	 * and Retry taps and the dismiss listener set it back to false.
	 */
	private Boolean isDialogShowing = false;

	/**
	 * <p>
	 * Method that pops up customize error dialog.
	 * </p>
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param isOneButtonVisibel
	 * @param action
	 * @param isFinishActivity
	 * @param isDialogCancelable
	 */
	public void mShowMessageAlertDialog(Context context, String title,
			String message, Boolean isOneButtonVisibel, String action,
			Boolean isFinishActivity, Boolean isDialogCancelable) {
		// Title, message and action must be non-null, since title and action are read with
		// equalsIgnoreCase; isOneButtonVisibel picks Ok alone or Settings plus Retry,
		// isFinishActivity closes this activity after Ok, and isDialogCancelable governs Back and
		// outside taps.
		final Dialog mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setContentView(R.layout.popup_alert_message);
		mDialog.setCanceledOnTouchOutside(isDialogCancelable);
		mDialog.setCancelable(isDialogCancelable);
		Log.e("", "isDialogShowing activity " + isDialogShowing);
		// When another alert is already up, this one is built but not shown, and the flag stays
		// true until the visible one closes.
		if (!isDialogShowing) {
			mDialog.show();
		}
		isDialogShowing = true;
		Window window = mDialog.getWindow();

		TextView mTvAlertTitle = (TextView) window
				.findViewById(R.id.xTvAlertTitle);
		TextView mTvAlertMessage = (TextView) window
				.findViewById(R.id.xTvAlertMessage);
		LinearLayout mLinLaySettings = (LinearLayout) window
				.findViewById(R.id.xLinLaySettings);
		LinearLayout mLinLayRetry = (LinearLayout) window
				.findViewById(R.id.xLinLayRetry);
		LinearLayout mLinLayOk = (LinearLayout) window
				.findViewById(R.id.xLinLayOk);
		View mSeparator = window.findViewById(R.id.xSeparator);

		mTvAlertTitle.setTypeface(StaticUtils.setAppBoldFont(context));
		mTvAlertMessage.setTypeface(StaticUtils.setAppCustomFont(context));
		mTvAlertTitle.setText(title);
		mTvAlertMessage.setText(StaticUtils
				.makeFirstLetterOfWordCapital(message));
		// One-button mode shows only Ok; otherwise Settings and Retry appear with the separator
		// between them.
		if (isOneButtonVisibel) {
			mLinLayOk.setVisibility(View.VISIBLE);
			mLinLaySettings.setVisibility(View.GONE);
			mLinLayRetry.setVisibility(View.GONE);
			mSeparator.setVisibility(View.GONE);
		} else {
			mLinLayOk.setVisibility(View.GONE);
			mLinLaySettings.setVisibility(View.VISIBLE);
			mLinLayRetry.setVisibility(View.VISIBLE);
			mSeparator.setVisibility(View.VISIBLE);
		}
		// An empty title hides the title row, so the message sits at the top of the popup.
		if (title.equalsIgnoreCase("")) {
			mTvAlertTitle.setVisibility(View.GONE);
		}

		// For GCM alerts, don't show the Settings button
		if (action.equalsIgnoreCase("GCM")) {
			mLinLaySettings.setVisibility(View.GONE);
		}

		// Ok closes the popup, reports the action only when it is non-empty, and then finishes the
		// activity if the caller asked for that.
		mLinLayOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				isDialogShowing = false;
				if (!action.equalsIgnoreCase(""))
					onOkClicked(v, action);
				if (isFinishActivity) {
					finish();
				}
			}
		});
		// Settings leaves the popup open and reacts only to the Internet action by opening the
		// system Wi-Fi settings; with any other action the tap does nothing.
		mLinLaySettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (action.equalsIgnoreCase("Internet")) {
					startActivity(new Intent(
							Settings.ACTION_WIFI_SETTINGS));
				}
			}
		});
		// Retry closes the popup and reports the action even when it is empty, unlike Ok.
		mLinLayRetry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				isDialogShowing = false;
				onRetryClicked(v, action);
			}
		});
		// Also clears the flag when the popup closes by Back or an outside tap, which the button
		// handlers don't see.
		mDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				isDialogShowing = false;
			}
		});
	}

	/**
	 * Empty hook; subclasses override it to rerun whatever failed, keyed by the action string.
	 */
	public void onRetryClicked(View v, String action) {

	}

	/**
	 * Empty hook that Ok calls only when the action is non-empty.
	 */
	public void onOkClicked(View v, String action) {

	}

	public boolean isValidEmail(String emailstring) {
		Pattern emailPattern = Pattern.compile(".+@.+\\.[a-zA-Z]+");
		Matcher emailMatcher = emailPattern.matcher(emailstring);
		return emailMatcher.matches();
	}

	/**
	 * Walks the view tree depth-first and gives the list-view typeface to each text view;
	 * containers are recursed into, not styled, and any exception stops the walk silently.
	 */
	public void overrideFonts(Context context, View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(StaticUtils.GET_LST_VW_TF(context));
			}

			else if (v instanceof EditText) {
				((EditText) v).setTypeface(StaticUtils.GET_LST_VW_TF(context));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Background lookup of whether the stored user's mobile number is verified, reporting back
	 * through the listener taken from the constructor's Context.
	 */
	public class CheckMobileVerification extends AsyncTask<String, Void, String> {
		private String mResMsg = "", mMobileNumber = "", mUserId = "";
		private Boolean isMobileNumberVerified = false;
		private CheckMobileVerificationPostListener mListener;

		public CheckMobileVerification(Context context) {
			// The cast throws ClassCastException if the caller doesn't implement the listener; a
			// null context gives a null listener, and onPostExecute then only logs.
			mListener = (CheckMobileVerificationPostListener) context;
		}

		@Override
		protected void onPreExecute() {
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			String mStatus;
			try {
				// Takes _id from the first row of the user table; with no rows mUserId stays empty
				// and the request goes out with an empty userId.
				TezzDatabase mDb = TezzDatabase.GET_INSTANCE(BaseActivity.this);
				Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
				if (mCur.getCount() > 0) {
					mCur.moveToFirst();
					mUserId = mCur.getString(mCur.getColumnIndex("_id"));
				}
				mCur.close();
				mDb.close();

				JSONObject mJsonObj = new JSONObject();
				mJsonObj.put("userId", mUserId);

				ContentValues mCv = new ContentValues();
				// The body sent is the string form of these ContentValues, which wraps the JSON
				// under the key json rather than sending the JSON alone.
				mCv.put("json", mJsonObj.toString());
				System.out.println("CHECK_MOBILE_VERIFICATION request"
						+ StaticUtils.CHECK_MOBILE_VERIFICATION + mCv);
				TezzUrlConnection mConnection = new TezzUrlConnection();
				String response = mConnection.mEstablishUrlConnection(
						StaticUtils.CHECK_MOBILE_VERIFICATION, mCv.toString());
				System.out.println("CHECK_MOBILE_VERIFICATION response"
						+ response);
				// A failed connection, unparsable reply or missing key all land in the catch and
				// yield mError.
				JSONObject mResponseObj = new JSONObject(response);
				mResMsg = mResponseObj.getString("msg");
				// errorFlg "0" means success; only then are contact and isVerified read, and only
				// "1" counts as verified.
				if (mResponseObj.getString("errorFlg")
						.equalsIgnoreCase("0")) {
					mMobileNumber = mResponseObj
							.getString("contact");
					if (mResponseObj.getString("isVerified")
							.equalsIgnoreCase("1"))
						isMobileNumberVerified = true;
					else
						isMobileNumberVerified = false;
					mStatus = mSuccess;
				} else {
					mStatus = mUnSuccess;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mStatus = mError;
			}
			return mStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed first so the spinner does not stay behind the alert or the listener's next
			// screen.
			mDismissProgressDialog();
			/**
			 * <p>
			 * Send result via Interface.
			 * </p>
			 */
			if (mListener != null) {
				// Only success reaches the listener; a failed reply shows the server's msg and an
				// exception shows the generic error, each as a cancelable one-button alert.
				if (result.equalsIgnoreCase(mSuccess)) {
					mListener.onMobileVerificationPostExecute(mUserId,
							isMobileNumberVerified, mMobileNumber, mResMsg);
				} else if (result.equalsIgnoreCase(mUnSuccess)) {
					mShowMessageAlertDialog(BaseActivity.this, "", mResMsg,
							true, "", false, true);
				} else {
					mShowMessageAlertDialog(BaseActivity.this, "",
							StaticUtils.ERROR_OCCURED, true, "", false, true);
				}
			} else {
				System.out.println("interface listener is null");
			}
		}
	}

	/**
	 * Ok checks the typed email locally and starts ForGotPassword only when it is non-empty,
	 * well-formed and the network is up; each failed check shows a one-button alert while this
	 * popup stays open.
	 */
	public void showForgotPasswordDialog() {
		mForgotPswDialog = new Dialog(BaseActivity.this);
		mForgotPswDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mForgotPswDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mForgotPswDialog.setContentView(R.layout.popup_forgot_password);
		mForgotPswDialog.setCanceledOnTouchOutside(true);
		mForgotPswDialog.show();
		Window window = mForgotPswDialog.getWindow();

		LinearLayout mLinLayOk = (LinearLayout) window
				.findViewById(R.id.xLinLayOk);
		final EditText mEditText = (EditText) window
				.findViewById(R.id.xEditText);
		TextView mTvAlertTitle = (TextView) window
				.findViewById(R.id.xTvAlertTitle);

		mEditText.setTypeface(StaticUtils.setAppCustomFont(BaseActivity.this));
		mTvAlertTitle
				.setTypeface(StaticUtils.setAppCustomFont(BaseActivity.this));
		mTvAlertTitle.setText("Forgot Password");
		mEditText.setHint("Enter your Email");
		mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mLinLayOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed so surrounding spaces neither count as input nor fail the email pattern.
				String mForgotEmail = mEditText.getText().toString().trim();
				if (mForgotEmail.length() > 0) {
					if (isValidEmail(mForgotEmail)) {
						if (mNetworkStatus.isNetworkAvailable())
							new ForGotPassword().execute(mForgotEmail);
						else
							mShowMessageAlertDialog(BaseActivity.this,
									StaticUtils.NO_INTERNET_TITLE,
									StaticUtils.NO_INTERNET_MESSAGE, true, "",
									false, true);
					} else {
						mShowMessageAlertDialog(BaseActivity.this, "",
								StaticUtils.ENTER_VALID_EMAIL, true, "", false,
								true);
					}
				} else {
					mShowMessageAlertDialog(BaseActivity.this, "",
							StaticUtils.ENTER_YOUR_EMAIL, true, "", false, true);
				}

			}
		});
	}

	/**
	 * Posts the email wrapped in a one-element JSON array and reports the reply; on success it
	 * closes the forgot-password popup before showing the server's message.
	 */
	class ForGotPassword extends AsyncTask<String, Void, String> {
		private String mResMsg = "";

		@Override
		protected void onPreExecute() {
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			String mResult;
			try {
				JSONArray mJsonArray = new JSONArray();
				JSONObject mJsonObj = new JSONObject();
				// Reads one parameter; execute() with none makes params[0] throw, which the catch
				// turns into mError.
				mJsonObj.put("email", params[0]);
				mJsonArray.put(mJsonObj);

				ContentValues mCv = new ContentValues();
				mCv.put("json", mJsonArray.toString());
				Log.e("", "forgotPass request"
						+ StaticUtils.FORGOT_PASSWORD_URL + mCv);
				TezzUrlConnection mConnection = new TezzUrlConnection();
				String response = mConnection.mEstablishUrlConnection(
						StaticUtils.FORGOT_PASSWORD_URL, mCv.toString());
				Log.e("", "forgotPass response" + response);
				JSONObject mResponseObj = new JSONObject(response);
				mResMsg = mResponseObj.getString("msg");
				if (mResponseObj.getString("errorFlg")
						.equalsIgnoreCase("0")) {
					mResult = mSuccess;
				} else {
					mResult = mUnSuccess;
				}

			} catch (Exception e) {
				e.printStackTrace();
				mResult = mError;
			}
			return mResult;
		}

		@Override
		protected void onPostExecute(String result) {
			mDismissProgressDialog();

			// Failure keeps the forgot-password popup open so the user can correct the email and
			// try again.
			if (result.equalsIgnoreCase(mSuccess)) {
				if (mForgotPswDialog != null)
					mForgotPswDialog.dismiss();
				mShowMessageAlertDialog(BaseActivity.this, "", mResMsg, true, "",
						false, true);
			} else if (result.equalsIgnoreCase(mUnSuccess)) {
				mShowMessageAlertDialog(BaseActivity.this, "", mResMsg, true, "",
						false, true);
			} else {
				mShowMessageAlertDialog(BaseActivity.this, "", StaticUtils.ERROR_OCCURED, true, "",
						false, true);
			}
		}

	}
}
