/*
 * Sends TwitterUtils.pendingTweet through TwitterUtils and records progress in the shared
 * twitterResult, which moves from PENDING to SUCCEEDED or FAILED.
 */
package com.nordemex.csrclassics.twitter;

import twitter4j.TwitterException;

/**
 * Action class to send a tweet once users have authorise the application
 * 
 *
 */
public class SendTweetTwitterAction implements TwitterAction {

	@Override
	public void perform() {
		try {
			
			TwitterUtils.twitterResult = TwitterResult.PENDING;
			TwitterUtils.sendTweet(TwitterUtils.pendingTweet);
			TwitterUtils.twitterResult = TwitterResult.SUCCEEDED;
		} catch (TwitterException e) {			
			// Twitter API errors are reported together with the pending tweet, so the callback
			// knows which message failed. Other exceptions are reported without it.
			TwitterUtils.callback.onError(e, TwitterUtils.pendingTweet);
			TwitterUtils.twitterResult = TwitterResult.FAILED;
		} catch (Exception e) {			
			TwitterUtils.callback.onError(e);
			TwitterUtils.twitterResult = TwitterResult.FAILED;
		}
	}
}
