/*
 * Runs the Twitter flows end to end under Robolectric against a local TwitterServer, whose base
 * URL reaches twitter4j through a system property. Each test starts the game on mobile data,
 * resets TwitterUtils.twitterResult to NONE and stores an access token. That makes the direct,
 * signed-in path the default unless a test clears the token. Tests click dialog buttons, wait for
 * the result fields that worker threads set, and then check the tweets and follows the server
 * recorded.
 */
package com.nordemex.csrclassics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nordemex.csrclassics.twitter.OAuthAccessTokenActivity;
import com.nordemex.csrclassics.twitter.PreferencesTokenStore;
import com.nordemex.csrclassics.twitter.TwitterResult;
import com.nordemex.csrclassics.twitter.TwitterUtils;
import com.nordemex.racerclassics.ClassicsPlayerActivity;
import com.nordemex.racerclassics.Game;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TwitterServer;

/** Sharing on Twitter through CSRTwitter and the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    private TwitterServer server;
    private ClassicsPlayerActivity activity;
    private CSRTwitter twitter;

    @Before
    public void startGameAndService() throws Exception {
        server = new TwitterServer();
        // Points twitter4j's REST calls at the local server; stopService clears the property again
        // after each test.
        System.setProperty("twitter4j.restBaseURL", server.restBaseUrl());
        activity = Game.start();
        Game.connect(ConnectivityManager.TYPE_MOBILE);
        twitter = CSRTwitter.Instance();
        TwitterUtils.twitterResult = TwitterResult.NONE;
        // With a token stored, TwitterFollowTask performs actions directly instead of opening
        // OAuthAccessTokenActivity.
        new PreferencesTokenStore(TwitterUtils.prefs).store(new String[] { "access-token", "access-secret" });
    }

    @After
    public void stopService() {
        System.clearProperty("twitter4j.restBaseURL");
        server.close();
    }

    @Test
    public void composedTweetIsSentAndResolved() {
        assertTrue(twitter.CanSendTweet());
        // initCSFunctions(1) and CSFunction(77) set up the callback whose call later shows in the
        // CSCaller log as "Call(1) 77".
        activity.initCSFunctions(1);
        twitter.mApplicationDidFinishWithTweetComposer = new CSFunction(77);
        twitter.SendTweet("Beat my time", "http://example.invalid/race", "#CSR", "", "@CSRClassics");
        AlertDialog composer = ShadowAlertDialog.getLatestAlertDialog();
        // Message, hashtags and accounts are joined with single spaces. The empty image name adds
        // nothing, and the link is held back for the send.
        assertEquals("Beat my time #CSR @CSRClassics", twitter.mTwitterEditText.getText().toString());
        Game.click(composer, AlertDialog.BUTTON_POSITIVE);

        // The resolution turns non-zero once the send finishes; by then twitterResult has gone
        // back to NONE.
        Game.waitFor(() -> twitter.TweetGetResolution() != 0);
        assertEquals(TwitterResult.NONE, TwitterUtils.twitterResult);
        // The server gets the edited text with the link appended after one space.
        assertEquals("Beat my time #CSR @CSRClassics http://example.invalid/race", server.tweets.get(0));
        assertTrue(Game.logs("CSCaller").contains("Call(1) 77"));
    }

    @Test
    public void tweetWithAPictureIsSentWithItsText() throws Exception {
        File picture = File.createTempFile("race", ".png");
        picture.deleteOnExit();
        // The picture holds a few fixed bytes; the test checks only that the text, with no link,
        // reaches the server.
        Files.write(picture.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0 });
        twitter.SendTweet("Photo finish", "", "", picture.getPath(), "");
        Game.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // This waits on twitterResult itself, since no composer callback is registered in this
        // test.
        Game.waitFor(() -> TwitterUtils.twitterResult == TwitterResult.SUCCEEDED);
        assertEquals("Photo finish", server.tweets.get(0));
    }

    @Test
    public void cancelledComposerResolvesAsFailed() {
        twitter.mApplicationDidFinishWithTweetComposer = new CSFunction(77);
        twitter.SendTweet("Beat my time", "", "", "", "");
        Game.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The first read reports -1 for the cancelled tweet and the second reads 0, so each
        // resolution is returned once.
        assertEquals(-1, twitter.TweetGetResolution());
        assertEquals(0, twitter.TweetGetResolution());
        assertTrue(server.tweets.isEmpty());
    }

    @Test
    public void followThenAskWhetherFollowed() {
        // Before any follow, the check finishes with SUCCEEDED and the answer false. SUCCEEDED
        // only says the request completed; the answer comes from TwitterGetResult.
        twitter.HasFollowedUsOnTwitter();
        Game.waitFor(() -> TwitterUtils.twitterResult == TwitterResult.SUCCEEDED);
        assertEquals(false, twitter.TwitterGetResult());

        // Reset between steps, because the previous step left SUCCEEDED set and the next wait
        // would pass at once.
        TwitterUtils.twitterResult = TwitterResult.NONE;
        twitter.PerformFollow();
        Game.waitFor(() -> TwitterUtils.twitterResult == TwitterResult.SUCCEEDED);
        assertTrue(server.following.contains("CSRClassics"));

        TwitterUtils.twitterResult = TwitterResult.NONE;
        twitter.HasFollowedUsOnTwitter();
        Game.waitFor(() -> TwitterUtils.twitterResult == TwitterResult.SUCCEEDED);
        assertTrue(twitter.TwitterGetResult());
    }

    @Test
    public void withoutATokenTheSignInScreenOpens() {
        // With the token cleared, the follow task opens the sign-in screen and the server records
        // no follow. The extra 1 is PERFORM_FOLLOW's ordinal.
        new PreferencesTokenStore(TwitterUtils.prefs).clear();
        twitter.PerformFollow();
        // Peek only waits for the start; getNextStartedActivity then takes the intent.
        Game.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(OAuthAccessTokenActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(1, signIn.getIntExtra(OAuthAccessTokenActivity.INTENT_KEY_ACTION_PARAM, -1));
        assertTrue(server.following.isEmpty());
    }

    @Test
    public void signInScreenReportsFailedExchangesAndDenials() {
        Intent intent = new Intent(activity, OAuthAccessTokenActivity.class)
                .putExtra(OAuthAccessTokenActivity.INTENT_KEY_ACTION_PARAM, 0);
        // With action ordinal 0, the screen starts its own token request on creation; this test
        // follows only its failure handling.
        OAuthAccessTokenActivity screen = Robolectric.buildActivity(OAuthAccessTokenActivity.class, intent).setup().get();
        // Without the real service the request for a temporary token fails.
        // The failing thread sets FAILED just before it finishes the screen.
        Game.waitFor(() -> TwitterUtils.twitterResult == TwitterResult.FAILED && screen.isFinishing());

        // After handleMessage, the content view's first child is taken as the sign-in WebView.
        screen.handleMessage(new Message());
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        TwitterUtils.twitterResult = TwitterResult.NONE;
        // The error count before the callback shows that the failed exchange adds at least one log
        // line.
        int errors = Game.logs("ClassicsJava::").size();
        // A callback URL with a token and verifier is intercepted. The access-token exchange then
        // fails, logs, and sets FAILED, while the stored token stays unchanged.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "csrclassics-oauth://callback?oauth_token=temporary&oauth_verifier=1234"));
        Game.waitFor(() -> TwitterUtils.twitterResult == TwitterResult.FAILED);
        assertTrue(Game.logs("ClassicsJava::").size() > errors);
        assertEquals("access-token", new PreferencesTokenStore(TwitterUtils.prefs).load()[0]);

        // A denied callback is also intercepted; its error value is logged and the stored token is
        // cleared.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "csrclassics-oauth://callback?denied=temporary&error=access_denied"));
        assertTrue(Game.logs("ClassicsJava::").contains("Twitter error: access_denied"));
        assertNull(new PreferencesTokenStore(TwitterUtils.prefs).load()[0]);
    }
}
