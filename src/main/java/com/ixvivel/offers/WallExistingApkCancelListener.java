/*
 * Negative-button handler for the download screen's existing-APK dialog; it leaves the file and
 * rebinds the offer page's views.
 */
package com.ixvivel.offers;

import android.content.DialogInterface;

final class WallExistingApkCancelListener
	implements DialogInterface.OnClickListener
{

	WallExistingApkCancelListener(WallExistingApkDialog dialogRunnable)
	{
		this.dialogRunnable = dialogRunnable;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialogRunnable.activity.offerPage.bindViews();
	}

	final WallExistingApkDialog dialogRunnable;
}
