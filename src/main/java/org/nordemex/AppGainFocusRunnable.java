package org.nordemex;

/**
 * The app came back: a new metrics session starts.
 */
class AppGainFocusRunnable implements Runnable {
	@Override
	public void run() {
		NmgMetrics.RestartSession();
	}
}
