/*
 * Drives the home screen's two service tiles, one for daily services and one for one-time
 * services. A Google API client feeds the device location into preferences and starts a
 * nearby-services fetch. The fetch result comes back as a local broadcast, which fills the
 * category lists and counts that later tile taps pass to the service screens. The shared flag
 * isFetchingServicesWSCalled decides whether a location callback or a tile tap starts a fetch or
 * opens a screen. Tile background images are read from the database and device storage. An inner
 * task refreshes them from the server at most once per whole day, downloads missing files and then
 * redisplays them. onActivityCreated must build the client, the request and the views before
 * onStart connects the client.
 */
package me.renvozo.fragments.menu_fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.renvozo.R;
import me.renvozo.activities.DailyServiceBusinessScreen;
import me.renvozo.activities.EditTomorrowSubscriptionScreen;
import me.renvozo.activities.OneTimeServiceBusinessScreen;
import me.renvozo.backgroundtasks.FetchServicesNearToUser;
import me.renvozo.backgroundtasks.LatLongToAddress;
import me.renvozo.backgroundtasks.MySubscriptionWebService;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.interfaces.MySubscriptionPostListener;
import me.renvozo.models.DailyServiceCategory;
import me.renvozo.models.OneTimeServiceCategory;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object receives view clicks, Google API connection events, fused location updates and the
 * subscription task result, so all of those callbacks share the fields below.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, MySubscriptionPostListener {

    private TextView mTvDailyServices, mTvOneTimeServices, mTvDailyServiceCnt, mTvOneTimeServiceCnt;
    private RelativeLayout mRelLayDailyServices, mRelLayOneTimeServices;

    private ImageView mIvDailyServices, mIvOneTimeServices, mIvEditSubscriptions;
    /**
     * Parallel lists filled from one database row per index: the URL at position i and the name at
     * position i belong together, and only the first two names are ever displayed.
     */
    private ArrayList<String> mBgImageUrlLst, mBgImageNameLst;

    private View fragmentView;
    private BroadCstRcv mBroadCstRcv;
    private BrdCstRcvServicesFetched mBrdCstRcvServicesFetched;

    private LinearLayout mLinLayDailyServicesCount, mLinLayOneTimeServicesCount;

    /**
     * Start as empty lists in onActivityCreated and are replaced as a whole by the
     * services-fetched receiver when a fetch succeeds.
     */
    private ArrayList<OneTimeServiceCategory> mOneTimeCategoryLst;
    private ArrayList<DailyServiceCategory> mDailyCategoryLst;
    private ArrayList<Object> mOneTimeBusinessObj, mDailyBusinessObj;
    /**
     * Set as soon as a services fetch starts and cleared only when the fetch reports failure;
     * while it is set, location callbacks skip fetching and tile taps open the service screens
     * instead of fetching.
     */
    private Boolean isFetchingServicesWSCalled = false;

    // location variables
    private static int UPDATE_INTERVAL = 10000 * 60;  // 10 minute
    /**
     * The 5000 * 60 = 300000 ms fastest interval, the 600000 ms normal interval and the 50 metre
     * displacement are applied in createLocationRequest.
     */
    private static int FATEST_INTERVAL = 5000 * 60;   // 5 minute
    private static int DISPLACEMENT = 50;             // 50 meters
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    public LocationManager mLocationManager;
    /**
     * elapsedRealtime value of the last accepted click, used by onClick to drop taps that come
     * less than 1000 ms later.
     */
    private long mLastClickTime = 0;
    /**
     * Starts true so the first connection begins periodic updates; it becomes false once a fetch
     * starts, after which onConnected and onResume no longer request updates.
     */
    private boolean mRequestingLocationUpdates = true;

    /**
     * Set by the GPS dialog's manual-entry choice or by coordinates returned to onActivityResult;
     * it lets a fetch go ahead with GPS off and is passed on to both service screens.
     */
    private Boolean isClickedEnterManually = false;

    /**
     * Rebuilt on every mDisplayImage call, so it holds the options of the most recent image shown.
     */
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so initializeViews can find child views once the activity exists.
        fragmentView = inflater.inflate(R.layout.fragment_menu_home, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Local Broadcast Receiver for login and logout
        mBroadCstRcv = new BroadCstRcv();
        // Login and logout actions share one receiver, which only refreshes the edit-subscriptions
        // icon.
        IntentFilter filter = new IntentFilter(StaticUtils.LOGIN_COMPLETED);
        filter.addAction(StaticUtils.LOGOUT_COMPLETED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadCstRcv, filter);

        // Local Broadcast Receiver for services fetching
        mBrdCstRcvServicesFetched = new BrdCstRcvServicesFetched();
        IntentFilter intentFilter = new IntentFilter(StaticUtils.SERVICES_FETCHED);
        // An intent matches a filter only if every category it carries is in the filter, so adding
        // DEFAULT lets broadcasts tagged with that category still reach this receiver.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBrdCstRcvServicesFetched,  intentFilter);

        mOneTimeCategoryLst = new ArrayList<>();
        mDailyCategoryLst = new ArrayList<>();

        mOneTimeBusinessObj = new ArrayList<>();
        mDailyBusinessObj = new ArrayList<>();

        // The client and request must exist before onStart connects the client and onConnected
        // asks for updates with this request.
        buildGoogleApiClient();
        createLocationRequest();

        // Views are bound before checkLoginStatus and the image display below touch them.
        initializeViews();

        checkLoginStatus();

        // showing images
        getHomeImagesFromDB();
        // Shows images stored by earlier syncs; a sync started by the next call may replace them
        // when its task finishes.
        setHomeBgImagesFromSdCard();

        callBackgroundImagesSevice();
    }

    /**
     * Binds every view used by the fragment, routes taps on both tiles and the edit icon to
     * onClick, and sets the custom typeface on the two tile titles.
     */
    private void initializeViews() {

        mTvDailyServices = (TextView) fragmentView.findViewById(R.id.xTvDailyServices);
        mTvOneTimeServices = (TextView) fragmentView.findViewById(R.id.xTvOneTimeServices);

        mTvDailyServiceCnt = (TextView) fragmentView.findViewById(R.id.xTvDailyServiceCnt);
        mTvOneTimeServiceCnt = (TextView) fragmentView.findViewById(R.id.xTvOneTimeServiceCnt);

        mRelLayDailyServices = (RelativeLayout) fragmentView.findViewById(R.id.xRelLayDailyServices);
        mRelLayOneTimeServices = (RelativeLayout) fragmentView.findViewById(R.id.xRelLayOneTimeServices);

        mLinLayDailyServicesCount = (LinearLayout) fragmentView.findViewById(R.id.xLinLayDailyServicesCount);
        mLinLayOneTimeServicesCount = (LinearLayout) fragmentView.findViewById(R.id.xLinLayOneTimeServicesCount);

        mIvEditSubscriptions = (ImageView) fragmentView.findViewById(R.id.xIvEditSubscriptions);
        mIvDailyServices = (ImageView) fragmentView.findViewById(R.id.xIvDailyServices);
        mIvOneTimeServices = (ImageView) fragmentView.findViewById(R.id.xIvOneTimeServices);

        mRelLayDailyServices.setOnClickListener(this);
        mRelLayOneTimeServices.setOnClickListener(this);
        mIvEditSubscriptions.setOnClickListener(this);

        mTvDailyServices.setTypeface(StaticUtils.SetDekarFont(getActivity()));
        mTvOneTimeServices.setTypeface(StaticUtils.SetDekarFont(getActivity()));

    }

    /**
     * Shows the edit-subscriptions icon only when the stored login status is true; called at
     * startup and again from the login/logout receiver.
     */
    private void checkLoginStatus() {
        if (mPref.mGetLoginStatus()) {
            mIvEditSubscriptions.setVisibility(View.VISIBLE);
        } else {
            mIvEditSubscriptions.setVisibility(View.GONE);
        }

    }

    /**
     * Reads every stored background image row into newly created URL and name lists, replacing the
     * old ones; an empty table leaves both lists empty. The sync task also calls this from its
     * background thread.
     */
    private void getHomeImagesFromDB() {
        mBgImageUrlLst = new ArrayList<>();
        mBgImageNameLst = new ArrayList<>();

        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
        Cursor mCur = mDb.getAllServiceBgImages();

        // The do-while reads a row before advancing, so the cursor must first be moved to the
        // first row, and the count check keeps an empty cursor from being read.
        if (mCur.getCount() > 0) {
            mCur.moveToFirst();

            do {
                mBgImageUrlLst.add(mCur.getString(mCur.getColumnIndex("_image_url")));
                mBgImageNameLst.add(mCur.getString(mCur.getColumnIndex("_image_name")));
            } while (mCur.moveToNext());
        }
        mCur.close();
        mDb.close();
    }

    /**
     * Maps list position to tile: name 0 goes to the daily tile and name 1 to the one-time tile,
     * and a third entry ends the loop. With a single stored name only the daily tile changes; with
     * none, the layout's own images stay.
     */
    private void setHomeBgImagesFromSdCard() {

        try {

            if (mBgImageNameLst.size() > 0) {

                for (int i=0; i<mBgImageNameLst.size(); i++) {
                    if (i == 0) {
                        mDisplayImage(mBgImageNameLst.get(i), mIvDailyServices, R.drawable.home_daily_services_background);
                    } else if (i == 1) {
                        mDisplayImage(mBgImageNameLst.get(i), mIvOneTimeServices, R.drawable.home_one_time_services_background);
                    } else {
                        return;
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides both counts, then either shows a retry dialog or starts FetchServicesNearToUser. The
     * dialog is tagged "Internet" when there is no network and "GPS" when GPS is off and manual
     * entry was not chosen. The result arrives through BrdCstRcvServicesFetched, not as a return
     * value. Being synchronized, concurrent calls on this fragment run one at a time.
     */
    synchronized private void callServicesWebService() {

        mTvDailyServiceCnt.setVisibility(View.INVISIBLE);
        mTvOneTimeServiceCnt.setVisibility(View.INVISIBLE);

        if (mNetworkStatus.isNetworkAvailable()) {

            Boolean isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Example: GPS off with manual entry not chosen shows the GPS dialog; GPS off after
            // the user chose manual entry goes on to the fetch.
            if (isGpsEnabled == false && isClickedEnterManually == false) {

                mShowMessageAlertDialog(getActivity(), StaticUtils.GPS_ENABLE_TITLE,
                        StaticUtils.GPS_ENABLE_MESSAGE, false, "GPS");

            } else {
                Log.e("", "isGpsEnabled " + isGpsEnabled + " isClickedEnterManually " + isClickedEnterManually);

                mShowProgressDialog();
                // Set before the task returns, so later location callbacks skip fetching and tile
                // taps navigate; the receiver clears it again if the fetch fails.
                isFetchingServicesWSCalled = true;
                mRequestingLocationUpdates = false;

                // Dismisses the base class's mParentDialog when one is set, before the task
                // starts.
                if (mParentDialog != null) {
                    mParentDialog.dismiss();
                }
                new FetchServicesNearToUser(getActivity()).execute();
            }

        } else {
            mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE,
                    StaticUtils.NO_INTERNET_MESSAGE, false, "Internet");
        }
    }

    /**
     * Handles the tags given to mShowMessageAlertDialog. "Internet" simply retries the fetch.
     * "GPS" records manual entry first, so the retried fetch passes the GPS check. Any other tag,
     * including the empty one, gets only the base behaviour.
     */
    @Override
    public void onRetryClicked(View v, String action) {
        super.onRetryClicked(v, action);

        Log.e("", "action " + action);

        if (action.equalsIgnoreCase("Internet")) {
            Log.e("", "internet retry");

            callServicesWebService();

        } else if (action.equalsIgnoreCase("GPS")) {
            Log.e("", "enter address manually");

            isClickedEnterManually = true;
            callServicesWebService();

        }
    }

    @Override
    public void onClick(View view) {

        // Debounce: taps at 5000 ms and 5600 ms elapsed are 600 ms apart, so only the first one is
        // handled.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            Log.e("", "return");
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Before any fetch has started, a tile tap starts the fetch instead. After that it opens
        // the screen with the current lists, which stay empty until the fetch result arrives.
        if (view == mRelLayDailyServices) {

            if (isFetchingServicesWSCalled) {
                Intent intent = new Intent(getActivity(), DailyServiceBusinessScreen.class);
                Bundle bundle = new Bundle();
                // The opened screen reads these extras by the same key strings, so the keys must
                // match on both sides.
                bundle.putSerializable("categoryLst", mDailyCategoryLst);
                bundle.putSerializable("businessObj", mDailyBusinessObj);
                bundle.putBoolean("keyClickedEnterManually", isClickedEnterManually);
                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            } else {
                callServicesWebService();
            }


        } else if (view == mRelLayOneTimeServices) {

            if (isFetchingServicesWSCalled) {
                Intent intent = new Intent(getActivity(), OneTimeServiceBusinessScreen.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("categoryLst", mOneTimeCategoryLst);
                bundle.putSerializable("businessObj", mOneTimeBusinessObj);
                bundle.putBoolean("keyClickedEnterManually", isClickedEnterManually);
                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            } else {
                callServicesWebService();
            }

        } else if (view == mIvEditSubscriptions) {

            // The icon is visible only when logged in, but the status is checked again here; a tap
            // while logged out does nothing.
            if (mPref.mGetLoginStatus()) {
                if (mNetworkStatus.isNetworkAvailable()) {

                    mShowProgressDialog();

                    // The task reports back through onMySubscriptionPostExecute, which closes the
                    // progress dialog shown above.
                    new MySubscriptionWebService(getActivity(), this).execute();

                } else {
                    mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE,
                            StaticUtils.NO_INTERNET_MESSAGE, true, "");
                }

            }

        }

    }

    @Override
    public void onMySubscriptionPostExecute(String result, String message) {
        mDismissProgressDialog();

        if (result.equalsIgnoreCase("Success")) {
            startActivity(new Intent(getActivity(), EditTomorrowSubscriptionScreen.class));
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } else {
            mShowMessageAlertDialog(getActivity(), "", message, true, "");
        }
    }

    @Override
    public void onDestroy() {

        if (mBroadCstRcv != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadCstRcv);
        }

        if (mBrdCstRcvServicesFetched != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBrdCstRcvServicesFetched);
        }

        super.onDestroy();
    }



    /*************************************************************************/
    /**************************** LOCATION METHODS ***************************/
    /*************************************************************************/

    protected synchronized void buildGoogleApiClient() {
        // The client uses only the location services API and reports connection success,
        // suspension and failure to this fragment.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Asks for high-accuracy fixes, normally every 600000 ms and never faster than every 300000
     * ms, delivered only after a move of at least 50 metres.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    /**
     * Connecting here leads to onConnected, which reads the last location and may start the first
     * fetch.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Restarts updates only when the client is already connected and no fetch has started; on the
     * first start the client connects later and onConnected starts them instead. Each resume also
     * clears every entry in the wallet preferences file.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }

        SharedPreferences walletPrefs = getActivity().getSharedPreferences(
                "TEZZ_WALLET_PREFS", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = walletPrefs.edit();
        edit.clear();
        edit.commit();

    }

    /**
     * Disconnects the client connected in onStart; the next onStart connects it again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Stops updates while paused; onResume restarts them under the same conditions.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopLocationUpdates();
    }

    /**
     * Has no effect while the client is not connected, so onConnected and onResume must check the
     * connection or call it after connecting.
     */
    protected void startLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }


    /**
     * Only logs the error code. Without a connection no location callback runs, so the fetch then
     * starts only from a tile tap.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e("", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.e("", "onConnected");

        displayLocation();

        Log.e("", "mRequestingLocationUpdates " + mRequestingLocationUpdates);
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }

    }

    /**
     * Reconnects at once; onConnected runs again when the connection returns.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();
    }

    /**
     * The delivered location is stored, but displayLocation then reads the last known location
     * from the fused API instead.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;

        Log.e("", "onLocationChanged");
        displayLocation();

    }

    /**
     * Does nothing once a fetch has started. Otherwise it saves the last known latitude and
     * longitude to preferences and starts the address lookup task. callServicesWebService runs
     * whether or not a location was found.
     */
    private void displayLocation() {

        if (!isFetchingServicesWSCalled) {

            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLastLocation != null) {

                double latitude = mLastLocation.getLatitude();
                double longitude = mLastLocation.getLongitude();

                mPref.mSaveCurrentLatitude(latitude);
                mPref.mSaveCurrentLongitude(longitude);

                new LatLongToAddress(getActivity()).execute();

            } else {
                Log.e("", "Couldn't get the location. Make sure location is enabled on the device");
            }

            // calling WS
            callServicesWebService();
        }

    }

    /**
     * Syncs background images when no sync time is stored (empty string) or the stored one is at
     * least one whole day old, and in both cases only while a network is available.
     */
    private void  callBackgroundImagesSevice() {

        if (mPref.mGetServiceBgImagesLastSyncTime().equalsIgnoreCase("")) {

            if (mNetworkStatus.isNetworkAvailable()) {
                new ServicesBgImageWebService().execute();
            }

        } else {

            String mImagesLastSyncTime = mPref.mGetServiceBgImagesLastSyncTime();

            // The stored time is parsed with the pattern yyyy-MM-dd HH:mm:ss by
            // mFormatStringToDate.
            Boolean isOneDayPassed = isLastSyncTimeGreaterOneDay(new Date(), mFormatStringToDate(mImagesLastSyncTime));
            if (isOneDayPassed && mNetworkStatus.isNetworkAvailable()) {
                new ServicesBgImageWebService().execute();
            }
        }

    }

    /**
     * Shows the given drawable while loading, on failure or for an empty URI, caches in memory and
     * on disk, and loads the named file from the device image folder as a file URI. A file that is
     * not there therefore ends in the default drawable.
     */
    private void mDisplayImage(String imageName, ImageView imageView, int defaultImage) {

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImage) // resource or drawable
                .showImageOnFail(defaultImage) // resource or drawable
                .showImageForEmptyUri(defaultImage) // resource or drawable
                .cacheInMemory(true) // default - false;
                .cacheOnDisk(true) // default - false;
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        File imgFile = new File(StaticUtils.IMAGES_PATH_ON_DEVICE + imageName);
        String imageUri = Uri.fromFile(imgFile).toString();

        ImageLoader.getInstance().displayImage(imageUri, imageView, options);
    }

    /**
     * Whole days come from integer division, so 86399999 ms (one day minus 1 ms) gives 0 and
     * returns false, while 86400000 ms gives 1 and returns true.
     */
    private Boolean isLastSyncTimeGreaterOneDay(Date today, Date lastSyncDate) {

        //milliseconds
        long difference = today.getTime() - lastSyncDate.getTime();

        long days = difference / 1000 / 60 / 60 / 24;

        Log.e("", "days difference: " + days);

        return days >= 1 ? true : false;

    }

    /**
     * Parses in the default time zone; on a parse error the stack trace is printed and null is
     * returned.
     */
    private Date mFormatStringToDate(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Downloads each URL in turn and writes it under the name at the same index in the device
     * image folder, so the two lists must be aligned and of equal length. A failure on one image
     * sets the result to "error" and the loop moves on to the next one; "success" means none
     * failed. It does network I/O and is called here only from the sync task's background thread.
     */
    public String mDownloadImage(ArrayList<String> imageUrls, ArrayList<String> imageName) {
        String mRes = "success";

        for (int i = 0; i < imageUrls.size(); i++) {
            Log.e("", "download image: "+i);

            try {
                URL url = new URL(imageUrls.get(i));
                Log.e("Url : ",""+url);
                URLConnection connection = url.openConnection();
                connection.connect();

                // getContentLength gives -1 when the length is unknown, which is not 0, so the
                // image is still downloaded; only an explicit zero length skips it.
                int totalSize = connection.getContentLength();

                Log.e("totalSize", "" + totalSize);

                if(totalSize != 0) {
                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream());

                    // The buffer grows past its 50 byte start as chunks are appended.
                    ByteArrayBuffer baf = new ByteArrayBuffer(50);

                    byte[] data = new byte[1024];
                    int downloadedSize = 0;
                    int count;
                    if (mNetworkStatus.isNetworkAvailable()) {

                        // Reads 1024 byte chunks until read returns -1 at the end of the stream;
                        // the whole image is held in memory before anything is written to disk.
                        while ((count = input.read(data)) > 0) {
                            try {
                                // writing data to byte array byte by byte
                                baf.append(data, 0, count);
                                downloadedSize += count;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        Log.e("downloadedSize", "" + downloadedSize);
                        Log.e("saved", "saved");

                        // Output stream to write file
                        OutputStream output = new FileOutputStream(StaticUtils.IMAGES_PATH_ON_DEVICE + imageName.get(i));

                        // writing byte array in file
                        output.write(baf.toByteArray());

                        // flushing output
                        output.flush();

                        // closing streams
                        output.close();

                        input.close();
                    } else {
                        input.close();
                        Log.e("", "no network on image download");
                    }

                }

            } catch (ConnectException e){
                e.printStackTrace();
                mRes = "error";
            } catch (Exception e) {
                e.printStackTrace();
                mRes = "error";
            }
        }

        return mRes;

    }

    /**
     * Request code 100 with RESULT_OK carries chosen coordinates as "latitude" and "longitude",
     * each defaulting to 0. They are saved, manual entry is marked so later fetches skip the GPS
     * check, and the progress dialog is closed. Any other code or result changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 100) {

            if (resultCode == Activity.RESULT_OK) {
                double longitude = data.getDoubleExtra("longitude", 0);
                double latitude = data.getDoubleExtra("latitude", 0);

                mPref.mSaveCurrentLatitude(latitude);
                mPref.mSaveCurrentLongitude(longitude);

                isClickedEnterManually = true;
                mProgressDialog.dismiss();

                System.out.println("LAT_LNG : " + latitude + " Vs" + longitude + " " + isClickedEnterManually);

            }
        }

    }

    /*****************************************************************************/
    /******************************  WEBSERVICE CLASSES **************************/
    /*****************************************************************************/

    class ServicesBgImageWebService extends AsyncTask<String, Void, String> {

        /**
         * Posts the stored last sync time, wrapped in a one-element JSON array under the key json,
         * to the image endpoint. When errorFlg is "0", it saves each returned image, reloads the
         * lists, downloads the missing files and stores the server's lastSyncTime. It returns the
         * outer fragment's mSuccess, mUnSuccess or mError value.
         */
        @Override
        protected String doInBackground(String... strings) {
            System.out.println("Start of ServicesBgImageWebService doInBackground");

            String mSuccess;
            TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());

            try {

                JSONArray mJsonArray = new JSONArray();
                JSONObject mJsonObj = new JSONObject();
                mJsonObj.put("lastSyncTime", mPref.mGetServiceBgImagesLastSyncTime());
                mJsonArray.put(mJsonObj);

                ContentValues mCv = new ContentValues();
                // The request body is the string form of these ContentValues.
                mCv.put("json", mJsonArray.toString());

                Log.e("", "SERVICE_BG_IMAGE_URL request " + StaticUtils.SERVICE_BG_IMAGE_URL + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.SERVICE_BG_IMAGE_URL, mCv.toString());
                Log.e("", "SERVICE_BG_IMAGE_URL response " + response);

                JSONObject mResponseObj = new JSONObject(response);

                if (mResponseObj.getString("errorFlg").equalsIgnoreCase("0")) {
                    JSONArray mBgImagesArray = mResponseObj.getJSONArray("BackgroundImages");

                    if (mBgImagesArray.length() > 0) {

                        for (int i=0; i<mBgImagesArray.length(); i++) {
                            JSONObject mImageObj = mBgImagesArray.getJSONObject(i);

                            // Name is the service type followed by the last path segment of the
                            // image URL, with every slash replaced by an underscore; for example,
                            // type 3 and a URL ending /img/a.png give 3/a.png and then 3_a.png.
                            String imageName = mImageObj.getString("ServiceType") + mImageObj.getString("Image").substring(mImageObj.getString("Image").lastIndexOf("/"));
                            imageName = imageName.replace('/', '_');
                            // Keeps one row per ServiceType: an existing row is updated, otherwise
                            // a new one is inserted.
                            Cursor cursor = mDb.checkServicesBgImageExist(mImageObj.getString("ServiceType"));
                            if (cursor.getCount() > 0) {
                                mDb.updateServiceImage(mImageObj.getString("ServiceType"), mImageObj.getString("Image"), imageName);
                            } else {
                                mDb.insertServicesBgImages(mImageObj.getString("ServiceType"), mImageObj.getString("Image"), imageName);
                            }
                            cursor.close();

                        }
                        // The database is closed on each path: here, in the empty-array and
                        // error-flag branches, and in the catch.
                        mDb.close();

                        // getting images from database for image download
                        getHomeImagesFromDB();

                        ArrayList<String> mImageUrlsToDownload = new ArrayList<>();
                        ArrayList<String> mImageNamesToDownload = new ArrayList<>();

                        File file = new File(StaticUtils.IMAGES_PATH_ON_DEVICE);
                        // The folder is created first so the FileOutputStream in mDownloadImage
                        // has a directory to write into.
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        // checking images in sd card and adding in array for download
                        for (int i = 0; i < mBgImageNameLst.size(); i++) {

                            File fileToCheck = new File(StaticUtils.IMAGES_PATH_ON_DEVICE + mBgImageNameLst.get(i));

                            // Only names that have no file on the device are queued for download.
                            if (!fileToCheck.exists()) {
                                System.out.println("not exist");

                                mImageUrlsToDownload.add(mBgImageUrlLst.get(i));
                                mImageNamesToDownload.add(mBgImageNameLst.get(i));
                            }
                        }

                        // Its "success" or "error" result is not used; the server's sync time
                        // below is stored either way.
                        mDownloadImage(mImageUrlsToDownload, mImageNamesToDownload);

                    } else {
                        mDb.close();
                    }

                    mPref.mSaveServiceBgImagesLastSyncTime(mResponseObj.getString("lastSyncTime"));
                    mSuccess = HomeFragment.this.mSuccess;

                }  else {

                    mDb.close();

                    mSuccess = mUnSuccess;
                }

            } catch (Exception e) {
                e.printStackTrace();
                mDb.close();

                mSuccess = mError;
            }

            return mSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            System.out.println("Start of ServicesBgImageWebService onPostExecute");

            setHomeBgImagesFromSdCard();
        }
    }

    /*************************************************************************/
    /****************************** RECEIVER CLASSES *************************/
    /*************************************************************************/

    public class BroadCstRcv extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("", "Home fragment onReceive");

            if (intent.getAction().equalsIgnoreCase(StaticUtils.LOGIN_COMPLETED) ||
                    intent.getAction().equalsIgnoreCase(StaticUtils.LOGOUT_COMPLETED)) {

                checkLoginStatus();
            }
        }
    }

    /**
     * Receives the outcome of the nearby-services fetch. On "Success" it replaces all four lists
     * with the serialized extras and shows both counts. Any other result clears the fetch flag, so
     * the next tile tap or location callback fetches again, and shows an error. A broadcast
     * without extras only closes the progress dialog.
     */
    public class BrdCstRcvServicesFetched extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("", "home fragment receive services fetched");
            mDismissProgressDialog();

            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // getting all the response
                if (bundle.getString("result").equalsIgnoreCase("Success")) {

                    mOneTimeCategoryLst = (ArrayList<OneTimeServiceCategory>) bundle.getSerializable("otsCategoryLst");
                    mOneTimeBusinessObj = (ArrayList<Object>) bundle.getSerializable("otsBusinessObj");

                    mDailyCategoryLst = (ArrayList<DailyServiceCategory>) bundle.getSerializable("dsCategoryLst");
                    mDailyBusinessObj = (ArrayList<Object>) bundle.getSerializable("dsBusinessObj");

                    mTvDailyServiceCnt.setText(bundle.getString("dailyServiceCount"));
                    mTvOneTimeServiceCnt.setText(bundle.getString("oneTimeServiceCount"));

                    mTvDailyServiceCnt.setVisibility(View.VISIBLE);
                    mTvOneTimeServiceCnt.setVisibility(View.VISIBLE);

                } else {
                    isFetchingServicesWSCalled = false;

                    mShowMessageAlertDialog(getActivity(), "", StaticUtils.ERROR_OCCURED, true, "");


                }

            }

        }
    }

}
