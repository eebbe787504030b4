/*
 * Shows the user's favourites in a two-tab pager and refreshes them from the server on every
 * activity creation. onActivityCreated starts the MyFavourites task, styles the tab strip, and
 * attaches a MyPagerAdapter holding a daily-service and a one-time-service child fragment. The
 * task reads the user id from the local user table, posts it to the favourites endpoint, and
 * parses each returned business plus its category images. On success it replaces two local tables
 * with the parsed data; besides that, its only output is a status string that decides whether an
 * error dialog appears.
 */
package me.renvozo.fragments.menu_fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.fragments.child_fragments.DailyServiceFavouriteFragment;
import me.renvozo.fragments.child_fragments.OneTimeServiceFavouriteFragment;
import me.renvozo.models.FavouriteBusiness;
import me.renvozo.models.FavouriteBusinessService;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.PagerSlidingTabStrip;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavouritesFragment extends BaseFragment {

    private View fragmentView;
    private MyPagerAdapter mPagerAdapter;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mViewPager;
    /**
     * Stays "" when the user table is empty, in which case the request is sent with an empty
     * userId.
     */
    private String mUserId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_menu_my_favourites, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) fragmentView.findViewById(R.id.xTabs);
        mViewPager = (ViewPager) fragmentView.findViewById(R.id.pager);

        // execute() returns immediately, so the tab strip and adapter below are set up while the
        // request is still running behind the progress dialog.
        new MyFavourites().execute();

        mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.tab_indigator_color));
        mPagerSlidingTabStrip.setIndicatorHeight((int) getResources().getDimension(R.dimen.indicator_height));
        mPagerSlidingTabStrip.setDividerColor(getResources().getColor(R.color.red));
        mPagerSlidingTabStrip.setUnderlineColor(getResources().getColor(android.R.color.transparent));

        mPagerSlidingTabStrip.setTextSize((int) getResources().getDimension(R.dimen.tab_text_size));
        mPagerSlidingTabStrip.setTabPaddingLeftRight((int) getResources().getDimension(R.dimen.padding_small));
        mPagerSlidingTabStrip.setAllCaps(true);
        mPagerSlidingTabStrip.setTypeface(StaticUtils.SetTabsFont(getActivity()), Typeface.BOLD);

        mPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mPagerSlidingTabStrip.setViewPager(mViewPager);
        // The two tabs each take half of mScreenWidth.
        mPagerSlidingTabStrip.setTabWidth(mScreenWidth / 2);
    }

    class MyFavourites extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mShowProgressDialog();
        }

        @Override
        protected String doInBackground(String... strings) {

            // The database is opened on the background thread. The same handle is closed on every
            // return path below, including the exception path.
            TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
            Cursor mCur = mDb.getAllDataFromTable(mDb.mUserTable);
            if (mCur.getCount() > 0) {
                mCur.moveToFirst();
                mUserId = mCur.getString(mCur.getColumnIndex("_id"));
            }
            mCur.close();
            try {

                JSONArray mJsonArray = new JSONArray();
                JSONObject mJsonObj = new JSONObject();

                mJsonObj.put("userId", mUserId);

                mJsonArray.put(mJsonObj);
                ContentValues mCv = new ContentValues();
                mCv.put("json", mJsonArray.toString());
                System.out.println("FAVOURITES_LIST_URL" + " " + StaticUtils.FAVOURITES_LIST_URL + mCv);
                TezzUrlConnection mConnection = new TezzUrlConnection();
                String response = mConnection.mEstablishUrlConnection(StaticUtils.FAVOURITES_LIST_URL, mCv.toString());
                System.out.println("response" + response);
                JSONObject mResponseObj = new JSONObject(response);
                String mErrorFlag = mResponseObj.getString("errorFlg");

                if (mErrorFlag.equalsIgnoreCase("0")) {

                    ArrayList<FavouriteBusiness> mFavouriteBusinessLst = new ArrayList<>();
                    ArrayList<FavouriteBusinessService> mFavouriteBusinessServiceLst = new ArrayList<>();

                    // Each business entry yields one FavouriteBusiness and one
                    // FavouriteBusinessService per string in its "categoryimage" array, keyed by
                    // BusinessId. For example, two businesses with 3 and 1 images produce 2
                    // business rows and 4 service rows.
                    JSONArray mFavouritesArray = mResponseObj.getJSONArray("business");
                    for (int i = 0; i < mFavouritesArray.length(); i++) {

                        JSONObject mFavouriteObj = mFavouritesArray.getJSONObject(i);
                        mFavouriteBusinessLst.add(new FavouriteBusiness(mFavouriteObj.getString("BusinessId"),
                                mFavouriteObj.getString("serviceType"),
                                mFavouriteObj.getString("BusinessName"),
                                mFavouriteObj.getString("image"),
                                mFavouriteObj.getString("latitude"),
                                mFavouriteObj.getString("longitude"),
                                mFavouriteObj.getString("avgDeliveryTime"),
                                mFavouriteObj.getString("avgRating"),
                                mFavouriteObj.getString("oneTimeCategoryId"),
                                mFavouriteObj.getString("dailyCategoryId")));

                        JSONArray mServicesImageArray = mFavouriteObj.getJSONArray("categoryimage");

                        for (int j = 0; j < mServicesImageArray.length(); j++) {
                            mFavouriteBusinessServiceLst.add(new FavouriteBusinessService(mFavouriteObj.getString("BusinessId"),
                                    mServicesImageArray.getString(j)));
                        }

                    }

                    // Tables are emptied only after the whole response has parsed, so a missing
                    // key throws before any delete and leaves the previous favourites in place. An
                    // empty "business" array leaves both tables empty, because the inserts are
                    // skipped for empty lists.
                    mDb.deleteTable(mDb.mFavouriteTable); // clear the favourites removed since
                    if (mFavouriteBusinessLst.size() > 0)
                        mDb.insertFavourites(mFavouriteBusinessLst);

                    mDb.deleteTable(mDb.mDsFavouriteBusinessServicesTable); // clear the older fav services
                    if (mFavouriteBusinessServiceLst.size() > 0)
                        mDb.insertDsFavouriteBusinessServices(mFavouriteBusinessServiceLst);

                    mDb.close();
                    return mSuccess;
                } else if (mErrorFlag.equalsIgnoreCase("2")) {
                    mDb.close();
                    return mUnSuccess;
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
            // The activity check covers the fragment being detached before the task finishes.
            // Unsuccessful and error results both show the same generic message, and success shows
            // nothing.
            if (!result.equalsIgnoreCase(mSuccess) && getActivity() != null)
                mShowMessageAlertDialog(getActivity(), "", StaticUtils.ERROR_OCCURED, true, "");
        }

    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Titles set the tab count through getCount, and their order must match the fragments
         * list: index 0 is the daily-service tab and index 1 the one-time-service tab.
         */
        private String[] mBusinessTabTitles = new String[]{"Subscriptions", "Shopping Nearby"};
        private List<Fragment> fragments = new ArrayList<>();

        /**
         * Both child fragments are created once per adapter. FragmentPagerAdapter asks getItem
         * only for pages not already held by the child FragmentManager.
         */
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new DailyServiceFavouriteFragment());
            fragments.add(new OneTimeServiceFavouriteFragment());
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return mBusinessTabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mBusinessTabTitles[position];
        }
    }

}
