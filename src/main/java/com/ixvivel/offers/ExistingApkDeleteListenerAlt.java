package com.ixvivel.offers;

import android.content.DialogInterface;

final class ExistingApkDeleteListenerAlt
	implements android.content.DialogInterface.OnClickListener
{

	ExistingApkDeleteListenerAlt(ExistingApkDialogAlt existingapkdialogalt)
	{
		dialogRunnable = existingapkdialogalt;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialogRunnable.apkFile.delete();
		dialogRunnable.activity.offerPage.bindViews();
	}

	final ExistingApkDialogAlt dialogRunnable;
}
