/*
 * Shows one business's items as a list sorted by name, each row with plus and minus controls that
 * change that item's quantity in the cart table of TezzDatabase. newInstance packs the business
 * details and the item list into the arguments, onCreateView builds the list with a header spacer,
 * and onActivityCreated reads the arguments and attaches the adapter. Each click writes the new
 * quantity to the database and to the in-memory item, redraws the rows and sends a local
 * CART_UPDATED broadcast. Scroll reports go to mScrollTabHolder along with this tab's position,
 * and adjustScroll lines the list up with a scroll height passed in from outside.
 */
package me.renvozo.fragments.services_fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.renvozo.R;
import me.renvozo.models.OneTimeServiceBusinessCategoryItem;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;

public class OneTimeServicesBusinessCategoryFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener {

    private ListView mLvCategory;
    private CategoryItemsAdapter mCategoryItemsAdapter;
    /**
     * Tab index read from the arguments; it goes with every scroll report so the holder can tell
     * which tab scrolled.
     */
    private int mPosition;
    /**
     * The adapter is given this same list object, so the in-place sort and the set calls below
     * change the rows the adapter shows.
     */
    private ArrayList<OneTimeServiceBusinessCategoryItem> mProductItemLst;
    private View fragmentView;
    /**
     * Business id, name and average delivery time are used to look up cart rows and are written
     * into each new cart row.
     */
    private String mBusinessId;
    private String mBusinessName;
    private String mAvgDeliveryTime;



    /**
     * The Bundle keys here must match the ones read back later, including the capitalised
     * "AvgDeliveryTime" and "CategoryItemLst". The list goes in as a Serializable, which ArrayList
     * is.
     */
    public static Fragment newInstance(int position, int headerHeight, String businessId,
                                       String businessName, String avgDeliveryTime,
                                       ArrayList<OneTimeServiceBusinessCategoryItem> productItemLst) {
        OneTimeServicesBusinessCategoryFragment f = new OneTimeServicesBusinessCategoryFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putInt("headerHeight", headerHeight);
        b.putString("businessId", businessId);
        b.putString("businessName", businessName);
        b.putString("AvgDeliveryTime", avgDeliveryTime);
        b.putSerializable("CategoryItemLst", productItemLst);

        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_daily_services_business, null);
        mLvCategory = (ListView) fragmentView.findViewById(R.id.xLvBusiness);

        // Setup Header View
        View placeHolderView = inflater.inflate(R.layout.view_header_business_detail, mLvCategory, false);
        placeHolderView.getLayoutParams().height = getArguments().getInt("headerHeight");
        mLvCategory.addHeaderView(placeHolderView);

        return  fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLvCategory.setOnScrollListener(this);
        // Arguments are read here, after the view exists, because the adapter and scroll listener
        // need mLvCategory.
        mPosition = getArguments().getInt("position");
        mBusinessId = getArguments().getString("businessId");
        mBusinessName = getArguments().getString("businessName");
        mAvgDeliveryTime = getArguments().getString("AvgDeliveryTime");
        // This is an unchecked cast. If the list is missing, the sort on the next line throws a
        // NullPointerException.
        mProductItemLst = (ArrayList<OneTimeServiceBusinessCategoryItem>)getArguments().getSerializable("CategoryItemLst");
        // The sort runs before the adapter is built, so the row positions later used as click tags
        // refer to the sorted order.
        Collections.sort(mProductItemLst, new NameComparator());
        mCategoryItemsAdapter = new CategoryItemsAdapter(getActivity(), mProductItemLst);
        mLvCategory.setAdapter(mCategoryItemsAdapter);
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // A height of 0 while the header is already scrolled out of view (first visible position 1
        // or more) leaves the list where the user put it.
        if (scrollHeight == 0 && mLvCategory.getFirstVisiblePosition() >= 1) {
            return;
        }

