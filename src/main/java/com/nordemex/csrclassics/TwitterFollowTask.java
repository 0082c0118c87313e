package com.nordemex.csrclassics;

import android.content.Context;
import android.content.Intent;

import com.nordemex.csrclassics.twitter.OAuthAccessTokenActivity;
import com.nordemex.csrclassics.twitter.TwitterActionFactory;
import com.nordemex.csrclassics.twitter.TwitterActionType;
import com.nordemex.csrclassics.twitter.TwitterUtils;

/**
 * Runs a Twitter action on the calling worker thread when the stored access token is accepted.
 * Otherwise it opens OAuthAccessTokenActivity, which signs the user in and then runs the action.
 * This one follows us; TwitterSendTask and TwitterHasFollowedTask run the other actions.
 */
class TwitterFollowTask implements Runnable
{
	private final Context context;
	private final TwitterActionType actionType;

	TwitterFollowTask(CSRTwitter twitter)
	{
		this(twitter.Activity, TwitterActionType.PERFORM_FOLLOW);
	}

	TwitterFollowTask(Context context, TwitterActionType actionType)
	{
		this.context = context;
		this.actionType = actionType;
	}

	@Override
	public void run()
	{
		if (TwitterUtils.isAuthenticated())
		{
			TwitterActionFactory.createTwitterAction(actionType).perform();
		}
		else
		{
			Intent intent = new Intent(context, OAuthAccessTokenActivity.class);
			intent.putExtra(OAuthAccessTokenActivity.INTENT_KEY_ACTION_PARAM, actionType.ordinal());
			context.startActivity(intent);
		}
	}
}
