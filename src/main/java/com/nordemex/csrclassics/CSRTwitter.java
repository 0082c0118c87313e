/*
 * Singleton bridge from the game to the Twitter helpers. onCreate stores the activity and installs
 * a TwitterCallback and preferences in TwitterUtils, and it must run before any other method.
 * Composing is posted to the UI thread. Sending, following and the follow check each run on a new
 * background thread. The game polls TwitterUtils' static result fields through TweetGetResolution
 * and TwitterGetResult.
 */
package com.nordemex.csrclassics;

import android.content.Context;
import android.widget.EditText;

import com.nordemex.csrclassics.twitter.TwitterMessage;
import com.nordemex.racerclassics.ClassicsPlayerActivity;
import com.nordemex.csrclassics.twitter.TwitterResult;
import com.nordemex.csrclassics.twitter.TwitterUtils;

public class CSRTwitter
{  
	private final static String TAG = "ClassicsJava::";
	
	ClassicsPlayerActivity Activity = null;
	
	EditText mTwitterEditText = null;
	
	private static CSRTwitter sInstance = null;
	
	public static CSRTwitter Instance()
	{
		if(sInstance == null) sInstance = new CSRTwitter();
		
		return sInstance;
	}
	
	protected CSRTwitter()
	{
	}
	
	public CSFunction mApplicationDidFinishWithTweetComposer = null;
	public CSFunction mTwitterUserIsFollowing = null;
	        
	public boolean CanSendTweet() 
	{
     // is currently only checking for network connectivity not twitter login
		boolean canSendTweet = Activity.getReachability() != 0;
		return canSendTweet;
	}
	
	public boolean SendTweet(final String fTwitterMessage, final String fMessageLink, final String fMessageHashtags, final String fImageName, final String fMessageAccounts)
	{
		Activity.runOnUiThread(new TwitterComposeTask(CSRTwitter.this, fTwitterMessage, fMessageLink,  fMessageHashtags,  fImageName,  fMessageAccounts, Activity));
        // Returns true as soon as the task is posted, before anything has been composed.
        return true;
	}
	
	public int TweetGetResolution()
	{
		int isResolved = 0;
		
		// Returns -1 for FAILED, 1 for SUCCEEDED and 0 otherwise. A finished result fires the
		// composer callback once and is reset to NONE, so the next poll returns 0.
		if (TwitterUtils.twitterResult == TwitterResult.FAILED) 
		{				
			isResolved = -1;
    		this.mApplicationDidFinishWithTweetComposer.Call();			
       	    TwitterUtils.twitterResult = TwitterResult.NONE;
		}
		else if (TwitterUtils.twitterResult == TwitterResult.SUCCEEDED)
		{
			isResolved = 1;
			this.mApplicationDidFinishWithTweetComposer.Call();			
       	    TwitterUtils.twitterResult = TwitterResult.NONE;
		}
		return isResolved;
	}
		
	public boolean TwitterGetResult()
	{
		return TwitterUtils.twitterResultState;
	}
	
		
	public boolean __SendTweet(String fTwitterMessage, String fMessageLink, String fMessageHashtags, Context context) 
	{
		boolean isSuccess = false;
    	
        // The message is placed in a shared static field before the send thread starts.
        TwitterUtils.pendingTweet = new TwitterMessage(fTwitterMessage, fMessageLink, fMessageHashtags);
 	
		Runnable runnable = new TwitterSendTask(this, context);

	    Thread mythread = new Thread(runnable);
	    mythread.start();

	    // True means only that the thread was started, not that the tweet was sent.
	    isSuccess = true;
	
		return isSuccess;	
	}
    
	public void PerformFollow()
	{
		Runnable followTask = new TwitterFollowTask(this);
		
    	// Each call starts a new thread, so repeated calls run concurrently.
    	Thread followThread = new Thread(followTask);
    	followThread.start();
	}
	
	public void HasFollowedUsOnTwitter()
	{
		Runnable hasFollowedTask = new TwitterHasFollowedTask(this);
		
    	Thread hasFollowedThread = new Thread(hasFollowedTask);
    	hasFollowedThread.start();    
		
	}
	
	    
    public void onCreate(ClassicsPlayerActivity app)
    {    	
    	Activity = app;
    	TwitterUtils.callback = new TwitterCallback(CSRTwitter.this);
    	TwitterUtils.initPreferences(Activity);
    }
}