        // Puts the first item (position 1, just below the header) scrollHeight pixels from the
        // top. For example, 120 places it 120 px down.
        mLvCategory.setSelectionFromTop(1, scrollHeight);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll events are only passed on once mScrollTabHolder has been set.
        if(mScrollTabHolder != null)
            mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }



    /**
     * Orders items by String.compareTo on their names. That comparison is case-sensitive, so
     * "Zucchini" sorts before "apple", and a null name throws.
     */
    static class NameComparator implements Comparator<OneTimeServiceBusinessCategoryItem> {

        @Override
        public int compare(OneTimeServiceBusinessCategoryItem c1, OneTimeServiceBusinessCategoryItem c2) {
            return c1.getCategoryItemName().compareTo(c2.getCategoryItemName());
        }

    }


    private class CategoryItemsAdapter extends BaseAdapter implements View.OnClickListener {
        private Context mContext;
        private ArrayList<OneTimeServiceBusinessCategoryItem> mAProductItemLst;
        private Typeface mTf;
        private LayoutInflater inflate;
        private DisplayImageOptions mOptions;

        public CategoryItemsAdapter(Context context, ArrayList<OneTimeServiceBusinessCategoryItem> productItemLst) {
            mContext = context;
            mAProductItemLst = productItemLst;
            // The typeface is fetched once and applied to every text view of each newly inflated
            // row.
            mTf = StaticUtils.GET_LST_VW_TF(mContext);

            // Logos are cached in memory and on disk, rotated by their EXIF data and drawn with
            // corners rounded by the business_logo_height dimension.
            mOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.business_logo_height)))
                    .build();
        }

        @Override
        public int getCount() {
            return mAProductItemLst.size();
        }

        @Override
        public Object getItem(int position) {
            return mAProductItemLst.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position; no item id is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is only inflated and its views looked up when no recycled view is given.
            // Otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                inflate = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflate.inflate(R.layout.list_item_onetimeservices_business_category, null);

                holder = new ViewHolder();

                holder.mTvCategoryItemName = (TextView) convertView
                        .findViewById(R.id.xTvCategoryItemName);
                holder.mTvItemVolume = (TextView) convertView
                        .findViewById(R.id.xTvItemQuantity);
                holder.mTvOrderQuantity = (TextView) convertView
                        .findViewById(R.id.xTvOrderQuantity);
                holder.mTvItemPrice = (TextView) convertView
                        .findViewById(R.id.xTvItemPrice);
                holder.mTvRupeeSymbol = (TextView) convertView
                        .findViewById(R.id.xTvRupeeSymbol);

                holder.mIvIncrement = (ImageView) convertView
                        .findViewById(R.id.xIvIncrement);
                holder.mIvDecrement = (ImageView) convertView
                        .findViewById(R.id.xIvDecrement);
                holder.mIvCategoryItemLogo = (ImageView) convertView
                        .findViewById(R.id.xIvCategoryItemLogo);

                holder.mProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.xProgressBar);

                holder.mTvCategoryItemName.setTypeface(mTf);
                holder.mTvItemVolume.setTypeface(mTf);
                holder.mTvOrderQuantity.setTypeface(mTf);
                holder.mTvItemPrice.setTypeface(mTf);
                holder.mTvRupeeSymbol.setTypeface(mTf);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OneTimeServiceBusinessCategoryItem mCategoryItem = mAProductItemLst.get(position);
            // Every field is rebound on each call because a recycled row still shows the previous
            // item's values.
            holder.mTvCategoryItemName.setText(mCategoryItem.getCategoryItemName());
            holder.mTvItemVolume.setText(mCategoryItem.getCategoryItemVolume());
            holder.mTvOrderQuantity.setText(String.valueOf(mCategoryItem.getCategoryItemOrderQuantity()));
            holder.mTvItemPrice.setText("" + mCategoryItem.getCategoryItemPrice());
            mDisplayImage(mCategoryItem.getCategoryItemLogoUrl(), holder.mIvCategoryItemLogo, holder.mProgressBar, mOptions);
            // A positive quantity shows the count and both controls. At zero, the count and the
            // minus control are hidden.
            if (mCategoryItem.getCategoryItemOrderQuantity() > 0) {
                holder.mTvOrderQuantity.setVisibility(View.VISIBLE);
                holder.mIvIncrement.setVisibility(View.VISIBLE);
                holder.mIvDecrement.setVisibility(View.VISIBLE);
            } else {
                holder.mTvOrderQuantity.setVisibility(View.GONE);
                holder.mIvDecrement.setVisibility(View.GONE);
            }

            // Both controls share this adapter as listener. The position is stored in their tags
            // on every bind so a recycled row points at its current item.
            holder.mIvIncrement.setOnClickListener(this);
            holder.mIvDecrement.setOnClickListener(this);

            holder.mIvIncrement.setTag(position);
            holder.mIvDecrement.setTag(position);

            return convertView;
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.xIvIncrement) {
                // The tag holds the Integer set in getView; the cast unboxes it to the row
                // position.
                int clickedPosition = (int) view.getTag();
                Log.e("", "clickedPosition: " + clickedPosition);
                OneTimeServiceBusinessCategoryItem mACategoryItem = mAProductItemLst.get(clickedPosition);
                TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
                int oldOrderQuantityInCart;
                // The cart row is looked up by item id together with business id, so the same item
                // from two businesses counts as two rows.
                Cursor mCur = mDb.checkItemExistsInCart(
                        mACategoryItem.getCategoryItemId(),
                        mBusinessId);

                // If a row exists, its quantity goes up by one in both the database and the item.
                // For example, 2 becomes 3.
                if (mCur.getCount() > 0) {
                    mCur.moveToFirst();
                    oldOrderQuantityInCart = mCur
                            .getInt(mCur
                                    .getColumnIndex("_order_quantity"));

                    mDb.updateItemInCart(
                            mACategoryItem.getCategoryItemId(),
                            mBusinessId,
                            oldOrderQuantityInCart + 1);
                    mACategoryItem.setCategoryItemOrderQuantity(oldOrderQuantityInCart + 1);
                    mProductItemLst.set(clickedPosition, mACategoryItem);
                } else {
                    // With no row, a new one is inserted with quantity 1, carrying the business
                    // details and the item's name, volume, logo URL and price.
                    mDb.insertItemToCart(
                            mACategoryItem.getCategoryItemId(),
                            mBusinessId,
                            mBusinessName,
                            mAvgDeliveryTime,
                            mACategoryItem.getCategoryItemName(),
                            mACategoryItem.getCategoryItemVolume(),
                            mACategoryItem.getCategoryItemLogoUrl(),
                            mACategoryItem.getCategoryItemPrice(),
                            1);

                    mACategoryItem.setCategoryItemOrderQuantity(1);
                    mProductItemLst.set(clickedPosition, mACategoryItem);


                }
                mCur.close();

                // Show Only The First Added Item Toast
                Cursor cursor = mDb.getAllDataFromTable(mDb.mCartTable);
                int orderCount;
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    orderCount = cursor.getInt(cursor.getColumnIndex("_order_quantity"));
                    if (orderCount == 1) {
                        Toast.makeText(mContext,
                                StaticUtils.ADDED_TO_CART,
                                Toast.LENGTH_LONG).show();
                    }
                }

                cursor.close();
                // The database is closed only after both cursors are closed. A fresh instance is
                // fetched on every click.
                mDb.close();

                // The rows are redrawn so the new quantity and the control visibility show at
                // once.
                mCategoryItemsAdapter.notifyDataSetChanged();

                // Send Local Braodcast to Update Cart Item Count
                Intent cartUpdated = new Intent(StaticUtils.CART_UPDATED);
                cartUpdated.putExtra("action", "UpdateCartCount");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(cartUpdated);

            } else if (view.getId() == R.id.xIvDecrement) {
                int clickedPosition = (int) view.getTag();
                Log.e("", "clickedPosition: " + clickedPosition);
                OneTimeServiceBusinessCategoryItem mACategoryItem = mAProductItemLst.get(clickedPosition);
                TezzDatabase mDb = TezzDatabase.GET_INSTANCE(
                        getActivity());
                int oldOrderQuantityInCart;
                Cursor mCur = mDb.checkItemExistsInCart(
                        mACategoryItem.getCategoryItemId(),
                        mBusinessId);

                // If the item has no cart row, nothing changes, but the list is still redrawn and
                // the broadcast still sent.
                if (mCur.getCount() > 0) {
                    mCur.moveToFirst();
                    oldOrderQuantityInCart = mCur
                            .getInt(mCur
                                    .getColumnIndex("_order_quantity"));

                    // Above 1 the quantity drops by one (3 becomes 2). At 1 the cart row is
                    // deleted and the item set to 0, which hides its count and minus control.
                    if (oldOrderQuantityInCart > 1) {
                        mDb.updateItemInCart(
                                mACategoryItem.getCategoryItemId(),
                                mBusinessId,
                                oldOrderQuantityInCart - 1);
                        mACategoryItem.setCategoryItemOrderQuantity(oldOrderQuantityInCart - 1);
                        mProductItemLst.set(clickedPosition, mACategoryItem);
                    } else {
                        mDb.deleteItemFromCart(
                                mACategoryItem.getCategoryItemId(),
                                mBusinessId);
                        mACategoryItem.setCategoryItemOrderQuantity(0);
                        mProductItemLst.set(clickedPosition, mACategoryItem);
                    }
                }
                mCur.close();
                mDb.close();
                mCategoryItemsAdapter.notifyDataSetChanged();

                // Send Local Braodcast to Update Cart Item Count
                Intent cartUpdated = new Intent(StaticUtils.CART_UPDATED);
                cartUpdated.putExtra("action", "UpdateCartCount");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(cartUpdated);
            }
        }

        /**
         * The spinner shows and the logo hides while loading. Whether loading succeeds or fails,
         * the spinner hides and the logo view shows again. The options parameter shadows the field
         * of the same name.
         */
        private void mDisplayImage(String url, final ImageView mIvBusinessLogo, final ProgressBar progressBar, DisplayImageOptions mOptions) {

            ImageLoader.getInstance().displayImage(url, mIvBusinessLogo, mOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                    mIvBusinessLogo.setVisibility(View.GONE);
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

        /**
         * Holds each row's looked-up views in the row's tag so findViewById runs only once per
         * inflated row.
         */
        class ViewHolder {
            TextView mTvCategoryItemName;
            TextView mTvItemVolume;
            TextView mTvOrderQuantity;
            TextView mTvItemPrice;
            TextView mTvRupeeSymbol;
            ImageView mIvIncrement;
            ImageView mIvDecrement;
            ImageView mIvCategoryItemLogo;
            ProgressBar mProgressBar;
        }
    }
}
