package com.ixvivel.offers;

import android.content.DialogInterface;

final class ExistingApkCancelListenerAlt
	implements android.content.DialogInterface.OnClickListener
{

	ExistingApkCancelListenerAlt(ExistingApkDialogAlt existingapkdialogalt)
	{
		dialogRunnable = existingapkdialogalt;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialogRunnable.activity.offerPage.bindViews();
	}

	final ExistingApkDialogAlt dialogRunnable;
}
