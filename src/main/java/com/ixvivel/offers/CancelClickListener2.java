package com.ixvivel.offers;

import android.content.DialogInterface;

final class CancelClickListener2 implements DialogInterface.OnClickListener {

    CancelClickListener2(OffersPage page) {
        page2 = page;
    }

    public final void onClick(DialogInterface dialog, int which) {
        page2.activity.finish();
    }

    final OffersPage page2;
}
