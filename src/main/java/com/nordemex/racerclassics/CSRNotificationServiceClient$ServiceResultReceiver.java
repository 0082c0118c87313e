/*
 * ResultReceiver that stores the result code it receives and then runs task on the handler given
 * at construction. task must be set before a result arrives, and code waiting on it can read
 * resultCode once it has run.
 */
package com.nordemex.racerclassics;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.concurrent.FutureTask;

class CSRNotificationServiceClient$ServiceResultReceiver extends ResultReceiver 
{
		public 	int 	resultCode;
		public	FutureTask<Object> task;
		
	 	public CSRNotificationServiceClient$ServiceResultReceiver(Handler handler) 
	 	{
			super(handler);
		}

		@Override
		public final void onReceiveResult(int resultCode, Bundle resultData) {
			this.resultCode = resultCode;

			this.task.run();
		}
	}
