/*
 * Positive-button handler for the detail screen's existing-APK dialog: asks the offer detail
 * activity to install the stored APK file for the stored download task.
 */
package com.ixvivel.offers;

import android.content.DialogInterface;

final class ExistingApkInstallListener
	implements DialogInterface.OnClickListener
{

	ExistingApkInstallListener(ExistingApkDialog dialogRunnable)
	{
		this.dialogRunnable = dialogRunnable;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialogRunnable.activity.installApk(dialogRunnable.downloadTask, dialogRunnable.apkFile);
	}

	final ExistingApkDialog dialogRunnable;
}
