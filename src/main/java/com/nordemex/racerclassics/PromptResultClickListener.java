/*
 * Dismisses the dialog on any click and, by the result code chosen at construction, records an
 * answer in the activity's static prompt result: code 1 stores -1, any other non-zero code stores
 * 1, and 0 stores nothing. The clicked button index is ignored.
 */
package com.nordemex.racerclassics;

import android.content.DialogInterface;

public final class PromptResultClickListener implements DialogInterface.OnClickListener {
    public final int result;

    public PromptResultClickListener(final int result) {
        this.result = result;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        switch (this.result) {
            case 0:
                dialog.dismiss();
                return;
            case 1:
                dialog.dismiss();
                ClassicsPlayerActivity.mPromptResult = -1;
                return;
            default:
                dialog.dismiss();
                ClassicsPlayerActivity.mPromptResult = 1;
        }
    }
}
