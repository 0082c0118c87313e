package com.nordemex.csrclassics;

import com.nordemex.csrclassics.twitter.TwitterActionType;

/**
 * Checks whether the user follows us; the answer lands in TwitterUtils.twitterResultState.
 */
class TwitterHasFollowedTask extends TwitterFollowTask
{
	TwitterHasFollowedTask(CSRTwitter twitter)
	{
		super(twitter.Activity, TwitterActionType.IS_FOLLOWING);
	}
}
