/*
 * Negative-button handler for the detail screen's existing-APK dialog; its click does nothing, so
 * the dialog just closes and the file stays.
 */
package com.ixvivel.offers;

import android.content.DialogInterface;

final class ExistingApkCancelListener
	implements DialogInterface.OnClickListener
{

	ExistingApkCancelListener(ExistingApkDialog dialogRunnable)
	{
		this.dialogRunnable = dialogRunnable;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}

	final ExistingApkDialog dialogRunnable;
}
