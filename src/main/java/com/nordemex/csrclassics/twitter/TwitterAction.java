package com.nordemex.csrclassics.twitter;

/**
 * Interface to be implemented by anything requiring user authentication before
 * it can perform its primary action.
 * See {@link SendTweetTwitterAction}, {@link FollowUsTwitterAction}, {@link HasFollowedUsTwitterAction}
 * 
 *
 */
public interface TwitterAction {
	/**
	 * Runs on a worker thread once OAuth access credentials have been stored.
	 */
	public void perform();
}
