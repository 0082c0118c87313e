package org.nordemex;

/**
 * The app went to the background: the session ends, and its files are sent before the
 * background timeout when flushing on background is on.
 */
class AppLostFocusRunnable implements Runnable {
	@Override
	public void run() {
		NmgMetrics.EndSession();
		if (NmgMetrics.s_flushOnBackground) {
			NmgMetrics.s_serverFlushReason = NmgMetrics.SERVER_FLUSH_REASON_BACKGROUND;
			NmgMetrics.StartSynchronousSendThread();
		}
	}
}
