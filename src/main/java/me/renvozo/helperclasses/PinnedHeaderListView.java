/*
 * Draws the list as usual, then paints one extra header over its top edge on every draw pass. That
 * header comes from the adapter for the section of the first visible row and is reused across
 * passes. It is never added as a child, so it is measured and laid out by hand.
 */
package me.renvozo.helperclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView of a SectionedBaseAdapter that keeps the header of the section at its top pinned while scrolling.
 */
public class PinnedHeaderListView extends ListView {
    private SectionedBaseAdapter mAdapter;
    private View mPinnedHeader;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter leaves mAdapter null, which turns the pinned header off; the cached
        // header view is dropped so a view built by the old adapter is not handed back as
        // convertView.
        mAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
        mPinnedHeader = null;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Rows added with addHeaderView come before the adapter's rows, so they are subtracted;
        // while one of them is at the top the position is negative and nothing is pinned.
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        mPinnedHeader = mAdapter.getSectionHeaderView(mAdapter.getSectionForPosition(position), mPinnedHeader, this);
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mPinnedHeader.layout(0, 0, getWidth(), mPinnedHeader.getMeasuredHeight());
        mPinnedHeader.draw(canvas);
    }
}
