/*
 * Dialog button handler that restarts the offer fetch by calling startLoad, which first cancels
 * any running task.
 */
package com.ixvivel.offers;

import android.content.DialogInterface;

//重新获取远程广告
final class RetryClickListener implements DialogInterface.OnClickListener {
	final OffersWallPage page;

	RetryClickListener(OffersWallPage page) {
		this.page = page;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		this.page.startLoad();
	}
}
