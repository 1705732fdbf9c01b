/*
 * Neutral-button handler for the download screen's existing-APK dialog: deletes the stored APK,
 * ignoring the result, then rebinds the offer page's views.
 */
package com.ixvivel.offers;

import android.content.DialogInterface;

final class WallExistingApkDeleteListener
	implements DialogInterface.OnClickListener
{

	WallExistingApkDeleteListener(WallExistingApkDialog dialogRunnable)
	{
		this.dialogRunnable = dialogRunnable;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialogRunnable.apkFile.delete();
		dialogRunnable.activity.offerPage.bindViews();
	}

	final WallExistingApkDialog dialogRunnable;
}
