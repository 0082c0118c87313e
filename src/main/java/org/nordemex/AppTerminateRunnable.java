package org.nordemex;

/**
 * The app is ending: the session ends, and its files are sent when flushing on terminate is on.
 */
class AppTerminateRunnable implements Runnable {
	@Override
	public void run() {
		NmgMetrics.EndSession();
		if (NmgMetrics.s_flushOnTerminate) {
			NmgMetrics.s_serverFlushReason = NmgMetrics.SERVER_FLUSH_REASON_TERMINATE;
			NmgMetrics.StartSynchronousSendThread();
		}
	}
}
