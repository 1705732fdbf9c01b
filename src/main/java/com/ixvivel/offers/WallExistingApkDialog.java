/*
 * Runnable that shows the existing-install-file alert on the download screen with install, delete
 * and cancel buttons. It differs from the detail-screen dialog only in its activity type and in
 * listeners that also rebind the download screen's offer page after delete or cancel.
 */
package com.ixvivel.offers;

import android.app.AlertDialog;

import com.ixvivel.utils.DownloadTask;

import java.io.File;

final class WallExistingApkDialog
	implements Runnable
{

	WallExistingApkDialog(DownloadActivity activity, DownloadTask downloadTask, File apkFile)
	{
		this.activity = activity;
		this.downloadTask = downloadTask;
		this.apkFile = apkFile;
	}

	@Override
	public final void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("温馨提示");
		builder.setMessage("该程序安装文件已存在于/sdcard/download/目录下，您可以直接安装或删除安装包！");
		builder.setPositiveButton("直接安装", new WallExistingApkInstallListener(this));
		builder.setNeutralButton("删除安装包", new WallExistingApkDeleteListener(this));
		builder.setNegativeButton("取消", new WallExistingApkCancelListener(this));
		builder.show();
	}

	final DownloadActivity activity;
	final DownloadTask downloadTask;
	final File apkFile;
}
