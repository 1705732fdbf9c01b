/*
 * Neutral-button handler for the detail screen's existing-APK dialog that deletes the APK file the
 * dialog was built with, ignoring the delete result.
 */
package com.ixvivel.offers;

import android.content.DialogInterface;

final class ExistingApkDeleteListener
	implements DialogInterface.OnClickListener
{

	ExistingApkDeleteListener(ExistingApkDialog dialogRunnable)
	{
		this.dialogRunnable = dialogRunnable;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialogRunnable.apkFile.delete();
	}

	final ExistingApkDialog dialogRunnable;
}
