package com.ixvivel.offers;

import android.content.DialogInterface;

final class WallExistingApkCancelListener
	implements android.content.DialogInterface.OnClickListener
{

	WallExistingApkCancelListener(WallExistingApkDialog existingapkdialog)
	{
		dialogRunnable = existingapkdialog;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialogRunnable.activity.offerPage.bindViews();
	}

	final WallExistingApkDialog dialogRunnable;
}
