/*
 * Shows service icon URLs as 24 dp square image views. Each download goes to the shared
 * ImageLoader that TezzApplication sets up.
 */
package me.renvozo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Small icons of the services a daily business offers, loaded from their URLs.
 */
public class DailyBusinessServiceImageAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> mImageUrls;

    public DailyBusinessServiceImageAdapter(Context context, ArrayList<String> imageUrls) {
        mContext = context;
        mImageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return mImageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return mImageUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; otherwise a new one is made.
        ImageView mIvService = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        // 24 dp in pixels, truncated to an int: density 1.5 gives 36 and density 2.0 gives 48.
        int size = (int) (24 * mContext.getResources().getDisplayMetrics().density);
        mIvService.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        ImageLoader.getInstance().displayImage(mImageUrls.get(position), mIvService);
        return mIvService;
    }
}
