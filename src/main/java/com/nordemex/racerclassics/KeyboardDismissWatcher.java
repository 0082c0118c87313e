/*
 * Treats a newline typed at the end of the watched text as Enter: it removes that character and
 * hides the keyboard.
 */
package com.nordemex.racerclassics;

import android.text.Editable;
import android.text.TextWatcher;

public final class KeyboardDismissWatcher implements TextWatcher {
    public final ClassicsPlayerActivity activity;

    public KeyboardDismissWatcher(final ClassicsPlayerActivity activity) {
        this.activity = activity;
    }

    public final void afterTextChanged(final Editable text) {
        final String txt = text.toString();
        final int len = txt.length();
        if (len > 0) {
            final int i = len - 1;
            final String lineSep = System.getProperty("line.separator");
            // Only the last character is compared, and only with the first character of the line
            // separator. Deleting it calls this watcher again, and that pass finds no newline and
            // stops.
            if (txt.charAt(i) == lineSep.charAt(0)) {
                text.delete(i, len);
                this.activity.hideKeyboard();
            }
        }
    }

    public final void beforeTextChanged(final CharSequence charseq, final int start, final int count, final int after) {
    }

    public final void onTextChanged(final CharSequence charseq, final int start, final int before, final int count) {
    }
}
