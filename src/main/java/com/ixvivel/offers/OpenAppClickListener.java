/*
 * Click handler that launches the row's app by package name through Tools.startActivitySafe,
 * ignoring whether the launch succeeded.
 */
package com.ixvivel.offers;

import android.view.View;

import com.ixvivel.Tools;

// item：打开应用签到监听方法
final class OpenAppClickListener implements View.OnClickListener {
	final SignItemView item;

	OpenAppClickListener(SignItemView inst) {
		this.item = inst;
	}

	/**
	 * 打开签到应用
	 */
	@Override
	public final void onClick(View open) {
		Tools.startActivitySafe(item.getContext(), item.offer.packageName);
	}
}
