/*
 * setViewPager puts its own page listener on the pager, which records the selected page, redraws
 * and forwards each event to the delegate. It then rebuilds the tabs from the adapter with the
 * style fields set so far. onDraw paints over the tabs: a one-pixel underline, dividers between
 * tabs and the indicator bar under the selected tab. Text size, padding, caps and typeface setters
 * affect only tabs built by a later setViewPager call; colour, height and width setters apply at
 * once.
 */
package me.renvozo.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of text tabs for a ViewPager, one per page, titled by the pager adapter. The selected tab has an
 * indicator under it; clicking a tab selects its page; page changes are handed on to the delegate listener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private LinearLayout mTabsContainer;
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private Paint mPaint = new Paint();

    private int mSelectedPosition;
    private int mIndicatorColor, mIndicatorHeight, mDividerColor, mUnderlineColor;
    private int mTextSize, mTabPadding, mTabWidth;
    private boolean mAllCaps;
    private Typeface mTypeface;
    private int mTypefaceStyle = Typeface.NORMAL;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the tab row to at least the strip's width; ViewGroups skip
        // onDraw by default, so setWillNotDraw(false) is needed for the underline and indicator.
        setFillViewport(true);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Builds one tab per page; called again whenever the pager's adapter is replaced
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // This replaces any listener already on the pager, so other code must listen through
        // setOnPageChangeListener on this strip.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mDelegatePageListener != null)
                    mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                mSelectedPosition = position;
                invalidate();
                if (mDelegatePageListener != null)
                    mDelegatePageListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mDelegatePageListener != null)
                    mDelegatePageListener.onPageScrollStateChanged(state);
            }
        });
        // Old tabs are removed first, so calling this again does not duplicate them.
        mTabsContainer.removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = pager.getAdapter().getPageTitle(i);
            // A null title gives an empty tab; with all caps on, the title is upper-cased as a
            // plain string, which drops any styling it carried.
            tab.setText(title == null ? "" : mAllCaps ? title.toString().toUpperCase() : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            // A size of 0 or less keeps the TextView's default size, applied again in pixels.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize > 0 ? mTextSize : tab.getTextSize());
            tab.setTypeface(mTypeface, mTypefaceStyle);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    mTabWidth > 0 ? mTabWidth : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Starts from the pager's current page, so the indicator matches the page already showing.
        mSelectedPosition = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTabsContainer.getChildCount() == 0) {
            return;
        }
        int height = getHeight();
        mPaint.setColor(mUnderlineColor);
        // The underline spans the whole tab row, which can be wider than the visible strip when it
        // scrolls.
        canvas.drawRect(0, height - 1, mTabsContainer.getWidth(), height, mPaint);
        mPaint.setColor(mDividerColor);
        // Dividers go at the right edge of each tab but the last, from a quarter to three quarters
        // of the height: for 48 pixels, from 12 to 36.
        for (int i = 0; i < mTabsContainer.getChildCount() - 1; i++) {
            View tab = mTabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), height / 4, tab.getRight(), height - height / 4, mPaint);
        }
        // Clamped to the last tab, so a selected index beyond the tab count still points at a tab.
        View selected = mTabsContainer.getChildAt(Math.min(mSelectedPosition, mTabsContainer.getChildCount() - 1));
        mPaint.setColor(mIndicatorColor);
        // A bar mIndicatorHeight pixels tall at the bottom of the selected tab; a height of 0
        // draws nothing.
        canvas.drawRect(selected.getLeft(), height - mIndicatorHeight, selected.getRight(), height, mPaint);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int indicatorHeightPx) {
        mIndicatorHeight = indicatorHeightPx;
        invalidate();
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        mUnderlineColor = color;
        invalidate();
    }

    public void setTextSize(int textSizePx) {
        mTextSize = textSizePx;
    }

    public void setTabPaddingLeftRight(int paddingPx) {
        mTabPadding = paddingPx;
    }

    public void setAllCaps(boolean allCaps) {
        mAllCaps = allCaps;
    }

    public void setTypeface(Typeface typeface, int style) {
        mTypeface = typeface;
        mTypefaceStyle = style;
    }

    // Every tab gets this fixed width
    public void setTabWidth(int tabWidthPx) {
        // Existing tabs take the value as is; tabs built later use it only when it is above 0, and
        // otherwise wrap their content.
        mTabWidth = tabWidthPx;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            mTabsContainer.getChildAt(i).getLayoutParams().width = tabWidthPx;
        }
        mTabsContainer.requestLayout();
    }
}
