/*
 * Follows the account through TwitterUtils and records progress in the shared
 * TwitterUtils.twitterResult, which moves from PENDING to SUCCEEDED or FAILED.
 */
package com.nordemex.csrclassics.twitter;

import twitter4j.TwitterException;

/**
 * Action class to follow us on Twitter.
 *
 */
public class FollowUsTwitterAction implements TwitterAction {
	
	public FollowUsTwitterAction() {
	}
	
	@Override
	public void perform() {
		try {
			TwitterUtils.twitterResult = TwitterResult.PENDING;
			TwitterUtils.performFollow();
			TwitterUtils.twitterResult = TwitterResult.SUCCEEDED;
		} catch (TwitterException e) {			
			// Twitter API errors go to the two-argument onError with no message; any other
			// exception goes to the one-argument overload. Both paths end in FAILED.
			TwitterUtils.callback.onError(e, null);
			TwitterUtils.twitterResult = TwitterResult.FAILED;
		} catch (Exception e) {			
			TwitterUtils.callback.onError(e);
			TwitterUtils.twitterResult = TwitterResult.FAILED;
		}		
	}
	
}
