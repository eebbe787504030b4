/*
 * Sets up shared helpers for every subclass screen in onCreate: a network status checker, the
 * preferences instance, a non-cancelable "Please Wait..." progress dialog, the screen size in
 * pixels and the input method manager. Subclasses read these public fields only after calling
 * super.onCreate. The class also shows and dismisses that progress dialog, formats distances in
 * km, and shows a custom alert popup guarded by a shared flag, so a second alert is not displayed
 * while one is open.
 */
package me.renvozo.baseclasses;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import me.renvozo.R;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.NetworkStatus;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Filled from display metrics in onCreate; both read 0 until then.
	 */
	public int mScreenWidth, mScreenHeight;
	public TezzPreferences mPref;
	public NetworkStatus mNetworkStatus;
	public ProgressDialog mProgressDialog;
	public String mSuccess = "Success", mUnSuccess = "UnSuccess",
			mError = "Error";
	/**
	 * LatLngBounds takes the south-west corner first and the north-east corner second; this box
	 * spans one degree of latitude and one of longitude.
	 */
	public static final LatLngBounds BOUNDS_INDIA = new LatLngBounds(new LatLng(
			20.593684, 78.96288), new LatLng(21.593684, 79.96288));
	public InputMethodManager mInputManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mNetworkStatus = new NetworkStatus(this);
		this.mPref = TezzPreferences.GET_INSTANCE(this);
		this.mProgressDialog = new ProgressDialog(this);
		this.mProgressDialog.setCancelable(false);
		this.mProgressDialog.setMessage("Please Wait...");
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		this.mScreenWidth = displayMetrics.widthPixels;
		this.mScreenHeight = displayMetrics.heightPixels;
		this.mInputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	// The layouts' only <fragment> is the framework's map, which r7's FragmentActivity would take for a support fragment
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return "fragment".equals(name) ? null : super.onCreateView(name, context, attrs);
	}

	/**
	 * The null checks cover calls made before onCreate has built the dialog.
	 */
	public void mShowProgressDialog() {
		if (mProgressDialog != null) {
			this.mProgressDialog.show();
		}
	}

	public void mDismissProgressDialog() {
		if (mProgressDialog != null) {
			this.mProgressDialog.dismiss();
		}
	}

	public String distanceToString(double distance) {
		// Uses the default locale with one decimal, e.g. 3.456 gives "3.5 km"; locales with a
		// comma decimal separator give "3,5 km".
		return String.format("%.1f", distance) + " km";
	}
	
	/**
	 * Shared across calls to mShowMessageAlertDialog and cleared by the OK button or the dismiss
	 * listener.
	 */
	private Boolean isDialogShowing = false;
	public void mShowMessageAlertDialog(Context context, String title, String message, final Boolean isFinishActivity, final Boolean isDialogCancelable) {
		final Dialog mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setContentView(R.layout.popup_alert_message);
		mDialog.setCanceledOnTouchOutside(isDialogCancelable);
		mDialog.setCancelable(isDialogCancelable);
		Log.e("", "isDialogShowing activity "+isDialogShowing);
		// When an alert is already up, the new dialog is still built and wired but never shown,
		// and the flag stays true.
		if(!this.isDialogShowing) {
			mDialog.show();
		}
		this.isDialogShowing = true;
		Window window = mDialog.getWindow();
		TextView mTvAlertTitle = (TextView) window.findViewById(R.id.xTvAlertTitle);
		TextView mTvAlertMessage = (TextView) window.findViewById(R.id.xTvAlertMessage);
		LinearLayout mLinLaySettings = (LinearLayout) window.findViewById(R.id.xLinLaySettings);
		LinearLayout mLinLayRetry = (LinearLayout) window.findViewById(R.id.xLinLayRetry);
		LinearLayout mLinLayOk = (LinearLayout) window.findViewById(R.id.xLinLayOk);
		View mSeparator = window.findViewById(R.id.xSeparator);
		mTvAlertTitle.setText(title);
		mTvAlertMessage.setText(message);
		mLinLayOk.setVisibility(View.VISIBLE);
		mLinLaySettings.setVisibility(View.GONE);
		mLinLayRetry.setVisibility(View.GONE);
		mSeparator.setVisibility(View.GONE);
		// The title must not be null; an empty title hides the title view.
		if(title.equalsIgnoreCase("")){
			mTvAlertTitle.setVisibility(View.GONE);
		}
		mLinLayOk.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The OK button also clears the flag here. The dismiss listener below covers back
				// presses and outside touches when the dialog is cancelable.
				mDialog.dismiss();
				isDialogShowing = false;
				if(isFinishActivity) {
					// Finishes this activity, not the context passed in.
					finish();
				}
			}
		});
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isDialogShowing = false;
			}
		});
	}
}
