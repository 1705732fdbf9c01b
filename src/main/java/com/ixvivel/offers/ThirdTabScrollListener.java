/*
 * Scroll tracking for the offersType 2 list. Touch scrolling or a fling sets the page's shared
 * scrolling flag, and returning to idle clears it and redraws the visible rows of the game
 * adapter.
 */
package com.ixvivel.offers;

import android.widget.AbsListView;

/**
 * item滚动事件监听
 */
final class ThirdTabScrollListener implements AbsListView.OnScrollListener {
	final OffersWallPage page;

	ThirdTabScrollListener(OffersWallPage page) {
		this.page = page;
	}

	@Override
	public final void onScrollStateChanged(AbsListView listView, int scrollState) {
		switch (scrollState) {//三种状态
		case SCROLL_STATE_IDLE://停止滚动
			this.page.scrolling = false;
			this.page.gameAdapter.notifyDataSetChanged();
			break;
		case SCROLL_STATE_TOUCH_SCROLL://触摸滚动
			this.page.scrolling = true;
			break;
		case SCROLL_STATE_FLING://触摸后放手
			this.page.scrolling = true;
		}
	}

	@Override
	public final void onScroll(AbsListView listView, int firstItem, int visibleItemCount, int itemCount) {
	}
}
