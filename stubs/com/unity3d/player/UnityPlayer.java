package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;

/**
 * Stand-in for the Unity engine's player view: the engine itself is not part of this project.
 * It takes the lifecycle calls the activity makes and logs them, and UnitySendMessage logs what
 * the Java side hands the engine.
 */
public class UnityPlayer extends View {
    public static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        Log.i(TAG, "created");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void start() { Log.i(TAG, "start"); }
    public void resume() { Log.i(TAG, "resume"); }
    public void pause() { Log.i(TAG, "pause"); }
    public void stop() { Log.i(TAG, "stop"); }
    public void quit() { Log.i(TAG, "quit"); }
    public void lowMemory() { Log.i(TAG, "lowMemory"); }

    public void configurationChanged(Configuration config) {
        Log.i(TAG, "configurationChanged " + config);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    /** The engine takes every key and motion event it is handed. */
    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent " + event);
        return true;
    }
}
