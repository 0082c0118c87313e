package org.nordemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the org.nordemex.intent.activity.GAIN_FOCUS broadcast to the metrics session.
 */
class AppGainFocusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Runnable task = NmgMetrics.onAppGainFocus();
		if (task != null) {
			task.run();
		}
	}
}
