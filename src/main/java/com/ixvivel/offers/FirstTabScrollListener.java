/*
 * Tracks scroll state on the first (all offers) list and writes the page's scrolling flag, which
 * the three tab listeners share.
 */
package com.ixvivel.offers;

import android.widget.AbsListView;

/**
 * 第一个列表item滚动事件监听
 */
final class FirstTabScrollListener implements AbsListView.OnScrollListener {
	final OffersWallPage page;

	FirstTabScrollListener(OffersWallPage page) {
		this.page = page;
	}

	@Override
	public final void onScroll(AbsListView list, int firstItem, int visibleCount, int totalCount) {
	}

	/**
	 * // 正在滚动scrollState参数是SCROLL_STATE_TOUCH_SCROLL
	 * // 手指做了抛的动作（手指离开屏幕前，用力滑了一下）scrollState参数是SCROLL_STATE_FLING
	 * // 滚动闲置时，这是一个滚动结束后的一个状态
	 */
	@Override
	public final void onScrollStateChanged(AbsListView list, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			this.page.scrolling = false;
			// Once the list comes to rest, the visible rows are redrawn with the flag cleared.
			this.page.allAdapter.notifyDataSetChanged();
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			this.page.scrolling = true;
			break;
		case SCROLL_STATE_FLING:
			this.page.scrolling = true;
		}
	}
}
