/*
 * Contract for relaying list scroll events tagged with a page position, and for adjusting scroll
 * height.
 */
package me.renvozo.interfaces;

import android.widget.AbsListView;

public interface ScrollTabHolder {
	void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);
	void adjustScroll(int scrollHeight);
}
