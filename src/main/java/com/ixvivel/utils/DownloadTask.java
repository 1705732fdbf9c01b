/*
 * Runs one APK download on a worker thread, resuming into a ".tmp" file and reporting through a
 * status-bar notification. For URLs containing "?id", run appends query parameters and reads a
 * Location header without following redirects. It then requests the URL to learn the file name and
 * size, and requests again with a Range header, appending the body to the temp file. On success it
 * calls Tools.moveTo with the final and temp files, and finishDownload opens DownloadActivity in
 * install mode; on a handled failure, finishDownload(null) posts a notification that reopens it in
 * redownload mode. Notification changes go to the manager's Handler through NotificationUpdater,
 * and UI refreshes go through its RefreshHandler.
 */
package com.ixvivel.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.ixvivel.Logger;
import com.ixvivel.ServerConfig;
import com.ixvivel.Tools;
import com.ixvivel.offers.DownloadActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 继承Runnable，完成下载功能
 */
public final class DownloadTask implements Runnable {

	/**
	 * Starts as the package name and is replaced in run by the resolved name, which names both the
	 * final file and its ".tmp" partner.
	 */
	public  String fileName;

	private  File fileDir;

	public  String message;

	public  int point;

	public  String packageName;
	private  String url;
	Notification notification;

	/**
	 * 下载进度
	 */
	public long progress;
	/**
	 * Content length from the size request; the total for percent and completeness checks, 0 until
	 * known.
	 */
	public long fileSize;
	DownloadParams params;
	/**
	 * 通知栏显示的名字。
	 */
	private  String notifyFileName;

	/**
	 * Offset to resume from, recomputed in run from the temp file length and reset to 0 if the
	 * server ignores the range.
	 */
	private  int startPos;

	/**
	 * Bytes in the temp file so far, the resumed part included.
	 */
	public  int downloadedBytes;

	/**
	 * Time of the last notification update, used to throttle updates in the read loop.
	 */
	private  long lastUpdateTime;

	/**
	 * 上次更新通知时的已下载字节数
	 */
	private  long lastNotifiedBytes;

	private DownloadManager.IDownloadLinstener listener;

	final DownloadManager manager;

	/**
	 * 构造方法，初始化数据
	 * @param manager 下载管理器
	 * @param params 下载参数
	 * @param listener  下载监听
	 */
	public DownloadTask(DownloadManager manager,DownloadParams params,DownloadManager.IDownloadLinstener listener) {
		this.manager = manager;
		this.downloadedBytes = 0;
		this.listener = listener;
		this.notification = new Notification(android.R.drawable.stat_sys_download,"正在下载...",0L);
		// Uses elapsedRealtime truncated to int as the notification ID and writes it into params,
		// where NotificationUpdater and the notification cancel read it.
		params.setNotificationID((int) SystemClock.elapsedRealtime());
		// Progress starts from the stored rate, so a redownload shows its old percentage until
		// bytes arrive.
		this.progress=params.getRate();
		this.fileSize=0;
		this.params = params;
		this.url=params.url;
		this.packageName=params.packageName;
		this.notifyFileName=params.notifyFileName;
		this.fileName=params.packageName;
		this.point=params.point;
		this.fileDir=params.fileDir;
		this.startPos=params.startPos;
		this.downloadedBytes=params.startPos;
		this.message=params.message;
	}

