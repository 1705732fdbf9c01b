/*
 * Dialog button handler that finishes the page's host activity; the wall uses it as the Cancel
 * button of its load-failure dialog.
 */
package com.ixvivel.offers;

import android.content.DialogInterface;

//取消当前的offer墙
final class CancelClickListener implements DialogInterface.OnClickListener {
	final OfferPage page;

	CancelClickListener(OfferPage page) {
		this.page = page;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		this.page.activity.finish();
	}
}
