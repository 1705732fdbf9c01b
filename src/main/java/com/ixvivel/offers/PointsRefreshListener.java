/*
 * Shows the point total from PointHelper in the page's points text. A failed lookup replaces the
 * text with a fixed placeholder string instead of keeping the old value.
 */
package com.ixvivel.offers;

import com.ixvivel.UpdatePointsLinstener;

final class PointsRefreshListener implements UpdatePointsLinstener {

    PointsRefreshListener(OffersPage offersPage) {
        this.offersPage = offersPage;
    }

    public final void getUpdatePoints(String key, int points) {
        offersPage.pointsText.setText(String.valueOf(points));
    }

    public final void getUpdatePointsFailed(String key) {
        offersPage.pointsText.setText("未知");
    }

    final OffersPage offersPage;
}