	/**
	 * 根据下载的URL,获取对应的下载响应类
	 * @param url 下载地址
	 * @param redirect 是否自动跟随重定向
	 * @return 响应，失败时为null
	 */
	private HttpResponse fetchResponse(final String url, boolean redirect) {
		// Returns null if anything throws. Directly, it sends a GET with spaces escaped as %20.
		// When Tools.isCmwap is true, it goes through a fixed proxy host on port 80, with the host
		// taken out of the request. Both routes use a 15 s connect and 30 s read timeout.
		Logger.d(url);
		HttpResponse httpResponse = null;
		if (!Tools.isCmwap(manager.context)) {
			String temp = url.replaceAll(" ", "%20");
			try {
				HttpGet localHttpRequest = new HttpGet(temp);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpClientParams.setRedirecting(httpParameters, redirect);
				httpResponse = httpClient.execute(localHttpRequest);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
		} else {
			try {
				URL u = new URL(url);
		        HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
		        HttpHost target = new HttpHost(u.getHost(), u.getPort(), "http");
		        String temp = url.replaceFirst("http://"+u.getHost(), "");
		        HttpGet localHttpRequest = new HttpGet(temp);

		        HttpParams httpParameters = new BasicHttpParams();
		        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	
		        HttpClient httpClient = new DefaultHttpClient(httpParameters);
		        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		        HttpClientParams.setRedirecting(httpParameters, redirect);
	
		        httpResponse = httpClient.execute(target, localHttpRequest);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
		}
		return httpResponse;
	}

	/**
	 * 完成下载的后续工作，比如更新通知栏信息，下载完成后跳转到安装界面
	 * @param file 下载完成的文件，失败时为null
	 */
	private void finishDownload(File file) {
		Logger.d("completed:" + file);
		// The task leaves the map first, so a retry from the notification is not turned away as
		// already running.
		this.manager.downloadTasks.remove(this.packageName);
		if (this.listener != null)
			this.listener.onDownloadCompleted(this.url, file);
		// Tapping the failure notification reopens DownloadActivity in "redownload" mode with
		// params, whose rate and filename let it resume. Request code params.id with
		// FLAG_UPDATE_CURRENT gives each id one PendingIntent whose extras a later call replaces.
		if (file == null) {
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.icon = android.R.drawable.stat_sys_download_done;
			Intent redownloadIntent = new Intent(this.manager.context,DownloadActivity.class);
			redownloadIntent.putExtra("mode", "redownload");
			redownloadIntent.putExtra(DownloadParams.NAME, params);
			notification.tickerText = "下载中断,已下载:" + this.progress + "%...点击续传";
			PendingIntent localPendingIntent = PendingIntent.getActivity(this.manager.context, params.id, redownloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this.manager.context, this.notifyFileName,"下载中断,已下载:" + this.progress + "%...点击续传", localPendingIntent);
		} else {
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.icon = android.R.drawable.stat_sys_download_done;
			// Mode 644 makes the file world-readable so the package installer's process can open
			// it.
			DownloadManager.setFileMode(file, "644");
			Intent installIntent = new Intent(this.manager.context,DownloadActivity.class);
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.putExtra("mode", "install");
			installIntent.putExtra(DownloadParams.NAME, params);
			// The install screen opens at once, and the same intent stays on the notification so a
			// later tap opens it again.
			this.manager.context.startActivity(installIntent);

			notification.tickerText = "下载完成";
			PendingIntent localPendingIntent = PendingIntent.getActivity(this.manager.context, params.id, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this.manager.context, this.notifyFileName,"下载完成,点击安装", localPendingIntent);
		}
		// Posting to the manager's handler shows the notification on that handler's thread, not on
		// this worker thread.
		updateNotification();
		this.manager.refreshHandler.requestRefresh();
	}

	private void updateNotification(){
		this.manager.handler.post(new NotificationUpdater(this));
	}

	public final DownloadParams getParams()
	{
		return this.params;
	}


	public final void run() {
		// Background priority keeps the transfer from competing with the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		Logger.d("start");
		if (this.listener != null)
			this.listener.onStartDownload(this.url);

		this.lastUpdateTime = System.currentTimeMillis();
		this.lastNotifiedBytes = 0L;

		// A placeholder intent for the progress notification; request code 0 is shared by every
		// task.
		Intent localIntent = new Intent(this.manager.context,Notification.class);
		PendingIntent localPendingIntent = PendingIntent.getActivity(this.manager.context, 0, localIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(this.manager.context, "正在下载:"+this.fileName,"正在获取文件大小...", localPendingIntent);
		updateNotification();
		this.manager.refreshHandler.requestRefresh();
		try{
			// On that network, a warm-up request goes through the proxy to a fixed address and
			// only its duration is logged; an IOException from it ends the whole download as a
			// failure.
			if (Tools.isCmwap(this.manager.context)) {
				long start = System.currentTimeMillis();
				URL u = new URL("http://wap.baidu.com/");
				HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
				HttpHost target = new HttpHost(u.getHost(), u.getPort(), "http");
				String temp = "http://wap.baidu.com/".replaceFirst("http://"+u.getHost(), "");
				HttpGet localHttpRequest = new HttpGet(temp);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				HttpClientParams.setRedirecting(httpParameters, false);
				httpClient.execute(target, localHttpRequest);
				Logger.d("first wap use:"+(System.currentTimeMillis() - start)+"ms");
			}
			String url = this.url;
			// For "?id" URLs, it appends a wifi flag of 1 or 0, a ServerConfig key followed by a
			// fixed literal, the device id, and ad and app ids. A response below 400 with a
			// Location header replaces the URL; otherwise the extended URL is used as is.
			if (this.url.lastIndexOf("?id") != -1) {
				if (Tools.isWifiEnabled(this.manager.context)) {
					url = url + "&wifi=1&"
							+ ServerConfig.getInstance(this.manager.context).key
							+ "rentcey3.2.6_R&imei="
							+ ((TelephonyManager) this.manager.context
									.getSystemService(Context.TELEPHONY_SERVICE))
									.getDeviceId() + "&ad_id="
							+ Tools.getADS_ID(this.manager.context)
							+ "&app_id="
							+ Tools.getAPP_ID(this.manager.context);
				} else {
					url = url + "&wifi=0&"
							+ ServerConfig.getInstance(this.manager.context).key
							+ "rentcey3.2.6_R&imei="
							+ ((TelephonyManager) this.manager.context
									.getSystemService(Context.TELEPHONY_SERVICE))
									.getDeviceId() + "&ad_id="
							+ Tools.getADS_ID(this.manager.context)
							+ "&app_id="
							+ Tools.getAPP_ID(this.manager.context);
				}
				HttpResponse httpResponse = fetchResponse(url, false);
				if ((httpResponse != null) && (httpResponse.getStatusLine() != null) && (httpResponse.getStatusLine().getStatusCode() < 400)) {
					Header header = httpResponse.getFirstHeader("location");
					if (header != null)
						url = header.getValue();
				}
			}
			// This request follows redirects and supplies only headers and size; its body is never
			// read, and each of the four checks below ends in finishDownload(null).
			HttpResponse httpResponse = fetchResponse(url, true);
			if (httpResponse == null) {
				Logger.w("httpResponse is null");
				finishDownload(null);
				return;
			}
			if (httpResponse.getStatusLine() == null) {
				Logger.w("download StatusLine is null");
				finishDownload(null);
				return;
			}
			if (httpResponse.getStatusLine().getStatusCode() >= 400) {
				Logger.w("Code:"+httpResponse.getStatusLine().getStatusCode());
				finishDownload(null);
				return;
			}
			if (httpResponse.getEntity() == null) {
				Logger.w("get file size failed");
				finishDownload(null);
				return;
			}
			// Takes the text after the last '/', query included, e.g. ".../app.apk" gives
			// "app.apk" and ".../get?x=1" gives "get?x=1"; a URL ending in '/' gives "" and falls
			// back to the header.
			String filename = url.substring(url.lastIndexOf('/') + 1);
			if ((filename == null) || ("".equals(filename.trim()))) {
				Header header = httpResponse.getFirstHeader("content-disposition");
				if (header != null) {
					// The group takes everything after "filename=", quotes included. getName drops
					// any directory parts, and an empty or all-dot name such as ".." matches
					// "\\.*" and gets a random name instead.
					Pattern localPattern = Pattern.compile(".*filename=(.*)");
					Matcher localMatcher = localPattern.matcher(header.getValue());
					// 只取名字部分，文件留在下载目录内
					if (localMatcher.find() && !new File(localMatcher.group(1)).getName().matches("\\.*"))
						filename = new File(localMatcher.group(1)).getName();
					else
						filename = UUID.randomUUID() + ".tmp";
				} else {
					filename = UUID.randomUUID() + ".tmp";
				}
			}
			this.fileName = filename;
			this.params.setFilename(this.fileName);
			if(TextUtils.isEmpty(this.notifyFileName)){
				this.notifyFileName = this.fileName;
			}
			// A length of -1, meaning unknown, fails the check below and ends the download.
			this.fileSize = (int) httpResponse.getEntity().getContentLength();
			Logger.d("Code:"+httpResponse.getStatusLine().getStatusCode()+" fileName:"+this.fileName+" fileSize:"+this.fileSize);
			if (this.fileSize <= 0) {
				finishDownload(null);
				return;
			}
			if (!this.fileDir.exists())
				this.fileDir.mkdirs();
			File file = new File(this.fileDir, this.fileName);
			// A final file of exactly fileSize counts as done. With a UI callback set, the task
			// leaves the map, its notification is cancelled and onApkExist fires without the
			// listener hearing; otherwise finishDownload(file) runs as if just downloaded.
			if ((file.exists()) && (file.length() == this.fileSize)) {
				if (this.manager.uiCallBack != null) {
					this.manager.downloadTasks.remove(this.packageName);
					this.manager.notificationManager.cancel(this.params.getNotificationID());
					this.manager.refreshHandler.requestRefresh();
					this.manager.uiCallBack.onApkExist(this, file);
				} else {
					finishDownload(file);
				}
				return;
			}
			// A final file of the wrong size is removed; bytes are only ever written to the temp
			// file.
			file.delete();

			File tempFile = new File(this.fileDir, this.fileName + ".tmp");
			if (!tempFile.exists()) {
				tempFile.createNewFile();
			} else {
				// A temp file already at or past the expected size cannot be a partial prefix,
				// e.g. size 1000 and temp 1000, so it restarts empty.
				if (tempFile.length() >= this.fileSize) {
					tempFile.delete();
					tempFile.createNewFile();
				}
			}
			// Resume point is the temp length, e.g. 400 bytes on disk gives "Range: bytes=400-".
			this.startPos = (int) tempFile.length();
			RandomAccessFile localRandomAccessFile = new RandomAccessFile(tempFile, "rw");
			localRandomAccessFile.seek(this.startPos);
			// Same two routes as fetchResponse, but with the Range header; an exception leaves the
			// response null.
			if (!Tools.isCmwap(this.manager.context)) {
				String temp = url.replaceAll(" ", "%20");
				try {
					HttpGet localHttpRequest = new HttpGet(temp);
					localHttpRequest.addHeader("Range","bytes="+this.startPos+"-");

					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
					HttpConnectionParams.setSoTimeout(httpParameters, 30000);

					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					httpResponse = httpClient.execute(localHttpRequest);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
					httpResponse = null;
				}
			} else {
				try {
					URL u = new URL(url);
			        HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
			        HttpHost target = new HttpHost(u.getHost(), u.getPort(), "http");
			        String temp = url.replaceFirst("http://"+u.getHost(), "");

			        HttpGet localHttpRequest = new HttpGet(temp);
			        localHttpRequest.addHeader("Range","bytes=" + startPos + "-");
			        HttpParams httpParameters = new BasicHttpParams();
			        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			        HttpClient httpClient = new DefaultHttpClient(httpParameters);
			        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			        httpResponse=httpClient.execute(target, localHttpRequest);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
					httpResponse = null;
				}
			}
			if (httpResponse == null) {
				Logger.w("httpResponse is null");
				// Each failure closes the file before finishDownload(null); the temp file stays so
				// the next attempt resumes from it.
				localRandomAccessFile.close();
				finishDownload(null);
				return;
			}
			if (httpResponse.getStatusLine() == null) {
				Logger.w("download StatusLine is null");
				localRandomAccessFile.close();
				finishDownload(null);
				return;
			}
			int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
			Logger.d("Code:"+httpStatusCode+" fileName:"+this.fileName+" fileSize:"+this.startPos);
			if (httpStatusCode >= 400) {
				localRandomAccessFile.close();
				finishDownload(null);
				return;
			}
			if (httpResponse.getEntity() == null) {
				Logger.w("getEntity is null");
				localRandomAccessFile.close();
				finishDownload(null);
				return;
			}
			// 服务器不支持断点续传时返回整个文件，从头写
			if (httpStatusCode != 206) {
				this.startPos = 0;
				// Because the offset was past 0, setLength(0) also moves the file pointer back to
				// 0, undoing the earlier seek.
				localRandomAccessFile.setLength(0);
			}
			this.downloadedBytes = this.startPos;

			byte[] respBuffer = new byte[1024];
			InputStream httpContent = httpResponse.getEntity().getContent();
			int len = 0;
			// Reads in 1 KB chunks and computes percent in long arithmetic, e.g. 512000 of 2048000
			// bytes gives 25, stored in params.
			while ((len = httpContent.read(respBuffer)) > 0) {
				localRandomAccessFile.write(respBuffer, 0, len);
				this.downloadedBytes += len;

				progress = (this.downloadedBytes * 100L / this.fileSize);
				params.setRate(progress);
				long now = System.currentTimeMillis();
				// 间隔至少1.5秒且新增至少4KB时才更新通知栏
				if ((now - this.lastUpdateTime < 1500L) || (this.downloadedBytes - this.lastNotifiedBytes < 4096L))
					continue;
				this.lastNotifiedBytes = this.downloadedBytes;
				this.lastUpdateTime = System.currentTimeMillis();
	
				localIntent = new Intent(this.manager.context,Notification.class);

				localPendingIntent = PendingIntent.getActivity(this.manager.context, 0, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// Shows the formatted total size and the current percentage.
				notification.setLatestEventInfo(this.manager.context, "正在下载:" + this.notifyFileName,"大小:" + Formatter.formatFileSize(this.manager.context, this.fileSize) + ",已下载完成:" + this.progress + "%",localPendingIntent);
				updateNotification();
				this.manager.refreshHandler.requestRefresh();
			}
			// A stream that ends before fileSize bytes is a failure; the temp file is kept for
			// resuming.
			localRandomAccessFile.close();
			httpContent.close();
			// 连接提前结束，没有下载完：保留临时文件以便续传
			if (this.downloadedBytes < this.fileSize) {
				finishDownload(null);
				return;
			}

			// The final and temp files are handed to Tools.moveTo before finishDownload receives
			// the final file.
			Tools.moveTo(file, tempFile);
			finishDownload(file);
			return;
		}catch(MalformedURLException exception){
			exception.printStackTrace();
			Logger.e(exception.getMessage());
		}catch(IOException exception){
			exception.printStackTrace();
			Logger.e(exception.getMessage());
		}
		// Reached only after a caught URL or I/O exception; every success and every checked
		// failure returns earlier.
		finishDownload(null);
	}
}
