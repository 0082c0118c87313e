/*
 * Shows a non-cancelable two-button dialog whose answer PromptResultClickListener stores: the
 * positive button sets the activity's prompt result to -1 and the negative one sets it to 1. Back
 * and outside touches cannot close it, so pressing a button is the only way to end it.
 */
package com.nordemex.racerclassics;

import android.app.AlertDialog;

public final class ConfirmDialogRunnable implements Runnable {
    public final String title;
    public final String message;
    public final String negativeLabel;
    public final String positiveLabel;
    public final ClassicsPlayerActivity activity;

    public ConfirmDialogRunnable(final String title, final String message, final String negative, final String positive,
                                 final ClassicsPlayerActivity activity) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.negativeLabel = negative;
        this.positiveLabel = positive;
    }

    public final void run() {
        // The second setTitle call replaces the app-name title, so the shown title is always the
        // given one.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(ClassicsPlayerActivity.mAppNameId)
                .setCancelable(false).setTitle(this.title).setMessage(this.message)
                .setNegativeButton(this.negativeLabel, new PromptResultClickListener(2))
                .setPositiveButton(this.positiveLabel, new PromptResultClickListener(1));
        builder.show();
    }
}
