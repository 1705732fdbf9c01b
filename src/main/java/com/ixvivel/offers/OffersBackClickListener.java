package com.ixvivel.offers;

import android.view.View;

final class OffersBackClickListener implements View.OnClickListener {

    OffersBackClickListener(OffersPage page) {
        this.page = page;
    }

    public final void onClick(View v) {
        page.finishActivity();
    }

    final OffersPage page;
    }
