/*
 * Writes the point total reported by PointHelper into the page's points text. A failed lookup is
 * ignored, so whatever text was shown before stays.
 */
package com.ixvivel.offers;

import com.ixvivel.UpdatePointsLinstener;

final class PointsLoadListener implements UpdatePointsLinstener {

    PointsLoadListener(OffersPage offersPage) {
        this.offersPage = offersPage;
    }

    public final void getUpdatePoints(String key, int points) {
        offersPage.pointsText.setText(String.valueOf(points));
    }

    public final void getUpdatePointsFailed(String key) {
    }

    final OffersPage offersPage;
}
