package com.nordemex.racerclassics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Tracks screen off, screen on and user present (unlocked) broadcasts in static flags that the
 * game reads.
 */
public class CSRScreenReceiver extends BroadcastReceiver
{
	public static boolean screenOn = true;
	public static boolean userPresent = true;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d("ClassicsJava::CSRScreenReceiver", "onReceive " + action);
		if (Intent.ACTION_SCREEN_OFF.equals(action))
		{
			screenOn = false;
			userPresent = false;
		}
		else if (Intent.ACTION_SCREEN_ON.equals(action))
		{
			screenOn = true;
		}
		else if (Intent.ACTION_USER_PRESENT.equals(action))
		{
			userPresent = true;
		}
	}
}
