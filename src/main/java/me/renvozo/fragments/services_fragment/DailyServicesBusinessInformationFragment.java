/*
 * Shows five rows of business details beneath a blank header whose height comes from the
 * arguments, and places a call when the phone row is tapped. onCreateView sets up the list, the
 * header and the PermissionManager. onActivityCreated then builds the description strings in the
 * fixed order the adapter's title and icon arrays expect. On Android M and later a call goes
 * through the permission manager, which reports back via onPermissionRequest, and the system's
 * answer arrives in onRequestPermissionsResult under request code 50. Scroll events go to the
 * inherited tab holder as tab 1.
 */
package me.renvozo.fragments.services_fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.renvozo.R;
import me.renvozo.interfaces.OnPermissionRequestListener;
import me.renvozo.models.BusinessInformation;
import me.renvozo.utils.PermissionManager;
import me.renvozo.utils.StaticUtils;

public class DailyServicesBusinessInformationFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener, OnPermissionRequestListener {
    private ListView mListView;
    /**
     * Indexed like the adapter's titles: 0 services, 1 hours, 2 phone, 3 address, 4 review count;
     * index 2 is also the number dialled.
     */
    ArrayList<String> mInformationDescriptions;
    private View fragmentView;
    private BusinessInformationAdapter mBusinessInformationAdapter;
    private PermissionManager mPermissionManager;
    private BusinessInformation mBusinessInformation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_dailyservices_business_information, container, false);
        mPermissionManager = new PermissionManager(getActivity(), this);
        mListView = (ListView) fragmentView.findViewById(R.id.xListView);

        // A spacer sized by the "headerHeight" argument, added here before onActivityCreated sets
        // the adapter.
        View placeHolderView = inflater.inflate(R.layout.view_header_business_detail, mListView, false);
        placeHolderView.getLayoutParams().height = getArguments().getInt("headerHeight");
        mListView.addHeaderView(placeHolderView);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setOnScrollListener(this);

        mBusinessInformation = (BusinessInformation) getArguments().getSerializable("businessInformation");

        String services = getArguments().getString("services");
        // Opening and closing times joined by a dash, e.g. 09:00 - 18:00.
        String openClose = mBusinessInformation.getBusinessOpen() + " - " + mBusinessInformation.getBusinessClose();
        String contact = mBusinessInformation.getContactNumber();
        String address = mBusinessInformation.getAddress();
        // A total of 12 becomes "(12 Reviews)", which the adapter shows beside the rating bar
        // rather than as a plain description.
        String totalReviews = "(" + mBusinessInformation.getTotalReviews() + " Reviews)";
        // This order must match mAInformationTitles and mAInformationIcons, since the adapter
        // looks up all three by the same position.
        String[] mDesc = {services, openClose, contact, address, totalReviews};

        mInformationDescriptions = new ArrayList<>(Arrays.asList(mDesc));

        mBusinessInformationAdapter = new BusinessInformationAdapter(getActivity(), mInformationDescriptions);
        mListView.setAdapter(mBusinessInformationAdapter);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Always reports tab index 1, where the business list passes its stored position.
        if (mScrollTabHolder != null)
            mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The call intent is built before the request code is checked, from the phone entry at
        // index 2.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel: " + mInformationDescriptions.get(2)));

        switch (requestCode) {
            case 50: {
                // A grant starts the call; any other result, including an empty grantResults
                // array, asks again through the permission manager, which was built with this
                // fragment as its listener.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("Permission Granted, Now you can make calls.");
                    startActivity(intent);
                } else {
                    System.out.println("Permission Denied, You cannot access location data.");
                    mPermissionManager.requestPermission(Manifest.permission.CALL_PHONE, 50);
                }
                break;
            }
        }
    }

    @Override
    public void onPermissionRequest(String paramPermission, boolean isPermissionDeniedBefore, int paramRequestCode) {
        // A call permission denied before shows the disabled-permission dialog instead of asking
        // the system; every other case goes to ActivityCompat.requestPermissions with the given
        // code.
        if (Manifest.permission.CALL_PHONE.equals(paramPermission) && isPermissionDeniedBefore) {
            mShowMessageAlertDialog(getActivity(), "", StaticUtils.APP_PHONE_CALL_PERMISSION_DISABLED_MSG, true, "");
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{paramPermission}, paramRequestCode);
        }
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // A zero offset leaves a list already scrolled past the header alone; otherwise row 1, the
        // first row after the header, is placed scrollHeight pixels from the top.
        if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
            return;
        }

        mListView.setSelectionFromTop(1, scrollHeight);
    }

    /*========== BUSINESS INFORMATION ADAPTER =============*/
    private class BusinessInformationAdapter extends BaseAdapter implements View.OnClickListener {
        private Context mContext;
        private LayoutInflater inflate;
        private Typeface mTf;
        private String[] mAInformationTitles = {"SERVICES", "DELIVERY HOURS", "PHONE NUMBER", "ADDRESS", "AVERAGE RATING"};
        private int[] mAInformationIcons = {R.drawable.business_truck, R.drawable.business_hours, R.drawable.business_phone, R.drawable.business_location, R.drawable.business_reviews};
        private ArrayList<String> mAInformationDescriptions;

        public BusinessInformationAdapter(Context context, ArrayList<String> informationDescriptions) {
            this.mContext = context;
            this.mAInformationDescriptions = informationDescriptions;
            this.mTf = StaticUtils.GET_LST_VW_TF(mContext);
        }

        @Override
        public int getCount() {
            // The count comes from the icon array, so five rows are shown and the descriptions
            // list must hold at least five entries.
            return mAInformationIcons.length;
        }

        @Override
        public Object getItem(int position) {
            return mAInformationDescriptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a new row inflates its views and sets the typeface; recycled rows reuse the
            // ViewHolder kept in the tag.
            if (convertView == null) {
                inflate = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflate.inflate(R.layout.list_item_dailyservices_business_information, null);
                holder = new ViewHolder();

                holder.mIvInformationIcon = (ImageView) convertView.findViewById(R.id.xIvInformationIcon);
                holder.mTvInformationTitle = (TextView) convertView.findViewById(R.id.xTvInformationTitle);
                holder.mTvInformationDescription = (TextView) convertView.findViewById(R.id.xTvInformationDescription);
                holder.mLinLayRating = (LinearLayout) convertView.findViewById(R.id.xLinLayRating);
                holder.mRatingBar = (RatingBar) convertView.findViewById(R.id.xRatingBar);
                holder.mTvReviewsCount = (TextView) convertView.findViewById(R.id.xTvReviewsCount);

                holder.mTvInformationTitle.setTypeface(this.mTf);
                holder.mTvInformationDescription.setTypeface(this.mTf);
                holder.mTvReviewsCount.setTypeface(this.mTf);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mIvInformationIcon.setImageResource(mAInformationIcons[position]);
            holder.mTvInformationTitle.setText(mAInformationTitles[position]);
            // Row 4 swaps the description for the rating layout; both branches set visibility
            // because a recycled row may last have shown the other kind.
            if (position == 4) {
                holder.mLinLayRating.setVisibility(View.VISIBLE);
                holder.mTvInformationDescription.setVisibility(View.GONE);

                // The average rating string must parse as a float, e.g. "4.5" sets the bar to 4.5.
                holder.mRatingBar.setRating(Float.parseFloat(mBusinessInformation.getAverageRating()));
                holder.mTvReviewsCount.setText(this.mAInformationDescriptions.get(position));
            } else {
                holder.mLinLayRating.setVisibility(View.GONE);
                holder.mTvInformationDescription.setVisibility(View.VISIBLE);
                holder.mTvInformationDescription.setText(this.mAInformationDescriptions.get(position));
            }
            // Every row gets the listener and its position as a tag, but onClick acts only on
            // position 2, the phone row.
            holder.mTvInformationDescription.setOnClickListener(this);
            holder.mTvInformationDescription.setTag(position);

            return convertView;
        }


        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag set in getView back to the row position.
            int clickedPosition = (int) v.getTag();
            if (v.getId() == R.id.xTvInformationDescription) {
                if (clickedPosition == 2) {
                    Log.e("", "call " + this.mAInformationDescriptions.get(2));
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + this.mAInformationDescriptions.get(2)));
                        // From Android M, CALL_PHONE is granted at runtime, so the call starts
                        // only if already granted and otherwise a request with code 50 is made;
                        // older versions call directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (mPermissionManager.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
                                mContext.startActivity(intent);
                            } else {
                                mPermissionManager.requestPermission(Manifest.permission.CALL_PHONE, 50);
                            }
                        } else {
                            startActivity(intent);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        mShowMessageAlertDialog(mContext, "", StaticUtils.CALL_NOT_SUPPORTED, true, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        mShowMessageAlertDialog(mContext, "", StaticUtils.CALL_NOT_SUPPORTED, true, "");
                    }
                }
            }
        }

        /**
         * Holds a row's child views so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            ImageView mIvInformationIcon;
            TextView mTvInformationTitle, mTvInformationDescription;
            LinearLayout mLinLayRating;
            RatingBar mRatingBar;
            TextView mTvReviewsCount;
        }

    }
}
