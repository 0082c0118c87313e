/*
 * Gives the activity's hidden keyboard field focus and then forces the soft keyboard open, either
 * at once or 200 ms later through a KeyboardToggleRunnable posted on that field.
 */
package com.nordemex.racerclassics;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardFocusRunnable implements Runnable {
    public final ClassicsPlayerActivity activity;
    public final boolean showDelayed;

    public KeyboardFocusRunnable(final ClassicsPlayerActivity activity,
                                 final boolean delayed) {
        this.activity = activity;
        this.showDelayed = delayed;
    }

    public final void run() {
        // Focus is requested on both paths before the keyboard is shown; its result is only
        // logged, so a refused focus does not stop the show attempt.
        final boolean ok = this.activity.mDummyKeyboardView.requestFocus();
        Log.d("ClassicsJava::ClassicsPlayerActivity::", "requestFocus " + ok);
        if (!this.showDelayed) {
            Log.d("ClassicsJava::ClassicsPlayerActivity::", "NOW");
            InputMethodManager inputmethodmanager =
                    (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputmethodmanager != null) {
                inputmethodmanager.showSoftInput(
                        this.activity.mDummyKeyboardView, InputMethodManager.SHOW_FORCED);
            }
        } else {
            Log.d("ClassicsJava::ClassicsPlayerActivity::", "DELAYED");
            // Type 0 makes KeyboardToggleRunnable read this object as its target and force the
            // keyboard open.
            this.activity.mDummyKeyboardView.postDelayed(
                    new KeyboardToggleRunnable(this, 0), 200L);
        }
    }
}
