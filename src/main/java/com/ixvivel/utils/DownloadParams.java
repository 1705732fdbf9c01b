/*
 * Carries everything one download needs, and is Serializable so it can travel as an intent extra
 * under NAME to the activity DownloadTask opens. The constructor sets filename to the package name
 * and rate to 0. DownloadTask later overwrites filename with the name it resolves, rate with
 * percent progress, and notificationID with its own ID.
 */
package com.ixvivel.utils;

import java.io.File;
import java.io.Serializable;

public class DownloadParams implements Serializable{
	public static final String NAME = "DownloadParams";

	/**
	 * Percent complete, 0 to 100, written by DownloadTask during the transfer so a redownload
	 * intent carries it.
	 */
	public long rate;
	public String filename;
	public int apkType;
	public String memo;
	public String packageName;
	public int notificationID;
	public int id;
	public DownloadType downloadType;
	public int startPos;
	public String url;
	public String notifyFileName;
	public File fileDir;
	public int point;
	public String message;

	public DownloadParams(int id, DownloadType downloadType, int startPos, String url, String notifyFileName, String packageName, File fileDir, int point, String msg, String memo, int apkType) {
		this.id = id;
		this.downloadType = downloadType;
		this.startPos = startPos;
		this.url = url;
		this.notifyFileName = notifyFileName;
		this.packageName = packageName;
		this.fileDir = fileDir;
		this.point = point;
		this.message = msg;
		this.rate = 0;
		// Filename starts as the package name until a task resolves the real one.
		this.filename = packageName;
		this.memo = memo;
		this.apkType = apkType;
	}

	public long getRate() {
		return rate;
	}

	public void setRate(long rate) {
		this.rate = rate;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getNotificationID() {
		return notificationID;
	}

	public void setNotificationID(int notificationID) {
		this.notificationID = notificationID;
	}
}
