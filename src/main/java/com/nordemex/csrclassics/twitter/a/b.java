package com.nordemex.csrclassics.twitter.a;

import android.content.SharedPreferences;

/**
 * The access token store kept in the preferences that TwitterUtils.initPreferences opens.
 */
public class b implements a {
	private static final String TOKEN = "oauth_token";
	private static final String SECRET = "oauth_token_secret";

	private final SharedPreferences prefs;

	public b(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Returns the stored token and secret; each is null when nothing is stored.
	 */
	public String[] a() {
		return new String[] { prefs.getString(TOKEN, null), prefs.getString(SECRET, null) };
	}

	@Override
	public void a(String[] token) {
		prefs.edit().putString(TOKEN, token[0]).putString(SECRET, token[1]).commit();
	}

	/**
	 * Forgets the stored token and secret.
	 */
	public void b() {
		prefs.edit().remove(TOKEN).remove(SECRET).commit();
	}
}
