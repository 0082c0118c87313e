package com.nordemex.csrclassics.twitter;

import twitter4j.TwitterException;

/**
 * Callbacks for the result of the action performed by {@link TwitterAction}
 *
 */
public interface TwitterCallback {	
	/**
	 * The message is non-null only for a failed tweet.
	 */
	public void onError(TwitterException e, TwitterMessage message);
	public void onError(Exception e);
	public void onError(String error);
}
