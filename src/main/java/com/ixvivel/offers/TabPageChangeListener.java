/*
 * Keeps the three tab headers in step with the pager: selecting a page marks its tab selected and
 * clears the other two. The scroll callbacks only log.
 */
package com.ixvivel.offers;

import android.support.v4.view.ViewPager;
import android.util.Log;

/**
 *  tab主页切换滑动事件监听
 */
final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
	final OffersWallPage page;

	TabPageChangeListener(OffersWallPage page) {
		this.page = page;
	}

	/**
	 * page的三种状态：
	 * <p>
	 * 0:静置状态
	 * <p>
	 * 1:手指按着
	 * <p>
	 * 2: 手指离开时的状态
	 */
	@Override
	public final void onPageScrollStateChanged(int state) {
		Log.d("cecek", "onPageScrollStateChanged - " + state);
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		Log.d("cece", "onPageScrolled - " + position);
	}

	/**
	 * 切换到目标页面事件监听
	 */
	@Override
	public final void onPageSelected(int index) {
		Log.d("k", "onPageSelected - " + index);
		// Indexes 0, 1 and 2 match the all, type 1 and type 2 pages added in init; any other index
		// changes nothing.
		if (index == 0) {
			this.page.tabAll.setSelected(true);
			this.page.tabTrial.setSelected(false);
			this.page.tabGame.setSelected(false);
		} else if (index == 1) {
			this.page.tabTrial.setSelected(true);
			this.page.tabAll.setSelected(false);
			this.page.tabGame.setSelected(false);
		} else if (index == 2) {
			this.page.tabGame.setSelected(true);
			this.page.tabAll.setSelected(false);
			this.page.tabTrial.setSelected(false);
		}
	}
}
