/*
 * ResultReceiver that reads the string stored under key from the result bundle and then runs task.
 * Both key and task must be set before a reply comes, and the reply needs a bundle, as LOG and
 * JSON in CSRNotificationService send under "stringResult".
 */
package com.nordemex.racerclassics;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.concurrent.FutureTask;

class CSRNotificationServiceClient$ServiceResultReceiverString extends ResultReceiver 
{
		public 	String 	result;
		public	FutureTask<Object> task;
		public	String 	key;
		
	 	public CSRNotificationServiceClient$ServiceResultReceiverString(Handler handler) 
	 	{
			super(handler);
		}

		@Override
		public final void onReceiveResult(int resultCode, Bundle resultData) {
			this.result = resultData.getString(this.key);

			this.task.run();
		}
	}
