package org.nordemex;

/**
 * The background send that StartSynchronousSendThread waits for.
 */
class SynchronousSendRunnable implements Runnable {
	@Override
	public void run() {
		NmgMetrics.FlushFromFileToServerSynchronous();
	}
}
