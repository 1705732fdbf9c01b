/*
 * Positive-button handler for the download screen's existing-APK dialog, asking the download
 * activity to install the stored file for the stored download task.
 */
package com.ixvivel.offers;

import android.content.DialogInterface;

final class WallExistingApkInstallListener
	implements DialogInterface.OnClickListener
{

	WallExistingApkInstallListener(WallExistingApkDialog dialogRunnable)
	{
		this.dialogRunnable = dialogRunnable;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialogRunnable.activity.installApk(dialogRunnable.downloadTask, dialogRunnable.apkFile);
	}

	final WallExistingApkDialog dialogRunnable;
}
