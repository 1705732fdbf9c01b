package com.ixvivel.offers;

import android.content.DialogInterface;

final class ExistingApkCancelListener
	implements android.content.DialogInterface.OnClickListener
{

	ExistingApkCancelListener(ExistingApkDialog existingapkdialog)
	{
		dialogRunnable = existingapkdialog;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
	}

	final ExistingApkDialog dialogRunnable;
}
