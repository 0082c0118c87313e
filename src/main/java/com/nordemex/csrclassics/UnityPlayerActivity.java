/*
 * Activity that hosts a UnityPlayer view and passes Android lifecycle, memory, configuration,
 * focus and input events on to it. onCreate builds the player and sets it as the content view, so
 * every later callback assumes player is non-null. Key, touch and generic motion events go
 * straight to injectEvent.
 */
package com.nordemex.csrclassics;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    public UnityPlayer player;

    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is added, so this step comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        player = new UnityPlayer(this);
        setContentView(player);
        player.requestFocus();
    }

    public final void onNewIntent(Intent intent) {
        // Only stores the new intent so that later getIntent calls see it; the player is not told.
        setIntent(intent);
    }

    public void onDestroy() {
        // The player quits before the activity finishes its own teardown.
        player.quit();
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        player.pause();
    }

    public void onResume() {
        super.onResume();
        player.resume();
    }

    public void onStart() {
        super.onStart();
        player.start();
    }

    public void onStop() {
        super.onStop();
        player.stop();
    }

    public void onLowMemory() {
        super.onLowMemory();
        player.lowMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level is forwarded; for example, TRIM_MEMORY_RUNNING_LOW does
        // nothing here.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            player.lowMemory();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        player.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        player.windowFocusChanged(hasFocus);
    }

    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are injected here; other actions take the normal dispatch
        // path.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return player.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return player.injectEvent(event);
    }

    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        return player.injectEvent(event);
    }

    public final boolean onTouchEvent(MotionEvent event) {
        return player.injectEvent(event);
    }

    public final boolean onGenericMotionEvent(MotionEvent event) {
        return player.injectEvent(event);
    }
}
