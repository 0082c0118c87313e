package org.nordemex;

import android.os.Bundle;

/**
 * Logs an event that arrived before the metrics session started, once the main looper runs it.
 */
class LogEventRunnable implements Runnable {
	private final String eventName;
	private final Bundle bundle;

	LogEventRunnable(String eventName, Bundle bundle) {
		this.eventName = eventName;
		this.bundle = bundle;
	}

	@Override
	public void run() {
		NmgMetrics.__LogEvent(eventName, bundle);
	}
}
