/*
 * Lists the discount offers stored in the local offers table, and shows the details of a tapped
 * offer in a popup dialog. onActivityCreated reads every row once into mOfferLst. The adapter
 * renders that list, and onItemClick indexes the same list by position, so both must stay in the
 * same order. When the table is empty, the ListView shows its empty view instead.
 */
package me.renvozo.fragments.menu_fragments;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.models.Offer;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;

public class OffersFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private TextView mTvEmptyView;
	private Typeface mTf;
	private ArrayList<Offer> mOfferLst;
	private View fragmentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		fragmentView = inflater.inflate(R.layout.fragment_menu_offers, container, false);
		return fragmentView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListView = (ListView) fragmentView.findViewById(R.id.xListView);
		mTvEmptyView = (TextView) fragmentView.findViewById(R.id.xTvEmptyView);
		mTf = StaticUtils.GET_LST_VW_TF(getActivity());
		mTvEmptyView.setTypeface(mTf);
		mListView.setOnItemClickListener(this);
		mOfferLst = new ArrayList<Offer>();
		TezzDatabase mDb = TezzDatabase.GET_INSTANCE(getActivity());
		//get all offers from local database and add them to offers arraylist
		Cursor mCur = mDb.getAllDataFromTable(mDb.mOffersTable);
		// moveToFirst runs only when rows exist, and the do-while then visits each row once.
		if (mCur.getCount() > 0) {

			mCur.moveToFirst();

			do {

				mOfferLst.add(new Offer(mCur.getString(mCur.getColumnIndex("_rate")),
						mCur.getString(mCur.getColumnIndex("_coupon_code")),
						mCur.getString(mCur.getColumnIndex("_description")),
						mCur.getString(mCur.getColumnIndex("_service_type")),
						mCur.getString(mCur.getColumnIndex("_expiry_date")),
						mCur.getString(mCur.getColumnIndex("_terms_and_conditions"))));

			} while (mCur.moveToNext());

		}

		mCur.close();
		// The cursor is closed before the database, and the list is already filled, so nothing
		// reads from them afterwards.
		mDb.close();
		// The adapter keeps a reference to mOfferLst itself, the same list onItemClick reads from.
		OffersAdapter mOffersAdapter = new OffersAdapter(getActivity(), mOfferLst);
		mListView.setAdapter(mOffersAdapter);
		// The ListView itself switches to mTvEmptyView whenever the adapter's count is zero.
		mListView.setEmptyView(mTvEmptyView);

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// The position indexes the same list the adapter shows, so it picks the tapped offer.
		final Offer offer = mOfferLst.get(position);

		final Dialog mDialog = new Dialog(getActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the popup layout draw its own shape.
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setContentView(R.layout.popup_offer_detail);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
		// The views are looked up on the dialog's window after show() has attached the content
		// layout.
		Window window = mDialog.getWindow();

		TextView mTvDescription = (TextView) window.findViewById(R.id.xTvDescription);
		TextView mTvCouponLbl = (TextView) window.findViewById(R.id.xTvCouponLbl);
		TextView mTvCouponCode = (TextView) window.findViewById(R.id.xTvCouponCode);
		TextView mTvValidityLbl = (TextView) window.findViewById(R.id.xTvValidityLbl);
		TextView mTvValidity = (TextView) window.findViewById(R.id.xTvValidity);
		TextView mTvTermsLbl = (TextView) window.findViewById(R.id.xTvTermsLbl);
		TextView mTvTermsAndConditions = (TextView) window.findViewById(R.id.xTvTermsAndConditions);
		LinearLayout mLinLayOk = (LinearLayout) window.findViewById(R.id.xLinLayOk);

		mTvDescription.setTypeface(mTf);
		mTvCouponLbl.setTypeface(mTf);
		mTvCouponCode.setTypeface(StaticUtils.setAppBoldFont(getActivity()));
		mTvValidityLbl.setTypeface(mTf);
		mTvValidity.setTypeface(mTf);
		mTvTermsLbl.setTypeface(mTf);
		mTvTermsAndConditions.setTypeface(mTf);
		mTvDescription.setText(StaticUtils.makeFirstLetterOfWordCapital(offer.getDescription()));
		mTvCouponCode.setText(offer.getCouponCode());
		mTvValidity.setText(offer.getExpiryDate());
		String serviceType;

		// Service type "1" reads as "Shopping Nearby"; every other value reads as "Subscriptions".
		if (offer.getServiceType().equalsIgnoreCase("1"))
			serviceType = "Shopping Nearby";
		else
			serviceType = "Subscriptions";
		// With no stored terms only the service line appears; otherwise the stored terms come
		// first. For example, terms "no refunds" with type "2" give "1. no refunds\n2. Valid only
		// for Subscriptions", which is then passed to makeFirstLetterOfWordCapital.
		if (offer.getTermsAndConditions().equalsIgnoreCase(""))
			mTvTermsAndConditions.setText(StaticUtils.makeFirstLetterOfWordCapital("1. Valid only for " + serviceType));
		else
			mTvTermsAndConditions.setText(StaticUtils.makeFirstLetterOfWordCapital("1. " + offer.getTermsAndConditions()
					+ "\n2. Valid only for " + serviceType));

		// The OK area only closes the dialog; tapping outside it closes it too.
		mLinLayOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();

			}

		});

	}

	public class OffersAdapter extends BaseAdapter {

		private ArrayList<Offer> mAOfferLst;
		private Context mContext;
		private LayoutInflater inflate;
		private Typeface mTf;

		public OffersAdapter(Context context, ArrayList<Offer> offers) {

			mContext = context;
			mAOfferLst = offers;
			mTf = StaticUtils.GET_LST_VW_TF(mContext);

		}

		@Override
		public int getCount() {
			return mAOfferLst.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the offer's rate rather than the Offer; onItemClick reads mOfferLst directly
			// instead.
			return mAOfferLst.get(position).getRate();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// The row is inflated and its children looked up once, then cached in the tag for
			// recycled rows.
			if (convertView == null) {

				inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflate.inflate(R.layout.list_item_offers, null);
				holder = new ViewHolder();
				holder.mTvRate = (TextView) convertView.findViewById(R.id.xTvRate);
				holder.mTvDescription = (TextView) convertView.findViewById(R.id.xTvDescription);
				holder.mTvValidity = (TextView) convertView.findViewById(R.id.xTvValidity);
				// The bold typeface is fetched for each newly inflated row and never again for
				// recycled ones.
				holder.mTvRate.setTypeface(StaticUtils.setAppBoldFont(getActivity()));
				holder.mTvDescription.setTypeface(mTf);
				holder.mTvValidity.setTypeface(mTf);
				convertView.setTag(holder);


			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			Offer offer = mAOfferLst.get(position);
			// Rate text is shown as stored plus a suffix, e.g. "10" becomes "10% discount".
			holder.mTvRate.setText(offer.getRate() + "% discount");
			holder.mTvDescription.setText(offer.getDescription());
			holder.mTvValidity.setText("Valid upto: " + offer.getExpiryDate());

			return convertView;
		}

		class ViewHolder {

			TextView mTvRate, mTvDescription, mTvValidity;

		}

	}
}
