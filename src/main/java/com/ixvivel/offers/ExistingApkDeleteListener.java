package com.ixvivel.offers;

import android.content.DialogInterface;

final class ExistingApkDeleteListener
	implements android.content.DialogInterface.OnClickListener
{

	ExistingApkDeleteListener(ExistingApkDialog existingapkdialog)
	{
		dialogRunnable = existingapkdialog;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialogRunnable.apkFile.delete();
	}

	final ExistingApkDialog dialogRunnable;
}
