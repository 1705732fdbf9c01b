/*
 * Scroll tracking for the offersType 1 list. Touch scrolling or a fling sets the page's shared
 * scrolling flag, and returning to idle clears the flag and redraws the visible rows of the trial
 * adapter.
 */
package com.ixvivel.offers;

import android.widget.AbsListView;

/**
 * item滚动事件监听
 */
final class SecondTabScrollListener implements AbsListView.OnScrollListener {
	final OffersWallPage page;

	SecondTabScrollListener(OffersWallPage page) {
		this.page = page;
	}

	@Override
	public final void onScrollStateChanged(AbsListView listView, int scrollListener) {
		switch (scrollListener) {
		case SCROLL_STATE_IDLE:
			this.page.scrolling = false;
			this.page.trialAdapter.notifyDataSetChanged();
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			this.page.scrolling = true;
			break;
		case SCROLL_STATE_FLING:
			this.page.scrolling = true;
		}
	}

	@Override
	public final void onScroll(AbsListView listView, int firstItem, int visibleItemCount, int itemCount) {
	}
}
