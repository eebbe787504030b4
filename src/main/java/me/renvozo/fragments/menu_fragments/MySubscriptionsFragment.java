/*
 * Shows a month calendar that marks subscription delivery days, above a list of the items due on
 * the selected day, grouped by business with a pinned header for each business. On activity
 * creation it registers a local broadcast receiver, builds the list header and footer, and
 * installs a CaldroidFragment. It then loads two date lists from TezzDatabase (edited days and
 * normal days), paints them onto the calendar and selects today. Selecting a date repaints the old
 * and new cells and rebuilds the adapter for that day from the database. Broadcasts either jump
 * back to today or reload and repaint everything after a subscription edit.
 */
package me.renvozo.fragments.menu_fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import me.renvozo.R;
import me.renvozo.activities.EditSubscriptionScreen;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.helperclasses.PinnedHeaderListView;
import me.renvozo.helperclasses.SectionedBaseAdapter;
import me.renvozo.models.SubscribedItem;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.tezzcalendar.caldroid.CaldroidFragment;
import me.renvozo.tezzcalendar.caldroid.CaldroidListener;
import me.renvozo.utils.StaticUtils;

/**
 * The calendar listener, the broadcast receiver and the loading methods all read and write shared
 * fields here. The selection pair mPreviouslySelectedDate and mPreviouslySelectedDateStr must
 * always be changed together, because painting looks up the string while Caldroid takes the Date.
 */
public class MySubscriptionsFragment extends BaseFragment {

    private PinnedHeaderListView mPinnedHeaderLv;
    private CaldroidFragment caldroidFragment;
    private View fragmentView;
    private ImageView mIvNoResult;
    private TextView mTvNoResult;
    private ViewGroup mFooterView;

    /**
     * Currently highlighted day. setCustomResourceForAllSubscribedDates resets it to today, and
     * mChangeBackgroundOfClickedDate replaces it on each new selection.
     */
    private Date mPreviouslySelectedDate;

    private Typeface mRegTf;
    private BroadCstRsv mBroadCstRsv;

    /**
     * True when the selected day, parsed at midnight, falls after the last sync time stored in
     * preferences; the adapter uses it to decide whether rows may offer editing.
     */
    private Boolean isClickedDateIsFutture;

    /**
     * mBusinessId is parallel to mBusinessNames by index. mSubscribedDates and mEditedDates hold
     * yyyy-MM-dd strings and share no entries, because the normal-date loader skips any day
     * already present among edited dates.
     */
    private ArrayList<String> mBusinessId,mSubscribedDates,mEditedDates;
    private ArrayList<String> mBusinessNames;
    /**
     * Each entry is an ArrayList of SubscribedItem for one business. It is stored as Object, and
     * the adapter casts it back.
     */
    private ArrayList<Object> mSubscriptionObject;

    private MySubscriptionsAdapter mMySubscriptionsAdapter;

    private String mPreviouslySelectedDateStr;

    /**
     * Height given to the list header so the calendar fits above the rows.
     */
    private int calanderHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated without being attached and is kept so initializeViews can look up
        // children after the activity exists.
        fragmentView = inflater.inflate(R.layout.fragment_menu_my_subscriptions, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Screen width plus one sixth, so a 720 px wide screen gives 720 + 120 = 840 px. This must
        // be computed before initializeViews, which applies it to the header height.
        calanderHeight = mScreenWidth + mScreenWidth / 6;

        // The receiver listens for both local actions handled by BroadCstRsv and is unregistered
        // in onDestroy.
        mBroadCstRsv = new BroadCstRsv();
        IntentFilter mFilter = new IntentFilter(StaticUtils.TODAY_DATE);
        mFilter.addAction(StaticUtils.SUBSCRIPTION_EDITED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadCstRsv, mFilter);

        initializeViews();

        // On recreation the calendar restores from the saved bundle key. Otherwise it opens on the
        // current month; Calendar.MONTH counts from zero, hence the +1 for the month argument.
        caldroidFragment = new CaldroidFragment();
        if (savedInstanceState != null) {
            caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        } else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            args.putBoolean("sixWeeksInCalendar", true);

            caldroidFragment.setArguments(args);
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace swaps out any fragment already in the calendar container, so calendars do not
        // stack when this runs again.
        ft.replace(R.id.calendar1, caldroidFragment);
        ft.commit();

        // Only onSelectDate reacts to input; the other callbacks are left empty.
        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                Log.e("", "mPreviouslySelectedDate " + mPreviouslySelectedDate + " date " + date);
                // Days are compared as yyyy-MM-dd strings, so tapping the already highlighted day
                // does nothing even when the two Date objects differ in time of day.
                if (!mFormatDateToString(mPreviouslySelectedDate).equalsIgnoreCase(mFormatDateToString(date))) {
                    // The repaint must run first, because it moves the stored selection before the
                    // list is rebuilt for the new day.
                    mChangeBackgroundOfClickedDate(date);
                    mGetSubscribedItemsOnClickedDate(date);
                }
            }

