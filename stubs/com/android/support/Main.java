package com.android.support;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for an outside start-up hook that the launcher activity calls first; the hook itself
 * is not part of this project, so this only logs the call.
 */
public final class Main {
    private Main() {}

    public static void Start(Activity activity) {
        Log.i("Main", "Start " + activity.getClass().getName());
    }
}
