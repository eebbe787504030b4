/*
 * Sends the delivery details held in a Bundle to the server and hands the calculated charges back
 * to the caller. The constructor keeps the Bundle and casts the Context to
 * DeliveryDetailsResponseListener. doInBackground reads the request fields from that Bundle, posts
 * them as a one-element JSON array and, on success, writes the returned amounts back into the same
 * Bundle. onPostExecute then passes the result string, a message and that Bundle to the listener
 * on the main thread.
 */
package me.renvozo.backgroundtasks;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import me.renvozo.interfaces.DeliveryDetailsResponseListener;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryDetailsWebService extends AsyncTask<String, Void, String>
{
	Context mContext;
	/**
	 * Holds the server's "msg" text, which is passed on for Success and UnSuccess. For Error it is
	 * replaced by ERROR_OCCURED.
	 */
	private String mResMsg = "";
	private DeliveryDetailsResponseListener mDeliveryDetailsResponseListener;
	private Bundle mBundle;

	public DeliveryDetailsWebService(Context context, Bundle bundle)
	{
		mContext = context;
		mBundle = bundle;
		// The cast happens here, so a Context that does not implement the listener interface fails
		// with ClassCastException at construction, not when the result arrives.
		mDeliveryDetailsResponseListener = ((DeliveryDetailsResponseListener) mContext);
	}

	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			JSONArray mJsonArray = new JSONArray();
			JSONObject mJsonObj = new JSONObject();
			mJsonObj.put("userId", mBundle.getString("keyUserId"));
			mJsonObj.put("transactionId", mBundle.getString("keyTransactionId"));
			mJsonObj.put("address", mBundle.getString("keyDeliveryAddress"));
			mJsonObj.put("addressId", mBundle.getString("keyDeliveryAddressID"));
			mJsonObj.put("u_name", mBundle.getString("keyFullName"));
			mJsonObj.put("phoneno", mBundle.getString("keyPhoneNumber"));
			mJsonObj.put("serviceType", mBundle.getString("keyServiceType"));

			// Date and time are sent only when the service type is "1" and are omitted otherwise.
			// The Bundle must hold keyServiceType: a missing value makes this call throw, and the
			// task ends as Error.
			if (mBundle.getString("keyServiceType").equalsIgnoreCase("1"))
			{
				mJsonObj.put("deliveryDate", mBundle.getString("keyDeliveryDate"));
				mJsonObj.put("deliveryTime", mBundle.getString("keyDeliveryTime"));
			}
			// The single object is wrapped in an array before encoding, so the body is a
			// one-element list.
			mJsonArray.put(mJsonObj);

			ContentValues mCv = new ContentValues();
			mCv.put("json", mJsonArray.toString());
			System.out.println("WALLET_AND_DELIVERY_DETAIL_URL request " + StaticUtils.WALLET_AND_DELIVERY_DETAIL_URL + mCv);
			TezzUrlConnection mConnection = new TezzUrlConnection();
			String response = mConnection.mEstablishUrlConnection(StaticUtils.WALLET_AND_DELIVERY_DETAIL_URL, mCv.toString());
			System.out.println("WALLET_AND_DELIVERY_DETAIL_URL response " + response);

			JSONObject mResponseObj = new JSONObject(response);
			mResMsg = mResponseObj.getString("msg");
			if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0"))
			{
				// The amounts go into the caller's own Bundle, so the listener reads them from the
				// object it passed in. If any reply field is missing the task reports Error, and
				// keys written before the failing one remain in the Bundle.
				mBundle.putString("keyCartTotalAmount", mResponseObj.getString("totalCartAmt"));
				mBundle.putString("keyExtraCharges", mResponseObj.getString("extraCharges"));
				mBundle.putString("keyDeliveryCharges", mResponseObj.getString("deliveryCharges"));
				mBundle.putString("keyCouponAmount", mResponseObj.getString("couponAmt"));
				mBundle.putString("keyWalletAmount", mResponseObj.getString("walletAmt"));
				mBundle.putString("keyFinalPayableAmount", mResponseObj.getString("finalAmt"));
				return "Success";
			} else
			{
				return "UnSuccess";
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return "Error";
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		// doInBackground only returns these three strings, so exactly one branch always calls the
		// listener.
		if (result.equalsIgnoreCase("Success"))
		{
			mDeliveryDetailsResponseListener.onDeliveryDetailsPostExecute(result, mResMsg, mBundle);
		} else if (result.equalsIgnoreCase("UnSuccess"))
		{
			mDeliveryDetailsResponseListener.onDeliveryDetailsPostExecute(result, mResMsg, mBundle);
		} else if (result.equalsIgnoreCase("Error"))
		{
			mDeliveryDetailsResponseListener.onDeliveryDetailsPostExecute(result, StaticUtils.ERROR_OCCURED, mBundle);
		}
	}

}
