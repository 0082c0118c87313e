/*
 * Maps each TwitterActionType to a new, stateless action instance; the actions keep all their
 * state in TwitterUtils.
 */
package com.nordemex.csrclassics.twitter;

/**
 * Factory to produce auth actions based on {@link TwitterActionType}. 
 *
 */
public class TwitterActionFactory {
	
	public static TwitterAction createTwitterAction(TwitterActionType actionType) {
		TwitterAction result = null;
		if (actionType == TwitterActionType.SEND_TWEET) {
			result = new SendTweetTwitterAction();
		} else if (actionType == TwitterActionType.PERFORM_FOLLOW) {
			result = new FollowUsTwitterAction();
		} else if (actionType == TwitterActionType.IS_FOLLOWING) {
			result = new HasFollowedUsTwitterAction();
		}
		// A null type gives null, and so would any constant not checked above, so a new action
		// type must be added here as well.
		return result;
	}
}
