/*
 * Orders OfferMessage items by ascending code, and defers to the page's comparator on their
 * BaseInfo data only when both codes are 1.
 */
package com.ixvivel.offers;

import com.ixvivel.BaseInfo;

import java.util.Comparator;

final class OfferMessageComparator implements Comparator {

    OfferMessageComparator(OffersPage offersPage) {
        this.offersPage = offersPage;
    }

    public final int compare(Object obj, Object obj1) {
        OfferMessage first = (OfferMessage) obj;
        OfferMessage second = (OfferMessage) obj1;
        if (first.code == 1 && second.code == 1) {
            return offersPage.comparator.compare((BaseInfo) first.data, (BaseInfo) second.data);
        }
        // When the codes differ, the code alone decides: codes 0 and 2 give -1, and 2 and 0 give
        // 1. Equal codes other than 1 give 0.
        if (first.code < second.code) {
            return -1;
        }
        return first.code != second.code ? 1 : 0;
    }

    final OffersPage offersPage;
    }
