/*
 * Writes each failure of a Twitter action to the Android error log under one tag, in three forms:
 * a twitter4j exception with its HTTP status code, any other exception, or a plain error text.
 */
package com.nordemex.csrclassics;

import android.util.Log;

import com.nordemex.csrclassics.twitter.TwitterMessage;

import twitter4j.TwitterException;

/**
 * Logs the errors of Twitter actions; the outcome itself reaches the game through
 * TwitterUtils.twitterResult.
 */
class TwitterCallback implements com.nordemex.csrclassics.twitter.TwitterCallback
{
	private final static String TAG = "ClassicsJava::";

	TwitterCallback(CSRTwitter twitter)
	{
	}

	@Override
	public void onError(TwitterException e, TwitterMessage message)
	{
		// A null message drops the tweet suffix, so only the status code and the exception text
		// are logged.
		Log.e(TAG, "Twitter error " + e.getStatusCode() + ": " + e.getMessage()
			+ (message != null ? " (tweet: " + message.contents + ")" : ""));
	}

	@Override
	public void onError(Exception e)
	{
		Log.e(TAG, "Twitter error: " + e);
	}

	@Override
	public void onError(String error)
	{
		Log.e(TAG, "Twitter error: " + error);
	}
}
