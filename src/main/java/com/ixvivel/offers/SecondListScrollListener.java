package com.ixvivel.offers;

import android.widget.AbsListView;

final class SecondListScrollListener implements AbsListView.OnScrollListener {

    SecondListScrollListener(OffersPage offerspage) {
        offersPage = offerspage;
        stateFlag = false;
    }

    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case 0:
                offersPage.isScrolling = false;
                offersPage.secondAdapter.notifyDataSetChanged();
                break;
            case 1:
                offersPage.isScrolling = true;
                break;
            case 2:
                offersPage.isScrolling = true;
                break;
        }
    }

    boolean stateFlag;
    final OffersPage offersPage;
}