            @Override
            public void onChangeMonth(int month, int year) {
            }

            @Override
            public void onLongClickDate(Date date, View view) {           

            }

            @Override
            public void onCaldroidViewCreated() {

            }

        };
        caldroidFragment.setCaldroidListener(listener);

        // Edited dates must load before normal dates, since the normal loader filters against
        // mEditedDates. Painting, which also selects today and fills the list, needs both lists
        // ready.
        mGetAllSubscribedDatesForEdittedDelivery ();        
        mGetAllSubscribedDatesForNormalDelivery();
        setCustomResourceForAllSubscribedDates();

    }

    private void initializeViews() {
        // Both date lists are created here, before the loaders called later in onActivityCreated
        // clear and fill them.
        mSubscribedDates = new ArrayList<>();
        mEditedDates = new ArrayList<>();

        mPinnedHeaderLv = (PinnedHeaderListView) fragmentView.findViewById(R.id.xPinnedHeaderLvSubscriptions);
        mRegTf = StaticUtils.GET_LST_VW_TF(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflating against the list gives the header layout params that can be resized before it
        // is added.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.view_header_my_subscription, mPinnedHeaderLv, false);
        header.getLayoutParams().height = calanderHeight;
        header.requestLayout();

        mPinnedHeaderLv.addHeaderView(header);

        // The footer is kept in a field because setFooterView removes and re-adds it depending on
        // whether the day has results.
        mFooterView = (ViewGroup) inflater.inflate(R.layout.view_footer_my_subscription, mPinnedHeaderLv, false);

        mIvNoResult = (ImageView) mFooterView.findViewById(R.id.xIvNoResult);
        mTvNoResult = (TextView) mFooterView.findViewById(R.id.xTvNoResult);
        mPinnedHeaderLv.addFooterView(mFooterView);

        mTvNoResult.setTypeface(StaticUtils.setAppCustomFont(getActivity()));

        // The list starts empty; the first real adapter is set when today's items load.
        mPinnedHeaderLv.setAdapter(null);
    }

    /**
     * Clears mEditedDates, then fills it with the _date column of every row the database returns
     * for flag "1". The clear keeps repeated calls after an edit from duplicating days, and an
     * empty cursor leaves the list empty.
     */
    private void mGetAllSubscribedDatesForEdittedDelivery (){
        mEditedDates.clear();
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
        Cursor mCur = mDb.getSubscribedEditedDates("1");
        if(mCur.getCount()>0){
            mCur.moveToFirst();
            do{
                mEditedDates.add(mCur.getString(mCur.getColumnIndex("_date")));
            }while(mCur.moveToNext());
        }
        mCur.close();
        mDb.close();
    }

    /**
     * Same query with flag "0", filling mSubscribedDates. A day returned by both queries is kept
     * only in mEditedDates, so the two lists stay disjoint.
     */
    private void mGetAllSubscribedDatesForNormalDelivery (){
        mSubscribedDates.clear();
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
        Cursor mCur = mDb.getSubscribedEditedDates("0");
        if(mCur.getCount()>0){
            mCur.moveToFirst();
            do{
                if(!mEditedDates.contains(mCur.getString(mCur.getColumnIndex("_date")))){
                    mSubscribedDates.add(mCur.getString(mCur.getColumnIndex("_date")));           
                }
            }while(mCur.moveToNext());
        }
        mCur.close();
        mDb.close();
    }

    /**
     * Resets the selection to today and paints every known day: normal days get cal_delivery and
     * edited days get cal_delivery_edited, both with black text. Whichever day is today gets
     * cal_selected_delivery with white text. It then loads the list for today.
     */
    private void setCustomResourceForAllSubscribedDates() {
        Date today = getTodayDateFromDeviceCalendar();
        mPreviouslySelectedDate = today;
        mPreviouslySelectedDateStr = mFormatDateToString(today);
        if (caldroidFragment != null) {
            for(int i=0;i<mSubscribedDates.size();i++){
                // The stored string is parsed and reformatted so it can be compared with today on
                // day strings alone, which ignores today's time component.
                Date mSubscribedDate =  mFormatStringToDate(mSubscribedDates.get(i));
                if(mFormatDateToString(mSubscribedDate).equalsIgnoreCase(mFormatDateToString(today))){
                    Log.e("", "setting normal bg for today");
                    caldroidFragment.setBackgroundResourceForDate(R.drawable.cal_selected_delivery, mSubscribedDate);
                    caldroidFragment.setTextColorForDate(R.color.white, mSubscribedDate);
                }else{
                    caldroidFragment.setBackgroundResourceForDate(R.drawable.cal_delivery, mSubscribedDate);
                    caldroidFragment.setTextColorForDate(R.color.black, mSubscribedDate);
                }    
            }
        }
        if (caldroidFragment != null) {
            // Edited days are painted after normal ones, so on any day present in both lists the
            // edited style is the one left.
            for(int i=0;i<mEditedDates.size();i++){
                Date mEditedDate =  mFormatStringToDate(mEditedDates.get(i));
                if(mFormatDateToString(mEditedDate).equalsIgnoreCase(mFormatDateToString(today))){
                    Log.e("", "setting edited bg for today");
                    caldroidFragment.setBackgroundResourceForDate(R.drawable.cal_selected_delivery, mEditedDate);
                    caldroidFragment.setTextColorForDate(R.color.white, mEditedDate);
                }else{
                    caldroidFragment.setBackgroundResourceForDate(R.drawable.cal_delivery_edited, mEditedDate);
                    caldroidFragment.setTextColorForDate(R.color.black, mEditedDate);
                }    
            }
        }
        // mPreviouslySelectedDate was just set to today, so this fills the list for today.
        mGetSubscribedItemsOnClickedDate(mPreviouslySelectedDate);
    }

    /**
     * Restores the plain style of the old selection, chosen by which list its string is in:
     * edited, then normal, otherwise the default cell background. It then moves the selection to
     * the clicked day and paints it. Edited days get the selected background with black text,
     * normal days get white text, and days without a delivery get cal_selected_no_delivery.
     */
    private void mChangeBackgroundOfClickedDate(Date clickedDate) {
        if (caldroidFragment != null) {
            if(mEditedDates.contains(mPreviouslySelectedDateStr)){
                caldroidFragment.setBackgroundResourceForDate(R.drawable.cal_delivery_edited, mPreviouslySelectedDate);
                caldroidFragment.setTextColorForDate(R.color.black, mPreviouslySelectedDate);
            }else if(mSubscribedDates.contains(mPreviouslySelectedDateStr)){
                caldroidFragment.setBackgroundResourceForDate(R.drawable.cal_delivery, mPreviouslySelectedDate);
                caldroidFragment.setTextColorForDate(R.color.black, mPreviouslySelectedDate);
            }else{
                caldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_cell_bg, mPreviouslySelectedDate);
                caldroidFragment.setTextColorForDate(R.color.black, mPreviouslySelectedDate);
            }   

            // Both selection fields are updated together, because the next call restores the old
            // cell by string but addresses Caldroid by Date.
            mPreviouslySelectedDate = clickedDate;
            mPreviouslySelectedDateStr = mFormatDateToString(clickedDate);

            if(mEditedDates.contains(mFormatDateToString(clickedDate))){
                caldroidFragment.setBackgroundResourceForDate(R.drawable.cal_selected_delivery, clickedDate);
                caldroidFragment.setTextColorForDate(R.color.black, clickedDate);

            }else if(mSubscribedDates.contains(mFormatDateToString(clickedDate))){
                caldroidFragment.setBackgroundResourceForDate(R.drawable.cal_selected_delivery, clickedDate);
                caldroidFragment.setTextColorForDate(R.color.white, clickedDate);
            }else{
                caldroidFragment.setBackgroundResourceForDate(R.drawable.cal_selected_no_delivery, clickedDate);
                caldroidFragment.setTextColorForDate(R.color.white, clickedDate);
            }    
            // Called once, after both the old and the new cell have been restyled.
            caldroidFragment.refreshView();
        }
    }

    /**
     * Rebuilds the list for one day. Fresh lists are created on each call, so an adapter built
     * earlier keeps its own lists. If the last sync time falls on the clicked day itself, that day
     * parses to midnight, which is not after the sync time, so it is not future; the following day
     * is.
     */
    private void mGetSubscribedItemsOnClickedDate(Date date){
        mBusinessNames = new ArrayList<>();
        mBusinessId = new ArrayList<>();
        mSubscriptionObject = new ArrayList<>();

        String clickedDate = mFormatDateToString(date);
        // Reparsing the formatted string truncates the clicked date to midnight before it is
        // compared with the full sync timestamp.
        SimpleDateFormat clickedDateFormatter= new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date clickedDateToCompare = null;
        Date serverTodayDateToCompare = null;
        try {
            clickedDateToCompare = clickedDateFormatter.parse(clickedDate);
            serverTodayDateToCompare = serverDateFormatter.parse(mPref.mGetMySubscriptionLastSyncTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        isClickedDateIsFutture = false;
        if(clickedDateToCompare.after(serverTodayDateToCompare)){
            isClickedDateIsFutture = true;
        }else{
            isClickedDateIsFutture = false;
        }
        // A day in neither list skips the database entirely: it gets an empty adapter and the
        // no-result footer.
        if(!mSubscribedDates.contains(clickedDate) && !mEditedDates.contains(clickedDate)){
            mBusinessNames.clear();
            mBusinessId.clear();
            mSubscriptionObject.clear();

            //set no result message
            setFooterView(date);

            mMySubscriptionsAdapter = new MySubscriptionsAdapter(getActivity(), mBusinessNames,mSubscriptionObject,isClickedDateIsFutture,clickedDate);
            mPinnedHeaderLv.setAdapter(mMySubscriptionsAdapter);
        }else{
            mGetDataForClickedDates(clickedDate,isClickedDateIsFutture);
        }
    }

    /**
     * Queries the distinct businesses for the day, keeping names and ids in parallel lists, then
     * runs one service query per business id and wraps each row in a SubscribedItem. A business
     * whose service query returns no rows adds nothing to mSubscriptionObject. The database is
     * closed once, after every per-business cursor has been closed.
     */
    private void mGetDataForClickedDates(String clickedDate,Boolean isClickedDateIsFutture){
        TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());

        Cursor mCur = mDb.getDistinctBusinessBasedOnDate(clickedDate);
        if(mCur.getCount()>0){
            mCur.moveToFirst();
            do{
                mBusinessNames.add(mCur.getString(mCur.getColumnIndex("_business_name")));
                mBusinessId.add(mCur.getString(mCur.getColumnIndex("_id")));
            }while(mCur.moveToNext());
        }
        mCur.close();

        for(int i=0;i<mBusinessId.size();i++){
            Cursor mCursor = mDb.getAllServicesBasedOnDateAndBusinessId(clickedDate, mBusinessId.get(i));
            if(mCursor.getCount()>0){
                ArrayList<SubscribedItem> mItemsLst = new ArrayList<>();
                mCursor.moveToFirst();
                do{
                    // The SubscribedItem constructor is positional, so the column reads must stay
                    // in this order.
                    mItemsLst.add(new SubscribedItem(mCursor.getString(mCursor.getColumnIndex("_id")), 
                            mCursor.getString(mCursor.getColumnIndex("_service_id")), 
                            mCursor.getString(mCursor.getColumnIndex("_service_image")), 
                            mCursor.getString(mCursor.getColumnIndex("_service_name")), 
                            mCursor.getString(mCursor.getColumnIndex("_service_qty")), 
                            mCursor.getString(mCursor.getColumnIndex("_service_unit")), 
                            mCursor.getString(mCursor.getColumnIndex("_remaining_qty")),
                            mCursor.getString(mCursor.getColumnIndex("_qty")),
                            mCursor.getString(mCursor.getColumnIndex("_service_editable")),
                            mCursor.getString(mCursor.getColumnIndex("_delivery_flag")),
                            mCursor.getString(mCursor.getColumnIndex("_service_price")),
                            mCursor.getString(mCursor.getColumnIndex("_edit_flg")),
                            mCursor.getString(mCursor.getColumnIndex("_subscribed_date"))));                        
                }while(mCursor.moveToNext());
                mSubscriptionObject.add(mItemsLst);
            }
            mCursor.close();
        }
        mDb.close();

        //set no result message
        setFooterView(mFormatStringToDate(clickedDate));

        mMySubscriptionsAdapter = new MySubscriptionsAdapter(getActivity(), mBusinessNames,mSubscriptionObject,isClickedDateIsFutture,clickedDate);
        mPinnedHeaderLv.setAdapter(mMySubscriptionsAdapter);
    }

    /**
     * Shows the footer only when no business was loaded. Removing the footer before adding it
     * keeps just one copy attached. Days before a cutoff of the last sync time minus 14 days get
     * the completed-deliveries message; later days get the please-subscribe message. For a sync at
     * 09:00, the cutoff is 09:00 fourteen days earlier, so midnight of that cutoff day is before
     * it and gets the completed message.
     */
    private void setFooterView(Date clickedDate){
        if(mBusinessNames.size() == 0){
            mPinnedHeaderLv.removeFooterView(mFooterView);
            mPinnedHeaderLv.addFooterView(mFooterView);    
            try{
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar cal = Calendar.getInstance();
                cal.setTime(formatter.parse(mPref.mGetMySubscriptionLastSyncTime())); 
                cal.add(Calendar.DATE, -14);
                Date dateBeforeTwoWeeks = cal.getTime();
                if(clickedDate.before(dateBeforeTwoWeeks)){
                    mIvNoResult.setImageResource(R.drawable.cannot_see_subscriptions);
                    mTvNoResult.setText("All scheduled deliveries if any for the day were completed successfully.");

                }else{
                    mIvNoResult.setImageResource(R.drawable.no_deliveries);
                    mTvNoResult.setText("You currently have no deliveries scheduled for this day. Please subscribe.");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            mPinnedHeaderLv.removeFooterView(mFooterView);
        }
    }

    /**
     * Returns the current device date and time; callers reduce it to a yyyy-MM-dd string before
     * comparing.
     */
    private Date getTodayDateFromDeviceCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 0);
        return cal.getTime();
    }

    /**
     * Formats with the default locale and time zone. A new formatter is built on each call, so no
     * SimpleDateFormat instance is shared.
     */
    private String mFormatDateToString(Date date){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(date);
    }

    /**
     * Returns null when the string does not match yyyy-MM-dd, since the parse exception is caught
     * and only logged.
     */
    private Date mFormatStringToDate(String dateStr){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * TODAY_DATE moves the calendar to today and selects it, unless today is already selected.
     * SUBSCRIPTION_EDITED clears the styling of every known day, reloads both date lists,
     * repaints, reselects today and reloads its items.
     */
    private class BroadCstRsv extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(StaticUtils.TODAY_DATE)){
                Log.e("", "today clicked receiver in my subscription fragment");
                Date today = getTodayDateFromDeviceCalendar();
                if(!mFormatDateToString(mPreviouslySelectedDate).equalsIgnoreCase(mFormatDateToString(today))){
                    Log.e(" ", "previously  date is not today.");
                    caldroidFragment.moveToDate(today);
                    mChangeBackgroundOfClickedDate(today);
                    mGetSubscribedItemsOnClickedDate(today);
                }
            }
            else if(intent.getAction().equalsIgnoreCase(StaticUtils.SUBSCRIPTION_EDITED)){
                Log.e("", "subscription edit receiver in my subscription fragment");
                if (caldroidFragment != null) {
                    // Old days are reset first, so any day that vanishes from the database after
                    // the edit loses its delivery marking.
                    for(String date : mSubscribedDates){
                        Date subscribedDate = mFormatStringToDate(date);
                        caldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_cell_bg, subscribedDate);
                        caldroidFragment.setTextColorForDate(R.color.black, subscribedDate);
                    }
                    for(String date : mEditedDates){
                        Date editedDate = mFormatStringToDate(date);
                        caldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_cell_bg, editedDate);
                        caldroidFragment.setTextColorForDate(R.color.black, editedDate);
                    }
                    mBusinessNames.clear();
                    mBusinessId.clear();
                    mSubscriptionObject.clear();
                    // The same order as in onActivityCreated: edited dates first, so the normal
                    // loader can exclude them.
                    mGetAllSubscribedDatesForEdittedDelivery();        
                    mGetAllSubscribedDatesForNormalDelivery();
                    setCustomResourceForAllSubscribedDates();
                    caldroidFragment.refreshView();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onActivityCreated; nulling the field prevents a second
        // unregister.
        if(mBroadCstRsv != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadCstRsv);
            mBroadCstRsv = null;
        }
        super.onDestroy();
    }

    /**
     * Sections are businesses, taken from the names list, and the rows of section i are the
     * SubscribedItem list at index i of the Object list. The constructor stores the lists it is
     * given, not copies, so clearing the fragment's current lists also empties what this adapter
     * reads.
     */
    class MySubscriptionsAdapter extends SectionedBaseAdapter {
        private Context mContext;
        private DisplayImageOptions mOptions;
        private LayoutInflater inflator;
        private ArrayList<String> mABusinessNames;
        private ArrayList<Object> mASubscriptionObj;
        private RowViewHolder rowHolder;
        private HeaderViewHolder headerHolder;
        private Boolean isClickedDateFutture;
        private String mAClickedDate;

        public MySubscriptionsAdapter(Context context,ArrayList<String> mBusinessNames, ArrayList<Object>mSubscriptionObj,Boolean isClickedDateIsFutture ,String clickedDate) {
            this.mContext = context;
            mABusinessNames = mBusinessNames;
            mASubscriptionObj = mSubscriptionObj;
            isClickedDateFutture = isClickedDateIsFutture;
            mAClickedDate = clickedDate;
            // Images are cached in memory and on disk, rotated according to their EXIF data, and
            // drawn rounded with a radius equal to the business_logo_height dimension.
            mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.business_logo_height))).build();
        }

        /**
         * Rows are bound directly from the section lists in getItemView, so no item object is
         * exposed.
         */
        @Override
        public Object getItem(int section, int position) {
            return null;
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            return mABusinessNames.size();
        }

        @Override
        public int getCountForSection(int section) {
            // Relies on each Object entry being an ArrayList of SubscribedItem, as filled by
            // mGetDataForClickedDates.
            ArrayList<SubscribedItem> subscriptionItems = (ArrayList<SubscribedItem>) mASubscriptionObj.get(section);
            return subscriptionItems.size();
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            // View-holder reuse: child views are looked up once per inflated row, and recycled
            // rows return their holder from the tag.
            if(convertView == null){
                inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflator.inflate(R.layout.list_item_my_subscriptions_row, null);
                rowHolder = new RowViewHolder();

                rowHolder.mTvSubscriptionName = (TextView) convertView.findViewById(R.id.xTvSubscriptionName);
                rowHolder.mTvSubscriptnQty = (TextView) convertView.findViewById(R.id.xTvServiceQty);
                rowHolder.mTvCredits = (TextView) convertView.findViewById(R.id.xTvCredits);
                rowHolder.mTvSubscribedQuantity = (TextView) convertView.findViewById(R.id.xTvSubscribedQuantity);
                rowHolder.mTvEdit = (TextView) convertView.findViewById(R.id.xTvSubscriptnEdit);
                rowHolder.mTvDeliveryStatus = (TextView) convertView.findViewById(R.id.xTvDeliveryStatus);
                rowHolder.mProgressbar = (ProgressBar) convertView.findViewById(R.id.xProgressBar);
                rowHolder.mSubscriptionImage = (ImageView) convertView.findViewById(R.id.xIvCategoryItemLogo);

                // Fonts are set only when a row is first created, because a recycled row already
                // has them.
                rowHolder.mTvSubscriptionName.setTypeface(StaticUtils.setAppCustomFont(mContext));
                rowHolder.mTvSubscriptnQty.setTypeface(StaticUtils.setAppCustomFont(mContext));
                rowHolder.mTvCredits.setTypeface(StaticUtils.setAppCustomFont(mContext));
                rowHolder.mTvSubscribedQuantity.setTypeface(StaticUtils.setAppCustomFont(mContext));
                rowHolder.mTvEdit.setTypeface(StaticUtils.setAppCustomFont(mContext));
                rowHolder.mTvDeliveryStatus.setTypeface(StaticUtils.setAppCustomFont(mContext));
                convertView.setTag(rowHolder);
            }else{
                rowHolder = (RowViewHolder) convertView.getTag();
            }  

            ArrayList<SubscribedItem> subscriptionLst = (ArrayList<SubscribedItem>) mASubscriptionObj.get(section);
            final SubscribedItem subscriptionItem = subscriptionLst.get(position);

            rowHolder.mTvSubscriptionName.setText(StaticUtils.makeFirstLetterOfWordCapital(subscriptionItem.getSubscriptionName()));
            rowHolder.mTvSubscriptnQty.setText(subscriptionItem.getSubscriptionQty() + " " + subscriptionItem.getSubscriptionUnit());
            rowHolder.mTvCredits.setText("Credits Left : " + subscriptionItem.getSubscriptionRemainingQty());

            //Setting subscription quantity
            String mServiceUnit = subscriptionItem.getSubscriptionUnit();
            // Both quantities stay 0 if parsing fails, and perDayQty also stays 0 when the first
            // parse throws, so the product shown is 0.
            int mServiceQty = 0, perDayQty = 0;
            try {
                mServiceQty = Integer.parseInt(subscriptionItem.getSubscriptionQty());
                perDayQty = Integer.parseInt(subscriptionItem.getSubscribedQtyPerDate());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String qtyToDisplay = "";
            // Millilitre totals of 1000 or more are split into litres and the remaining
            // millilitres. For 500 ml × 3 per day = 1500, the result is "1 Ltr 500 ml"; 2000 gives
            // "2 Ltr " with an empty remainder; 250 stays "250 ml".
            if (mServiceUnit.equalsIgnoreCase("ml")) {
                int qtyToConvert = mServiceQty * perDayQty;
                if (qtyToConvert < 1000) {
                    qtyToDisplay = qtyToConvert + " " + mServiceUnit;
                } else if (qtyToConvert >= 1000) {
                    int value = qtyToConvert / 1000;
                    int remainder = qtyToConvert % 1000;
                    String remainderStr;
                    if (remainder == 0)
                        remainderStr = "";
                    else
                        remainderStr = remainder + " " + mServiceUnit;
                    qtyToDisplay = value + " Ltr " + remainderStr;
                }
            } else if (mServiceUnit.equalsIgnoreCase("gm") || mServiceUnit.equalsIgnoreCase("gms")) {
                int qtyToConvert = mServiceQty * perDayQty;
                if (qtyToConvert < 1000) {
                    qtyToDisplay = qtyToConvert + " " + mServiceUnit;
                } else if (qtyToConvert >= 1000) {
                    int value = qtyToConvert / 1000;
                    int remainder = qtyToConvert % 1000;
                    String remainderStr;
                    if (remainder == 0)
                        remainderStr = "";
                    else
                        remainderStr = remainder + " " + mServiceUnit;
                    qtyToDisplay = value + " Kg " + remainderStr;
                }
            } else {
                // Any other unit is shown as the plain product of the two quantities followed by
                // the unit.
                qtyToDisplay = (mServiceQty * perDayQty) + " " + mServiceUnit;
            }
            rowHolder.mTvSubscribedQuantity.setText(qtyToDisplay);

            mDisplayImage(subscriptionItem.getSubscriptionImage(), rowHolder.mSubscriptionImage,rowHolder.mProgressbar,mOptions);

            String deliveryFlag = subscriptionItem.getServiceDeliveryFlag();
            String serviceEditFlag = subscriptionItem.getServiceEditFlag();
            // Editing is offered only when the delivery flag is "0", the day is future, the
            // service edit flag is "1" and the item's edited value is "0". Every branch sets both
            // visibilities and the click listener, because a recycled row still carries the state
            // of the item it showed before.
            if(deliveryFlag.equalsIgnoreCase("0") && isClickedDateFutture)
            {
                if ( serviceEditFlag.equalsIgnoreCase("1")){
                    if ( subscriptionItem.getServiceEdited().equalsIgnoreCase("0")){
                        rowHolder.mTvDeliveryStatus.setVisibility(View.GONE);
                        rowHolder.mTvEdit.setVisibility(View.VISIBLE);
                        rowHolder.mTvEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The edit screen receives the item's details and the selected day
                                // string, so it can act on this one delivery day.
                                Intent mIntent = new Intent(mContext, EditSubscriptionScreen.class);
                                mIntent.putExtra("businessId", subscriptionItem.getBusinessId());
                                mIntent.putExtra("serviceId", subscriptionItem.getSubscriptionId());
                                mIntent.putExtra("itemImage", subscriptionItem.getSubscriptionImage());
                                mIntent.putExtra("itemName", subscriptionItem.getSubscriptionName());
                                mIntent.putExtra("itemUnitQty", subscriptionItem.getSubscriptionQty() + " " + subscriptionItem.getSubscriptionUnit());
                                mIntent.putExtra("itemRemainingQty", subscriptionItem.getSubscriptionRemainingQty());
                                mIntent.putExtra("itemDailyQty", subscriptionItem.getSubscribedQtyPerDate());
                                mIntent.putExtra("itemUnitprice", subscriptionItem.getmServiceUnitPrice());
                                mIntent.putExtra("clickedDate", mAClickedDate);
                                startActivity(mIntent);
                                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        });
                    }else{
                        rowHolder.mTvDeliveryStatus.setVisibility(View.VISIBLE);
                        rowHolder.mTvEdit.setVisibility(View.GONE);
                        rowHolder.mTvEdit.setOnClickListener(null);
                        // The row shows Already Edited whenever the item's edited value is
                        // anything other than "0".
                        rowHolder.mTvDeliveryStatus.setText("Already Edited");
                    }    
                }else{
                    rowHolder.mTvDeliveryStatus.setVisibility(View.GONE);
                    rowHolder.mTvEdit.setVisibility(View.GONE);
                    rowHolder.mTvEdit.setOnClickListener(null);
                }

            }else if(deliveryFlag.equalsIgnoreCase("0")){
                rowHolder.mTvDeliveryStatus.setVisibility(View.VISIBLE);
                rowHolder.mTvEdit.setVisibility(View.GONE);
                rowHolder.mTvEdit.setOnClickListener(null);
                rowHolder.mTvDeliveryStatus.setText("Not Delivered");
            }else{
                rowHolder.mTvDeliveryStatus.setVisibility(View.VISIBLE);
                rowHolder.mTvEdit.setVisibility(View.GONE);
                rowHolder.mTvEdit.setOnClickListener(null);
                rowHolder.mTvDeliveryStatus.setText("Delivered");
            }
            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // Uses the same holder reuse as the rows; only the business name changes per section.
            if(convertView == null){
                inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflator.inflate(R.layout.list_item_edit_subscriptions_header, null);
                headerHolder = new HeaderViewHolder();

                headerHolder.mTvBusinessName = (TextView) convertView.findViewById(R.id.xTvBusinessName);
                convertView.setTag(headerHolder);
            }else{
                headerHolder = (HeaderViewHolder) convertView.getTag();
            }

            headerHolder.mTvBusinessName.setText(mABusinessNames.get(section));
            return convertView;
        }

        /**
         * Shows the progress bar in place of the image while loading. The image view is made
         * visible again on both success and failure, so the spinner is not left on screen after
         * either outcome.
         */
        private void mDisplayImage(String url, final ImageView mIvBusinessLogo, final ProgressBar progressBar, DisplayImageOptions mOptions) {
            ImageLoader.getInstance().displayImage(url, mIvBusinessLogo, mOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                    mIvBusinessLogo.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                    mIvBusinessLogo.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                    mIvBusinessLogo.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Caches the header's business name view for reuse.
         */
        class HeaderViewHolder {
            TextView mTvBusinessName;  
        }

        /**
         * Caches the row's views so recycled rows skip findViewById.
         */
        class RowViewHolder {
            TextView mTvSubscriptionName, mTvSubscribedQuantity, mTvEdit, mTvCredits, mTvSubscriptnQty, mTvDeliveryStatus;
            ImageView mSubscriptionImage;
            ProgressBar mProgressbar;
        }
    }
}
