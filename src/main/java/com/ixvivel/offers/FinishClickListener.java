/*
 * Click handler that simply closes the offer detail activity it was given.
 */
package com.ixvivel.offers;

import android.view.View;

final class FinishClickListener
	implements View.OnClickListener
{

	FinishClickListener(OfferDetailActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		activity.finish();
	}

	final OfferDetailActivity activity;
}
