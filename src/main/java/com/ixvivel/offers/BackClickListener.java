/*
 * Click handler that leaves the offer page by calling its finishActivity method.
 */
package com.ixvivel.offers;

import android.view.View;

//退出当前offer页面
final class BackClickListener implements View.OnClickListener {
	final OfferPage page;

	BackClickListener(OfferPage page) {
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		this.page.finishActivity();
	}
}
