/*
 * Base for list-style checkout screens: creates a NetworkStatus and a non-cancelable progress
 * dialog in onCreate, and offers helpers to show or dismiss that dialog, apply the list typeface
 * across a view tree, and show a custom alert. The alert shows either a single OK button or
 * Settings and Retry buttons. OK and Retry clicks are routed to the overridable onOkClicked and
 * onRetryClicked hooks, with the action string passed through. A shared isDialogShowing flag keeps
 * a second alert from appearing while one is open.
 */
package me.renvozo.activities;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.renvozo.R;
import me.renvozo.utils.NetworkStatus;
import me.renvozo.utils.StaticUtils;

public class CheckOutBaseActivity extends ListActivity {
	public NetworkStatus mNetworkStatus;
	public ProgressDialog mProgressDialog;
	/**
	 * Set when an alert is shown and cleared by OK, Retry or any dismissal, so a second call made
	 * while an alert is open builds its dialog but never shows it.
	 */
	private Boolean isDialogShowing = false;
	public String mSuccess = "Success", mUnSuccess = "UnSuccess",
			mError = "Error";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mNetworkStatus = new NetworkStatus(this);

		mProgressDialog = new ProgressDialog(this);
		// Not cancelable, so the back key cannot close it; only mDismissProgressDialog does.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Please Wait...");

	}

	public void mShowProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.show();
	}

	/**
	 * Walks the view tree depth first and sets the list typeface on every text view it finds; each
	 * level catches and ignores its own exceptions, so one failing child does not stop its
	 * siblings.
	 */
	public void overrideFonts(final Context context, final View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(StaticUtils.GET_LST_VW_TF(context));
			} else if (v instanceof EditText) {
				((EditText) v).setTypeface(StaticUtils.GET_LST_VW_TF(context));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * title and action must be non-null, because both are compared with equalsIgnoreCase; an empty
	 * title hides the title view, and an empty action skips onOkClicked.
	 */
	public void mShowMessageAlertDialog(Context context, String title,
										String message, Boolean isOneButtonVisibel, final String action,
										final Boolean isFinishActivity, Boolean isDialogCancelable) {
		final Dialog mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setContentView(R.layout.popup_alert_message);

		mDialog.setCanceledOnTouchOutside(isDialogCancelable);
		mDialog.setCancelable(isDialogCancelable);

		Log.e("", "isDialogShowing activity " + isDialogShowing);
		// The flag is set even when show is skipped, and the skipped dialog's listeners are still
		// wired, though it never appears.
		if (!isDialogShowing)
			mDialog.show();

		isDialogShowing = true;

		final Window window = mDialog.getWindow();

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

		mTvAlertTitle.setTypeface(StaticUtils.setAppBoldFont(CheckOutBaseActivity.this));
		mTvAlertMessage.setTypeface(StaticUtils.setAppCustomFont(CheckOutBaseActivity.this));

		((TextView) window.findViewById(R.id.xTvSettings)).setTypeface(StaticUtils.setAppBoldFont(CheckOutBaseActivity.this));
		((TextView) window.findViewById(R.id.xTvRetry)).setTypeface(StaticUtils.setAppBoldFont(CheckOutBaseActivity.this));

		View mSeparator = window.findViewById(R.id.xSeparator);

		mTvAlertTitle.setTypeface(StaticUtils.setAppBoldFont(this));
		mTvAlertMessage.setTypeface(StaticUtils.setAppCustomFont(this));

		mTvAlertTitle.setText(title);
		mTvAlertMessage.setText(message);

		// With isOneButtonVisibel false and action "Internet", Settings, Retry and the separator
		// show, and Settings opens Wi-Fi settings.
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

		if (title.equalsIgnoreCase(""))
			mTvAlertTitle.setVisibility(View.GONE);

		// The "GCM" action drops the Settings button even in two-button mode, leaving only Retry.
		if (action.equalsIgnoreCase("GCM"))
			mLinLaySettings.setVisibility(View.GONE);


		mLinLayOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				isDialogShowing = false;
				// The dialog is dismissed and the hook called before finish, so a subclass
				// handling the action still runs while the activity is alive.
				if (!action.equalsIgnoreCase(""))
					onOkClicked(v, action);

				if (isFinishActivity)
					finish();

			}
		});

		mLinLaySettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Settings does not dismiss the dialog, so it is still open when the user returns
				// from Wi-Fi settings.
				if (action.equalsIgnoreCase("Internet")) {
					Intent myIntent = new Intent(
							Settings.ACTION_WIFI_SETTINGS);
					startActivity(myIntent);
				}

			}
		});

		mLinLayRetry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				isDialogShowing = false;
				// Unlike OK, Retry calls its hook even when the action is empty.
				onRetryClicked(v, action);
			}
		});

		// Also clears the flag when the dialog is cancelled by a tap outside or by back, which
		// only happens when isDialogCancelable is true.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isDialogShowing = false;
			}
		});
	}

	/**
	 * Empty hook for subclasses; it receives the clicked view and the action given to
	 * mShowMessageAlertDialog.
	 */
	public void onRetryClicked(View v, String action) {

	}

	public void onOkClicked(View v, String action) {

	}

	public void mDismissProgressDialog() {
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}
}
