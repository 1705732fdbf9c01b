/*
 * Pager adapter whose pages are the prebuilt views in the given list; each page's view is also its
 * key object, so instantiateItem returns the view it adds and isViewFromObject matches by
 * identity. Every callback logs its name under tag k.
 */
package com.ixvivel.offers;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import java.util.List;

public final class OfferPagerAdapter extends PagerAdapter {

    private List items;

    public OfferPagerAdapter(List items) {
        this.items = items;
    }

	@Override
	public final void destroyItem(View view, int index, Object object) {
		Log.d("k", "destroyItem");
		((ViewPager) view).removeView((View) items.get(index));
	}

	@Override
	public final void finishUpdate(View view) {
		Log.d("k", "finishUpdate");

	}

	@Override
	public final int getCount() {
		Log.d("k", "getCount");
		// The count follows the held list's current size, so changing that list changes the page
		// count.
		return items.size();
	}

	@Override
	public final Object instantiateItem(View view, int index) {
		Log.d("k", "instantiateItem");
		((ViewPager) view).addView((View) items.get(index), 0);
		return items.get(index);
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		Log.d("k", "isViewFromObject");
		return view == object;
	}

	@Override
	public final void restoreState(Parcelable parcelable, ClassLoader classLoader) {
		Log.d("k", "restoreState");
	}

	@Override
	public final Parcelable saveState() {
		Log.d("k", "saveState");
		// No pager state is saved, and restoreState ignores whatever it is handed.
		return null;
	}

	@Override
	public final void startUpdate(View view) {
		Log.d("k", "startUpdate");
	}

}
