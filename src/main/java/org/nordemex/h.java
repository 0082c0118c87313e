package org.nordemex;

import android.os.Bundle;

/**
 * Logs an event that arrived before the metrics session started, once the main looper runs it.
 */
class h implements Runnable {
	private final String eventName;
	private final Bundle bundle;

	h(String eventName, Bundle bundle) {
		this.eventName = eventName;
		this.bundle = bundle;
	}

	@Override
	public void run() {
		NmgMetrics.__LogEvent(eventName, bundle);
	}
}
