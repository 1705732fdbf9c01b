/*
 * Keeps one process-wide manager that starts APK downloads on background threads, at most one per
 * package name, and relays UI refresh signals. download checks connectivity and the task map, then
 * registers a DownloadTask under params.packageName and runs it on a new Thread; the task removes
 * itself from the map when it finishes. DownloadTask and NotificationUpdater read the shared
 * Handler, RefreshHandler and NotificationManager, and download fills in the NotificationManager
 * before any task starts. RefreshHandler calls onRefresh, which forwards to the UI callback if one
 * is set.
 */
package com.ixvivel.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.ixvivel.Tools;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadManager implements RefreshHandler.IRefreshListener {

	/**
	 * 为方便，可以实现下载完成功能
	 */
	public interface IDownloadLinstener {
		void onStartDownload(String url);
		void onDownloadCompleted(String url, File file);
	}

	/**
	 * Besides refreshes, the UI callback gets onApkExist when a task finds the complete file
	 * already on disk; in that case the task skips finishDownload and its download listener.
	 */
	public interface IUiCallBack extends RefreshHandler.IRefreshListener {
		void onApkExist(DownloadTask downloadTask, File file);
	}

	private static DownloadManager instance = null;

	Context context;

	NotificationManager notificationManager = null;

	/**
	 * new Handler() binds to the Looper of the constructing thread, so the first getInstanse call
	 * must come from a thread with a Looper; tasks post notification updates here.
	 */
	Handler handler = new Handler();

	RefreshHandler refreshHandler = new RefreshHandler();

	IUiCallBack uiCallBack = null;

	/**
	 * Maps package name to DownloadTask; a key being present is what download and isDownloading
	 * treat as a download in progress.
	 */
	ConcurrentHashMap downloadTasks = new ConcurrentHashMap();

	private DownloadManager(Context context) {
		// Keeping the application context lets the singleton outlive whatever context was passed
		// in.
		this.context = context.getApplicationContext();
		refreshHandler.setRefreshListener(this);
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static DownloadManager getInstanse(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	/**
	 * Opens the package installer for the file through ACTION_VIEW with the APK MIME type;
	 * NEW_TASK is needed because the context may not be an activity.
	 */
	public static void installPackage(Context context,File apkfile) {
		Uri uri = Uri.fromFile(apkfile);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(uri,
					"application/vnd.android.package-archive");
		context.startActivity(installIntent);
	}

	/**
	 * Runs chmod as a child process and waits for it, e.g. mode "644"; returns true only for exit
	 * code 0, and false after an I/O error or interruption.
	 */
	public static boolean setFileMode(File file,String mode) {
		Process p;
		try {
			String path = file.getPath();
			String[] command={"chmod", mode, path};
			p = Runtime.getRuntime().exec(command);
			int result=p.waitFor();
			p.destroy();
			if(result==0){//没有错误
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * No network gives a toast and nothing else, and a package already in the map gives a
	 * different toast. Otherwise a task starts, and the listener may be null.
	 */
	public final void download(Context context, DownloadParams params, IDownloadLinstener listener) {
		if (this.notificationManager == null) {
			this.notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		}
		if (!Tools.isConnect(context)) {
			Toast.makeText(context, "网络连接失败,请重试", Toast.LENGTH_SHORT).show();
		} else if (this.downloadTasks.containsKey(params.packageName)) {
			Toast.makeText(context, "正在下载,请稍侯...", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "开始下载,请稍侯...", Toast.LENGTH_SHORT).show();
			DownloadTask downloadTask = new DownloadTask(this, params, listener);
			// Putting the task in the map before the thread starts means an immediate second call
			// for the same package already sees it as running.
			this.downloadTasks.put(params.packageName, downloadTask);
			new Thread(downloadTask).start();
		}
	}

	public final DownloadTask getDownloadTask(String packageName) {
		return (DownloadTask)this.downloadTasks.get(packageName);
	}

	/**
	 * Returns the field itself, so callers see tasks being added and removed live.
	 */
	public final ConcurrentHashMap getTaskMap() {
		return this.downloadTasks;
	}

	public final boolean isDownloading(String packageName) {
		return this.downloadTasks.containsKey(packageName);
	}

	@Override
	public final void onRefresh() {
		if (this.uiCallBack != null)
			this.uiCallBack.onRefresh();
	}

	public final void setOnRefreshListener(IUiCallBack listener) {
		this.uiCallBack = listener;
	}

}
