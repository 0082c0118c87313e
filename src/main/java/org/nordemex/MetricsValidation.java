package org.nordemex;

import org.json.JSONObject;

/**
 * A checked metrics response: the JSON, whether the data was taken and whether the response was
 * valid.
 */
class MetricsValidation {
	JSONObject json;
	boolean dataReceived;
	boolean valid;
}
