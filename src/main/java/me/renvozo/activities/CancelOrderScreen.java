/*
 * Shows the details of one order, taken from the launching intent's extras, and lets the user
 * cancel it after choosing a reason and adding an optional comment. The business logo loads
 * through the shared ImageLoader, with a progress bar shown in its place until the load ends.
 * Pressing Cancel Order checks that a real reason is selected and that the network is up, shows a
 * progress dialog and starts CancelOrderWebService. The result is handled by a receiver for the
 * ORDER_CANCELLED broadcast. That receiver is registered in onCreate, dismisses the progress
 * dialog and shows the response message, and is unregistered in onDestroy.
 */
package me.renvozo.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;

import me.renvozo.R;
import me.renvozo.adapters.SampleArrayAdapter;
import me.renvozo.backgroundtasks.CancelOrderWebService;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.utils.StaticUtils;

public class CancelOrderScreen extends BaseActivity implements
		OnClickListener, OnItemSelectedListener {

	private TextView mTvOrderId, mTvBusinessName, mTvOrderTotal,
			mTvCancelReasonLbl, mTvCommentsLbl, mTvNote;

	private LinearLayout mLinLayBack;

	private ImageView mIvBusinessLogo;

	private TextView mTvCancelOrder;

	private ProgressBar mProgressBar;

	private DisplayImageOptions options;

	private EditText mEtComment;

	private Spinner mSpReason;

	private Typeface mTitleTf, mRegularTf;

	/**
	 * mCancelReasonToServer holds an id from mCancelReasonIdLst, not the display text, and stays
	 * empty until the spinner reports a selection.
	 */
	private String mCancelReasonToServer = "", mCommentsToServer = "";

	/**
	 * Kept parallel to mCancelReasonIdLst by index; entry 0 is a placeholder prompt rather than a
	 * real reason.
	 */
	private ArrayList<String> mCancelReasonNameLst = new ArrayList<String>(
			Arrays.asList("Select reason", "Not interested any more",
					"Purchased wrong items", "Other reasons"));

	/**
	 * The id at each index goes with the name at the same index, so "Purchased wrong items" at
	 * index 2 sends "2"; the placeholder maps to "-1", which onClick rejects.
	 */
	private ArrayList<String> mCancelReasonIdLst = new ArrayList<String>(
			Arrays.asList("-1", "1", "2", "3"));

	private Bundle mBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_order_screen);

		// The receiver stays registered for the activity's whole life and is released in
		// onDestroy, so the two must stay paired.
		mBroadCstRcv = new BrdCstRcv();
		IntentFilter filter1 = new IntentFilter(StaticUtils.ORDER_CANCELLED);
		filter1.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mBroadCstRcv, filter1);

		// The extras must exist and carry keyOrderId, keyBusinessName, keyOrderTotal and
		// keyBusinessImage, because initializeViews reads them without a null check.
		mBundle = getIntent().getExtras();

		initializeViews();

	}

	private void initializeViews() {
		TextView mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
		TextView mTvBack = (TextView) findViewById(R.id.xTvBack);

		mTvPageTitle.setText("Cancel Order");
		((TextView) findViewById(R.id.xTvPageTitle))
				.setTypeface(StaticUtils.setAppBoldFont(this));

		mTvOrderId = (TextView) findViewById(R.id.xTvOrderId);
		mTvBusinessName = (TextView) findViewById(R.id.xTvBusinessName);
		mTvOrderTotal = (TextView) findViewById(R.id.xTvOrderTotal);
		mTvCancelReasonLbl = (TextView) findViewById(R.id.xTvCancelReasonLbl);
		mTvCommentsLbl = (TextView) findViewById(R.id.xTvCommentsLbl);
		mTvNote = (TextView) findViewById(R.id.xTvNote);
		mTvCancelOrder = (TextView) findViewById(R.id.xTvCancelOrder);
		mIvBusinessLogo = (ImageView) findViewById(R.id.xIvBusinessLogo);
		mProgressBar = (ProgressBar) findViewById(R.id.xProgressBar);
		mEtComment = (EditText) findViewById(R.id.xEtComment);

		mLinLayBack = (LinearLayout) findViewById(R.id.xLinLayBack);
		mSpReason = (Spinner) findViewById(R.id.xSpReason);

		// Both fields come from the same helper, so the back label and the regular texts share one
		// typeface.
		mTitleTf = StaticUtils.GET_LST_VW_TF(this);
		mRegularTf = StaticUtils.GET_LST_VW_TF(this);

		mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
		mTvBack.setTypeface(mTitleTf);
		mTvOrderId.setTypeface(mRegularTf);
		mTvBusinessName.setTypeface(mRegularTf);
		mTvOrderTotal.setTypeface(mRegularTf);
		mTvCancelReasonLbl.setTypeface(mRegularTf);
		mTvCommentsLbl.setTypeface(mRegularTf);
		mTvNote.setTypeface(mRegularTf);
		mTvCancelOrder.setTypeface(StaticUtils.setAppBoldFont(this));
		mEtComment.setTypeface(StaticUtils.setAppCustomFont(this));

		mLinLayBack.setOnClickListener(this);
		mTvCancelOrder.setOnClickListener(this);
		mSpReason.setOnItemSelectedListener(this);

		// The same keyOrderId value is later sent to CancelOrderWebService, so the id shown
		// matches the order being cancelled.
		mTvOrderId.setText("Order: " + mBundle.getString("keyOrderId"));
		mTvBusinessName.setText(mBundle.getString("keyBusinessName"));
		mTvOrderTotal.setText("Order Total: " + getString(R.string.rupee_symbol)
				+ mBundle.getString("keyOrderTotal"));

		// Caches the logo in memory and on disk, honours EXIF orientation and rounds the corners
		// with a radius equal to the logo height dimension in pixels.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer((int) getResources().getDimension(R.dimen.business_logo_height)))
				.build();

		mDisplayImage(mBundle.getString("keyBusinessImage"), mIvBusinessLogo,
				mProgressBar, options); // Logo image

		mSpReason.setAdapter(new SampleArrayAdapter(this, mCancelReasonNameLst));

	}

	/**
	 * The mIvBusinessLogo parameter shadows the field of the same name; the listener acts on the
	 * view passed in.
	 */
	private void mDisplayImage(String imageUrl, final ImageView mIvBusinessLogo,
			final ProgressBar progressBar, DisplayImageOptions options) {

		ImageLoader.getInstance().displayImage(imageUrl, mIvBusinessLogo,
				options, new SimpleImageLoadingListener() {

					// While loading, the progress bar takes the logo's place; GONE rather than
					// INVISIBLE lets the layout collapse the image slot.
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
						mIvBusinessLogo.setVisibility(View.GONE);
					}

					// On failure the image view is shown again, so whatever it already displays
					// stays visible instead of the spinner.
					@Override
					public void onLoadingFailed(String imageUri, View view,
												FailReason failReason) {
						progressBar.setVisibility(View.GONE);
						mIvBusinessLogo.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						mIvBusinessLogo.setVisibility(View.VISIBLE);
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The comment is optional and only trimmed; the reason is required, and the request is
			// sent only when both the reason check and the network check pass.
			case R.id.xTvCancelOrder:
				mCommentsToServer = mEtComment.getText().toString().trim();

				// Rejects both the initial empty value and "-1", the id of the "Select reason"
				// placeholder; for example, leaving the spinner on position 0 leads to the
				// SELECT_CANCEL_REASON alert.
				if (!mCancelReasonToServer.equalsIgnoreCase("")
						&& !mCancelReasonToServer.equalsIgnoreCase(mCancelReasonIdLst
						.get(0))) {

					// The progress dialog shown here is dismissed only by the ORDER_CANCELLED
					// receiver below.
					if (mNetworkStatus.isNetworkAvailable()) {
						mShowProgressDialog();
						new CancelOrderWebService(this, mBundle
								.getString("keyOrderId"), mCancelReasonToServer,
								mCommentsToServer).execute();
					} else {
						mShowMessageAlertDialog(CancelOrderScreen.this,
								StaticUtils.NO_INTERNET_TITLE,
								StaticUtils.NO_INTERNET_MESSAGE, true, "", false,
								true);
					}

				} else {
					mShowMessageAlertDialog(CancelOrderScreen.this, "",
							StaticUtils.SELECT_CANCEL_REASON, true, "", false, true);
				}

				break;
			case R.id.xLinLayBack:
				// finish comes before the transition override so that the slide animation applies
				// to this exit; onBackPressed uses the same pair.
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
							   long id) {
		// The position indexes mCancelReasonIdLst directly, so the two lists must keep the same
		// length and order; position 3 yields "3".
		mCancelReasonToServer = mCancelReasonIdLst.get(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	BrdCstRcv mBroadCstRcv;

	/**
	 * Handles the cancellation outcome: it closes the progress dialog and shows the server's
	 * responseMessage.
	 */
	public class BrdCstRcv extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("", "cancel order receive");
			// The filter already limits this to ORDER_CANCELLED; the check also keeps the dialog
			// untouched for any other action.
			if (intent.getAction().equalsIgnoreCase(StaticUtils.ORDER_CANCELLED)) {
				mDismissProgressDialog();
				Bundle extras = intent.getExtras();

				if (extras != null) {
					// The two alerts differ only in their last two flags: true,false when result
					// is "Success", false,true otherwise.
					if (extras.getString("result").equalsIgnoreCase("Success")) {
						mShowMessageAlertDialog(CancelOrderScreen.this, "",
								extras.getString("responseMessage"), true, "",
								true, false);
					} else {
						mShowMessageAlertDialog(CancelOrderScreen.this, "",
								extras.getString("responseMessage"), true, "",
								false, true);
					}
				}
			}
		}

	}

	@Override
	public void onDestroy() {

		// Unregistering before super.onDestroy releases the receiver registered in onCreate.
		if (mBroadCstRcv != null)
			unregisterReceiver(mBroadCstRcv);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}
}
