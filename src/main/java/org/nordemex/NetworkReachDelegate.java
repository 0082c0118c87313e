package org.nordemex;

/**
 * Takes reachability changes. The network is the device's, so a change reaches both the portal
 * and the metrics service.
 */
class NetworkReachDelegate {
	void onStatusChanged(int status) {
		NmgPortal.s_networkReachStatus = status;
		NmgMetrics.s_networkReachStatus = status;
	}
}
