/*
 * Shows the task's current notification under its params' notification ID; DownloadTask posts it
 * to the manager's Handler, so notify runs on that handler's thread.
 */
package com.ixvivel.utils;

final class NotificationUpdater implements Runnable {
	final DownloadTask task;
	
	NotificationUpdater(DownloadTask task) {
	    this.task = task;
	}
	
	@Override
	public final void run() {
	    this.task.manager.notificationManager.notify(this.task.params.getNotificationID(), this.task.notification);
	}
}
