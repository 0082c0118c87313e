/*
 * Wraps Twitter calls for one stored account through twitter4j. Each operation loads the saved
 * access token pair from preferences, builds an SSL client with the consumer key and secret from
 * CSRConfig, and makes a single request. The static prefs field must be set by initPreferences
 * before any operation runs. The OnThread variants report progress through twitterResult (PENDING,
 * then SUCCEEDED or FAILED) and send errors to callback. sendTweetOnThread reads pendingTweet for
 * the message to post.
 */
package com.nordemex.csrclassics.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordemex.csr_config.CSRConfig;

import java.io.File;

import twitter4j.Relationship;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtils {

	/**
	 * Private preferences file named after this class; it stays null until initPreferences runs,
	 * and every token load reads from it.
	 */
	public static SharedPreferences prefs;

	/**
	 * The OnThread wrappers call this from their catch blocks with no null check, so it must be
	 * set before they run.
	 */
	public static TwitterCallback callback;

	public static TwitterMessage pendingTweet;

	/**
	 * Only hasFollowedUsOnTwitterOnThread writes this, and its value holds only once twitterResult
	 * is SUCCEEDED.
	 */
	public static boolean twitterResultState;

	public static TwitterResult twitterResult;

	public static void initPreferences(Context context) {
		prefs = context.getSharedPreferences(TwitterUtils.class.getName(), Context.MODE_PRIVATE);
	}

	public static boolean hasFollowedUsOnTwitter() throws TwitterException {
		// stored access token and access token secret
		String[] details = new PreferencesTokenStore(prefs).load();
		// details[0] is the access token and details[1] its secret, as set on the builder below.
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CSRConfig.getValue('T', 'W', 'C', 'K'));
		builder.setOAuthConsumerSecret(CSRConfig.getValue('T', 'W', 'C', 'S'));
		builder.setOAuthAccessToken(details[0]);
		builder.setOAuthAccessTokenSecret(details[1]);
		builder.setUseSSL(true);
		Configuration configuration = builder.build();
		TwitterFactory factory = new TwitterFactory(configuration);
		Twitter twitter = factory.getInstance();
		// Gets the screen name of the authenticated user, then reads that user's relationship with
		// the fixed account; the result is true when the user follows it.
		String localName = twitter.getScreenName();
		Relationship relationship = twitter.showFriendship(localName, "CSRClassics");
		return relationship.isSourceFollowingTarget();
	};

	/**
	 * Runs the check on the calling thread and returns nothing; the answer is left in
	 * twitterResultState.
	 */
	public static void hasFollowedUsOnTwitterOnThread() {
		try {
			// Reset to PENDING first so a caller polling twitterResult does not see a SUCCEEDED
			// left from an earlier call.
			twitterResult = TwitterResult.PENDING;
			twitterResultState = hasFollowedUsOnTwitter();
			twitterResult = TwitterResult.SUCCEEDED;
		} catch (TwitterException e) {
			// No tweet is involved, so the TwitterException overload gets null for the message;
			// any other exception goes to the one-argument overload.
			callback.onError(e, null);
			twitterResult = TwitterResult.FAILED;
		} catch (Exception e) {
			callback.onError(e);
			twitterResult = TwitterResult.FAILED;
		}
	}

	public static void performFollow() throws TwitterException {
		String[] details = new PreferencesTokenStore(prefs).load();
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CSRConfig.getValue('T', 'W', 'C', 'K'));
		builder.setOAuthConsumerSecret(CSRConfig.getValue('T', 'W', 'C', 'S'));
		builder.setOAuthAccessToken(details[0]);
		builder.setOAuthAccessTokenSecret(details[1]);
		builder.setUseSSL(true);
		Configuration configuration = builder.build();
		TwitterFactory factory = new TwitterFactory(configuration);
		Twitter twitter = factory.getInstance();
		twitter.createFriendship("CSRClassics");
	};

	public static void performFollowOnThread() {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					twitterResult = TwitterResult.PENDING;
					performFollow();
					twitterResult = TwitterResult.SUCCEEDED;
				} catch (TwitterException e) {
					callback.onError(e, null);
					twitterResult = TwitterResult.FAILED;
				} catch (Exception e) {
					callback.onError(e);
					twitterResult = TwitterResult.FAILED;
				}
			}
		};
		// The request runs on a new thread and this method returns at once; completion is seen
		// only through twitterResult.
		Thread thread = new Thread(runnable);
		thread.start();
	}

	public static boolean isAuthenticated() {
		boolean isAuthenticated = false;
		try {
			String[] details = new PreferencesTokenStore(prefs).load();
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(CSRConfig.getValue('T', 'W', 'C', 'K'));
			builder.setOAuthConsumerSecret(CSRConfig.getValue('T', 'W', 'C', 'S'));
			builder.setOAuthAccessToken(details[0]);
			builder.setOAuthAccessTokenSecret(details[1]);
			builder.setUseSSL(true);
			Configuration configuration = builder.build();
			TwitterFactory factory = new TwitterFactory(configuration);
			Twitter twitter = factory.getInstance();
			// Used as a probe: any exception, including a failed token load, leaves the result
			// false.
			twitter.getAccountSettings();
			isAuthenticated = true;
		} catch (TwitterException e) {
		} catch (Exception e) {
		}
		return isAuthenticated;
	}

	public static void sendTweet(TwitterMessage pendingTwitterMessage) throws TwitterException {
		String[] details = new PreferencesTokenStore(prefs).load();
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CSRConfig.getValue('T', 'W', 'C', 'K'));
		builder.setOAuthConsumerSecret(CSRConfig.getValue('T', 'W', 'C', 'S'));
		builder.setOAuthAccessToken(details[0]);
		builder.setOAuthAccessTokenSecret(details[1]);
		builder.setUseSSL(true);
		Configuration configuration = builder.build();
		TwitterFactory factory = new TwitterFactory(configuration);
		Twitter twitter = factory.getInstance();
		String item = pendingTwitterMessage.contents;
		// Example: contents "Hi" with url "abc" posts "Hi abc"; a url of only spaces adds nothing.
		if (pendingTwitterMessage.url.trim().length() > 0) {
			item += (" " + pendingTwitterMessage.url);
		}
		StatusUpdate status = new StatusUpdate(item);
		// image is treated as a file path and is attached as media only when it is not blank.
		if (pendingTwitterMessage.image.trim().length() > 0) {
			status.setMedia(new File(pendingTwitterMessage.image));
		}
		twitter.updateStatus(status);
	};

	public static void sendTweetOnThread() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					twitterResult = TwitterResult.PENDING;
					// pendingTweet is read when the thread runs, not when it is started, so it
					// must already hold the message.
					sendTweet(pendingTweet);
					twitterResult = TwitterResult.SUCCEEDED;
				} catch (TwitterException e) {
					// The failed message is passed back so the callback can see which tweet
					// failed.
					callback.onError(e, pendingTweet);
					twitterResult = TwitterResult.FAILED;
				} catch (Exception e) {
					callback.onError(e);
					twitterResult = TwitterResult.FAILED;
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
}
