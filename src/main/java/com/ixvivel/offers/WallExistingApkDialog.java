package com.ixvivel.offers;

import com.ixvivel.utils.DownloadTask;

import java.io.File;

final class WallExistingApkDialog
	implements Runnable
{

	WallExistingApkDialog(DownloadActivity downloadactivity, DownloadTask downloadtask, File file)
	{
		activity = downloadactivity;
		downloadTask = downloadtask;
		apkFile = file;
	}

	@Override
	public final void run()
	{
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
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
