/*
 * Keeps the page's shared isScrolling flag in step with the first offer list: touch scrolling or a
 * fling sets it, and coming to rest clears it and refreshes the first adapter.
 */
package com.ixvivel.offers;

import android.widget.AbsListView;

final class FirstListScrollListener implements AbsListView.OnScrollListener {

    FirstListScrollListener(OffersPage offersPage) {
        this.offersPage = offersPage;
    }

    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public final void onScrollStateChanged(AbsListView absListView, int state) {
        switch (state) {
            case SCROLL_STATE_IDLE:
                offersPage.isScrolling = false;
                // Redraws the first list's rows once motion has stopped, after the flag is
                // cleared.
                offersPage.firstAdapter.notifyDataSetChanged();
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                offersPage.isScrolling = true;
                break;
            case SCROLL_STATE_FLING:
                offersPage.isScrolling = true;
                break;
        }
    }

    final OffersPage offersPage;
}
