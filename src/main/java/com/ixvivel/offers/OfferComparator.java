/*
 * Orders offers using the page's flagged and installed checks on each package name, falling back
 * to descending point value.
 */
package com.ixvivel.offers;

import com.ixvivel.BaseInfo;

import java.util.Comparator;

final class OfferComparator
	implements Comparator
{

	OfferComparator(OfferPage page)
	{
		stateChecker = page;
	}

	@Override
	public final int compare(Object obj, Object obj1)
	{
		BaseInfo baseinfo = (BaseInfo)obj;
		BaseInfo baseinfo1 = (BaseInfo)obj1;
		Boolean flagged1 = Boolean.valueOf(stateChecker.isPackageFlagged(baseinfo.packageName));
		Boolean flagged2 = Boolean.valueOf(stateChecker.isPackageFlagged(baseinfo1.packageName));
		int i;
		// Neither flagged: higher points first. Both flagged: if neither is installed, higher
		// points first; otherwise non-installed before installed, as Boolean false compares below
		// true, and two installed offers compare equal.
		if (!flagged1.booleanValue() && !flagged2.booleanValue())
			i = baseinfo1.point.compareTo(baseinfo.point);
		else
		if (flagged1.booleanValue() && flagged2.booleanValue())
		{
			Boolean installed1 = Boolean.valueOf(stateChecker.isInstalled(baseinfo.packageName));
			Boolean installed2 = Boolean.valueOf(stateChecker.isInstalled(baseinfo1.packageName));
			if (!installed1.booleanValue() && !installed2.booleanValue())
				i = baseinfo1.point.compareTo(baseinfo.point);
			else
				i = installed1.compareTo(installed2);
		} else
		{
			// Exactly one flagged: the unflagged offer sorts first.
			i = flagged1.compareTo(flagged2);
		}
		return i;
	}

	final OfferPage stateChecker;
}
