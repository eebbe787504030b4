/*
 * Cancels an order on the server in the background and reports the outcome as a system-wide
 * broadcast. doInBackground builds the request from the values given to the constructor, posts it
 * and reduces the reply to one of three status strings. onPostExecute then runs on the main
 * thread, turns that string into a Bundle of extras and sends an ORDER_CANCELLED intent through
 * the Context. The server message is written to mRespMsg in the background step and read in the
 * post step.
 */
package me.renvozo.backgroundtasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONObject;

public class CancelOrderWebService extends AsyncTask<String, Void, String>
{
	/**
	 * Filled from the reply's "msg" field. It stays empty if the request fails before parsing, and
	 * it is only broadcast in the UnSuccess case.
	 */
	String mRespMsg = "";
	Context mContext;
	String mCancelledOrderId = "";
	String mCancelReason;
	String mComments;
	/**
	 * The three values are stored for doInBackground, which ignores its own params, so execute()
	 * needs no arguments.
	 */
	public CancelOrderWebService(Context context, String cancelledOrderId, String cancelReason, String comments)
	{
		mContext = context;
		mCancelledOrderId = cancelledOrderId;
		mCancelReason = cancelReason;
		mComments = comments;
	}

	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			JSONObject mJsonObj = new JSONObject();
			mJsonObj.put("POID", mCancelledOrderId);
			mJsonObj.put("cancellationReason", mCancelReason);
			mJsonObj.put("comments", mComments);

			ContentValues mCv = new ContentValues();
			mCv.put("json", mJsonObj.toString());
			Log.e("", "CANCEL_ORDERS_URL request " + StaticUtils.CANCEL_ORDERS_URL + mCv);
			TezzUrlConnection mConnection = new TezzUrlConnection();
			// The body sent is the string form of mCv, holding the single "json" entry, rather
			// than the bare JSON text.
			String response = mConnection.mEstablishUrlConnection(StaticUtils.CANCEL_ORDERS_URL, mCv.toString());
			Log.e("", "CANCEL_ORDERS_URL response " + response);

			JSONObject mResponseObj = new JSONObject(response);
			mRespMsg = mResponseObj.getString("msg");
			// An errorFlg of "0" (any case) means Success and any other value gives UnSuccess. A
			// missing field, unparsable reply or network failure goes to the catch and gives
			// Error.
			if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0"))
			{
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
		Intent intentUpdate = new Intent();
		intentUpdate.setAction(StaticUtils.ORDER_CANCELLED);
		intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);

		Bundle bundle = new Bundle();
		// Every branch sends the same action, so receivers tell outcomes apart by the "result"
		// extra. Only Success carries the cancelled order id, and Error carries the fixed
		// ERROR_OCCURED text instead of a server message.
		if (result.equalsIgnoreCase("Success"))
		{
			bundle.putString("result", "Success");
			bundle.putString("cancelledOrderId", mCancelledOrderId);
			bundle.putString("responseMessage", "Success");
			intentUpdate.putExtras(bundle);
			mContext.sendBroadcast(intentUpdate);
		} else if (result.equalsIgnoreCase("UnSuccess"))
		{
			bundle.putString("result", "UnSuccess");
			bundle.putString("responseMessage", mRespMsg);
			intentUpdate.putExtras(bundle);
			mContext.sendBroadcast(intentUpdate);
		} else
		{
			bundle.putString("result", "Error");
			bundle.putString("responseMessage", StaticUtils.ERROR_OCCURED);
			intentUpdate.putExtras(bundle);
			mContext.sendBroadcast(intentUpdate);
		}
	}
}
