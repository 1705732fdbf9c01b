package com.ixvivel.offers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvivel.AppInfo;
import com.ixvivel.BaseInfo;

/**
 * 积分墙列表：code 0 为签到应用，code 1 为offer广告
 */
final class OfferListAdapter extends ArrayAdapter {
	int tabType;
	final OffersPage wall;

	public OfferListAdapter(OffersPage wall, Context context, int type) {
		super(context, 0);
		this.wall = wall;
		this.tabType = type;
	}

	final void addAdItem(AppInfo info) {
		OfferMessage message = new OfferMessage(wall);
		message.code = 0;
		message.data = info;
		add(message);
	}

	final void addAppItem(BaseInfo info) {
		OfferMessage message = new OfferMessage(wall);
		message.code = 1;
		message.data = info;
		add(message);
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		return ((OfferMessage) getItem(position)).code;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		OfferMessage message = (OfferMessage) getItem(position);
		if (message.code == 0) {
			if (convertView == null) {
				convertView = new SignItemView(this.wall, getContext());
			}
			((SignItemView) convertView).bind(position, (AppInfo) message.data);
		} else {
			if (convertView == null) {
				convertView = new OfferItemView(this.wall, getContext());
			}
			((OfferItemView) convertView).bind(position, (BaseInfo) message.data, this.tabType);
		}
		return convertView;
	}
}
