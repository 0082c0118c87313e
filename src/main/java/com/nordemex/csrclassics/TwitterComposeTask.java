/*
 * Builds the composer's text and dialog in run, then resolves the tweet in onClick, so run must
 * come first. The EditText is shared through CSRTwitter.mTwitterEditText, which is where the
 * edited text is read back from. The link and image name never enter the editable text and go
 * straight to __SendTweet.
 */
package com.nordemex.csrclassics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.nordemex.csrclassics.twitter.TwitterResult;
import com.nordemex.csrclassics.twitter.TwitterUtils;

/**
 * Shows the tweet composer on the UI thread: the message, hashtags and accounts in one editable
 * text. Tweet sends the edited text with the link and image; Cancel resolves the tweet as failed.
 */
class TwitterComposeTask implements Runnable, DialogInterface.OnClickListener
{
	private final CSRTwitter twitter;
	private final String message;
	private final String link;
	private final String hashtags;
	private final String imageName;
	private final String accounts;
	private final Activity activity;

	TwitterComposeTask(CSRTwitter twitter, String message, String link, String hashtags, String imageName,
			String accounts, Activity activity)
	{
		this.twitter = twitter;
		this.message = message;
		this.link = link;
		this.hashtags = hashtags;
		this.imageName = imageName;
		this.accounts = accounts;
		this.activity = activity;
	}

	@Override
	public void run()
	{
		StringBuilder text = new StringBuilder();
		// Null or blank parts are skipped, and each kept part is trimmed and joined with one
		// space. For example, "Beat my time", "#CSR" and "" give "Beat my time #CSR".
		for (String part : new String[] { message, hashtags, accounts })
		{
			if (part != null && part.trim().length() > 0)
			{
				text.append(text.length() > 0 ? " " : "").append(part.trim());
			}
		}
		// Kept on the shared CSRTwitter so onClick, and callers, read the edited text from there;
		// each new composer replaces the previous one.
		twitter.mTwitterEditText = new EditText(activity);
		twitter.mTwitterEditText.setText(text);
		// Not cancelable, so Back or an outside tap cannot close it; only Tweet or Cancel end it.
		new AlertDialog.Builder(activity)
			.setView(twitter.mTwitterEditText)
			.setCancelable(false)
			.setPositiveButton("Tweet", this)
			.setNegativeButton(android.R.string.cancel, this)
			.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			// A null link or image name is passed as an empty string. The link is appended at send
			// time, not shown for editing.
			twitter.__SendTweet(twitter.mTwitterEditText.getText().toString(), link == null ? "" : link,
					imageName == null ? "" : imageName, activity);
		}
		else
		{
			// Any other button sets FAILED directly, without calling CSRTwitter, so nothing is
			// sent.
			TwitterUtils.twitterResult = TwitterResult.FAILED;
		}
	}
}
