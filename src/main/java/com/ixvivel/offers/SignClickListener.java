package com.ixvivel.offers;

import android.view.View;

import com.ixvivel.PointHelper;
import com.ixvivel.TheConnect;
import com.ixvivel.Tools;

/**
 * Sign-in click for a SignItemView. If the app launches, the listener records the current time as
 * the offer's last sign date, increments its sign count, saves it, rebinds the row, awards 5
 * points and refreshes the points display. If the launch fails, it only shows a failure toast.
 */
final class SignClickListener implements View.OnClickListener {
	final SignItemView item;

	SignClickListener(SignItemView signItemView) {
		this.item = signItemView;
	}

	/**
	 * 签到应用点击事件监听方法
	 */
	@Override
	public final void onClick(View sign) {
		//打开签到应用app
		if (Tools.startActivitySafe(item.getContext(), item.offer.packageName)) {
			//更新最后一次签到时间
			item.offer.updateDate = new java.sql.Date(System.currentTimeMillis());
			//更新当前应用签到次数并保存
			item.offer.sign++;
			TheConnect.getInstance(item.wall.activity).getAdManager(item.wall.activity).upsertSign(item.offer);
			//重新显示item条目内容
			item.bind(item.position, item.offer);
			//添加积分
			PointHelper.getInstanse(item.wall.activity).awardPoints("sign", 5, null);
			//刷新积分
			item.wall.refreshPoints();
			item.wall.showToast("签到成功，获得5积分");
		} else {
			item.wall.showToast("未能找到该应用，签到失败！");
		}
	}
}
