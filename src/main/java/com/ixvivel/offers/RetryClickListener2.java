package com.ixvivel.offers;

import android.content.DialogInterface;

final class RetryClickListener2 implements DialogInterface.OnClickListener {

    RetryClickListener2(OffersPage instance) {
        this.instance = instance;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        instance.startLoadTask();
    }

    final OffersPage instance;
}
