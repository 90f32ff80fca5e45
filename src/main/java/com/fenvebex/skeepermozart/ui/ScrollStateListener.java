/*
 * When the history list starts a touch scroll while a row is swiped, calls showDeleteButton(null)
 * on the host. Every other scroll state falls through to the default break and does nothing.
 */
package com.fenvebex.skeepermozart.ui;

import android.widget.AbsListView;

class ScrollStateListener implements AbsListView.OnScrollListener {
	final HistoryFragment host;

	ScrollStateListener(HistoryFragment host) {
		this.host = host;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_TOUCH_SCROLL:
			if (host.swipedView != null) {
				host.showDeleteButton(null);
			}
		default:
			break;
		}
	}
}
