package org.nordemex;

import org.json.JSONObject;

/**
 * A checked metrics response: a the JSON, b whether the data was taken, c whether the response
 * was valid.
 */
class u {
	JSONObject a;
	boolean b;
	boolean c;

	u(byte unused) {
	}
}
