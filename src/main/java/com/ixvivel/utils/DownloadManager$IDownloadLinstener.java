package com.ixvivel.utils;

import java.io.File;

/**
 * 为方便，可以实现下载完成功能
 */
public interface DownloadManager$IDownloadLinstener {
	public  void onStartDownload(String url);
	public  void onDownloadCompleted(String url, File file);
}
