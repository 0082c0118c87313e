/*
 * Does one of two UI jobs, chosen by which constructor built it: showing a dismissible alert with
 * the given text, or replacing the text of the activity's hidden keyboard field and refreshing the
 * input method. Both constructors take the same two values, so only the argument order sets the
 * mode.
 */
package com.nordemex.racerclassics;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public final class AlertOrTextUpdateRunnable implements Runnable {
    public final ClassicsPlayerActivity activity;
    public final String text;
    public final int mode;

    /**
     * Activity first selects mode 1, the text-update branch.
     */
    public AlertOrTextUpdateRunnable(final ClassicsPlayerActivity activity, final String text) {
        this.mode = 1;
        this.activity = activity;
        this.text = text;
    }

    /**
     * Text first selects mode 0, the alert branch.
     */
    public AlertOrTextUpdateRunnable(final String text, final ClassicsPlayerActivity activity) {
        this.mode = 0;
        this.text = text;
        this.activity = activity;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                // The OK listener with result 0 only dismisses, so this alert never changes the
                // prompt result.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(ClassicsPlayerActivity.mAppNameId)
                        .setCancelable(true)
                        .setMessage(this.text)
                        .setPositiveButton(android.R.string.ok, new PromptResultClickListener(0));
                builder.show();
                Log.d("ClassicsJava::ClassicsPlayerActivity::", "Alert: " + this.text);
                return;
            default:
                this.activity.mDummyKeyboardView.setText(this.text);
                // Moves the cursor to the end of the new text; restartInput then makes the
                // keyboard re-read the replaced content.
                this.activity.mDummyKeyboardView.setSelection(this.activity.mDummyKeyboardView.length());
                final InputMethodManager inputmethodmanager =
                        (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputmethodmanager != null) {
                    inputmethodmanager.restartInput(this.activity.mDummyKeyboardView);
                }
        }
    }
}
