/*
 * Tracks the third offer list's scroll state in the page's shared isScrolling flag. The flag is
 * set while the list is dragged or flung, and cleared when the list stops, which also refreshes
 * the third adapter.
 */
package com.ixvivel.offers;

import android.widget.AbsListView;

final class ThirdListScrollListener implements AbsListView.OnScrollListener {

    ThirdListScrollListener(OffersPage offersPage) {
        this.offersPage = offersPage;
    }

    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                offersPage.isScrolling = false;
                // Since all three lists write one shared flag, stopping this list clears it even
                // while another list is still moving.
                offersPage.thirdAdapter.notifyDataSetChanged();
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
