/*
 * Moves the detail screen to the next offer in the list matching its adapter type by starting a
 * fresh detail activity and finishing the current one.
 */
package com.ixvivel.offers;

import android.content.Intent;
import android.view.View;

import com.ixvivel.BaseInfo;

import java.util.ArrayList;

final class NextOfferClickListener
	implements View.OnClickListener
{

	NextOfferClickListener(OfferDetailActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		Intent intent = new Intent(activity, OfferDetailActivity.class);
		ArrayList arraylist;
		// pick the offer list that matches the current adapter type
		if (activity.adapterType == 0)
			arraylist = OffersPage.allOffers;
		else
		if (activity.adapterType == 1)
			arraylist = OffersPage.typeOneOffers;
		else
			arraylist = OffersPage.typeTwoOffers;
		// i ends as the index of the last entry whose package name equals the current offer's, or
		// -1 if none matches.
		int i = -1;
		int j = 0;
		while (true)
		{
			if (j < arraylist.size())
			{
				if (activity.currentOffer.packageName.equals(((BaseInfo)arraylist.get(j)).packageName))
					i = j;
			} else
			{
				// Wraps to the first entry when nothing matched or the match is last; e.g. with
				// three offers and a match at index 2, offer 0 is shown next.
				if (i != -1 && i != arraylist.size() - 1)
					activity.currentOffer = (BaseInfo)arraylist.get(i + 1);
				else
					activity.currentOffer = (BaseInfo)arraylist.get(0);
				intent.putExtra("data", activity.currentOffer);
				intent.putExtra("adapterType", activity.adapterType);
				activity.startActivity(intent);
				activity.finish();
				return;
			}
			j++;
		}
	}

	final OfferDetailActivity activity;
}
