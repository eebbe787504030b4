/*
 * Callbacks a calendar fragment sends to its screen: date selection must be implemented; long
 * clicks, month changes and view creation default to nothing.
 */
package me.renvozo.tezzcalendar.caldroid;

import android.view.View;

import java.util.Date;

/**
 * What a CaldroidFragment tells its screen.
 */
public abstract class CaldroidListener {

    public abstract void onSelectDate(Date date, View view);

    public void onLongClickDate(Date date, View view) {
    }

    public void onChangeMonth(int month, int year) {
    }

    public void onCaldroidViewCreated() {
    }
}
