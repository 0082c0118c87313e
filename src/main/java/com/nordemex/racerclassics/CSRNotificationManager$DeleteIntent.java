/*
 * IntentService that reads a group id as decimal text from the intent's action and, for
 * non-negative ids, asks CSRNotificationService to run PRUNE_GROUP with that id through a
 * NotificationServiceClient. The client gets the application context and a handler on a
 * short-lived HandlerThread, which is quit once the request has been handed off.
 */
package com.nordemex.racerclassics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

public class CSRNotificationManager$DeleteIntent extends IntentService
{
    public CSRNotificationManager$DeleteIntent()
    { 
    	super("CSRDeleteIntent");
    }
	
    @Override
	public final void onHandleIntent(Intent intent) 
	{
		// A null or non-numeric action throws NumberFormatException here, which this method does
		// not catch.
		int groupId = Integer.parseInt(intent.getAction());

		Context context = this.getApplicationContext();

		NotificationServiceClient service = new NotificationServiceClient();
		
		service.context = context;
		
	    final HandlerThread thread = new HandlerThread("CSRNotificationServiceClient");
	    thread.start();
	    final Looper looper = thread.getLooper();
	    service.handler = new Handler(looper);

	    // Negative ids send nothing; the handler thread is still quit below.
	    if (groupId >= 0)
		{
        	Intent broadcastIntent = new Intent(context, CSRNotificationService.class);
			// "w" indexes CSRNotificationMessage.values().
			broadcastIntent.putExtra("w", CSRNotificationMessage.PRUNE_GROUP.ordinal());
	       	Bundle b2 = new Bundle();
			b2.putInt("groupId", groupId);
        	// The bundle goes under "b", the key CSRNotificationService reads its parameters from.
        	broadcastIntent.putExtra("b", b2);

	        try
	        {
				service.startServiceSafely(broadcastIntent);
	        }
	        catch(Exception e)
	        {
				Log.d("ClassicsJava::", "Caught unexpected exception " + e.getMessage());
				e.printStackTrace();
	        }
		}
	    thread.quit();
	}
}
