package com.ixvivel.offers;

import android.view.View;

final class FinishClickListener
	implements android.view.View.OnClickListener
{

	FinishClickListener(OfferDetailActivity offerdetailactivity)
	{
		activity = offerdetailactivity;
	}

	@Override
	public final void onClick(View view)
	{
		activity.finish();
	}

	final OfferDetailActivity activity;
}
