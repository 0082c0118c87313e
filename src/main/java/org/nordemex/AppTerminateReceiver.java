package org.nordemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the org.nordemex.intent.activity.ON_TERMINATE broadcast to the metrics session.
 */
class AppTerminateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Runnable task = NmgMetrics.onAppTerminate();
		if (task != null) {
			task.run();
		}
	}
}
