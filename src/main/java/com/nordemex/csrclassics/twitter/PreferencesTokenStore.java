package com.nordemex.csrclassics.twitter;

import android.content.SharedPreferences;

/**
 * The access token store kept in the preferences that TwitterUtils.initPreferences opens.
 */
public class PreferencesTokenStore implements TokenStore {
	private static final String TOKEN = "oauth_token";
	private static final String SECRET = "oauth_token_secret";

	private final SharedPreferences prefs;

	public PreferencesTokenStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Returns the stored token and secret; each is null when nothing is stored.
	 */
	public String[] load() {
		return new String[] { prefs.getString(TOKEN, null), prefs.getString(SECRET, null) };
	}

	@Override
	public void store(String[] token) {
		prefs.edit().putString(TOKEN, token[0]).putString(SECRET, token[1]).commit();
	}

	/**
	 * Forgets the stored token and secret.
	 */
	public void clear() {
		prefs.edit().remove(TOKEN).remove(SECRET).commit();
	}
}
