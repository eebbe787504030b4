package me.renvozo.fragments.services_fragment;

import android.widget.AbsListView;

import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.interfaces.ScrollTabHolder;

/**
 * A page of a business screen: its list's scrolling drives the screen's header through the activity's ScrollTabHolder.
 */
public abstract class ScrollTabHolderFragment extends BaseFragment implements ScrollTabHolder {
    protected ScrollTabHolder mScrollTabHolder;

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mScrollTabHolder = scrollTabHolder;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
    }
}
