package com.ixvivel.offers;

import android.content.DialogInterface;

final class WallExistingApkDeleteListener
	implements android.content.DialogInterface.OnClickListener
{

	WallExistingApkDeleteListener(WallExistingApkDialog existingapkdialog)
	{
		dialogRunnable = existingapkdialog;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialogRunnable.apkFile.delete();
		dialogRunnable.activity.offerPage.bindViews();
	}

	final WallExistingApkDialog dialogRunnable;
}
