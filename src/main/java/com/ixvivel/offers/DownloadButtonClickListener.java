/*
 * Click handler for the offer detail screen's download button, always acting on the activity's
 * current offer.
 */
package com.ixvivel.offers;

import android.view.View;

import com.ixvivel.Tools;

final class DownloadButtonClickListener
	implements View.OnClickListener
{

	DownloadButtonClickListener(OfferDetailActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		// The installed app is launched only when the tapped view is the download button and its
		// label reads 打开; any other tap resets the activity and restarts the download.
		if (view.getId() == activity.getResources().getIdentifier("android_adgame_btnDownload1", "id", activity.getPackageName()) && activity.actionText.getText().equals("打开"))
			Tools.startActivitySafe(activity, activity.currentOffer.packageName);
		else
		{
			activity.resetState();
			activity.startDownload(activity.currentOffer);
		}
	}

	final OfferDetailActivity activity;
}
