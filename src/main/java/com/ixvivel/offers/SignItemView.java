/*
 * Row for an app in the sign-in list. bind shows the label, icon and memo, then passes the current
 * time and the last sign date to Tools.getDates to choose the row's mode. A positive result makes
 * both click areas sign in through SignClickListener and shows the points; otherwise both areas
 * only open the app and the points are hidden. The two listeners are created once in the
 * constructor and read the offer and position fields, so bind must run before any click.
 */
package com.ixvivel.offers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvivel.AppInfo;
import com.ixvivel.Tools;

/**
 *  每个签到应用item
 */
final class SignItemView extends RelativeLayout {
	private TextView signStatusView;
	private TextView pointsView;
	private ImageView iconView;
	//当前条目所得到的应用信息
	AppInfo offer;
	//条目打开应用和签到应用事件
	OnClickListener openClickListener;
	OnClickListener signClickListener;
	final OffersPage wall;
	// 显示当前条目所在位置
	int position;
	//以下为签到控件
	private RelativeLayout leftLayout;
	private LinearLayout signLayout;
	private TextView detailView;

	private TextView titleView;

	public SignItemView(OffersPage wall, Context context) {
		super(context);
		signClickListener = new SignClickListener(this);
		openClickListener = new OpenAppClickListener(this);
		this.wall = wall;
		inflate(context, wall.getResId("rent_wall_offerssign_item", "layout"), this);
		iconView = (ImageView) findViewById(wall.getResId("icon", "id"));
		leftLayout = (RelativeLayout) findViewWithTag("leftLayout");
		signLayout = (LinearLayout) findViewWithTag("signLayout");
		titleView = (TextView) findViewWithTag("txtTitle");
		detailView = (TextView) findViewWithTag("txtDetail");
		signStatusView = (TextView) findViewWithTag("txtSignOrOpen");
		pointsView = (TextView) findViewWithTag("txtSignPoints");
	}

	/**
	 * 显示签到item标签信息
	 *@param position  item位置
	 *@param offer     offer应用信息
	 */
	public void bind(int position, AppInfo offer) {
		this.position = position;
		this.offer = offer;
		//显示软件名称
		titleView.setText(offer.appLabel);
		//显示应用图标
		iconView.setImageDrawable(offer.icon);
		//显示详细信息
		detailView.setText(offer.memo);
		//更新时间param1：当前系统时间    param2：最后一次签到时间 
		int flag = Tools.getDates(new java.sql.Date(System.currentTimeMillis()), offer.updateDate);
		// When the result is zero or less, both click areas switch to just opening the app.
		if (flag <= 0) {
			signStatusView.setText("已安裝");
			leftLayout.setOnClickListener(openClickListener);
			signLayout.setOnClickListener(openClickListener);
			pointsView.setVisibility(View.GONE);
		} else if (flag > 0) {
			signStatusView.setText("签到");
			signLayout.setOnClickListener(signClickListener);
			leftLayout.setOnClickListener(signClickListener);
			pointsView.setVisibility(View.VISIBLE);
		}
	}
}
