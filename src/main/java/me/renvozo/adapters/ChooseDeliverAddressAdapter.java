/*
 * Supplies list rows for a set of saved addresses, one row per SavedAddress in the list given to
 * the constructor. The adapter keeps that list by reference, so changes made to it elsewhere
 * appear once the list view redraws. screenType picks which of two row layouts getView inflates,
 * and the rest of each row is bound the same way for both. Each row has one radio button that
 * reflects selectedIndex. Callers change that index with setSelectedIndex, but rows already on
 * screen only change when getView runs for them again.
 */
package me.renvozo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.renvozo.R;
import me.renvozo.models.SavedAddress;
import me.renvozo.utils.StaticUtils;

public class ChooseDeliverAddressAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater inflate;
	/**
	 * Only the values 1 and 2 pick a row layout in getView.
	 */
	private int screenType;
	/**
	 * The empty list is replaced by the constructor argument, so it only matters before
	 * construction finishes.
	 */
	private List<SavedAddress> savedAddressArrayList=new ArrayList<SavedAddress>();
	/**
	 * -1 matches no position, so no row is checked until setSelectedIndex is called.
	 */
	int selectedIndex=-1;
	
	public ChooseDeliverAddressAdapter(int screenType,Context mContext,List<SavedAddress> savedAddressArrayList) {
		this.mContext=mContext;
		this.savedAddressArrayList=savedAddressArrayList;
		this.screenType=screenType;
	}

	@Override
	public int getCount() {
		return savedAddressArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return savedAddressArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id no longer points at the same address after the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only fresh rows are inflated and looked up; recycled rows reuse the ViewHolder kept in
		// the tag. A recycled row therefore keeps the layout it was built with, so screenType has
		// to stay fixed for the adapter's lifetime.
		if(convertView==null){
			inflate=(LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 holder=new ViewHolder();
			 if (screenType ==1) {
				 convertView = inflate.inflate(R.layout.listitem_for_saved_address,
				         null);
				 holder.txtAddress=(TextView)convertView.findViewById(R.id.txt_saved_address_address);
			 } else if(screenType==2){
				 convertView = inflate.inflate(R.layout.listitem_for_manually_saved_address,
				         null);
				 holder.txtAddress=(TextView)convertView.findViewById(R.id.txt_saved_address_manual_address);
			}
			 
			 
			 // These ids are looked up whichever layout was inflated, so both layouts need to
			 // contain them.
			 holder.txtSavedAddressAs=(TextView)convertView.findViewById(R.id.txt_saved_address_type);
			 holder.txtBuildingName=(TextView)convertView.findViewById(R.id.txt_saved_address_building_name);
			 holder.txtLandMark=(TextView)convertView.findViewById(R.id.txt_saved_address__landmark);
			 holder.txtSavedAddressID=(TextView)convertView.findViewById(R.id.txt_saved_address_id);
			 
			 holder.imgRemoveAddress=(ImageView)convertView.findViewById(R.id.img_remove_address);
			 holder.imgSavedAddressAs=(ImageView)convertView.findViewById(R.id.img_check_saved_address_as);
			 holder.checkSelectedAddress=(RadioButton)convertView.findViewById(R.id.check_saved_address);
			 convertView.setTag(holder);
		}else {
	           holder = (ViewHolder) convertView.getTag();
	    }
		 SavedAddress address=savedAddressArrayList.get(position);
		 
		 System.out.println("CAPITAL : "+StaticUtils.makeFirstLetterOfWordCapital(""+address.getAddressType()));
		 // Concatenating with "" turns a null field into the text "null" before capitalisation,
		 // rather than passing null on.
		 holder.txtSavedAddressAs.setText(StaticUtils.makeFirstLetterOfWordCapital(""+address.getAddressType()));
		 holder.txtBuildingName.setText(StaticUtils.makeFirstLetterOfWordCapital(""+address.getAddressBuildingName()));
		 holder.txtLandMark.setText(StaticUtils.makeFirstLetterOfWordCapital(""+address.getAddressLandMark()));
		 holder.txtAddress.setText(StaticUtils.makeFirstLetterOfWordCapital(""+address.getAddressAddress()));
		 holder.txtSavedAddressID.setText(""+address.getAddressId());
		 
		 // The remove icon is hidden on every row this adapter binds.
		 holder.imgRemoveAddress.setVisibility(View.INVISIBLE);
		 
		 // setting custom font
		 Typeface mFont = StaticUtils.setAppCustomFont(mContext);
		 holder.txtSavedAddressAs.setTypeface(mFont);
		 holder.txtBuildingName.setTypeface(mFont);
		 holder.txtLandMark.setTypeface(mFont);
		 holder.txtAddress.setTypeface(mFont);
		 
		 // setting custom color to location icon
		 holder.imgSavedAddressAs.setColorFilter(mContext.getResources().getColor(R.color.red));
		 
		 // The match ignores case, so "home" and "HOME" both get the home icon, and any type other
		 // than home or work gets the map pin.
		 if(address.getAddressType().equalsIgnoreCase("Home"))
		 {
			 holder.imgSavedAddressAs.setImageResource(R.drawable.home_icon);
		 }
		 else if(address.getAddressType().equalsIgnoreCase("Work"))
		 {
			 holder.imgSavedAddressAs.setImageResource(R.drawable.bag_pin_ic);
		 }
		 else
		 {
			 holder.imgSavedAddressAs.setImageResource(R.drawable.map_pin_ic); 
		 }
		 
		 // Both branches are needed because a recycled row still carries the checked state of the
		 // address it showed before.
		 if (selectedIndex == position) {
                holder.checkSelectedAddress.setChecked(true);
            }
            else {
            	holder.checkSelectedAddress.setChecked(false);
            }
		return convertView;
	}

	class ViewHolder{
		
		TextView txtSavedAddressAs,txtBuildingName,txtLandMark,txtAddress,txtSavedAddressID;
		ImageView imgSavedAddressAs,imgRemoveAddress;
		RadioButton checkSelectedAddress;
		
	}
	
	public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
	  
	  
}
