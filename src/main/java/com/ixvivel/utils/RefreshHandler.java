/*
 * Merges refresh requests into listener calls on the handler's thread. requestRefresh schedules
 * message 0 in 100 ms unless one is already queued, in which case it marks a refresh as pending.
 * Handling message 0 with the mark set clears it and schedules another in 1200 ms, so a burst of
 * requests yields at most two calls.
 */
package com.ixvivel.utils;

import android.os.Handler;
import android.os.Message;

public final class RefreshHandler extends Handler {

	public interface IRefreshListener {
		void onRefresh();
	}

	private IRefreshListener listener;
	private boolean refreshPending = false;

	public final void requestRefresh() {
		if (hasMessages(0))
			this.refreshPending = true;
		else
			sendEmptyMessageDelayed(0, 100L);
	}

	public final void setRefreshListener(IRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 0) {
			// Example: ten requests within 100 ms give one call at 100 ms and one 1200 ms later.
			if (this.refreshPending) {
				this.refreshPending = false;
				sendEmptyMessageDelayed(0, 1200L);
			}
			if (this.listener != null)
				this.listener.onRefresh();
		}
	}

}
