package com.ixvivel.offers;

import android.widget.AbsListView;

final class FirstListScrollListener implements AbsListView.OnScrollListener {

    FirstListScrollListener(OffersPage offerspage) {
        offersPage = offerspage;
        stateFlag = false;
    }

    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public final void onScrollStateChanged(AbsListView absListView, int state) {
        switch (state) {
            case 0:
                offersPage.isScrolling = false;
                offersPage.firstAdapter.notifyDataSetChanged();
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
