/*
 * Builds list rows for saved payment cards. Each row shows a masked card number and an image for
 * the card brand. Only the first four and the last four characters of the number stay visible. The
 * brand image is picked by an exact, case-sensitive match on a four-letter type code.
 */
package me.renvozo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.renvozo.R;
import me.renvozo.models.SavedCard;

public class SavedCardsAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater inflate;
	/**
	 * The empty list is replaced by the constructor argument, which the adapter then uses
	 * directly.
	 */
	private List<SavedCard> savedCardsArrayList=new ArrayList<SavedCard>();
	
	public SavedCardsAdapter(Context mContext,List<SavedCard> savedCardsArrayList) {
		this.mContext=mContext;
		this.savedCardsArrayList=savedCardsArrayList;
	}

	@Override
	public int getCount() {
		return savedCardsArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return savedCardsArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only fresh rows are inflated; recycled rows reuse the ViewHolder kept in the tag.
		if(convertView==null){
			inflate=(LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 holder=new ViewHolder();
			 convertView = inflate.inflate(R.layout.listitem_saved_card_details,
			         null);

			 holder.txtCardNumber=(TextView)convertView.findViewById(R.id.txt_saved_card_number);
			 holder.imgCardType=(ImageView)convertView.findViewById(R.id.img_card_type);
			 holder.imgRemoveCard=(ImageView)convertView.findViewById(R.id.img_remove_saved_card_number);
			 convertView.setTag(holder);
		}else {
	           holder = (ViewHolder) convertView.getTag();
	    }
		 SavedCard card=savedCardsArrayList.get(position);
		 
		// Concatenating with "" turns the card number into text whatever type the getter returns.
		String cardNumber=""+card.getCardNumber();
		// "4111111111111111" becomes "4111-XXXX-XXXX-1111". min and max keep both substrings in
		// range for short numbers, so "123" becomes "123-XXXX-XXXX-123".
		holder.txtCardNumber.setText(cardNumber.substring(0,
				Math.min(cardNumber.length(),4))+"-XXXX-XXXX-"+cardNumber.substring(Math.max(0,
						cardNumber.length()-4)));
		// A code that matches none of these branches leaves the image a recycled row already
		// showed.
		if(card.getCardType().equals("VISA"))
		{
			holder.imgCardType.setImageResource(R.drawable.visa_curved);
		}
		else if(card.getCardType().equals("MAST"))
		{
			holder.imgCardType.setImageResource(R.drawable.mastercard_curved);
		}
		else if(card.getCardType().equals("AMEX"))
		{
			holder.imgCardType.setImageResource(R.drawable.american_express_curved);
		}
		else if(card.getCardType().equals("MAES"))
		{
			holder.imgCardType.setImageResource(R.drawable.maestro_curved);
		}
		else if(card.getCardType().equals("SMAE"))
		{
			holder.imgCardType.setImageResource(R.drawable.sbi_maestro_curved);
		}
		else if(card.getCardType().equals("CITD"))
		{
			holder.imgCardType.setImageResource(R.drawable.city_curved);
		}
		return convertView;
	}

	class ViewHolder{
		
		TextView txtCardNumber;
		ImageView imgCardType,imgRemoveCard;
	}
	
}
