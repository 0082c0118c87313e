package com.nordemex.csrclassics.twitter;

/**
 * Keeps the OAuth access token and its secret.
 */
public interface TokenStore {
	/**
	 * Stores token[0] as the access token and token[1] as its secret.
	 */
	public void store(String[] token);
}
