/*
 * Shows the sub-categories of one business, passed in through the intent, with a search box that
 * narrows the list as the user types. getIntentBundleDatas must run before CategoryAdapter is
 * built, because the adapter wraps the list it reads. The adapter's filter matches the typed text
 * against each entry's name and sub-sub-categories and swaps the visible list. Tapping a row, when
 * the network is available, opens OneTimeServiceBusinessProductScreen with the business data and
 * the tapped row's category id.
 */
package me.renvozo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.models.BusinessInformation;
import me.renvozo.models.OneTimeServiceBusinessCategory;
import me.renvozo.utils.StaticUtils;

public class OneTimeServiceBusinessCategoryScreen extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private BusinessInformation mBusinessInformation;
    private DisplayImageOptions mOptions;
    private TextView mTvPageTitle, mTvBack;
    private LinearLayout mLinLayBack;
    private Typeface mTitleTf;
    private ListView mLvSubCategoryLst;
    private EditText editSearchCategory;

    private String mBusinessId = "";
    private String mBusinessDistance = "";
    private String mBusinessName;
    /**
     * mSubCategoryLst comes from the intent, while mAllSubCategoryLst and mAllProductItemObj are
     * created in onCreate and forwarded as extras to the product screen.
     */
    private ArrayList<OneTimeServiceBusinessCategory> mSubCategoryLst;
    private ArrayList<OneTimeServiceBusinessCategory> mAllSubCategoryLst;
    private ArrayList<Object> mAllProductItemObj;
    private CategoryAdapter mCategoryAdapter;
    private String mCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_one_time_services_business_subcategory_screen);

        mAllSubCategoryLst = new ArrayList<OneTimeServiceBusinessCategory>();
        mAllProductItemObj = new ArrayList<Object>();
        mTitleTf = StaticUtils.GET_LST_VW_TF(this);
        mTvBack = (TextView) findViewById(R.id.xTvBack);
        mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
        mTvBack.setTypeface(mTitleTf);
        mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
        editSearchCategory = (EditText) findViewById(R.id.xEt_one_time_category_Search);
        mLvSubCategoryLst = (ListView) findViewById(R.id.xLvSubCategoryLst);
        mLinLayBack = (LinearLayout) findViewById(R.id.xLinLayBack);
        mLinLayBack.setOnClickListener(this);

        // Must come before the adapter is created: it fills mSubCategoryLst, which the adapter
        // uses as both its shown list and its full list.
        getIntentBundleDatas();

        mCategoryAdapter = new CategoryAdapter(this, mSubCategoryLst);
        mLvSubCategoryLst.setAdapter(mCategoryAdapter);
        mLvSubCategoryLst.setOnItemClickListener(this);

        editSearchCategory.setTypeface(StaticUtils.setAppCustomFont(this));

        editSearchCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Each keystroke filters again from the full list, so deleting characters widens
                // the results and an empty box brings back every entry.
                mCategoryAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Reads the business details, category id and sub-category list from the extras; with no
     * extras, every field keeps the value it already had.
     */
    private void getIntentBundleDatas() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mBusinessName = bundle.getString("businessName");
            mBusinessId = bundle.getString("businessId");
            mBusinessDistance = bundle.getString("businessDistance");
            mCategoryId = bundle.getString("categoryId");
            mBusinessInformation = (BusinessInformation) bundle.getSerializable("businessInformation");
            mSubCategoryLst = (ArrayList<OneTimeServiceBusinessCategory>) bundle.getSerializable("subcategoryLst");
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mLinLayBack) {
            finish();
        }
    }

    /**
     * Checks connectivity first and shows the no-internet dialog instead of navigating when
     * offline.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (mNetworkStatus.isNetworkAvailable()) {
            TextView mCategoryName = (TextView) view.findViewById(R.id.xTvCategoryName);
            Intent intent = new Intent(OneTimeServiceBusinessCategoryScreen.this,
                    OneTimeServiceBusinessProductScreen.class);
            Bundle b = new Bundle();
            b.putString("businessId", mBusinessId);
            b.putString("businessDistance", mBusinessDistance);
            // The sub-category id is the tag that getView put on this row's name view, taken from
            // the list currently shown, so it stays correct while the list is filtered.
            b.putString("subCategoryId", mCategoryName.getTag().toString());
            b.putString("categoryId", mCategoryId);
            b.putSerializable("businessInformation", mBusinessInformation);
            b.putSerializable("subcategoryLst", mAllSubCategoryLst);
            b.putSerializable("productLst", mAllProductItemObj);
            intent.putExtras(b);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            mShowMessageAlertDialog(this, StaticUtils.NO_INTERNET_TITLE, StaticUtils.NO_INTERNET_MESSAGE, true, "", false, true);
        }
    }

    /**
     * Holds two lists: mACategoryLst is what is shown, and mAFullCategoryLst is the unfiltered
     * source the filter searches. Both start as the same list, and only mACategoryLst is replaced
     * by filter results.
     */
    private class CategoryAdapter extends BaseAdapter implements Filterable {
        Context mAContext;
        LayoutInflater inflator;
        ArrayList<OneTimeServiceBusinessCategory> mACategoryLst;
        ArrayList<OneTimeServiceBusinessCategory> mAFullCategoryLst;
        ValueFilter valueFilter;
        ViewHolder holder;

        public CategoryAdapter(Context context, ArrayList<OneTimeServiceBusinessCategory> mCategoryLst) {
            this.mAContext = context;
            this.mACategoryLst = mCategoryLst;
            this.mAFullCategoryLst = mCategoryLst;
            inflator = (LayoutInflater) mAContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Also builds the activity's shared mOptions for every row image: memory and disk
            // caching, EXIF orientation, and rounded corners whose radius is the
            // business_logo_height dimension.
            mOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer((int) mAContext.getResources().getDimension(R.dimen.business_logo_height)))
                    .build();
        }

        @Override
        public int getCount() {
            return mACategoryLst.size();
        }

        @Override
        public Object getItem(int i) {
            return mACategoryLst.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * holder is an adapter field, set to the current row's holder on every call before any
         * view is filled.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.onetime_subcat_list, null);
                holder = new ViewHolder();
                holder.mCategoryName = (TextView) convertView.findViewById(R.id.xTvCategoryName);
                holder.mSubCategoryName = (TextView) convertView.findViewById(R.id.xTvSubCategoryName);
                holder.mCategoryImage = (ImageView) convertView.findViewById(R.id.xIvCategoryImage);
                holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.xProgressBar);

                holder.mCategoryName.setTypeface(StaticUtils.GET_LST_VW_TF(mAContext));
                holder.mSubCategoryName.setTypeface(StaticUtils.GET_LST_VW_TF(mAContext));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mCategoryName.setText(mACategoryLst.get(i).getCategoryName());
            holder.mSubCategoryName.setText(mACategoryLst.get(i).getSubSubCategories());

            // Stored here so onItemClick can read it back as the sub-category id to open.
            holder.mCategoryName.setTag(mACategoryLst.get(i).getCategoryId());

            mDisplayImage(mACategoryLst.get(i).getCategoryImageUrl(), holder.mCategoryImage, holder.mProgressBar, mOptions);
            return convertView;
        }

        /**
         * Hides the image and shows the row's spinner while loading, then swaps back on either
         * success or failure, so the spinner never stays up after a failed load.
         */
        private void mDisplayImage(String url, final ImageView mIvBusinessLogo, final ProgressBar progressBar, DisplayImageOptions mOptions) {
            ImageLoader.getInstance().displayImage(url, mIvBusinessLogo,
                    mOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressBar.setVisibility(View.VISIBLE);
                            mIvBusinessLogo.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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

        @Override
        public Filter getFilter() {
            if (valueFilter == null) {
                valueFilter = new ValueFilter();
            }
            return valueFilter;
        }

        class ViewHolder {
            TextView mCategoryName;
            TextView mSubCategoryName;
            ImageView mCategoryImage;
            ProgressBar mProgressBar;
        }

        /**
         * As with any android.widget.Filter, performFiltering runs off the UI thread and
         * publishResults runs on it.
         */
        private class ValueFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null or empty query returns the full list itself, not a copy.
                if (constraint != null && constraint.length() > 0) {

                    ArrayList<OneTimeServiceBusinessCategory> filterList = new ArrayList<>();


                    for (int i = 0; i < mAFullCategoryLst.size(); i++) {

                        // Matches case-insensitively anywhere in name + "," + sub-sub-categories.
                        // For name "Cleaning" and sub-sub-categories "Sofa, Carpet" the text is
                        // "CLEANING,SOFA, CARPET", so "carp" or "ng,so" both match.
                        if ((mAFullCategoryLst.get(i).getCategoryName() + "," + mAFullCategoryLst.get(i).getSubSubCategories()).toUpperCase().contains(constraint.toString().toUpperCase())) {
                            // Each match is rebuilt as a new object carrying the same id, name,
                            // image URL and sub-sub-categories, with that combined text as the
                            // fifth argument.
                            OneTimeServiceBusinessCategory items = new OneTimeServiceBusinessCategory(mAFullCategoryLst.get(i).getCategoryId(), mAFullCategoryLst.get(i).getCategoryName(), mAFullCategoryLst.get(i).getCategoryImageUrl(),mAFullCategoryLst.get(i).getSubSubCategories(),mAFullCategoryLst.get(i).getCategoryName() + "," + mAFullCategoryLst.get(i).getSubSubCategories());
                            filterList.add(items);
                        }
                    }

                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    results.count = mAFullCategoryLst.size();
                    results.values = mAFullCategoryLst;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces only the shown list; the full list stays intact for the next query.
                mACategoryLst = (ArrayList<OneTimeServiceBusinessCategory>) results.values;
                notifyDataSetChanged();
            }
        }
    }

}
