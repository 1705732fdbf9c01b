package com.ixvivel.offers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvivel.BaseInfo;
import com.ixvivel.PushAdInfo;
import com.ixvivel.TheConnect;
import com.ixvivel.image.ImageDownloaderCallback;
import com.ixvivel.utils.DownloadManager;
import com.ixvivel.utils.DownloadParams;
import com.ixvivel.utils.DownloadTask;
import com.ixvivel.utils.DownloadType;

import java.io.File;

/**
 * offer详情页
 */
public class OfferDetailActivity extends Activity implements DownloadManager.IUiCallBack, ImageDownloaderCallback {
	BaseInfo currentOffer;
	int adapterType;
	int iconId;
	TextView actionText;
	private View downloadingLayout;
	private ProgressBar progressBar;
	private TextView percentText;

	/**
	 * Expects a BaseInfo in the "data" extra. All views are found by name in the host app's
	 * resources.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getResId("rent_apkdetail_layout", "layout"));
		currentOffer = (BaseInfo) getIntent().getSerializableExtra("data");
		adapterType = getIntent().getIntExtra("adapterType", 0);
		// The view id doubles as the "type" passed to loadImage, so onImageLoaded can find the
		// target view.
		iconId = getResId("android_adgame_imgIcon", "id");
		setText("android_adgame_txtName", currentOffer.title);
		setText("android_adgame_txtVer", "版本：" + currentOffer.offersApkVersion);
		setText("android_adgame_txtSize", "大小：" + currentOffer.offersApkSize);
		setText("android_adgame_txtPoint", "送" + currentOffer.point + "积分");
		setText("android_adgame_txtMemo", currentOffer.memo);
		setText("android_adgame_txtDetail", currentOffer.offersDetail);
		showImage(currentOffer.logo, iconId);
		showImage(currentOffer.offersPicture1, getResId("android_adgame_leftImage", "id"));
		showImage(currentOffer.offersPicture2, getResId("android_adgame_rightImage", "id"));
		downloadingLayout = findViewById(getResId("downingRL", "id"));
		progressBar = (ProgressBar) findViewById(getResId("progressBar", "id"));
		percentText = (TextView) findViewById(getResId("android_adgame_txtdownPercent", "id"));
		actionText = (TextView) findViewById(getResId("android_adgame_btnDownload1", "id"));
		actionText.setOnClickListener(new DownloadButtonClickListener(this));
		findViewById(getResId("android_adgame_btnDownload", "id")).setOnClickListener(new DownloadButtonClickListener(this));
		findViewById(getResId("android_adgame_btnClose", "id")).setOnClickListener(new FinishClickListener(this));
		findViewById(getResId("android_adgame_btnNext", "id")).setOnClickListener(new NextOfferClickListener(this));
		// If a push ad is pending, it is added as a clickable label whose view tag holds the
		// PushAdInfo.
		PushAdInfo pushAd = TheConnect.getInstance(this).getPushAdInfo();
		if (pushAd != null) {
			TextView tag = new TextView(this);
			tag.setText(pushAd.title);
			tag.setTag(pushAd);
			tag.setOnClickListener(new OfferTagClickListener(this));
			((ViewGroup) findViewById(getResId("ll_bottom", "id"))).addView(tag);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DownloadManager.getInstanse(this).setOnRefreshListener(this);
		// Refreshes at once so progress and button text are current after returning to this
		// screen.
		onRefresh();
	}

	private int getResId(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	private void setText(String name, String text) {
		((TextView) findViewById(getResId(name, "id"))).setText(text);
	}

	private void showImage(String url, int viewId) {
		// Null urls are skipped and leave the view's default image.
		if (url == null) {
			return;
		}
		ImageView view = (ImageView) findViewById(viewId);
		// The url is stored on the view as its tag.
		view.setTag(url);
		Bitmap bitmap = TheConnect.getInstance(this).getImageManager().getBitmap(url);
		if (bitmap == null) {
			// On a cache miss, the view id is passed as the type so the callback knows which view
			// to fill.
			TheConnect.getInstance(this).getImageManager().loadImage(url, viewId, this);
		} else {
			view.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String url, int type) {
		// type is the view id given in showImage. A failed load or a missing view is ignored.
		ImageView view = (ImageView) findViewById(type);
		if (bitmap != null && view != null) {
			view.setImageBitmap(bitmap);
		}
	}

	final void resetState() {
		progressBar.setProgress(0);
		percentText.setText("0%");
	}

	final void startDownload(BaseInfo offer) {
		DownloadActivity.download(this, new DownloadParams(offer.id, DownloadType.AppOffer, 0, offer.link, offer.title, offer.packageName,
				null, offer.point.intValue(), offer.message, offer.memo, offer.offersType));
		// Refreshes right away so the progress row appears for the new task.
		onRefresh();
	}

	final void handlePush(PushAdInfo pushAd) {
		DownloadActivity.downloadPush(this, pushAd);
	}

	final void installApk(DownloadTask task, File file) {
		DownloadActivity.installApk(this, task.getParams(), file);
	}

	/**
	 * 刷新下载进度和按钮文字
	 */
	@Override
	public void onRefresh() {
		// The progress row is shown only while a task exists for this package. The bar takes the
		// progress cast to int, while the label prints the raw value.
		DownloadTask task = DownloadManager.getInstanse(this).getDownloadTask(currentOffer.packageName);
		if (task != null) {
			downloadingLayout.setVisibility(View.VISIBLE);
			progressBar.setProgress((int) task.progress);
			percentText.setText(task.progress + "%");
		} else {
			downloadingLayout.setVisibility(View.GONE);
		}
		// The button reads 打开 when the package is installed and 下载 otherwise.
		actionText.setText(OfferPage.isInstalled(this, currentOffer.packageName) ? "打开" : "下载");
	}

	@Override
	public void onApkExist(DownloadTask task, File file) {
		// The dialog is posted to the UI thread because this callback need not arrive on it.
		runOnUiThread(new ExistingApkDialog(this, task, file));
	}
}
