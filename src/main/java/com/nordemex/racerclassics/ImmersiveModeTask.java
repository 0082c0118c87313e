/*
 * Applies the activity's system UI flags through an AsyncTask whose background step is empty, so
 * executing it just defers the flag change to onPostExecute on the UI thread.
 */
package com.nordemex.racerclassics;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

public final class ImmersiveModeTask extends AsyncTask<Void, Void, Void> {
    public final ClassicsPlayerActivity activity;

    public ImmersiveModeTask(final ClassicsPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Void doInBackground(final Void[] array) {
        return null;
    }

    @Override
    public final void onPostExecute(final Void result) {
        // Zero clears every flag, so with fullscreen off any earlier immersive setting is removed
        // rather than kept.
        int uiOptions = 0x0;
        if (this.activity.useFullscreen) {
            Log.d("ClassicsJava::ClassicsPlayerActivity::", "Setting Immersive Mode");
            // Sticky immersive hides both bars; a swipe shows them briefly and they hide again.
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            Log.d("ClassicsJava::ClassicsPlayerActivity::", "Not setting Immersive Mode");
        }
        this.activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }
}
