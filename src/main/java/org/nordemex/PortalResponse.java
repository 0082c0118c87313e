package org.nordemex;

import org.json.JSONObject;

/**
 * The portal's last response: service URLs, switches, core id and times.
 */
class PortalResponse {
	JSONObject urls;
	JSONObject switches;
	String coreId;
	String lastUpdate;
	long updateFrequency;
	long timeStamp;
}
