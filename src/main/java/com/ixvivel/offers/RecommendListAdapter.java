/*
 * Array adapter for one wall tab; each row is a RecommendItemView bound with its item, its
 * position and the tab type.
 */
package com.ixvivel.offers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvivel.BaseInfo;

final class RecommendListAdapter extends ArrayAdapter {
	int tabType;
	final OffersWallPage owner;

	public RecommendListAdapter(OffersWallPage owner, Context context, int type) {
		super(context, 0);
		this.owner = owner;
		this.tabType = type;
	}

	/**
	 * 按照每个item的显示时，调用此函数，更新相应的信息
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		BaseInfo ai = (BaseInfo) getItem(position);
		//复用已有的item视图
		if (convertView == null) {
			// A recycled convertView is reused and rebound, so new row views are created only when
			// none is handed in.
			convertView = new RecommendItemView(this.owner, getContext());
		}
		((RecommendItemView) convertView).bind(position, ai, this.tabType);
		return convertView;
	}
}
