package org.nordemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the org.nordemex.intent.activity.LOST_FOCUS broadcast to the metrics session.
 */
class AppLostFocusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Runnable task = NmgMetrics.onAppLostFocus();
		if (task != null) {
			task.run();
		}
	}
}
