/*
 * Base fragment with the same spinner and alert popup support as the activity base, plus distance
 * helpers and an email check. onActivityCreated builds the spinner, network checker and
 * preferences and records the screen width, so these fields are null or zero before it runs. The
 * alert popup is held in mParentDialog, and a flag makes repeat calls return early while one is
 * up. Its Retry button either calls onRetryClicked or, for the GPS action, opens
 * EnterLocationManuallyActivity with request code 100. A child fragment manager is created on
 * demand and released in onDestroy.
 */
package me.renvozo.baseclasses;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ChildFragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.renvozo.R;
import me.renvozo.activities.EnterLocationManuallyActivity;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.NetworkStatus;
import me.renvozo.utils.StaticUtils;

public class BaseFragment extends Fragment {

	public ProgressDialog mProgressDialog;
	public TezzPreferences mPref;
	public NetworkStatus mNetworkStatus;
	/**
	 * Display width in pixels, set in onActivityCreated; 0 before then.
	 */
	public int mScreenWidth;
	/**
	 * Public so subclasses can close the current alert directly; replaced each time an alert is
	 * shown.
	 */
	public Dialog mParentDialog;

	public String mSuccess = "Success", mUnSuccess = "UnSuccess",
			mError = "Error";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mNetworkStatus = new NetworkStatus(getActivity());
		mPref = TezzPreferences.GET_INSTANCE(getActivity());
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Please Wait...");
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		mScreenWidth = displayMetrics.widthPixels;
	}

	public void mShowProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.show();
	}

	public void mDismissProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	/**
	 * Cleared by Retry and by the dismiss listener, which also covers Ok, Settings, Back and
	 * outside taps, since each of them closes the popup.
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
	 * @param isSingleButon
	 * @param action
	 */
	public void mShowMessageAlertDialog(Context context, String title,
			String message, Boolean isSingleButon, final String action) {
		if (isDialogShowing)
			return; // the alert on screen stays, and its buttons keep closing it
		// Always cancelable by Back and outside taps, and the message is shown as given.
		mParentDialog = new Dialog(context);
		mParentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mParentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mParentDialog.setContentView(R.layout.popup_alert_message);
		mParentDialog.setCanceledOnTouchOutside(true);
		mParentDialog.setCancelable(true);
		Log.e("", "isDialogShowing " + isDialogShowing);
		if (!isDialogShowing)
			mParentDialog.show();
		isDialogShowing = true;
		Window window = mParentDialog.getWindow();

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
		final ImageView mIvRetry = (ImageView) window
				.findViewById(R.id.xIvRetry);
		final TextView mTvRetry = (TextView) window.findViewById(R.id.xTvRetry);

		mTvAlertTitle.setTypeface(StaticUtils.setAppBoldFont(context));
		mTvAlertMessage.setTypeface(StaticUtils.setAppCustomFont(context));
		mTvRetry.setTypeface(StaticUtils.setAppBoldFont(context));
		TextView mTvSettings = (TextView) window.findViewById(R.id.xTvSettings);
		mTvSettings.setTypeface(StaticUtils.setAppBoldFont(context));

		mTvAlertTitle.setText(title);
		mTvAlertMessage.setText(message);
		if (title.equalsIgnoreCase("")) {
			mTvAlertTitle.setVisibility(View.GONE);
		}
		// The GPS action relabels Retry as Manually with a pencil icon; other actions keep the
		// layout's own label, which the Retry handler later reads to pick its path.
		if (action.equalsIgnoreCase("GPS")) {
			mIvRetry.setVisibility(View.VISIBLE);
			mTvRetry.setText("Manually");
			mIvRetry.setImageResource(R.drawable.action_pencil);
		} else {
			mIvRetry.setVisibility(View.VISIBLE);
			mIvRetry.setImageResource(R.drawable.alert_retry);
		}
		if (isSingleButon) {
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

		mLinLayOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mParentDialog.dismiss();
			}
		});
		mLinLaySettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens Wi-Fi settings for Internet and location settings for GPS; any other
				// action only closes the popup.
				mParentDialog.dismiss();
				if (action.equalsIgnoreCase("Internet"))
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				else if (action.equalsIgnoreCase("GPS"))
					startActivity(new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		mLinLayRetry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mParentDialog.dismiss();
				System.out.println("mTvRetry : " + mTvRetry.getText().toString());
				// Branches on the button's label rather than the action, so onRetryClicked runs
				// only when the layout's label reads "retry" in any case; any other label besides
				// Manually just closes the popup.
				if (mTvRetry.getText().toString().equalsIgnoreCase("RETRY")) {
					isDialogShowing = false;
					onRetryClicked(v, action);
				} else if (mTvRetry.getText().toString().equalsIgnoreCase("MANUALLY")) {
					isDialogShowing = false;
					Intent in = new Intent(getActivity(),
							EnterLocationManuallyActivity.class);
					startActivityForResult(in, 100);
				}
				System.out.println("CLICKED_RETRY");

			}
		});
		mParentDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				isDialogShowing = false;
			}
		});
	}

	public void onRetryClicked(View v, String action) {

	}

	/**
	 * Location.distanceTo returns metres, so dividing by 1000 gives kilometres; e.g. a 2500 m gap
	 * returns 2.5.
	 */
	public Double distanceInKm(double srcLat, double srcLng, double dstLat,
			double dstLng) {
		Location start = new Location("point A");
		start.setLatitude(srcLat);
		start.setLongitude(srcLng);
		Location end = new Location("point B");
		end.setLatitude(dstLat);
		end.setLongitude(dstLng);
		return start.distanceTo(end) / 1000.0;
	}

	public String distanceToString(double distance) {
		// One decimal place in the default locale, so 2.46 becomes "2.5 km"; some locales print a
		// comma instead of the dot.
		return String.format("%.1f", distance) + " km";
	}

	private FragmentManager mChildFragmentManager;

	// r7's Fragment has no child fragment manager: a fragment's pages get a manager of their own
	public FragmentManager getChildFragmentManager() {
		// Created on first call and reused afterwards, so every caller shares one manager until
		// onDestroy releases it.
		if (mChildFragmentManager == null) {
			mChildFragmentManager = ChildFragmentManager.create(getActivity());
		}
		return mChildFragmentManager;
	}

	@Override
	public void onDestroy() {
		// Only a manager that was actually created gets released.
		if (mChildFragmentManager != null) {
			ChildFragmentManager.destroy(mChildFragmentManager);
		}
		super.onDestroy();
	}

	// r7's Fragment has no permission callback for subclasses to override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public boolean isValidEmail(String emailstring) {
		Pattern emailPattern = Pattern.compile(".+@.+\\.[a-zA-Z]+");
		Matcher emailMatcher = emailPattern.matcher(emailstring);
		return emailMatcher.matches();
	}

}
