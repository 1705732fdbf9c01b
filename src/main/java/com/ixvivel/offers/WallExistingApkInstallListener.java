package com.ixvivel.offers;

import android.content.DialogInterface;

final class WallExistingApkInstallListener
	implements android.content.DialogInterface.OnClickListener
{

	WallExistingApkInstallListener(WallExistingApkDialog existingapkdialog)
	{
		dialogRunnable = existingapkdialog;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialogRunnable.activity.installApk(dialogRunnable.downloadTask, dialogRunnable.apkFile);
	}

	final WallExistingApkDialog dialogRunnable;
}
