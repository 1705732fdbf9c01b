/*
 * Handles taps on a view tagged with push ad info: opens the ad by its open type, marks its
 * package as pushed, then finishes the detail activity.
 */
package com.ixvivel.offers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixvivel.PushAdActivity;
import com.ixvivel.PushAdInfo;
import com.ixvivel.TheConnect;

final class OfferTagClickListener
	implements View.OnClickListener
{

	OfferTagClickListener(OfferDetailActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		PushAdInfo pushinfo = (PushAdInfo)view.getTag();
		// Open type 2 is kept; otherwise a type of 1 in the ad or a connection-wide open type of 1
		// forces type 1. Type 0 goes to the activity, 1 to the push ad screen, anything else to an
		// ACTION_VIEW of the link.
		if ((pushinfo.openType != 2) && (pushinfo.openType == 1 || TheConnect.getInstance(activity).getOpenType() == 1))
			pushinfo.openType = 1;
		if (pushinfo.openType == 0)
			activity.handlePush(pushinfo);
		else
		if (pushinfo.openType == 1)
		{
			Intent intent = new Intent(activity, PushAdActivity.class);
			intent.putExtra("data", pushinfo);
			intent.putExtra("iconId", activity.iconId);
			activity.startActivity(intent);
		} else
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pushinfo.link)));
		}
		TheConnect.getInstance(activity.getApplicationContext()).setPushed(pushinfo.packageName);
		activity.finish();
	}

	final OfferDetailActivity activity;
}
