/*
 * Shows string choices in a spinner, using view_spinner_item both for the closed spinner and for
 * each drop-down row.
 */
package me.renvozo.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import me.renvozo.R;

/**
 * The choices of a spinner, one line each.
 */
public class SampleArrayAdapter extends ArrayAdapter<String> {

    public SampleArrayAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.view_spinner_item, items);
        setDropDownViewResource(R.layout.view_spinner_item);
    }
}
