/*
 * Reuses TwitterFollowTask's token check and sign-in fallback for the SEND_TWEET action.
 */
package com.nordemex.csrclassics;

import android.content.Context;

import com.nordemex.csrclassics.twitter.TwitterActionType;

/**
 * Sends TwitterUtils.pendingTweet.
 */
class TwitterSendTask extends TwitterFollowTask
{
	TwitterSendTask(CSRTwitter twitter, Context context)
	{
		super(context, TwitterActionType.SEND_TWEET);
	}
}
