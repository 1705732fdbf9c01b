/*
 * One row of an offer list. bind fills the icon, title, action label, description and points from
 * a BaseInfo and stores its arguments, so refresh can rebind the same data later. Icons come from
 * the ImageManager of TheConnect: on a cache miss a default icon is shown and, unless the wall is
 * scrolling, an asynchronous load is requested with this view as the callback. Because rows are
 * recycled, the row is tagged with the package name and the icon with its logo URL, and
 * onImageLoaded finds its targets by those tags, not by this instance.
 */
package com.ixvivel.offers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvivel.BaseInfo;
import com.ixvivel.Logger;
import com.ixvivel.TheConnect;
import com.ixvivel.image.ImageDownloaderCallback;
import com.ixvivel.image.ImageManager;
import com.ixvivel.utils.DownloadManager;

/**
 * offer墙广告item
 */
final class OfferItemView extends RelativeLayout implements ImageDownloaderCallback, View.OnClickListener {
	final OffersPage wall;
	private TextView titleView;
	private TextView detailView;
	private TextView pointsView;
	private RelativeLayout itemLayout;
	private ImageView iconView;
	private BaseInfo info;
	private int adapterType;
	private View downloadLayout;
	private TextView operationView;
	private int position;

	public OfferItemView(OffersPage wall, Context context) {
		super(context);
		this.wall = wall;
		inflate(context, wall.getResId("rent_wall_offer_item", "layout"), this);
		itemLayout = (RelativeLayout) findViewWithTag("offersItem");
		iconView = (ImageView) findViewById(wall.getResId("icon", "id"));
		titleView = (TextView) findViewWithTag("txtTitle");
		detailView = (TextView) findViewWithTag("txtDetail");
		pointsView = (TextView) findViewWithTag("txtPoints");
		operationView = (TextView) findViewWithTag("txtOperation");
		downloadLayout = findViewWithTag("downloadLayout");
	}

	public void refresh() {
		bind(position, info, adapterType);
	}

	/**
	 * 将广告数据绑定到item
	 */
	public void bind(int position, BaseInfo ai, int type) {
		// The package-name tag lets this row be found again with findViewWithTag.
		setTag(ai.packageName);
		this.position = position;
		this.info = ai;
		this.adapterType = type;
		ImageManager imageManager = TheConnect.getInstance(getContext()).getImageManager();
		Bitmap image = imageManager.getBitmap(ai.logo);
		// onImageLoaded looks up the icon by this URL, so the bitmap reaches whichever icon shows
		// this logo when the load finishes, even if this row was rebound to another offer.
		iconView.setTag(ai.logo);
		Logger.i(position + "tag:" + iconView.getTag() + "/obj:" + iconView);
		if (image == null) {
			iconView.setImageResource(android.R.drawable.sym_def_app_icon);
			// While the wall scrolls no load is started, and the default icon stays until the row
			// is bound again.
			if (!wall.isScrolling) {
				imageManager.loadImage(ai.logo, adapterType, this);
			}
		} else {
			iconView.setImageBitmap(image);
		}
		this.titleView.setText(ai.title);
		//是否在下载
		if (!DownloadManager.getInstanse(getContext()).isDownloading(ai.packageName)) {
			// This block runs only when the package is not downloading; otherwise the download
			// area, label and description are left as they were.
			this.downloadLayout.setVisibility(View.VISIBLE);
			detailView.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(ai.message)) {
				// A message containing the register keyword takes precedence; then offersType 1
				// gets the trial label and any other type gets the play label. An empty message
				// leaves the label unchanged.
				if (ai.message.contains("注册")) {
					operationView.setText("安装注册");
				} else if (ai.offersType == 1) {
					operationView.setText("安装试用");
				} else {
					operationView.setText("安装试玩");
				}
			}
			detailView.setText(ai.memo);
		}
		//判断app应用是否安装
		if (wall.isInstalled(ai.packageName)) {
			// Installed apps hide the reward; otherwise a point of 50 shows as a text offering 50
			// points.
			pointsView.setVisibility(View.GONE);
		} else {
			pointsView.setVisibility(View.VISIBLE);
			pointsView.setText("送" + ai.point + "积分");
		}
		itemLayout.setOnClickListener(this);
		downloadLayout.setOnClickListener(this);
	}

	/**
	 * 点击进入详情
	 */
	@Override
	public void onClick(View apply) {
		// Both the row and its download area lead here, so both open the detail screen with the
		// offer and its adapter type.
		Intent intent = new Intent(wall.activity, OfferDetailActivity.class);
		intent.putExtra("data", info);
		intent.putExtra("adapterType", adapterType);
		wall.activity.startActivity(intent);
	}

	/**
	 * 图片下载回调函数：当下载完成时更新图片
	 */
	@Override
	public void onImageLoaded(Bitmap icon, String url, int type) {
		// A null bitmap leaves the default icon. Each of the three lists is searched by the URL
		// tag, and the first matching icon in each gets the bitmap.
		if (icon != null) {
			ImageView v1 = (ImageView) wall.firstList.findViewWithTag(url);
			ImageView v2 = (ImageView) wall.secondList.findViewWithTag(url);
			ImageView v3 = (ImageView) wall.thirdList.findViewWithTag(url);
			if (v1 != null) {
				v1.setImageBitmap(icon);
			}
			if (v2 != null) {
				v2.setImageBitmap(icon);
			}
			if (v3 != null) {
				v3.setImageBitmap(icon);
			}
		}
	}
}
