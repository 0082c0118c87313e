/*
 * Brings the app forward when its broadcast arrives: if ClassicsPlayerActivity is already running,
 * it starts a stub activity that closes itself in onCreate; otherwise it starts
 * ClassicsPlayerActivity itself.
 */
package com.nordemex.racerclassics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CSRTaskSwitchIntent extends BroadcastReceiver
{
    public static class TaskSwitchActivity extends Activity {
        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            Log.d("CSRNotification", "TaskSwitchActivity");
            super.onCreate(savedInstanceState);
            // Finishing at once leaves no extra screen behind, since only the launch itself
            // matters here.
            finish();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        Log.d("CSRNotification", "CSRTaskSwitchIntent mIsRunning " + ClassicsPlayerActivity.mIsRunning);

        Class<?> toStart = ClassicsPlayerActivity.class;
        if (ClassicsPlayerActivity.mIsRunning)
        {
            toStart = TaskSwitchActivity.class;
        }
        Intent newIntent = new Intent(context, toStart);
        // A receiver's context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }
}
