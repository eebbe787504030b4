/*
 * Fetches the one-time and daily services near the user's saved location, caches offers and map
 * pin images on the device, and broadcasts the parsed results within the app. doInBackground posts
 * the stored latitude and longitude and parses the reply into category lists and per-category
 * business lists held in fields. It also replaces the offers table in TezzDatabase, saves the
 * one-time pin's URL and name in TezzPreferences, and passes pins not yet on disk to
 * mDownloadImage. onPostExecute packs those fields into a SERVICES_FETCHED intent sent through
 * LocalBroadcastManager, so only receivers registered in this process get it. The lists are
 * created at the start of doInBackground and are only filled when the reply's errorFlg is "0".
 */
package me.renvozo.backgroundtasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import me.renvozo.models.DailyServiceBusiness;
import me.renvozo.models.DailyServiceCategory;
import me.renvozo.models.Offer;
import me.renvozo.models.OneTimeServiceBusiness;
import me.renvozo.models.OneTimeServiceCategory;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.NetworkStatus;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class FetchServicesNearToUser extends AsyncTask<String, Void, String>
{
	Context mContext;
	private ArrayList<String> mOneTImeServiceList;
	private ArrayList<String> mDialyServicesList;
	/**
	 * Parallel lists: entry i of the URL list and entry i of the name list describe the same pin
	 * image, so the two are always appended together.
	 */
	ArrayList<String> mPinImageUrlLst;
	ArrayList<String> mPinImageNameLst;
	/**
	 * Count texts such as "3 Near You". They stay "0" when parsing does not reach them.
	 */
	String mOneTimeServicesCnt = "0";
	String mDailyServicesCnt = "0";
	ArrayList<OneTimeServiceCategory> mOTSCategoryLst;
	ArrayList<DailyServiceCategory> mDSCategoryLst;
	/**
	 * One entry per category, in the same order as mOTSCategoryLst. Each entry is the list of
	 * businesses in that category, so index j here belongs to category j.
	 */
	ArrayList<Object> mOTsBusinessObj;
	/**
	 * Same layout for daily services, aligned with mDSCategoryLst.
	 */
	ArrayList<Object> mDSBusinessObj;
	NetworkStatus mNetworkStatus;

	public FetchServicesNearToUser(Context context)
	{
		mContext = context;
		mNetworkStatus = new NetworkStatus(mContext);
	}

	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			mOTSCategoryLst = new ArrayList<OneTimeServiceCategory>();
			mDSCategoryLst = new ArrayList<DailyServiceCategory>();
			mOTsBusinessObj = new ArrayList<Object>();
			mDSBusinessObj = new ArrayList<Object>();
			mPinImageUrlLst = new ArrayList<String>();
			mPinImageNameLst = new ArrayList<String>();
			mOneTImeServiceList = new ArrayList<String>();
			mDialyServicesList = new ArrayList<String>();
			
			// Coordinates come from the values last saved in preferences, not from params. They
			// are sent as strings inside a one-element array.
			TezzPreferences mPref = TezzPreferences.GET_INSTANCE(mContext);
			JSONArray mJsonArray = new JSONArray();
			JSONObject mJsonObj = new JSONObject();
			mJsonObj.put("lat", String.valueOf(mPref.mGetCurrentLatitude()));
			mJsonObj.put("lon", String.valueOf(mPref.mGetCurrentLongitude()));
			mJsonArray.put(mJsonObj);

			ContentValues mCv = new ContentValues();
			mCv.put("json", mJsonArray.toString());
			System.out.println("service request " + StaticUtils.SERVICES_NEAR_USER_URL + mCv);
			TezzUrlConnection mConnection = new TezzUrlConnection();
			String response = mConnection.mEstablishUrlConnection(StaticUtils.SERVICES_NEAR_USER_URL, mCv.toString());
			System.out.println("services response " + response);

			JSONObject mResponseObj = new JSONObject(response);
			// Any errorFlg other than "0" gives UnSuccess. A missing key or bad JSON anywhere
			// below throws into the catch and gives Error.
			if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0"))
			{
				// ==================== PARSING ONE TIME SERVICES
				JSONObject mOneTimeServicesObj = mResponseObj.getJSONObject("oneTimeService");
				JSONArray mOTSCategoryArray = mOneTimeServicesObj.getJSONArray("oneTimeServiceCategory");
				int i;
				for (i = 0; i < mOTSCategoryArray.length(); i++)
				{
					JSONObject mCategoryObj = mOTSCategoryArray.getJSONObject(i);
					mOTSCategoryLst.add(new OneTimeServiceCategory(mCategoryObj.getString("categoryId"), mCategoryObj.getString("categoryName")));
				}
				// ============================= Parsing one time services business
				JSONArray mOTSBusinessArray = mOneTimeServicesObj.getJSONArray("oneTimeServiceBusiness");
				// Counts every business in the array, not the ones per category. For example,
				// three businesses give "3 Near You" even if some match no listed category.
				mOneTimeServicesCnt = String.valueOf(mOTSBusinessArray.length()) + " Near You";

				// Group businesses per category; a business may list several comma-separated category ids
				for (int j = 0; j < mOTSCategoryLst.size(); j++)
				{
					ArrayList<OneTimeServiceBusiness> mBusinessLst = new ArrayList<OneTimeServiceBusiness>();
					String id = mOTSCategoryLst.get(j).getCategoryId();
					for (i = 0; i < mOTSBusinessArray.length(); i++)
					{
						JSONObject mBusinessObj = mOTSBusinessArray.getJSONObject(i);
						// The field is split on a literal comma and ids are compared exactly,
						// without trimming. For example, "2,5" matches categories "2" and "5": the
						// business is added to both lists, and each copy keeps the full "2,5"
						// string.
						String[] catIds = mBusinessObj.getString("categoryId").split(Pattern.quote(","));
						ArrayList<String> catIdLst = new ArrayList<String>(Arrays.asList(catIds));
						if (catIdLst.contains(id))
						{
							mBusinessLst.add(new OneTimeServiceBusiness(mBusinessObj.getString("categoryId"), mBusinessObj.getString("businessId"), mBusinessObj
									.getString("businessName"), mBusinessObj.getString("image"), mBusinessObj.getString("rating"), mBusinessObj.getDouble("latitude"),
									mBusinessObj.getDouble("longitude"), mBusinessObj.getDouble("distance"), mBusinessObj.getString("duration")));
						}
					}
					// An empty list is still added when nothing matches, which keeps indexes
					// aligned with categories.
					mOTsBusinessObj.add(mBusinessLst);
				}
				
				
				// =========================== PARSING PIN AND SAVING PIN DATA
				String otsPinUrl = mOneTimeServicesObj.getString("image");
				String otsPinName = "";
				if (otsPinUrl.contains("/"))
				{
					// The name is "Ots" plus the last path segment including its leading slash,
					// and the next line turns slashes into underscores. For example,
					// ".../pins/car.png" becomes "Ots/car.png" and then "Ots_car.png". Without a
					// slash, the whole value is appended.
					otsPinName = "Ots" + otsPinUrl.substring(otsPinUrl.lastIndexOf("/"));
				} else
				{
					otsPinName = "Ots" + otsPinUrl;
				}
				otsPinName = otsPinName.replace('/', '_');

				// Only the one-time pin's URL and name are stored in preferences. Daily pins are
				// only collected for download.
				mPref.mSaveOneTimeServicePinUrl(otsPinUrl);
				mPref.mSaveOneTimeServicePinName(otsPinName);
				
				mPinImageUrlLst.add(otsPinUrl);
				mPinImageNameLst.add(otsPinName);
				
				// ==================== PARSING DAILY SERVICES
				JSONObject mDailyServicesObj = mResponseObj.getJSONObject("dailyService");
				JSONArray mDSCategoryArray = mDailyServicesObj.getJSONArray("dailyServiceCategory");
				for (i = 0; i < mDSCategoryArray.length(); i++)
				{
					JSONObject mCategoryObj = mDSCategoryArray.getJSONObject(i);
					mDSCategoryLst.add(new DailyServiceCategory(mCategoryObj.getString("categoryId"), mCategoryObj.getString("categoryName"), mCategoryObj.getString("icon")));
					
					// =========================== PARSING PIN AND SAVING PIN DATA
					String dsPinUrl = mCategoryObj.getString("icon");
					String dsPinName = "";
					if (dsPinUrl.contains("/"))
					{
						// Daily pin names use the category id as prefix instead. For example,
						// category "7" with icon ".../bike.png" gives "7_bike.png", so two
						// categories sharing an icon file still get separate files.
						dsPinName = mCategoryObj.getString("categoryId") + dsPinUrl.substring(dsPinUrl.lastIndexOf("/"));
					} else
					{
						dsPinName = mCategoryObj.getString("categoryId") + dsPinUrl;
					}
					dsPinName = dsPinName.replace('/', '_');

					mPinImageUrlLst.add(dsPinUrl);
					mPinImageNameLst.add(dsPinName);
				}
				// ============================= Parsing daily services business
				JSONArray mDSBusinessArray = mDailyServicesObj.getJSONArray("dailyServiceBusiness");
				// Same counting rule as for one-time services.
				mDailyServicesCnt = String.valueOf(mDSBusinessArray.length()) + " Near You";
				for (int j = 0; j < mDSCategoryLst.size(); j++)
				{
					ArrayList<DailyServiceBusiness> mBusinessLst = new ArrayList<DailyServiceBusiness>();
					String id = mDSCategoryLst.get(j).getCategoryId();
					for (i = 0; i < mDSBusinessArray.length(); i++)
					{
						JSONObject mBusinessObj = mDSBusinessArray.getJSONObject(i);
						String[] catIds = mBusinessObj.getString("categoryId").split(Pattern.quote(","));
						ArrayList<String> catIdLst = new ArrayList<String>(Arrays.asList(catIds));
						if (catIdLst.contains(id))
						{
							mBusinessLst.add(new DailyServiceBusiness(mBusinessObj.getString("categoryId"), mBusinessObj.getString("businessId"), mBusinessObj
									.getString("businessName"), mBusinessObj.getString("image"), mBusinessObj.getString("rating"), mBusinessObj.getDouble("latitude"),
									mBusinessObj.getDouble("longitude"), mBusinessObj.getDouble("distance")));
						}
					}
					mDSBusinessObj.add(mBusinessLst);
				}
				
				// ========================================= PARSING OFFERS
				JSONArray mOffersArray = mResponseObj.getJSONArray("offers");
				ArrayList<Offer> mOffers = new ArrayList<Offer>();
				for (i = 0; i < mOffersArray.length(); i++)
				{
					JSONObject mOfferObj = mOffersArray.getJSONObject(i);
					mOffers.add(new Offer(mOfferObj.getString("percentageRate"), mOfferObj.getString("couponCode"), mOfferObj.getString("couponDescription"), mOfferObj
							.getString("serviceType"), mOfferObj.getString("expireDate"), mOfferObj.getString("termsAndCondition")));
				}
				// The offers table is emptied on every successful fetch and refilled only if
				// offers came back, so an empty offers array leaves the table empty.
				TezzDatabase mDb = TezzDatabase.GET_INSTANCE(mContext);
				mDb.deleteTable(mDb.mOffersTable);
				if (mOffers.size() > 0)
					mDb.insertOffers(mOffers);
				mDb.close();
				
				//=========================== DOWNLOADING MISSING PIN IMAGES TO THE DEVICE
				ArrayList<String> mImageUrlsToDownload = new ArrayList<String>();
				ArrayList<String> mImageNamesToDownload = new ArrayList<String>();
				
				File file = new File(StaticUtils.IMAGES_PATH_ON_DEVICE);
				if (!file.exists())
				{
					file.mkdirs();
				}
				// A pin is queued only when no file with its derived name exists. Because names
				// come from the URL's last segment, a changed image at an unchanged URL is not
				// fetched again.
				for (i = 0; i < mPinImageNameLst.size(); i++)
				{
					if (!new File(StaticUtils.IMAGES_PATH_ON_DEVICE + mPinImageNameLst.get(i)).exists())
					{
						Log.e("", "not exist");
						mImageUrlsToDownload.add(mPinImageUrlLst.get(i));
						mImageNamesToDownload.add(mPinImageNameLst.get(i));
					}
				}
				// The download result is ignored, so failed pin downloads still end in Success.
				mDownloadImage(mImageUrlsToDownload, mImageNamesToDownload);
				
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
		intentUpdate.setAction(StaticUtils.SERVICES_FETCHED);
		intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
		
		
		Bundle bundle = new Bundle();
		// Anything other than Success, UnSuccess included, is broadcast as "Error" with no message
		// or data.
		if (result.equalsIgnoreCase("Success"))
		{
			bundle.putString("result", "Success");
			bundle.putString("oneTimeServiceCount", mOneTimeServicesCnt);
			// Each count travels with its category list and its per-category business list,
			// aligned by index.
			bundle.putSerializable("otsCategoryLst", mOTSCategoryLst);
			bundle.putSerializable("otsBusinessObj", mOTsBusinessObj);
			
			bundle.putString("dailyServiceCount", mDailyServicesCnt);
			bundle.putSerializable("dsCategoryLst", mDSCategoryLst);
			bundle.putSerializable("dsBusinessObj", mDSBusinessObj);
			
			intentUpdate.putExtras(bundle);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentUpdate);
		} else
		{
			bundle.putString("result", "Error");
			intentUpdate.putExtras(bundle);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentUpdate);
		}
	}
	
	
	
	/**
	 * Downloads each URL to IMAGES_PATH_ON_DEVICE under the name at the same index. A failure in
	 * one item sets the result to "error" and moves on to the next, so the method returns "error"
	 * if any item threw and "success" otherwise.
	 */
	public String mDownloadImage(ArrayList<String> imageUrls, ArrayList<String> imageName)
	{
		String mRes = "success";
		for (int i = 0; i < imageUrls.size(); i++)
		{
			
			Log.e("", "download image: " + i);
			try
			{
				URL url = new URL(imageUrls.get(i));
				Log.e("Url : ", "" + url);
				URLConnection connection = url.openConnection();
				connection.connect();

				int totalSize = connection.getContentLength();
				Log.e("totalSize", "" + totalSize);
				// A reported length of 0 skips the item without changing the result. An unknown
				// length (-1) is still downloaded.
				if (totalSize == 0)
					continue;
				// The body is collected in a growable buffer 1024 bytes at a time and written out
				// only after the whole read. A read that throws partway therefore leaves no file
				// behind.
				InputStream input = new BufferedInputStream(url.openStream());
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				byte data[] = new byte[1024];
				int downloadedSize = 0;
				int count;
				// ========= check network status
				if (mNetworkStatus.isNetworkAvailable())
				{
					while ((count = input.read(data)) > 0)
					{
						try
						{
							baf.append(data, 0, count);
							downloadedSize += count;
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					Log.e("downloadedSize", "" + downloadedSize);
					Log.e("saved", "saved");
					// Any existing file at this path is overwritten.
					OutputStream output = new FileOutputStream(StaticUtils.IMAGES_PATH_ON_DEVICE + imageName.get(i));
					
					output.write(baf.toByteArray());

					output.flush();
					output.close();
					input.close();
				}
				else
				{
					input.close();
					Log.e("", "no network on image download");
				}
			} catch (ConnectException e)
			{
				e.printStackTrace();
				mRes = "error";
			} catch (Exception e)
			{
				e.printStackTrace();
				mRes = "error";
			}
		}
		
		return mRes;
	}

}
