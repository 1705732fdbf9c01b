package com.ixvivel.utils;

final class NotificationUpdater implements Runnable {
	final DownloadTask task;
	
	NotificationUpdater(DownloadTask paramTask) {
	    this.task = paramTask;
	}
	
	@Override
	public final void run() {
	    this.task.manager.notificationManager.notify(this.task.params.getNotificationID(), this.task.notification);
	}
}
