package org.nordemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URL;

/**
 * Watches whether the service at a URL can be reached over the network: status 0 means no
 * network, 1 wifi and 2 mobile data. While started, each connectivity change is reported to the
 * delegate.
 */
class NetworkReach {
	private final URL url;
	private BroadcastReceiver receiver;

	NetworkReach(URL url) {
		this.url = url;
	}

	int getStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		if (url == null || network == null || !network.isConnected()) {
			return 0;
		}
		return network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	void start(final Context context, final NetworkReachDelegate delegate) {
		stop(context);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				delegate.onStatusChanged(getStatus(context));
			}
		};
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	void stop(Context context) {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
