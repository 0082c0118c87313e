/*
 * Forwards string messages from Java to a native callback in the cscaller library and runs that
 * callback only on the main thread. Initialise must supply an Activity and a nonzero function
 * handle first; until then Call logs an error and returns. Arguments are turned into strings with
 * toString, then the message is sent at once on the main looper or posted with runOnUiThread.
 */
package com.nordemex.cscaller;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

public class CSCaller {
    static {
        System.loadLibrary("cscaller");
        // Zero marks an unset handle, which IsInitialised checks.
        CSCallbackFunc = 0;
        MainActivity = null;
    }

    private static long CSCallbackFunc;
    private static Activity MainActivity;
    private static native void Call(long lFunc, String message, String[] args);

    public static void Call(final String message)
    {
        String[] args = null;
        Call(message, args);
    }

    public static void Call(final String message, final Object[] args1)
    {
        if(!IsInitialised())
        {
            android.util.Log.e("CSR", "CSCaller Error: CSCallbackFunc is null and has not been set!");
            return;
        }

        final String[] args;
        if(args1 != null)
            args = new String[args1.length];
        else
            args = null;

        if(args1 != null)
            for(int i=0; i < args1.length; ++i)
            {
                // A null element in args1 throws NullPointerException here.
                args[i] = args1[i].toString();
            }

        if (Looper.myLooper() == Looper.getMainLooper())
        {
            Call(CSCallbackFunc, message, args);
        }
        else
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    // CSCallbackFunc is read when the runnable runs, not when it is posted, so a
                    // later Initialise changes the target.
                    Call(CSCallbackFunc, message, args);
                }
            };
            MainActivity.runOnUiThread(r);
        }
    }

    public static void Initialise(final Activity activity, final long cscallbackfunc)
    {
        MainActivity = activity;
        CSCallbackFunc = cscallbackfunc;
    }

    public static Boolean IsInitialised()
    {
        return CSCallbackFunc != 0 && MainActivity != null;
    }
}
