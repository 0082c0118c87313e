package com.nordemex.racerclassics;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

/**
 * Moves focus to the dummy keyboard view and shows the soft keyboard, either at once or after 200
 * ms.
 */
public final class KeyboardFocusRunnable implements Runnable {
    public final ClassicsPlayerActivity activity;
    public final boolean showDelayed;

    public KeyboardFocusRunnable(final ClassicsPlayerActivity activity,
                                 final boolean delayed) {
        this.activity = activity;
        this.showDelayed = delayed;
    }

    public final void run() {
        final ClassicsPlayerActivity localActivity = this.activity;
        // Focus is requested first because showSoftInput acts on the focused view.
        final boolean ok = localActivity.mDummyKeyboardView.requestFocus();
        Log.d("ClassicsJava::ClassicsPlayerActivity::", "requestFocus " + ok);
        if (!this.showDelayed) {
            Log.d("ClassicsJava::ClassicsPlayerActivity::", "NOW");
            InputMethodManager inputmethodmanager =
                    (InputMethodManager) localActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputmethodmanager != null) {
                inputmethodmanager.showSoftInput(
                        localActivity.mDummyKeyboardView, InputMethodManager.SHOW_FORCED);
            }
        } else {
            Log.d("ClassicsJava::ClassicsPlayerActivity::", "DELAYED");
            // The show is handed to KeyboardToggleRunnable type 0, which needs this runnable as
            // its target.
            localActivity.mDummyKeyboardView.postDelayed(
                    new KeyboardToggleRunnable(this, 0), 200L);
        }
    }
}
