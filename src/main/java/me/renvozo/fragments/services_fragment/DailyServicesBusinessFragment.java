/*
 * Shows one tab's list of daily-service businesses, with the user's subscribed businesses first,
 * then favourites, then all others. newInstance packs the lists into the arguments Bundle, and
 * onActivityCreated reads them back. It then loads favourite and subscribed business IDs from
 * TezzDatabase, groups and sorts the businesses, and hands the ordered list to the adapter. A tap
 * opens the business's category screen only when the network is available. Scroll events go to the
 * tab holder inherited from ScrollTabHolderFragment, tagged with this tab's position.
 */
package me.renvozo.fragments.services_fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.renvozo.R;
import me.renvozo.activities.DailyServicesBusinessCategoryScreen;
import me.renvozo.adapters.DailyServiceBusinessAdapter;
import me.renvozo.models.DailyServiceBusiness;
import me.renvozo.models.DailyServiceCategory;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;

public class DailyServicesBusinessFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView mLvBusiness;
    private DailyServiceBusinessAdapter mBusinessAdapter;
    /**
     * Tab index read from the arguments; every forwarded scroll event carries it so the holder can
     * tell which tab scrolled.
     */
    private int mPosition;
    /**
     * The final display order, handed to the adapter and indexed directly by onItemClick, so both
     * see the same list.
     */
    private ArrayList<DailyServiceBusiness> mBusinessLst;
    private ArrayList<DailyServiceCategory> mCategoryLst;
    private String mCategoryId;
    private View mView;
    private ArrayList<String> mFavouriteLst;
    private ArrayList<String> mSubscribedLst;

    /**
     * The Bundle keys written here are read back under the same strings in onActivityCreated, so
     * they must stay in step.
     */
    public static Fragment newInstance(int position, String categoryId, ArrayList<DailyServiceCategory> categoryLst, ArrayList<DailyServiceBusiness> businessLst) {
        DailyServicesBusinessFragment f = new DailyServicesBusinessFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putSerializable("categoryLst", categoryLst);
        b.putSerializable("businessLst", businessLst);
        b.putSerializable("categoryId", categoryId);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_daily_services_business, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLvBusiness = (ListView) mView.findViewById(R.id.xLvBusiness);
        mLvBusiness.setOnScrollListener(this);

        mPosition = getArguments().getInt("position");
        mCategoryLst = (ArrayList<DailyServiceCategory>) getArguments().getSerializable("categoryLst");
        mCategoryId = getArguments().getString("categoryId");

        ArrayList<DailyServiceBusiness> allBusinessLst = (ArrayList<DailyServiceBusiness>) getArguments().getSerializable("businessLst");
        // Both ID lists must be loaded before the grouping loop below reads them; each helper
        // replaces its list with a new one.
        getFavouritesFromDb();
        getSubscribedBusinessFromDb();


        ArrayList<DailyServiceBusiness> subscribedBusiness = new ArrayList<>();
        ArrayList<DailyServiceBusiness> favBusinesses = new ArrayList<>();
        ArrayList<DailyServiceBusiness> otherBusinesses = new ArrayList<>();

        // Each business goes into exactly one group, and one whose ID is both subscribed and
        // favourite lands only in the subscribed group because that check comes first.
        for (int i = 0; i < allBusinessLst.size(); i++) {
            if (mSubscribedLst.contains(allBusinessLst.get(i).getBusinessId())) {
                subscribedBusiness.add(allBusinessLst.get(i));
            } else if (mFavouriteLst.contains(allBusinessLst.get(i).getBusinessId())) {
                favBusinesses.add(allBusinessLst.get(i));
            } else {
                otherBusinesses.add(allBusinessLst.get(i));
            }
        }
        /*================= FINAL COMPARATORS ============================*/
        Collections.sort(subscribedBusiness, new FavouriteComparator());
        // Subscribed and favourite groups sort by name ignoring case, and the rest by rating then
        // distance.
        Collections.sort(favBusinesses, new FavouriteComparator());
        Collections.sort(otherBusinesses, new RatingDistanceComparator());
        // Adding the three sorted groups in turn gives subscribed, then favourites, then the rest;
        // an empty group adds nothing.
        mBusinessLst = new ArrayList<>();
        mBusinessLst.addAll(subscribedBusiness);
        mBusinessLst.addAll(favBusinesses);
        mBusinessLst.addAll(otherBusinesses);

        mBusinessAdapter = new DailyServiceBusinessAdapter(getActivity(), mFavouriteLst, mSubscribedLst, mCategoryLst, mBusinessLst);
        mLvBusiness.setAdapter(mBusinessAdapter);
        mLvBusiness.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (mNetworkStatus.isNetworkAvailable()) {
            Intent intent = new Intent(getActivity(), DailyServicesBusinessCategoryScreen.class);
            Bundle b = new Bundle();
            // position indexes mBusinessLst directly, the same list the adapter was given.
            DailyServiceBusiness mBusiness = mBusinessLst.get(position);
            b.putString("businessId", mBusiness.getBusinessId());
            b.putString("businessDistance", distanceToString(mBusiness.getDistance()));
            b.putString("categoryId", mCategoryId);
            intent.putExtras(b);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            mShowMessageAlertDialog(getActivity(), StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "");
        }
    }

    /**
     * Collects the _id of each favourite row for service type "D"; the count check skips the
     * do-while on an empty cursor, leaving the list empty.
     */
    private void getFavouritesFromDb() {
        mFavouriteLst = new ArrayList<String>();
        TezzDatabase mDb;
        mDb = TezzDatabase.GET_INSTANCE(getActivity());
        Cursor mCur;
        mCur = mDb.getFavouriteBusinessIdLstBasedOnServiceType("D");
        if (mCur.getCount() > 0) {
            mCur.moveToFirst();
            do {
                mFavouriteLst.add(mCur.getString(mCur.getColumnIndex("_id")));
            } while (mCur.moveToNext());
        }

        // The cursor and database are closed here; getSubscribedBusinessFromDb obtains its
        // instance again through GET_INSTANCE.
        mCur.close();
        mDb.close();
    }

    private void getSubscribedBusinessFromDb() {
        mSubscribedLst = new ArrayList<String>();
        TezzDatabase mDb;
        mDb = TezzDatabase.GET_INSTANCE(getActivity());
        Cursor mCur;
        mCur = mDb.getSubscribedBusinessFromDB();
        if (mCur.getCount() > 0) {
            mCur.moveToFirst();
            do {
                mSubscribedLst.add(mCur.getString(mCur.getColumnIndex("_id")));
            } while (mCur.moveToNext());
        }

        mCur.close();
        mDb.close();
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // A zero offset leaves a list already scrolled past its first row where it is; otherwise
        // row 1 is placed scrollHeight pixels from the top, e.g. 120 puts it 120 px down.
        if (scrollHeight == 0 && mLvBusiness.getFirstVisiblePosition() >= 1) {
            return;
        }

        mLvBusiness.setSelectionFromTop(1, scrollHeight);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Events are dropped while no holder is set.
        if (mScrollTabHolder != null)
            mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int i) {
    }

    /**
     * Compares b2 against b1 so the greater rating sorts first; equal ratings fall back to
     * ascending distance, so 1.2 comes before 3.5.
     */
    private class RatingDistanceComparator implements Comparator<DailyServiceBusiness> {
        @Override
        public int compare(DailyServiceBusiness b1, DailyServiceBusiness b2) {
            int ratingResult = b2.getRating().compareTo(b1.getRating());
            if (ratingResult == 0) {
                ratingResult = Double.valueOf(b1.getDistance()).compareTo(Double.valueOf(b2.getDistance()));
            }
            return ratingResult;
        }
    }

    private class FavouriteComparator implements Comparator<DailyServiceBusiness> {
        @Override
        public int compare(DailyServiceBusiness b1, DailyServiceBusiness b2) {
            // String.valueOf turns a null name into the text "null", so a null name sorts as that
            // word instead of throwing.
            return String.valueOf(b1.getBusinessName()).compareToIgnoreCase(String.valueOf(b2.getBusinessName()));
        }
    }
}
