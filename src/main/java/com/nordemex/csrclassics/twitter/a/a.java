package com.nordemex.csrclassics.twitter.a;

/**
 * Keeps the OAuth access token and its secret.
 */
public interface a {
	/**
	 * Stores token[0] as the access token and token[1] as its secret.
	 */
	public void a(String[] token);
}
