/*
 * IntentService that, for each intent it receives, builds a NotificationServiceClient from the
 * application context with the flags true and false, without reading the intent.
 */
package com.nordemex.racerclassics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class CSRNotificationManager$NotificationIntent extends IntentService
{
    public CSRNotificationManager$NotificationIntent()
    { 
    	super("CSRNotificationIntent");
    }
	
    @Override
	public final void onHandleIntent(Intent intent) 
	{
		Context context = this.getApplicationContext();

		new NotificationServiceClient(context, true, false);
	}
}
