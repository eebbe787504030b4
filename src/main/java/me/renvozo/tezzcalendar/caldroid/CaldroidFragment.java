/*
 * Keeps the shown month in mMonth and mYear, read from the arguments in onCreateView. Every move
 * goes through changeMonth, which redraws with refreshView and then tells the listener.
 * refreshView rebuilds the DatesAdapter's date list, and each cell looks up its colours by a
 * yyyy-MM-dd key in two maps the setters fill. Calling refreshView before the view exists does
 * nothing, so state set earlier is picked up when the view is created. Grid clicks hand the cell's
 * Date and view to the listener.
 */
package me.renvozo.tezzcalendar.caldroid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * A month calendar: a title with the previous and next month arrows, the weekday names and a grid of dates
 * from Sunday to Saturday. Each date can be given its own background and text colour; the listener hears
 * of dates clicked and months changed. Arguments: "month" (1 to 12), "year" and "sixWeeksInCalendar".
 */
public class CaldroidFragment extends Fragment {
    /**
     * Shared key format for the colour maps and the cells; keys keep only year, month and day, so
     * any time of day on a date matches.
     */
    private final SimpleDateFormat mKeyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * One entry per day; setting the same date again replaces its earlier value.
     */
    private final HashMap<String, Integer> mBackgroundForDate = new HashMap<>();
    private final HashMap<String, Integer> mTextColorForDate = new HashMap<>();
    private CaldroidListener mCaldroidListener;
    private int mMonth, mYear;
    private boolean mSixWeeksInCalendar = true;
    private TextView mTvMonthTitle;
    private DatesAdapter mDatesAdapter;

