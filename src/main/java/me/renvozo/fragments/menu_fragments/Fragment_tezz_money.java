/*
 * Drives a wallet screen that shows the wallet balance, tops up the wallet, pays a chosen merchant
 * and lists the user's saved cards. Each resume runs MyWalletWebService; on success it runs
 * GetSavedCardDetails, which fills the list through SavedCardsAdapter. A top-up goes through
 * GetWalletTransactionId to a payment screen. A merchant payment first needs a merchant picked via
 * onActivityResult, then runs GetMerchantTransactionId, ComapreMetchantPayWithWallet and
 * mShowPayDetailsAlertDialog in turn. The tasks pass data through fields: each doInBackground
 * stores its response string and onPostExecute parses it. The user keys loaded in
 * onActivityCreated must be set before any task runs.
 */
package me.renvozo.fragments.menu_fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.renvozo.R;
import me.renvozo.activities.MerchantsCategoryScreen;
import me.renvozo.activities.OrderConfirmationScreen;
import me.renvozo.activities.SaveCardDetailsActivity;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.models.SavedCard;
import me.renvozo.payment.payu.NativePaymentScreen;
import me.renvozo.payment.payu.PaymentModeScreen;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_tezz_money extends BaseFragment implements
		OnClickListener {

	/**
	 * Root view inflated in onCreateView; onActivityCreated looks up every widget from it, so it
	 * must be set first.
	 */
	private View fragmentView;

	private ListView listSavedCards;
	private EditText editAmount, editMerchantAmount;
	private Button btnAddMoney, btnMerchantPay;
	private TextView txtAmountOne, txtAmountTwo, txtAmountThree,
			txtMerchantAmountOne, txtMerchantAmountTwo, txtMerchantAmountThree,
			txtNoSavedCards, txtAddNewCard, txtWalletAmount, txtSelectMerchant;
	/**
	 * Replaced with a fresh list in the doInBackground of RemoveCardDetails and
	 * GetSavedCardDetails, then filled in GetSavedCardDetails.onPostExecute and handed to the
	 * adapter.
	 */
	private ArrayList<SavedCard> savedCardsList;
	/**
	 * Guards mShowPayDetailsAlertDialog so a second call does not show a second dialog; reset on
	 * cancel and on proceed.
	 */
	private Boolean isDialogShowing = false;
	/**
	 * Response strings are written on the background thread in doInBackground and read back in the
	 * matching onPostExecute. They start as "" so the empty-response checks work before any
	 * request.
	 */
	private String walletTransactionResponse = "", walletTransactionId,
			merchantTransactionResponce = "",
			compareMerchantPaywithWalletResponce = "",
			deleteSavedCardData = "", savedCardData = "", selectedMerchantId,
			merchantTransactionId, keyProductInfo, keyServiceType;
	/**
	 * Profile values copied from the first row of the user table; they stay "" when that table has
	 * no rows and are then sent as-is in requests and bundles.
	 */
	private String keyPhoneNumber = "", keyEmail = "", keyUserId = "",
			keyFullName = "";
	/**
	 * Passed unchanged into the top-up payment bundles; onActivityCreated resets both to false.
	 */
	private boolean keyIsWalletUsed = false, keyIsCOD = false;

	/**
	 * Error panel and retry link shown by callMyWalletWebService and MyWalletWebService when the
	 * balance cannot be loaded.
	 */
	private TextView mTvWalletAmount, mTvErrorMsg, mTvRetry;
	private LinearLayout mTvLinLayError;

	// Overriden Mathods
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, because the container adds the returned view itself.
		fragmentView = inflater.inflate(R.layout.fragment_tezz_money, container,
				false);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Widget lookups happen here and not in onCreateView, after fragmentView exists and
		// getActivity() can supply fonts.
		super.onActivityCreated(savedInstanceState);

		((TextView) fragmentView.findViewById(R.id.txt_tezz_money_header))
				.setTypeface(StaticUtils.setAppBoldFont(getActivity()));
		((TextView) fragmentView.findViewById(R.id.txt_tezz_mpney_header_two))
				.setTypeface(StaticUtils.setAppBoldFont(getActivity()));
		((TextView) fragmentView.findViewById(R.id.txt_header_wallet_amount))
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		((TextView) fragmentView.findViewById(R.id.txt_tezz_add_tezz_money_here))
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		((TextView) fragmentView
				.findViewById(R.id.txt_tezz_merchant_payment_header))
				.setTypeface(StaticUtils.setAppBoldFont(getActivity()));
		((TextView) fragmentView.findViewById(R.id.txt_tezz_pay_with_merchant))
				.setTypeface(StaticUtils.setAppBoldFont(getActivity()));
		((TextView) fragmentView.findViewById(R.id.txt_tm_saved_cards))
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));

		listSavedCards = (ListView) fragmentView
				.findViewById(R.id.list_tm_saved_card_details);
		txtNoSavedCards = (TextView) fragmentView
				.findViewById(R.id.txt_no_saved_cards_found);
		txtAddNewCard = (TextView) fragmentView
				.findViewById(R.id.txt_tm_add_new_card);

		txtWalletAmount = (TextView) fragmentView
				.findViewById(R.id.txt_tw_wallet_amount);
		txtAmountOne = (TextView) fragmentView
				.findViewById(R.id.txt_tw_amount_one);
		txtAmountTwo = (TextView) fragmentView
				.findViewById(R.id.txt_tw_amount_two);
		txtAmountThree = (TextView) fragmentView
				.findViewById(R.id.txt_tw_amount_three);
		editAmount = (EditText) fragmentView.findViewById(R.id.edit_tw_amount);
		btnAddMoney = (Button) fragmentView.findViewById(R.id.btn_tw_add_money);

		// Both amount fields start at "0" so the Integer.valueOf calls at the end of this method
		// parse a valid number.
		editAmount.setText("0");
		editAmount
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));

		btnAddMoney.setTypeface(StaticUtils.setAppBoldFont(getActivity()));

		txtAmountOne.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		txtAmountTwo.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		txtAmountThree.setTypeface(StaticUtils.setAppCustomFont(getActivity()));

		txtSelectMerchant = (TextView) fragmentView
				.findViewById(R.id.txt_tw_select_merchant);
		txtMerchantAmountOne = (TextView) fragmentView
				.findViewById(R.id.txt_tw_merchant_amount_one);
		txtMerchantAmountTwo = (TextView) fragmentView
				.findViewById(R.id.txt_tw_merchant_amount_two);
		txtMerchantAmountThree = (TextView) fragmentView
				.findViewById(R.id.txt_tw_merchant_amount_three);
		editMerchantAmount = (EditText) fragmentView
				.findViewById(R.id.edit_tw_enter_merchant_amount);
		btnMerchantPay = (Button) fragmentView
				.findViewById(R.id.btn_tw_merchant_pay);

		editMerchantAmount.setText("0");
		editMerchantAmount
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		
		btnMerchantPay.setTypeface(StaticUtils.setAppBoldFont(getActivity()));

		txtMerchantAmountOne.setTypeface(StaticUtils
				.setAppCustomFont(getActivity()));
		txtMerchantAmountTwo.setTypeface(StaticUtils
				.setAppCustomFont(getActivity()));
		txtMerchantAmountThree.setTypeface(StaticUtils
				.setAppCustomFont(getActivity()));

		txtNoSavedCards.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		txtSelectMerchant.setTypeface(StaticUtils
				.setAppCustomFont(getActivity()));
		txtAddNewCard.setTypeface(StaticUtils.setAppBoldFont(getActivity()));

		((TextInputLayout) fragmentView.findViewById(R.id.input_tm_wallet_amount))
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		((TextInputLayout) fragmentView.findViewById(R.id.input_tm_merchant_amount))
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));

		// Every clickable view shares this fragment as listener; onClick tells them apart by
		// comparing view identity.
		txtAmountOne.setOnClickListener(this);
		txtAmountTwo.setOnClickListener(this);
		txtAmountThree.setOnClickListener(this);
		btnAddMoney.setOnClickListener(this);

		txtSelectMerchant.setOnClickListener(this);
		txtMerchantAmountOne.setOnClickListener(this);
		txtMerchantAmountTwo.setOnClickListener(this);
		txtMerchantAmountThree.setOnClickListener(this);
		btnMerchantPay.setOnClickListener(this);

		txtAddNewCard.setOnClickListener(this);

		// Default Address
		TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
		// Only the first row of the user table is read. If the table is empty every key stays ""
		// and mAddress stays "".
		Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
		if (mCur.getCount() > 0) {
			mCur.moveToFirst();
			keyPhoneNumber = mCur.getString(mCur
					.getColumnIndex("_phone_number"));
			keyEmail = mCur.getString(mCur
					.getColumnIndex("_email"));
			keyUserId = mCur.getString(mCur
					.getColumnIndex("_id"));
			keyFullName = mCur.getString(mCur
					.getColumnIndex("_full_name"));
			String mFlatNumber = mCur.getString(mCur
					.getColumnIndex("_flat_number"));
			String mBuildingName = mCur.getString(mCur
					.getColumnIndex("_building_name"));
			String mStreetNumberAndName = mCur.getString(mCur
					.getColumnIndex("_street_number_name"));
			String mArea = mCur.getString(mCur
					.getColumnIndex("_area"));
			String mCity = mCur.getString(mCur
					.getColumnIndex("_city"));
			String mState = mCur.getString(mCur
					.getColumnIndex("_state"));
			String mCountry = mCur.getString(mCur
					.getColumnIndex("_country"));
			String mPostalCode = mCur.getString(mCur
					.getColumnIndex("_postal_code"));
			// Address parts are joined with commas in a fixed order; a null column becomes the
			// text "null" through string concatenation.
			mAddress = mFlatNumber + "," + mBuildingName + ","
					+ mStreetNumberAndName + "," + mArea + "," + mCity + ","
					+ mState + "," + mCountry + "," + mPostalCode;
		}
		// Cursor is closed whether or not a row was read.
		mCur.close();

		// Top-up defaults. GetMerchantTransactionId later overwrites keyProductInfo with "Merchant
		// Transaction", and only another run of this method sets it back.
		keyProductInfo = "TezzWallet";
		keyServiceType = "1";
		keyIsWalletUsed = false;
		keyIsCOD = false;

		mTvWalletAmount = (TextView) fragmentView
				.findViewById(R.id.xTvWalletAmount);
		mTvLinLayError = (LinearLayout) fragmentView
				.findViewById(R.id.xTvLinLayError);
		mTvErrorMsg = (TextView) fragmentView.findViewById(R.id.xTvErrorMsg);
		mTvRetry = (TextView) fragmentView.findViewById(R.id.xTvRetry);

		Typeface mRegTf = StaticUtils.GET_LST_VW_TF(getActivity());
		mTvWalletAmount.setTypeface(mRegTf);
		mTvErrorMsg.setTypeface(mRegTf);
		mTvRetry.setTypeface(mRegTf);

		mTvRetry.setOnClickListener(this);

		// Seeds merchantAmount and the cached integers from the "0" just written, so both entered
		// amounts start at 0.
		merchantAmount = editMerchantAmount.getText().toString();
		enteredWalletAmount = (Integer.valueOf("" + editAmount.getText().toString().replaceAll("/+/\\u20B9", "")));
		enteredMerchantAmount = (Integer.valueOf("" + editMerchantAmount.getText().toString().replaceAll("/+/\\u20B9",""))); 
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the balance each time the fragment resumes, for example on return from a payment
		// or card screen; the saved-card list reloads too, but only when that call succeeds.
		callMyWalletWebService();
		editAmount
		.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		editMerchantAmount
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));

	}

	private void callMyWalletWebService() {

		// Both branches hide the balance line first. When offline, only the error panel with the
		// retry link is shown and no request is made.
		if (mNetworkStatus.isNetworkAvailable()) {
			mTvWalletAmount.setVisibility(View.GONE);
			mTvLinLayError.setVisibility(View.GONE);
			new MyWalletWebService().execute();
		} else {
			mTvWalletAmount.setVisibility(View.GONE);
			mTvLinLayError.setVisibility(View.VISIBLE);
			mTvErrorMsg.setText(StaticUtils.NO_INTERNET_MESSAGE);
		}
	}

	@Override
	public void onClick(View v) {
		// mTvRetry repeats the balance load; the other branches handle the top-up, merchant and
		// card views.
		if (v == mTvRetry)
			callMyWalletWebService();
		else if (v == txtAmountOne) {
			// Quick-add chips add a fixed sum to what is typed. Example: the text "250" parses to
			// 250 and becomes "350"; an empty field becomes "100". The text must parse as an int.
			if (!(editAmount.getText().toString().trim().equals(""))) {
				enteredWalletAmount = (Integer.valueOf(""+ editAmount.getText().toString().replaceAll("/+/\\u20B9", "")));
				editAmount.setText(String.valueOf((enteredWalletAmount + 100)));
			} else
				editAmount.setText(String.valueOf(100));
		} else if (v == txtAmountTwo) {
			if (!(editAmount.getText().toString().trim().equals(""))) {
				enteredWalletAmount = (Integer.valueOf(""+ editAmount.getText().toString().replaceAll("/+/\\u20B9", "")));
				editAmount.setText(String.valueOf((enteredWalletAmount + 200)));
			} else
				editAmount.setText(String.valueOf(200));
		} else if (v == txtAmountThree) {
			if (!(editAmount.getText().toString().trim().equals(""))){
				enteredWalletAmount = (Integer.valueOf(""+ editAmount.getText().toString().replaceAll("/+/\\u20B9", "")));
				editAmount.setText(String.valueOf((enteredWalletAmount + 500)));	
			}
			else
				editAmount.setText(String.valueOf(500));
		} else if (v == btnAddMoney) {
			// Stored in a field because GetWalletTransactionId reads amount on its background
			// thread.
			amount =  editAmount.getText().toString().replace("", "");

			if (amount.equals(""))
				mShowMessageAlertDialog(getActivity(), "", StaticUtils.ENTER_AMOUNT, true,
						"");
			else {
				// Without a network the tap makes no request and shows no message.
				if (mNetworkStatus.isNetworkAvailable())
					new GetWalletTransactionId(1).execute();

			}
		} else if (v == txtSelectMerchant) {
			// Request code 1 is the one onActivityResult matches to read the picked merchant.
			Intent intent = new Intent(getActivity(),
					MerchantsCategoryScreen.class);
			startActivityForResult(intent, 1);
		} else if (v == txtMerchantAmountOne) {
			if (!(editMerchantAmount.getText().toString().trim().equals(""))) {
				enteredMerchantAmount = (Integer.valueOf(""+ editMerchantAmount.getText().toString().replaceAll("/+/\\u20B9", "")));
				editMerchantAmount.setText(String.valueOf(enteredMerchantAmount + 100));
			}
			else
				editMerchantAmount.setText(String.valueOf(100));
		} else if (v == txtMerchantAmountTwo) {
			if (!(editMerchantAmount.getText().toString().trim().equals(""))) {
				enteredMerchantAmount = (Integer.valueOf(""+ editMerchantAmount.getText().toString().replaceAll("/+/\\u20B9", "")));
				editMerchantAmount.setText(String.valueOf((enteredMerchantAmount + 200)));
			}
			else
				editMerchantAmount.setText(String.valueOf(200));
		} else if (v == txtMerchantAmountThree) {
			if (!(editMerchantAmount.getText().toString().trim().equals(""))) {
				enteredMerchantAmount = (Integer.valueOf(""+ editMerchantAmount.getText().toString().replaceAll("/+/\\u20B9", "")));
				editMerchantAmount.setText(String.valueOf((enteredMerchantAmount + 500)));
			} else
				editMerchantAmount.setText(String.valueOf(500));
		} else if (v == btnMerchantPay) {
			// A merchant counts as chosen when the label text is non-empty; onActivityResult sets
			// that text.
			if (txtSelectMerchant.getText().toString().equals(""))
				mShowMessageAlertDialog(getActivity(), "", StaticUtils.SELECT_MERCHANT,
						true, "");
			else if (editMerchantAmount.getText().toString().equals(""))
				mShowMessageAlertDialog(getActivity(), "", StaticUtils.ENTER_AMOUNT, true,
						"");
			else {
				// Starts the merchant chain: transaction id, then wallet comparison, then the
				// breakdown dialog.
				if (mNetworkStatus.isNetworkAvailable())
					new GetMerchantTransactionId().execute();
			}
		} else if (v == txtAddNewCard) {
			// The new card shows in the list after the next resume, when the balance load succeeds
			// and reloads the saved cards.
			startActivity(new Intent(getActivity(), SaveCardDetailsActivity.class));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled, and only when the result is RESULT_OK. The merchant id
		// is kept for the businessId of the merchant request, and the name fills the label that
		// btnMerchantPay checks.
		if (requestCode == 1)
			if (resultCode == getActivity().RESULT_OK) {
				String merchantName = data.getStringExtra("MERCHANT_NAME");
				selectedMerchantId = data.getStringExtra("MERCHANT_ID");
				txtSelectMerchant.setText("" + merchantName);

				System.out.println("merchantName : " + merchantName);
				System.out.println("selectedMerchantId : " + selectedMerchantId);

			}
	}

	// My Methods
	private String getDeliveryDate() {
		// Adds zero days, so this formats the device's current date as yyyy-MM-dd in US locale for
		// the server.
		SimpleDateFormat toServerDateFormater = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.US);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 0); // add or remove days over here...
		return toServerDateFormater.format(cal.getTime());
	}

	private String getDeliveryTime() {
		// Current device time in 24-hour HH:mm:ss, with the same zero-day offset as
		// getDeliveryDate.
		SimpleDateFormat toServerTimeFormater = new SimpleDateFormat(
				"HH:mm:ss", Locale.US);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 0); // add or remove days over here...
		return toServerTimeFormater.format(cal.getTime());
	}

	/**
	 * Shows the total, wallet part and remaining amount from ComapreMetchantPayWithWallet. object
	 * is the full server reply, used to fill the payment bundle.
	 */
	private void mShowPayDetailsAlertDialog(String totalAmt, String walletUsed,
			final String finalAmt, final JSONObject object) {
		final Dialog mDialog = new Dialog(getActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.popup_pay_with_merchant);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setCancelable(true);
		// Cancelling by touching outside or pressing back must also allow the dialog to show again
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isDialogShowing = false;
			}
		});
		Log.e("", "isDialogShowing activity false");

		// The dialog is shown only when no earlier one is marked open; the flag is then set either
		// way.
		if (!isDialogShowing)
			mDialog.show();
		isDialogShowing = true;
		Window window = mDialog.getWindow();

		((TextView) window.findViewById(R.id.txt_pop_tm_totalamt))
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		((TextView) window.findViewById(R.id.txt_pop_tm_walletamt))
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		((TextView) window.findViewById(R.id.txt_pop_tm_amt_to_pay))
				.setTypeface(StaticUtils.setAppCustomFont(getActivity()));

		TextView txtTotalAmt = (TextView) window
				.findViewById(R.id.txt_pay_with_merchant_total_amt);
		TextView txtWalletUsed = (TextView) window
				.findViewById(R.id.txt_pay_with_merchant_wallet_amt);
		TextView txtFinalAmt = (TextView) window
				.findViewById(R.id.txt_pay_with_merchant_final_Amt);
		Button txtProceedToPay = (Button) window
				.findViewById(R.id.btn_pop_pay_with_merchant);

		txtTotalAmt.setText(getString(R.string.rupee_symbol) + " " + totalAmt);
		txtWalletUsed.setText(getString(R.string.rupee_symbol) + " "
				+ walletUsed);
		txtFinalAmt.setText(getString(R.string.rupee_symbol) + " " + finalAmt);
		txtTotalAmt.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		txtWalletUsed.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		txtFinalAmt.setTypeface(StaticUtils.setAppCustomFont(getActivity()));
		txtProceedToPay.setTypeface(StaticUtils.setAppCustomFont(getActivity()));

		txtProceedToPay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				isDialogShowing = false;

				// An exact "0" string means the wallet covers the whole sum. The flow goes
				// straight to the confirmation screen marked as a success, with the wallet part as
				// keyWalletAmount.
				if (finalAmt.equals("0")) {
					Intent intent = new Intent(getActivity(),
							OrderConfirmationScreen.class);
					Bundle paymentBundle = new Bundle();
					paymentBundle.putString("keyTransactionId",
							merchantTransactionId);
					paymentBundle.putString("keyServiceType", "1");
					paymentBundle.putString("keyTxnStatusFlag", "1");
					paymentBundle.putString("keyTxnStatusMsg", "Success");
					paymentBundle.putBoolean("keyIsWalletUsed", true);
					paymentBundle.putString("keyFinalPayableAmount",
							merchantAmount);
					paymentBundle.putString("keyExtraCharges", "0");
					paymentBundle.putString("keyWalletAmount", walletUsed);
					paymentBundle.putString("keyCouponAmount", "0");
					intent.putExtras(paymentBundle);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.slide_in_right, R.anim.slide_out_left);

				} else {
					// Any other final amount opens the payment mode screen with amounts copied
					// from the server object. A missing key throws JSONException, which is caught,
					// so no screen opens.
					try {
						Intent mInt_TW = new Intent(getActivity(),
								PaymentModeScreen.class);
						Bundle bundle = new Bundle();
						bundle.putString("keyTransactionId",
								merchantTransactionId);
						bundle.putString("keyCartTotalAmount",
								object.getString("totalCartAmt"));
						bundle.putString("keyExtraCharges",
								object.getString("extraCharges"));
						bundle.putString("keyDeliveryCharges",
								object.getString("deliveryCharges"));
						bundle.putString("keyServiceTax", "0");
						bundle.putString("keyCouponAmount",
								object.getString("couponAmt"));
						bundle.putString("keyWalletAmount",
								object.getString("walletAmt"));
						bundle.putString("keyFinalPayableAmount",
								object.getString("finalAmt"));
						bundle.putString("keyPhoneNumber", keyPhoneNumber);
						bundle.putString("keyEmail", keyEmail);
						bundle.putString("keyProductInfo", keyProductInfo);
						bundle.putString("keyUserId", keyUserId);
						bundle.putString("keyFullName", keyFullName);
						bundle.putString("keyServiceType", "1");
						bundle.putBoolean("keyIsWalletUsed", true);
						bundle.putBoolean("keyIsPayUUsed", true);
						bundle.putBoolean("keyIsCOD", keyIsCOD);
						mInt_TW.putExtras(bundle);
						startActivity(mInt_TW);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Asks for confirmation before removing a saved card. OK cancels the dialog and starts
	 * RemoveCardDetails with the card id; Cancel only closes it.
	 */
	private void mShowPayDetailsAlertDlg(final Context context, final String id) {
		final Dialog mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.popup_remove_address);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setCancelable(true);
		mDialog.show();

		Window window = mDialog.getWindow();

		Button btnOk = (Button) window.findViewById(R.id.btn_pop_remove_address_ok);
		Button btnCancel = (Button) window.findViewById(R.id.btn_pop_remove_address_cancel);
		TextView txtMessage = (TextView) window.findViewById(R.id.txt_pop_remove_address_message);

		txtMessage.setText("Are You Sure You Want to Remove This Card?");
		txtMessage.setTypeface(StaticUtils.setAppCustomFont(context));
		btnCancel.setTypeface(StaticUtils.setAppBoldFont(context));
		btnOk.setTypeface(StaticUtils.setAppBoldFont(context));

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});

		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.cancel();
				new RemoveCardDetails(id).execute();
			}
		});
	}

	/**
	 * Shows the chosen card with a masked number and collects its CVV. After validation it starts
	 * GetWalletTransactionId(2), which ends in passingDataToNativePaymentModeScreen.
	 */
	private void mShowForCVVAlertDialog(final ArrayList<SavedCard> cardsList,
			final int position) {

		final Dialog mDialog = new Dialog(getActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.popup_enter_cvv);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setCancelable(true);
		mDialog.show();

		Window window = mDialog.getWindow();

		((TextView) window.findViewById(R.id.txt_cvv_header))
				.setTypeface(StaticUtils.setAppBoldFont(getActivity()));

		ImageView imgCardType = (ImageView) window
				.findViewById(R.id.img_cvv_card_type);
		TextView txtCardNumber = (TextView) window
				.findViewById(R.id.txt_cvv_card_number);
		final EditText editCVV = (EditText) window
				.findViewById(R.id.edit_cvv_cvv);
		TextView txtMakePayment = (TextView) window
				.findViewById(R.id.txt_cvv_make_payment);

		editCVV.setCursorVisible(false);
		// Numeric password input, so the CVV is masked as it is typed.
		editCVV.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		SavedCard card = cardsList.get(position);
		if (card.getCardType().equals("VISA"))
			imgCardType.setImageResource(R.drawable.visa_curved);
		else if (card.getCardType().equals("MAST"))
			imgCardType.setImageResource(R.drawable.mastercard_curved);
		else if (card.getCardType().equals("AMEX"))
			imgCardType.setImageResource(R.drawable.american_express_curved);
		else if (card.getCardType().equals("MAES"))
			imgCardType.setImageResource(R.drawable.maestro_curved);
		else if (card.getCardType().equals("SMAE"))
			imgCardType.setImageResource(R.drawable.sbi_maestro_curved);
		else if (card.getCardType().equals("CITD"))
			imgCardType.setImageResource(R.drawable.city_curved);

		// Keeps the first and last four digits. Example: "4111222233334444" shows as
		// "4111-XXXX-XXXX-4444". For "123", min gives substring(0,3) and max(0,-1) gives 0, so it
		// shows "123-XXXX-XXXX-123".
		String cardNumber = "" + card.getCardNumber();
		txtCardNumber.setText(cardNumber.substring(0,
				Math.min(cardNumber.length(), 4))
				+ "-XXXX-XXXX-"
				+ cardNumber.substring(Math.max(0, cardNumber.length() - 4)));

		txtMakePayment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Required CVV length is 4 for the "AMEX" card type and 3 for every other type.
				if (editCVV.getText().toString().trim().equals(""))
					mShowMessageAlertDialog(getActivity(), "",
							"Please Enter CVV", true, "");
				else if (editCVV.getText().toString().trim().length() != (card.getCardType().equals("AMEX") ? 4 : 3))
					mShowMessageAlertDialog(getActivity(), "",
							"Please Enter Valid CVV", true, "");
				else {
					// The CVV and amount are stored in fields before the task starts, because the
					// native payment bundle reads them later.
					selectedCVV = editCVV.getText().toString().trim();
					amount = editAmount.getText().toString().replace("", "");
					new GetWalletTransactionId(2).execute();

				}
			}

		});
	}

	// Async
	class GetMerchantTransactionId extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the amount is read from the field before the background
			// request; any "+" is removed.
			merchantAmount = editMerchantAmount.getText().toString().replace("+", "");
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... strings) {
			try {
				// Request shape: an array holding one object with serviceType "1", amount, userId
				// and a business array. The business array has one entry for the chosen merchant,
				// holding one item with itemId "0" and qty "1".
				JSONArray mainArray = new JSONArray();
				JSONObject mainObject = new JSONObject();

				JSONArray businessArray = new JSONArray();
				JSONObject businessObject = new JSONObject();

				JSONArray itemArray = new JSONArray();
				JSONObject itemObject = new JSONObject();

				itemObject.put("itemId", "0");
				itemObject.put("qty", "1");
				itemArray.put(itemObject);

				businessObject.put("item", itemArray);
				businessObject.put("businessId", "" + selectedMerchantId);
				businessArray.put(businessObject);

				mainObject.put("serviceType", "1");
				mainObject.put("business", businessArray);
				mainObject.put("amount", merchantAmount);
				mainObject.put("userId", keyUserId);
				mainArray.put(mainObject);

				// The JSON goes under the single key "json"; ContentValues.toString() gives the
				// json=... text that is posted.
				ContentValues mCv = new ContentValues();
				mCv.put("json", mainArray.toString());
				System.out.println("MERCHANT_TRANSACTION_URL "
						+ StaticUtils.GET_MERCHANT_TRANSACTION_URL + mCv);

				TezzUrlConnection mConnection = new TezzUrlConnection();
				merchantTransactionResponce = mConnection
						.mEstablishUrlConnection(
								StaticUtils.GET_MERCHANT_TRANSACTION_URL,
								mCv.toString());
				System.out.println("MERCHANT_TRANSACTION response "
						+ merchantTransactionResponce);
			} catch (Exception e) {
				e.printStackTrace();

				// Any exception returns mError, and onPostExecute then does nothing beyond closing
				// the progress dialog.
				return mError;
			}
			return mSuccess;
		}

		@Override
		protected void onPostExecute(String result) {
			mDismissProgressDialog();
			if (result.equalsIgnoreCase(mSuccess)) {
				System.out.println("MY_WALLET_URL response "
						+ merchantTransactionResponce);
				// An empty reply is ignored without a message.
				if (!merchantTransactionResponce.equals("")) {
					try {
						keyProductInfo = "Merchant Transaction";
						JSONObject object = new JSONObject(
								merchantTransactionResponce);
						// This reply names the id "transaction Id", with a space, unlike the
						// "transactionId" key read in GetWalletTransactionId. Without it the
						// server's msg is shown.
						if (object.has("transaction Id")) {
							merchantTransactionId = object
									.getString("transaction Id");
							// Chains to the wallet comparison, which sends the
							// merchantTransactionId just stored.
							new ComapreMetchantPayWithWallet().execute();
						} else
							mShowMessageAlertDialog(getActivity(), "",
									object.getString("msg"), true, "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	class RemoveCardDetails extends AsyncTask<String, Void, String> {
		private String id;

		public RemoveCardDetails(String id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... strings) {
			// The list is reset before the request, so a failed delete leaves it empty until
			// GetSavedCardDetails runs again.
			savedCardsList = new ArrayList<>();
			try {
				JSONObject mJsonObj = new JSONObject();
				mJsonObj.put("userId", keyUserId);
				mJsonObj.put("id", id);
				ContentValues mCv = new ContentValues();
				mCv.put("json", mJsonObj.toString());
				System.out
						.println("GET_SAVE_CARD_DETAILS request "
								+ StaticUtils.DELETE_SAVED_CARD_DETAILS + mCv);

				TezzUrlConnection mConnection = new TezzUrlConnection();
				deleteSavedCardData = mConnection.mEstablishUrlConnection(
						StaticUtils.DELETE_SAVED_CARD_DETAILS, mCv.toString());
				System.out.println("GET_SAVE_CARD_DETAILS response "
						+ deleteSavedCardData);
			} catch (Exception e) {
				e.printStackTrace();
				return mError;
			}
			return mSuccess;
		}

		@Override
		protected void onPostExecute(String result) {
			mDismissProgressDialog();
			if (result.equalsIgnoreCase(mSuccess)) {
				System.out.println("GET_SAVE_CARD_DETAILS respons : "
						+ deleteSavedCardData);
				try {
					// The server's msg is shown whatever its content, and the card list is then
					// fetched again so the removed card disappears.
					JSONObject mainObject = new JSONObject(deleteSavedCardData);
					Toast.makeText(getActivity(),
							"" + mainObject.getString("msg"),
							Toast.LENGTH_SHORT).show();
					new GetSavedCardDetails().execute();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class GetSavedCardDetails extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... strings) {
			// Created on the background thread before the request; onPostExecute appends to this
			// same list.
			savedCardsList = new ArrayList<>();
			try {
				JSONObject mJsonObj = new JSONObject();
				mJsonObj.put("userId", keyUserId);
				ContentValues mCv = new ContentValues();
				mCv.put("json", mJsonObj.toString());
				System.out.println("GET_SAVE_CARD_DETAILS request "
						+ StaticUtils.GET_SAVE_CARD_DETAILS + mCv);

				TezzUrlConnection mConnection = new TezzUrlConnection();
				savedCardData = mConnection.mEstablishUrlConnection(
						StaticUtils.GET_SAVE_CARD_DETAILS, mCv.toString());
			} catch (Exception e) {
				e.printStackTrace();
				return mError;
			}
			return mSuccess;
		}

		@Override
		protected void onPostExecute(String result) {
			mDismissProgressDialog();
			if (result.equalsIgnoreCase(mSuccess)) {
				try {
					JSONObject mainObject = new JSONObject(savedCardData);
					// When "savedCardsDetail" is absent the empty label is shown, but the adapter
					// is still set, with an empty list. Each card needs every listed key, or
					// JSONException stops parsing midway.
					if (mainObject.has("savedCardsDetail")) {
						JSONArray array = mainObject.getJSONObject(
								"savedCardsDetail").getJSONArray("savedCard");
						for (int k = 0; k < array.length(); k++) {
							JSONObject childObject = array.getJSONObject(k);
							savedCardsList.add(new SavedCard(childObject
									.getString("id"), childObject
									.getString("cardName"), childObject
									.getString("cardNumber"), childObject
									.getString("expireMonth"), childObject
									.getString("expireYear"), childObject
									.getString("type"), childObject
									.getString("cardType")));
						}
						txtNoSavedCards.setVisibility(View.GONE);
					} else
						txtNoSavedCards.setVisibility(View.VISIBLE);
					// A new adapter is built on each load instead of notifying the old one.
					listSavedCards.setAdapter(new SavedCardsAdapter(
							getActivity(), savedCardsList));
					// Called after setAdapter so it sees the rows just added.
					StaticUtils.setListViewHeightBasedOnChildren(listSavedCards);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class ComapreMetchantPayWithWallet extends AsyncTask<String, Void, String> {
		String mWalletAmount = "", mResMsg = "";

		@Override
		protected void onPreExecute() {
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... strings) {
			try {
				JSONArray mJsonArray = new JSONArray();
				JSONObject mJsonObj = new JSONObject();
				mJsonObj.put("userId", keyUserId);
				// Sends the merchant transaction id from the previous task, the comma-joined
				// address from the user table with addressId "0", and the current date and time.
				mJsonObj.put("transactionId", merchantTransactionId);
				mJsonObj.put("address", mAddress);
				mJsonObj.put("addressId", "0");
				mJsonObj.put("u_name", keyFullName);
				mJsonObj.put("phoneno", keyPhoneNumber);
				mJsonObj.put("serviceType", "1");
				mJsonObj.put("deliveryDate", getDeliveryDate());
				mJsonObj.put("deliveryTime", getDeliveryTime());
				mJsonArray.put(mJsonObj);
				ContentValues mCv = new ContentValues();
				mCv.put("json", mJsonArray.toString());
				System.out.println("WALLET_AND_DELIVERY_DETAIL_URL request "
						+ StaticUtils.WALLET_AND_DELIVERY_DETAIL_URL + mCv);

				TezzUrlConnection mConnection = new TezzUrlConnection();
				compareMerchantPaywithWalletResponce = mConnection
						.mEstablishUrlConnection(
								StaticUtils.WALLET_AND_DELIVERY_DETAIL_URL,
								mCv.toString());
				System.out.println("WALLET_AND_DELIVERY_DETAIL_URL response "
						+ compareMerchantPaywithWalletResponce);
			} catch (Exception e) {
				e.printStackTrace();
				return mError;
			}
			return mSuccess;
		}

		@Override
		protected void onPostExecute(String result) {
			mDismissProgressDialog();
			// Runs only when the request succeeded and returned text; otherwise no dialog and no
			// preference change.
			if (result.equalsIgnoreCase(mSuccess) && !compareMerchantPaywithWalletResponce.equals("")) {
				try {
					JSONObject object = new JSONObject(
							compareMerchantPaywithWalletResponce);
					String totalCartAmt = object.getString("totalCartAmt");
					String walletAmount = object.getString("walletAmt");
					String finalAmount = object.getString("finalAmt");
					// The full object goes to the dialog as well, because the payment bundle needs
					// more of its fields.
					mShowPayDetailsAlertDialog(totalCartAmt, walletAmount,
							finalAmount, object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Marks the pending payment as a merchant transaction. This sits outside the try,
				// so it is written even when parsing failed; GetWalletTransactionId writes the
				// opposite pair.
				SharedPreferences walletPrefs = getActivity()
						.getSharedPreferences("TEZZ_WALLET_PREFS", Context.MODE_PRIVATE);
				Editor edit = walletPrefs.edit();
				edit.putBoolean("IS_TEZZ_WALLET", false);
				edit.putBoolean("IS_MERCHANT_TRANSACTION", true);
				edit.commit();
			}
		}
	}

	class MyWalletWebService extends AsyncTask<String, Void, String> {
		String mWalletAmount = "", mResMsg = "";

		@Override
		protected void onPreExecute() {
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... strings) {
			// The local database is used on the background thread and closed on every return path
			// below.
			TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
			try {
				String mWalletId = "";
				// The wallet id comes from the first row of the wallet table, or "" when the table
				// is empty.
				Cursor mCur = mDb.getAllDataFromTable(mDb.mUserWalletTable);
				if (mCur.getCount() > 0) {
					mCur.moveToFirst();
					mWalletId = mCur.getString(mCur
							.getColumnIndex("_id"));
				}
				mCur.close();

				JSONObject mJsonObj = new JSONObject();
				mJsonObj.put("walletid", mWalletId);
				ContentValues mCv = new ContentValues();
				mCv.put("json", mJsonObj.toString());
				System.out.println("MY_WALLET_URL request "
						+ StaticUtils.MY_WALLET_URL + mCv);

				TezzUrlConnection mConnection = new TezzUrlConnection();
				String response = mConnection.mEstablishUrlConnection(
						StaticUtils.MY_WALLET_URL, mCv.toString());
				System.out.println("MY_WALLET_URL response " + response);

				JSONObject mResponseObj = new JSONObject(response);
				mResMsg = mResponseObj.getString("msg");
				// errorFlg "0" means success: the amount is cached in the database and returned
				// through mWalletAmount. Any other flag returns mUnSuccess with the server's msg.
				if (mResponseObj.getString("errorFlg")
						.equalsIgnoreCase("0")) {
					mWalletAmount = mResponseObj.getString("amount");
					mDb.updateWalletAmount(mWalletAmount);
					mDb.close();
					return mSuccess;
				} else {
					mDb.close();
					return mUnSuccess;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mDb.close();
				return mError;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			mDismissProgressDialog();
			if (result.equalsIgnoreCase(mSuccess)) {
				// The balance is shown in txtWalletAmount. mTvWalletAmount also gets its text, but
				// it stays gone.
				mTvWalletAmount.setVisibility(View.GONE);
				mTvLinLayError.setVisibility(View.GONE);
				mTvWalletAmount.setText("Wallet Amount: "
						+ getString(R.string.rupee_symbol) + mWalletAmount);
				txtWalletAmount.setText(getString(R.string.rupee_symbol)
						+ mWalletAmount);
				// Saved cards load only after a successful balance load. The mUnSuccess and mError
				// branches show the error panel instead.
				new GetSavedCardDetails().execute();
			} else if (result.equalsIgnoreCase(mUnSuccess)) {
				mTvWalletAmount.setVisibility(View.GONE);
				mTvLinLayError.setVisibility(View.VISIBLE);
				mTvErrorMsg.setText(mResMsg);
			} else {
				mTvWalletAmount.setVisibility(View.GONE);
				mTvLinLayError.setVisibility(View.VISIBLE);
				mTvErrorMsg.setText(StaticUtils.ERROR_OCCURED);
			}
		}
	}

	/**
	 * The id picks where a successful top-up goes: 1 opens PaymentModeScreen, and any other value
	 * goes through passingDataToNativePaymentModeScreen.
	 */
	class GetWalletTransactionId extends AsyncTask<String, Void, String> {
		private int id;

		public GetWalletTransactionId(int id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			mShowProgressDialog();
		}

		@Override
		protected String doInBackground(String... strings) {
			try {
				JSONObject mJsonObj = new JSONObject();
				mJsonObj.put("userId", keyUserId);
				// Sends the amount stored by the caller before execute(), not the live field text.
				mJsonObj.put("amount", amount);
				ContentValues mCv = new ContentValues();
				mCv.put("json", mJsonObj.toString());
				System.out.println("MY_WALLET_URL request "
						+ StaticUtils.GET_TRANSACTION_ID_URL + mCv);

				TezzUrlConnection mConnection = new TezzUrlConnection();
				walletTransactionResponse = mConnection
						.mEstablishUrlConnection(
								StaticUtils.GET_TRANSACTION_ID_URL,
								mCv.toString());
				System.out.println("MY_WALLET_URL response "
						+ walletTransactionResponse);
			} catch (Exception e) {
				e.printStackTrace();
				return mError;
			}
			return mSuccess;
		}

		@Override
		protected void onPostExecute(String result) {
			mDismissProgressDialog();
			if (result.equalsIgnoreCase(mSuccess)) {
				System.out
						.println("MY_WALLET_URL response "
								+ walletTransactionResponse);
				try {

					JSONObject object = new JSONObject(
							walletTransactionResponse);
					// Without "transactionId" in the reply, the server's msg is shown and nothing
					// is saved to preferences.
					if (object.has("transactionId")) {
						walletTransactionId = object
								.getString("transactionId");
						
						if(id == 1){
							Intent mInt_TW = new Intent(getActivity(),
									PaymentModeScreen.class);
							Bundle bundle = new Bundle();
							bundle.putString("keyTransactionId",
									walletTransactionId);
							// The bundle amounts are read from editAmount now, after the request.
							// If the user edited the field meanwhile, they can differ from the
							// amount sent.
							bundle.putString("keyCartTotalAmount", editAmount
									.getText().toString());
							bundle.putString("keyExtraCharges", "0");
							bundle.putString("keyDeliveryCharges", "0");
							bundle.putString("keyServiceTax", "0");
							bundle.putString("keyCouponAmount", "0");
							bundle.putString("keyWalletAmount", "0");
							bundle.putString("keyFinalPayableAmount", editAmount
									.getText().toString());
							bundle.putString("keyPhoneNumber", keyPhoneNumber);
							bundle.putString("keyEmail", keyEmail);
							bundle.putString("keyProductInfo", keyProductInfo);
							bundle.putString("keyUserId", keyUserId);
							bundle.putString("keyFullName", keyFullName);
							bundle.putString("keyServiceType", keyServiceType);
							bundle.putBoolean("keyIsWalletUsed",
									keyIsWalletUsed);
							bundle.putBoolean("keyIsPayUUsed", true);
							bundle.putBoolean("keyIsCOD", keyIsCOD);
							mInt_TW.putExtras(bundle);
							startActivity(mInt_TW);
							
						} else {
						    passingDataToNativePaymentModeScreen();
						}	
						
						// Marks the pending payment as a wallet top-up, the opposite of the
						// merchant flow. commit() writes synchronously.
						SharedPreferences walletPrefs = getActivity().getSharedPreferences("TEZZ_WALLET_PREFS", Context.MODE_PRIVATE);
						Editor edit = walletPrefs.edit();
						edit.putBoolean("IS_TEZZ_WALLET", true);
						edit.putBoolean("IS_MERCHANT_TRANSACTION", false);
						edit.commit();

					} else
						mShowMessageAlertDialog(getActivity(), "",
								object.getString("msg"), true, "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Adapters
	private class SavedCardsAdapter extends BaseAdapter {
		// Declare Variables
		private Context mContext;
		/**
		 * Obtained from mContext the first time a row view is created.
		 */
		private LayoutInflater inflate;
		private List<SavedCard> savedCardsArrayList = new ArrayList<>();

		public SavedCardsAdapter(Context context,
				List<SavedCard> savedCardsArrayList) {
			mContext = context;
			this.savedCardsArrayList = savedCardsArrayList;
		}

		@Override
		public int getCount() {
			return savedCardsArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return savedCardsArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position doubles as the item id, since cards carry no numeric id here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A row view is inflated only when no recycled view is offered; recycled rows reuse
			// their ViewHolder from the tag.
			if (convertView == null) {
				inflate = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();
				convertView = inflate.inflate(
						R.layout.listitem_saved_card_details, null);

				holder.txtCardNumber = (TextView) convertView
						.findViewById(R.id.txt_saved_card_number);
				holder.imgCardType = (ImageView) convertView
						.findViewById(R.id.img_card_type);
				holder.imgRemoveCard = (ImageView) convertView
						.findViewById(R.id.img_remove_saved_card_number);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SavedCard card = savedCardsArrayList.get(position);

			// Same masking as the CVV dialog: first four digits, "-XXXX-XXXX-", last four.
			final String cardNumber = "" + card.getCardNumber();
			holder.txtCardNumber.setText(cardNumber.substring(0,
					Math.min(cardNumber.length(), 4))
					+ "-XXXX-XXXX-"
					+ cardNumber.substring(Math.max(0,
							cardNumber.length() - 4)));

			holder.txtCardNumber.setTypeface(StaticUtils
					.setAppCustomFont(mContext));

			// Each card-type code is mapped to its curved drawable.
			if (card.getCardType().equals("VISA"))
				holder.imgCardType
						.setImageResource(R.drawable.visa_curved);
			else if (card.getCardType().equals("MAST"))
				holder.imgCardType
						.setImageResource(R.drawable.mastercard_curved);
			else if (card.getCardType().equals("AMEX"))
				holder.imgCardType
						.setImageResource(R.drawable.american_express_curved);
			else if (card.getCardType().equals("MAES"))
				holder.imgCardType.setImageResource(R.drawable.maestro_curved);
			else if (card.getCardType().equals("SMAE"))
				holder.imgCardType
						.setImageResource(R.drawable.sbi_maestro_curved);
			else if (card.getCardType().equals("CITD"))
				holder.imgCardType.setImageResource(R.drawable.city_curved);

			holder.imgRemoveCard.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the removal confirmation with this row's card id.
					mShowPayDetailsAlertDlg(getActivity(),"" + card.getCardId());
				}
			});
			return convertView;
		}
		
	     /**
	      * Caches the row's views so recycled rows skip findViewById.
	      */
	     class ViewHolder {
	         ImageView imgCardType,imgRemoveCard;
	         TextView txtCardNumber;
	     }
	}
	
	/**
	 * Builds the same top-up bundle as GetWalletTransactionId(1), minus service tax, plus card
	 * details from the selectedCard fields and selectedCVV, and opens NativePaymentScreen.
	 */
	private void passingDataToNativePaymentModeScreen(){
		Intent mInt = new Intent(getActivity(),NativePaymentScreen.class);
		Bundle bundle = new Bundle();
		bundle.putString("keyTransactionId", walletTransactionId);
		bundle.putString("keyCartTotalAmount", editAmount.getText().toString());
		bundle.putString("keyExtraCharges","0");
		bundle.putString("keyDeliveryCharges","0");
		bundle.putString("keyCouponAmount", "0");
		bundle.putString("keyWalletAmount", "0");
		bundle.putString("keyFinalPayableAmount", editAmount.getText().toString());
		bundle.putString("keyPhoneNumber",keyPhoneNumber);
		bundle.putString("keyEmail", keyEmail);
		bundle.putString("keyProductInfo", keyProductInfo);
		bundle.putString("keyUserId", keyUserId);
		bundle.putString("keyFullName", keyFullName);
		bundle.putString("keyServiceType",keyServiceType);
		bundle.putBoolean("keyIsWalletUsed",keyIsWalletUsed);
		bundle.putBoolean("keyIsPayUUsed",true);
		bundle.putBoolean("keyIsCOD",keyIsCOD);
		
		// selectedCardCCDDType fills three keys: paid mode, pg and card type; selectedCardType
		// fills the bank code.
		bundle.putString("keyPayUPaidMode", selectedCardCCDDType);
		bundle.putString("keyPUBankCode",selectedCardType);
		bundle.putString("keyPUPg",selectedCardCCDDType);
		bundle.putString("keyPUCardType", selectedCardCCDDType);
		bundle.putString("keyPUCCNum", selectedCardNumber);
		bundle.putString("keyPUName", selectedCardHolderName);
		bundle.putString("keyPUCCCvv", selectedCVV);
		bundle.putString("keyPUCCExpMon", selectedCardExpMonth);
		bundle.putString("keyPUCCExpYear", selectedCardExpYear);
		mInt.putExtras(bundle);
		startActivity(mInt);
	}
	
	/**
	 * amount is set on the UI thread before a wallet task runs. merchantAmount is set in
	 * onActivityCreated and GetMerchantTransactionId.onPreExecute and is read by the breakdown
	 * dialog. mAddress is built from the user table.
	 */
	private String amount = "",
			merchantAmount = "",mAddress = "";
	/**
	 * Last parsed value of each amount field, refreshed by the quick-add chips before they add to
	 * it.
	 */
	private int enteredWalletAmount = 0,
			enteredMerchantAmount = 0;
	
	/**
	 * Card details read by passingDataToNativePaymentModeScreen; selectedCVV is set by the CVV
	 * dialog.
	 */
	private String selectedCardId = "";
	private String selectedCardHolderName = "";
	private String selectedCardNumber = "";
	private String selectedCardExpMonth = "";
	private String selectedCardExpYear = "";
	private String selectedCardCCDDType = "";
	private String selectedCardType = "";
	private String selectedCVV = "";
	
}
