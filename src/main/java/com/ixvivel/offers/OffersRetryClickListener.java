package com.ixvivel.offers;

import android.content.DialogInterface;

/**
 * Reruns the page's load task for whichever dialog button it is attached to.
 */
final class OffersRetryClickListener implements DialogInterface.OnClickListener {

    OffersRetryClickListener(OffersPage page) {
        this.page = page;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        page.startLoadTask();
    }

    final OffersPage page;
}
