package com.ixvivel.offers;

import com.ixvivel.UpdatePointsLinstener;

final class PointsRefreshListener implements UpdatePointsLinstener {

    PointsRefreshListener(OffersPage offerspage) {
        offersPage = offerspage;
    }

    public final void getUpdatePoints(String key, int points) {
        offersPage.pointsText.setText(String.valueOf(points));
    }

    public final void getUpdatePointsFailed(String key) {
        offersPage.pointsText.setText("\u672A\u77E5");
    }

    final OffersPage offersPage;
}
