package com.ixvivel.offers;

import android.content.DialogInterface;

final class ExistingApkInstallListenerAlt
	implements android.content.DialogInterface.OnClickListener
{

	ExistingApkInstallListenerAlt(ExistingApkDialogAlt existingapkdialogalt)
	{
		dialogRunnable = existingapkdialogalt;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialogRunnable.activity.installApk(dialogRunnable.downloadTask, dialogRunnable.apkFile);
	}

	final ExistingApkDialogAlt dialogRunnable;
}
