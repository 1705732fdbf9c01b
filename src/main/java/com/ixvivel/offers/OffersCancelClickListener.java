package com.ixvivel.offers;

import android.content.DialogInterface;

final class OffersCancelClickListener implements DialogInterface.OnClickListener {

    OffersCancelClickListener(OffersPage page) {
        this.page = page;
    }

    public final void onClick(DialogInterface dialog, int which) {
        page.activity.finish();
    }

    final OffersPage page;
}
