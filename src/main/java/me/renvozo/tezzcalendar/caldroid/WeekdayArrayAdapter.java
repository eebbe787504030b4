/*
 * Supplies the weekday header labels for a calendar grid as centred, unpadded TextViews in one
 * shared colour. The constructor picks a label size once from the screen height in dp, and getView
 * applies it only to short labels. Every row reports as disabled, so the labels cannot be selected
 * or clicked.
 */
package me.renvozo.tezzcalendar.caldroid;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class WeekdayArrayAdapter extends ArrayAdapter<String> {
    /**
     * Static, so a change applies to all adapters the next time they build their views.
     */
    public static int textColor = Color.parseColor("#F33433");
    int mTextSize;

    public WeekdayArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float fdensity = metrics.density;
        Log.e("", "height : " + (metrics.heightPixels / fdensity) + " width : " + (metrics.widthPixels / fdensity));
        // Pick the weekday label size from the screen height in dp
        if ((metrics.heightPixels / fdensity) > 1100) {
            mTextSize = 22;
        } else if ((metrics.heightPixels / fdensity) >= 800) {
            mTextSize = 18;
        } else if ((metrics.heightPixels / fdensity) >= 500) {
            // Example: 1920 px high at density 3.0 is 640 dp, which misses the 1100 and 800 tests
            // and lands here at 12 sp.
            mTextSize = 12;
        } else {
            mTextSize = 11;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Together with isEnabled, this makes the list treat every label as not clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the layout given as textViewResourceId to have a TextView as its root.
        TextView view = (TextView) super.getView(position, convertView, parent);
        String day = getItem(position);
        // Labels of up to three characters get the screen-based size; longer ones use a fixed 20
        // sp.
        if (day.length() <= 3) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
        view.setPadding(0, 0, 0, 0);
        view.setTextColor(textColor);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
