/*
 * Asks TwitterUtils whether the user follows the account and stores the answer in
 * TwitterUtils.twitterResultState, while twitterResult tracks the progress of the check.
 */
package com.nordemex.csrclassics.twitter;

import twitter4j.TwitterException;

/**
 * Action class to check if the user has followed us on Twitter.
 *
 */
public class HasFollowedUsTwitterAction implements TwitterAction {
	
	public HasFollowedUsTwitterAction() {
	}
	
	@Override
	public void perform() {
		try {
			TwitterUtils.twitterResult = TwitterResult.PENDING;
			TwitterUtils.twitterResultState = TwitterUtils.hasFollowedUsOnTwitter();
			// The answer is written before SUCCEEDED is set. If the check fails,
			// twitterResultState keeps its previous value, so read it only when the result is
			// SUCCEEDED.
			TwitterUtils.twitterResult = TwitterResult.SUCCEEDED;
		} catch (TwitterException e) {			
			TwitterUtils.callback.onError(e, null);
			TwitterUtils.twitterResult = TwitterResult.FAILED;
		} catch (Exception e) {			
			TwitterUtils.callback.onError(e);
			TwitterUtils.twitterResult = TwitterResult.FAILED;
		}		
	}
}
