/*
 * Maps a list's flat row positions onto sections, where each section takes one header row plus its
 * item count. Every flat-position call walks the sections from the start to find the section and
 * in-section index. Subclasses supply the counts and views per section. The final overrides route
 * each row to the header callbacks or the item callbacks.
 */
package me.renvozo.helperclasses;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter made of sections: each section is one header row followed by its item rows.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public final int getCount() {
        int count = 0;
        // Each section adds one row for its header; sections with counts 2 and 3 give 3 + 4 = 7
        // rows.
        for (int section = 0; section < getSectionCount(); section++) {
            count += getCountForSection(section) + 1;
        }
        return count;
    }

    @Override
    public final Object getItem(int position) {
        // Header rows have no item of their own, so they give null here and an id of -1 below.
        return isSectionHeader(position) ? null
                : getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final long getItemId(int position) {
        return isSectionHeader(position) ? -1
                : getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        // Headers and items report different view types, so the list hands back a convertView of
        // the same kind as the row.
        return isSectionHeader(position) ? getSectionHeaderView(section, convertView, parent)
                : getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    // The section a list row falls in
    public int getSectionForPosition(int position) {
        int sectionStart = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            // With counts 2 and 3, section 0 spans rows 0 to 2 and section 1 rows 3 to 6; row 4
            // falls in section 1.
            int sectionEnd = sectionStart + getCountForSection(section) + 1;
            if (position < sectionEnd) {
                return section;
            }
            sectionStart = sectionEnd;
        }
        // Positions past the last row fall back to section 0.
        return 0;
    }

    // A row's place among its section's items; -1 for the section header
    public int getPositionInSectionForPosition(int position) {
        int sectionStart = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int sectionEnd = sectionStart + getCountForSection(section) + 1;
            if (position < sectionEnd) {
                // The header sits at sectionStart, so it yields -1 and the first item 0; row 4
                // with sectionStart 3 gives 0.
                return position - sectionStart - 1;
            }
            sectionStart = sectionEnd;
        }
        // Out-of-range positions give 0, which isSectionHeader reads as an item.
        return 0;
    }

    public boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) == -1;
    }
}
