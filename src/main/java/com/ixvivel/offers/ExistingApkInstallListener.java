package com.ixvivel.offers;

import android.content.DialogInterface;

final class ExistingApkInstallListener
	implements android.content.DialogInterface.OnClickListener
{

	ExistingApkInstallListener(ExistingApkDialog existingapkdialog)
	{
		dialogRunnable = existingapkdialog;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialogRunnable.activity.installApk(dialogRunnable.downloadTask, dialogRunnable.apkFile);
	}

	final ExistingApkDialog dialogRunnable;
}
