package com.ixvivel.offers;

import android.view.View;

final class BackClickListener2 implements View.OnClickListener {

    BackClickListener2(OffersPage page) {
        this.page = page;
    }

    public final void onClick(View v) {
        page.finishActivity();
    }

    final OffersPage page;
    }
