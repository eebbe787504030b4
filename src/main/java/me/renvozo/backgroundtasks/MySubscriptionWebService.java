/*
 * Syncs the user's subscriptions in the background. It reads the stored user id and last sync time
 * and posts them to the subscription endpoint as a one-element JSON array in a "json" field. It
 * then parses the reply's "new" and "update" sections into service items and per-day entries and
 * writes them to the local database. On success it stores the server's sync time, deletes day rows
 * older than 14 days before it, and returns "Success"; the other results are "UnSuccess" and
 * "Error". onPostExecute maps that string to one listener call on the UI thread.
 */
package me.renvozo.backgroundtasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import me.renvozo.interfaces.MySubscriptionPostListener;
import me.renvozo.models.MySubscriptionServiceItem;
import me.renvozo.models.MySubscriptionServiceItemDate;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.NetworkStatus;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySubscriptionWebService extends AsyncTask<String, Void, String> {

    Context mContext;
    NetworkStatus mNetworkStatus;

    MySubscriptionPostListener listener;

    public MySubscriptionWebService(Context context, MySubscriptionPostListener listener) {
        this.mContext = context;
        mNetworkStatus = new NetworkStatus(mContext);
        this.listener = listener;
    }

    /**
     * Server "msg" text, written in doInBackground and read in onPostExecute; it is passed on only
     * for Success and UnSuccess, so an unset value is never reported.
     */
    String mResMsg = "";

    @Override
    protected String doInBackground(String... strings) {
        String res = "";
        TezzPreferences mPref = TezzPreferences.GET_INSTANCE(mContext);
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(mContext);
        try {
            String mUserId = "";
            // Only the first row of the user table is used; if the table is empty, userId is sent
            // as an empty string.
            Cursor mUserTableCursor = mDb.getAllDataFromTable(mDb.mUserTable);
            if (mUserTableCursor.getCount() > 0) {
                mUserTableCursor.moveToFirst();
                mUserId = mUserTableCursor.getString(mUserTableCursor.getColumnIndex("_id"));
            }
            mUserTableCursor.close();

            JSONArray mJsonArray = new JSONArray();
            JSONObject mJsonObj = new JSONObject();
            mJsonObj.put("userId", mUserId);
            // The stored sync time goes out with the request and is replaced by the server's
            // "lastSyncTime" only after both sections have been written.
            mJsonObj.put("lastSyncTime", mPref.mGetMySubscriptionLastSyncTime());
            mJsonArray.put(mJsonObj);

            ContentValues mCv = new ContentValues();
            mCv.put("json", mJsonArray.toString());
            Log.e("MySubscription Request", StaticUtils.MY_SUBSCRIPTION + mCv);

            TezzUrlConnection tezzUrlConnection = new TezzUrlConnection();
            // The body is the ContentValues rendered as text, so the endpoint receives the "json"
            // key with the array string.
            String response = tezzUrlConnection.mEstablishUrlConnection(StaticUtils.MY_SUBSCRIPTION, mCv.toString());
            Log.e("MySubscription Response", "" + response);

            JSONObject mResponseObj = new JSONObject(response);
            mResMsg = mResponseObj.getString("msg");

            // Only errorFlg "0" is treated as success. Any other value closes the database and
            // returns "UnSuccess", with the server's msg still kept for the listener.
            if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {

                ArrayList<MySubscriptionServiceItem> mMySubscriptionServiceItem = new ArrayList<>();
                ArrayList<MySubscriptionServiceItemDate> mMySubscriptionDate = new ArrayList<>();

                JSONArray newArray = mResponseObj.getJSONArray("new");

                int i;
                for (i = 0; i < newArray.length(); i++) {
                    JSONObject newArrayObj = newArray.getJSONObject(i);

                    JSONArray newServiceArray = newArrayObj.getJSONArray("service");
                    int j;
                    for (j = 0; j < newServiceArray.length(); j++) {

                        JSONObject serviceArrayObject = newServiceArray.getJSONObject(j);
                        // Each service produces one item that also carries its parent's businessId
                        // and businessName, so services of the same business repeat those fields.
                        mMySubscriptionServiceItem.add(new MySubscriptionServiceItem(newArrayObj.getString("businessId"), newArrayObj.getString("businessName"),
                                serviceArrayObject.getString("serviceId"), serviceArrayObject.getString("serviceName"), serviceArrayObject.getString("serviceImage"),
                                serviceArrayObject.getString("serviceQty"), serviceArrayObject.getString("serviceUnit"), serviceArrayObject.getString("servicePrice"),
                                serviceArrayObject.getString("serviceEditable"), serviceArrayObject.getString("subscribedDate"),
                                serviceArrayObject.getString("subscribedQty"), serviceArrayObject.getString("totalQty"),
                                serviceArrayObject.getString("dailyQty"), serviceArrayObject.getString("remainingQty")));

                        // Every service must have a "dailydetail" array; a missing key throws and
                        // the whole sync ends as "Error".
                        JSONArray newDateArray = serviceArrayObject.getJSONArray("dailydetail");
                        int k;
                        for (k = 0; k < newDateArray.length(); k++) {

                            JSONObject dateDetail = newDateArray.getJSONObject(k);

                            String date = "";
                            String quantity = "";
                            String editflag = "";
                            String deliveryFlag = "";

                            int x;
                            // A day object holds editFlg, deliverFlag and one key that is itself
                            // the date, mapped to the quantity. Any key other than the two flags
                            // is taken as the date. For
                            // {"d1":"2","editFlg":"1","deliverFlag":"0"}, date becomes "d1" and
                            // quantity "2". If several such keys exist, the last one in names()
                            // order wins.
                            for (x = 0; x < dateDetail.names().length(); x++) {
                                if (dateDetail.names().get(x).toString().equalsIgnoreCase("editFlg")) {
                                    editflag = dateDetail.getString(dateDetail.names().get(x).toString());

                                } else if (dateDetail.names().get(x).toString().equalsIgnoreCase("deliverFlag")) {
                                    deliveryFlag = dateDetail.getString(dateDetail.names().get(x).toString());

                                } else {
                                    date = dateDetail.names().get(x).toString();
                                    quantity = dateDetail.getString(dateDetail.names().get(x).toString());
                                }

                            }
                            // Each day entry is tied to its item through businessId and serviceId,
                            // which is how the database pairs the two lists.
                            mMySubscriptionDate.add(new MySubscriptionServiceItemDate(newArrayObj.getString("businessId"), serviceArrayObject.getString("serviceId"), date, quantity, editflag, deliveryFlag));
                        }
                    }
                }
                // The batch is written only when at least one service was parsed; day entries
                // exist only under services, so none are dropped.
                if (mMySubscriptionServiceItem.size() > 0) {
                    mDb.insertOrUpdateSubscriptionData(mMySubscriptionServiceItem, mMySubscriptionDate);
                }
                // The lists are emptied so the update pass does not write the "new" records a
                // second time.
                mMySubscriptionServiceItem.clear();
                mMySubscriptionDate.clear();

                // Update records are parsed exactly like new ones and go through the same
                // insertOrUpdateSubscriptionData call.
                JSONArray updateArray = mResponseObj.getJSONArray("update");
                for (i = 0; i < updateArray.length(); i++) {
                    JSONObject updateArrayObj = updateArray.getJSONObject(i);
                    JSONArray updateService = updateArrayObj.getJSONArray("service");
                    int j;
                    for (j = 0; j < updateService.length(); j++) {
                        JSONObject serviceObject = updateService.getJSONObject(j);
                        mMySubscriptionServiceItem.add(new MySubscriptionServiceItem(updateArrayObj.getString("businessId"),
                                updateArrayObj.getString("businessName"), serviceObject.getString("serviceId"),
                                serviceObject.getString("serviceName"), serviceObject.getString("serviceImage"),
                                serviceObject.getString("serviceQty"), serviceObject.getString("serviceUnit"), serviceObject.getString("servicePrice"),
                                serviceObject.getString("serviceEditable"), serviceObject.getString("subscribedDate"), serviceObject.getString("subscribedQty"),
                                serviceObject.getString("totalQty"), serviceObject.getString("dailyQty"),
                                serviceObject.getString("remainingQty")));
                        JSONArray serviceDateList = serviceObject.getJSONArray("dailydetail");
                        int k;
                        for (k = 0; k < serviceDateList.length(); k++) {
                            JSONObject serviceDateObject = serviceDateList.getJSONObject(k);
                            String date = "";
                            String quantity = "";
                            String editflag = "";
                            String delieveryFlag = "";
                            int x;
                            for (x = 0; x < serviceDateObject.names().length(); x++) {
                                if (serviceDateObject.names().get(x).toString().equalsIgnoreCase("editFlg")) {
                                    editflag = serviceDateObject.getString(serviceDateObject.names().get(x).toString());
                                }
                                else if (serviceDateObject.names().get(x).toString().equalsIgnoreCase("deliverFlag")) {
                                    delieveryFlag = serviceDateObject.getString(serviceDateObject.names().get(x).toString());
                                }
                                else {
                                    date = serviceDateObject.names().get(x).toString();
                                    quantity = serviceDateObject.getString(serviceDateObject.names().get(x).toString());
                                }

                            }
                            mMySubscriptionDate.add(new MySubscriptionServiceItemDate(updateArrayObj.getString("businessId"),
                                    serviceObject.getString("serviceId"), date, quantity, editflag, delieveryFlag));
                        }
                    }
                }
                if (mMySubscriptionServiceItem.size() > 0) {
                    mDb.insertOrUpdateSubscriptionData(mMySubscriptionServiceItem, mMySubscriptionDate);
                }
                // The sync time is saved only after both batches succeed. If parsing throws
                // earlier, the old value stays for the next run.
                mPref.mSaveMySubscriptionLastSyncTime(mResponseObj.getString("lastSyncTime"));

                // Remove dates older than two weeks before the last sync time
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar cal = Calendar.getInstance();
                // The saved time must match "yyyy-MM-dd HH:mm:ss". Otherwise ParseException makes
                // the result "Error", even though the data and sync time are already stored.
                cal.setTime(formatter.parse(mPref.mGetMySubscriptionLastSyncTime()));
                // The cutoff is the sync moment minus 14 calendar days. The time of day is dropped
                // when it is formatted as yyyy-MM-dd for the delete.
                cal.add(Calendar.DATE, -14);
                Date date = cal.getTime();
                SimpleDateFormat formatToDb = new SimpleDateFormat("yyyy-MM-dd");
                mDb.deleteDateBeforeTwoWeeks(formatToDb.format(date));

                // The database is closed on every exit path, including the catch block.
                mDb.close();
                res = "Success";
            } else {
                mDb.close();
                res = "UnSuccess";
            }

        } catch (Exception e) {
            // This catch covers network failure, malformed JSON, missing keys and date-parse
            // errors alike.
            res = "Error";

            e.printStackTrace();
            mDb.close();
        }
        return res;
    }


    @Override
    protected void onPostExecute(String result) {
        // With no listener, the result is dropped silently.
        if (listener != null) {
            if (result.equalsIgnoreCase("Success")) {
                listener.onMySubscriptionPostExecute("Success", mResMsg);
            } else if (result.equalsIgnoreCase("UnSuccess")) {
                listener.onMySubscriptionPostExecute("UnSuccess", mResMsg);
            } else {
                // Any result other than the two named ones reports the generic error message
                // instead of the server text.
                listener.onMySubscriptionPostExecute("Error", StaticUtils.ERROR_OCCURED);
            }
        }

    }


}
