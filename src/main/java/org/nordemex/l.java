package org.nordemex;

/**
 * The background send that StartSynchronousSendThread waits for.
 */
class l implements Runnable {
	@Override
	public void run() {
		NmgMetrics.FlushFromFileToServerSynchronous();
	}
}
