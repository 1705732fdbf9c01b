/*
 * Keeps the three tab labels in step with the pager: selecting a page marks its tab selected and
 * clears the other two, while the scroll callbacks only log.
 */
package com.ixvivel.offers;

import android.support.v4.view.ViewPager;
import android.util.Log;

final class PageChangeListener implements ViewPager.OnPageChangeListener {
    PageChangeListener(OffersPage offersPage) {
        this.offersPage = offersPage;
    }

    public final void onPageScrollStateChanged(int state) {
        Log.d("cecek", "onPageScrollStateChanged - " + state);
    }

    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d("cece", "onPageScrolled - " + position);
    }

    public final void onPageSelected(int position) {
        Log.d("k", "onPageSelected - " + position);
        // Positions outside 0 to 2 leave every tab unchanged. A tab tap moves the pager through
        // OffersPage.onClick, and the resulting page change arrives here to update the selection.
        if (position == 0) {
            offersPage.tabFirst.setSelected(true);
            offersPage.tabSecond.setSelected(false);
            offersPage.tabThird.setSelected(false);
        } else if (position == 1) {
            offersPage.tabSecond.setSelected(true);
            offersPage.tabFirst.setSelected(false);
            offersPage.tabThird.setSelected(false);
        } else if (position == 2) {
            offersPage.tabThird.setSelected(true);
            offersPage.tabFirst.setSelected(false);
            offersPage.tabSecond.setSelected(false);
        }
    }

    final OffersPage offersPage;
}
