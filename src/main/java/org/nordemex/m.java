package org.nordemex;

/**
 * The app came back: a new metrics session starts.
 */
class m implements Runnable {
	@Override
	public void run() {
		NmgMetrics.RestartSession();
	}
}
