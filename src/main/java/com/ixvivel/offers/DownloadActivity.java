package com.ixvivel.offers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import com.ixvivel.PushAdInfo;
import com.ixvivel.utils.DownloadManager;
import com.ixvivel.utils.DownloadParams;
import com.ixvivel.utils.DownloadTask;
import com.ixvivel.utils.DownloadType;

import java.io.File;

/**
 * 承载offer墙页面，并处理通知栏的下载、续传和安装
 */
public class DownloadActivity extends Activity implements DownloadManager.IUiCallBack {
	OfferPage offerPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With a "mode" extra the activity shows no page; it installs or downloads and then
		// finishes. Any mode other than "install" downloads.
		String mode = getIntent().getStringExtra("mode");
		if (mode != null) {
			DownloadParams params = (DownloadParams) getIntent().getSerializableExtra(DownloadParams.NAME);
			if ("install".equals(mode)) {
				installApk(this, params, new File(params.fileDir, params.filename));
			} else {
				download(this, params);
			}
			finish();
			return;
		}
		// A "points" value of true opens OffersPage, otherwise OffersWallPage.
		if (getIntent().getBooleanExtra("points", false)) {
			offerPage = new OffersPage(this);
		} else {
			offerPage = new OffersWallPage(this);
		}
		offerPage.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume so the screen in front receives download refreshes.
		DownloadManager.getInstanse(this).setOnRefreshListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Installed state may have changed while another app was in front.
		offerPage.refreshInstalledApps();
	}

	@Override
	protected void onDestroy() {
		if (offerPage != null) {
			offerPage.cancelPending();
		}
		super.onDestroy();
	}

	/**
	 * 下载目录：SD卡的download目录，没有SD卡时用缓存目录
	 */
	public static File downloadDir(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return new File(Environment.getExternalStorageDirectory(), "download");
		}
		return context.getCacheDir();
	}

	public static void download(Context context, DownloadParams params) {
		// The directory is filled in only when the caller left it null.
		if (params.fileDir == null) {
			params.fileDir = downloadDir(context);
		}
		DownloadManager.getInstanse(context).download(context, params, null);
	}

	public static void downloadPush(Context context, PushAdInfo pushAd) {
		// Push downloads carry no memo and an apkType of -1.
		download(context, new DownloadParams(pushAd.id, DownloadType.Push, 0, pushAd.link, pushAd.title, pushAd.packageName, null, pushAd.point, pushAd.message, null, -1));
	}

	/**
	 * 记录安装来源供PackageEventReceiver使用，然后打开安装界面
	 */
	static void installApk(Context context, DownloadParams params, File file) {
		// Keys are prefixed with the package name, as in pkg_id or pkg_type, so records for
		// different packages do not collide.
		String pkg = params.packageName;
		SharedPreferences.Editor editor = context.getSharedPreferences("Config", Context.MODE_PRIVATE).edit();
		editor.putInt(pkg + "_id", params.id);
		editor.putInt(pkg + "_type", params.downloadType.getValue());
		editor.putLong(pkg + "_t", System.currentTimeMillis());
		editor.putInt(pkg + "_p", params.point);
		editor.putInt(pkg + "_n", params.getNotificationID());
		editor.putString(pkg + "_f", file.getName());
		editor.putString(pkg + "_m", params.message);
		editor.putString(pkg + "_memo", params.memo);
		editor.putInt(pkg + "_apkType", params.apkType);
		editor.commit();
		// The record is committed before the installer opens.
		DownloadManager.installPackage(context, file);
	}

	final void installApk(DownloadTask task, File file) {
		installApk(this, task.getParams(), file);
	}

	@Override
	public void onRefresh() {
		if (offerPage != null) {
			offerPage.onRefresh();
		}
	}

	@Override
	public void onApkExist(DownloadTask task, File file) {
		// The dialog is posted to the UI thread because this callback need not arrive on it.
		runOnUiThread(new WallExistingApkDialog(this, task, file));
	}
}