    /**
     * Replaces the arguments with the bundle saved under key, if there is one; the new values take
     * effect only when onCreateView next reads them.
     */
    public void restoreStatesFromKey(Bundle savedInstanceState, String key) {
        Bundle state = savedInstanceState.getBundle(key);
        if (state != null) {
            setArguments(state);
        }
    }

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        mCaldroidListener = caldroidListener;
    }

    public void setBackgroundResourceForDate(int backgroundRes, Date date) {
        mBackgroundForDate.put(mKeyFormat.format(date), backgroundRes);
    }

    public void setTextColorForDate(int textColorRes, Date date) {
        mTextColorForDate.put(mKeyFormat.format(date), textColorRes);
    }

    public void refreshView() {
        // Nothing to redraw until onCreateView has built the adapter and the title view.
        if (mDatesAdapter == null) {
            return;
        }
        Calendar month = Calendar.getInstance();
        month.clear();
        // mMonth runs from 1 to 12 while Calendar counts months from 0, hence mMonth - 1; clear
        // leaves no time of day, so the month starts at midnight of day 1.
        month.set(mYear, mMonth - 1, 1);
        mTvMonthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        mDatesAdapter.setMonth(month);
    }

    public void moveToDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar months count from 0, so 1 is added to keep mMonth in the 1 to 12 range.
        changeMonth(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
    }

    private void changeMonth(int month, int year) {
        mMonth = month;
        mYear = year;
        refreshView();
        if (mCaldroidListener != null) {
            // The listener is told after the redraw, with the month as 1 to 12.
            mCaldroidListener.onChangeMonth(mMonth, mYear);
        }
    }

    // Moves by a number of months, forwards or backwards
    private void addMonths(int months) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Calendar is lenient by default, so an out-of-range month rolls the year: month 1 of year
        // Y moved by -1 sets month index -1, which reads back as month 12 of year Y-1.
        cal.set(mYear, mMonth - 1 + months, 1);
        changeMonth(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Missing arguments default to the current month and year and to a six-week grid.
        mMonth = args.getInt("month", today.get(Calendar.MONTH) + 1);
        mYear = args.getInt("year", today.get(Calendar.YEAR));
        mSixWeeksInCalendar = args.getBoolean("sixWeeksInCalendar", true);

        LinearLayout calendar = new LinearLayout(getActivity());
        calendar.setOrientation(LinearLayout.VERTICAL);
        calendar.setBackgroundColor(Color.WHITE);

        LinearLayout titleRow = new LinearLayout(getActivity());
        TextView previous = arrow("<", -1);
        mTvMonthTitle = new TextView(getActivity());
        mTvMonthTitle.setGravity(Gravity.CENTER);
        TextView next = arrow(">", 1);
        titleRow.addView(previous);
        titleRow.addView(mTvMonthTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        titleRow.addView(next);
        calendar.addView(titleRow);

        ArrayList<String> weekdays = new ArrayList<>();
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        // getShortWeekdays is indexed by Calendar's day constants, Sunday 1 to Saturday 7, with
        // index 0 unused; this order matches the date grid's Sunday start.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            weekdays.add(names[day].toUpperCase(Locale.getDefault()));
        }
        GridView weekdayGrid = new GridView(getActivity());
        weekdayGrid.setNumColumns(7);
        weekdayGrid.setAdapter(new WeekdayArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, weekdays));
        calendar.addView(weekdayGrid);

        GridView dateGrid = new GridView(getActivity());
        dateGrid.setNumColumns(7);
        mDatesAdapter = new DatesAdapter();
        dateGrid.setAdapter(mDatesAdapter);
        dateGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCaldroidListener != null) {
                    // position indexes mDates directly, so the listener gets the Date of that
                    // cell, including spill-over days from the neighbouring months.
                    mCaldroidListener.onSelectDate(mDatesAdapter.getItem(position), view);
                }
            }
        });
        dateGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCaldroidListener != null) {
                    mCaldroidListener.onLongClickDate(mDatesAdapter.getItem(position), view);
                }
                // Returning true consumes the long press, so the click listener is not called as
                // well.
                return true;
            }
        });
        // Height 0 with weight 1 lets the date grid take whatever height the title and weekday
        // rows leave.
        calendar.addView(dateGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        refreshView();
        return calendar;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCaldroidListener != null) {
            mCaldroidListener.onCaldroidViewCreated();
        }
    }

    private TextView arrow(String text, final int months) {
        TextView arrow = new TextView(getActivity());
        arrow.setText(text);
        arrow.setPadding(24, 16, 24, 16);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMonths(months);
            }
        });
        return arrow;
    }

    // The dates shown for a month: whole weeks from the Sunday before its first day
    private class DatesAdapter extends BaseAdapter {
        private final ArrayList<Date> mDates = new ArrayList<>();
        private int mShownMonth;

        void setMonth(Calendar month) {
            mShownMonth = month.get(Calendar.MONTH);
            Calendar day = (Calendar) month.clone();
            // Steps back to the Sunday on or before the 1st: if the 1st is a Wednesday (4), it
            // moves back 1 - 4 = -3 days.
            day.add(Calendar.DATE, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
            mDates.clear();
            // A six-week grid always has 42 cells. Otherwise days are added while before or inside
            // the month, then padded to a whole week. A 28-day month starting on Sunday therefore
            // gets exactly 4 rows.
            while (mSixWeeksInCalendar ? mDates.size() < 42
                    : (day.get(Calendar.MONTH) == mShownMonth || day.before(month) || mDates.size() % 7 != 0)) {
                mDates.add(day.getTime());
                day.add(Calendar.DATE, 1);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDates.size();
        }

        @Override
        public Date getItem(int position) {
            return mDates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused only if they are TextViews; every attribute is set again,
            // so nothing from the previous date remains.
            TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getActivity());
            Calendar day = Calendar.getInstance();
            day.setTime(mDates.get(position));
            String key = mKeyFormat.format(day.getTime());
            cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 16, 0, 16);
            Integer background = mBackgroundForDate.get(key);
            // 0 clears any background left on a recycled cell.
            cell.setBackgroundResource(background != null ? background : 0);
            Integer textColor = mTextColorForDate.get(key);
            // A stored text colour is a resource id resolved here; without one, days of the shown
            // month are black and spill-over days light grey.
            cell.setTextColor(textColor != null ? getResources().getColor(textColor)
                    : day.get(Calendar.MONTH) == mShownMonth ? Color.BLACK : Color.LTGRAY);
            return cell;
        }
    }
}
