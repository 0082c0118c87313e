package com.nordemex.csrclassics.twitter;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a URL query string, such as "oauth_token=t&oauth_verifier=v".
 */
public class QueryParameters {
	private final Map<String, String> params = new HashMap<String, String>();

	public QueryParameters(String query) {
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(Uri.decode(pair.substring(0, equals)), Uri.decode(pair.substring(equals + 1)));
			}
		}
	}

	/**
	 * Returns the decoded value of the parameter, or null when the query lacks it.
	 */
	public String get(String name) {
		return params.get(name);
	}
}
