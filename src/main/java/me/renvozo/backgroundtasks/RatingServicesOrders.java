/*
 * Sends a user's star rating for an order and reports the outcome. The constructor keeps the
 * order, user and business ids, the rating, the service type and the list position, and builds a
 * non-cancelable progress dialog. The dialog is shown in onPreExecute and dismissed in
 * onPostExecute. doInBackground posts a JSON object in a "json" field to the ratings URL and
 * returns "mSucess", "mUnSucess" or "mError". onPostExecute forwards that status to the listener.
 */
package me.renvozo.backgroundtasks;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import me.renvozo.interfaces.RatingPostListener;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONObject;

public class RatingServicesOrders extends AsyncTask<String, Void, String> {
    RatingPostListener mListener;
    String mOrderId, mUserId, mBusinessId, mServiceType;
    /**
     * mPosition is echoed back to the listener only on success; the other outcomes pass 0.
     */
    int mPosition, mRating;
    Context mContext;
    String mResponseMsg;
    /**
     * Rating returned by the server, set only when errorFlg is "0"; failures pass an empty string
     * instead.
     */
    String mResRating;
    /**
     * The dialog is created with the given Context, so the task must be built and executed where a
     * window can show it.
     */
    public ProgressDialog mProgressDialog;

    public RatingServicesOrders(Context context, String orderId, String userId, String businessId, int rating,
                                String serviceType, int position, RatingPostListener listener) {
        this.mOrderId = orderId;
        this.mBusinessId = businessId;
        this.mRating = rating;
        this.mPosition = position;
        this.mUserId = userId;
        this.mContext = context;
        this.mServiceType = serviceType;
        this.mListener = listener;
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Please Wait...");
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        String status;
        try {

            Log.e("STARS", "" + mRating);
            Log.e("ORDERRRRRID", "" + mOrderId);
            Log.e("BUSINESSID", "" + mBusinessId);
            Log.e("USERID", "" + mUserId);

            JSONObject rate_onetime_order = new JSONObject();
            rate_onetime_order.put("orderId", mOrderId);
            rate_onetime_order.put("userId", mUserId);
            rate_onetime_order.put("businessId", mBusinessId);
            // The rating is put as an int, so it is sent as a JSON number while the ids are sent
            // as strings.
            rate_onetime_order.put("rating", mRating);
            rate_onetime_order.put("serviceType", mServiceType);
            ContentValues mcv = new ContentValues();
            mcv.put("json", rate_onetime_order.toString());

            Log.e("RATINGS_REQUEST", StaticUtils.RATINGS_URL + mcv);

            TezzUrlConnection connection = new TezzUrlConnection();
            String response = connection.mEstablishUrlConnection(StaticUtils.RATINGS_URL, mcv.toString());

            Log.e("RATINGS_RESPONSE", "" + response);
            JSONObject resObj = new JSONObject(response);

            mResponseMsg = resObj.getString("msg");

            // A missing "rating" key on a successful reply throws and turns the result into
            // "mError".
            if (resObj.getString("errorFlg").equalsIgnoreCase("0")) {
                mResRating = resObj.getString("rating");
                status = "mSucess";
            } else {
                status = "mUnSucess";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = "mError";
        }
        return status;
    }


    @Override
    protected void onPostExecute(String result) {
        mProgressDialog.dismiss();
        if (result.equalsIgnoreCase("mSucess")) {
            // This is the only branch that hands back the original position and the server's
            // rating.
            mListener.onRatingPostExecute("mSucess", mResponseMsg, mPosition, mResRating);
        } else if (result.equalsIgnoreCase("mUnSucess")) {
            mListener.onRatingPostExecute("mUnSucess", mResponseMsg, 0, "");
        } else {
            // Exceptions report the generic error text, not the server message.
            mListener.onRatingPostExecute("mError", StaticUtils.ERROR_OCCURED, 0, "");
        }
    }
}
