package com.nordemex.racerclassics;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * On any click, asks for the stored permissions through the activity, as a String array under its
 * request code. Which item was clicked is ignored.
 */
public final class StringListClickListener implements DialogInterface.OnClickListener {
    public final ClassicsPlayerActivity activity;
    public final ArrayList items;

    public StringListClickListener(final ClassicsPlayerActivity activity, final ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        String[] supportedABIsArray = new String[items.size()];
        // The pre-sized array is filled in place. A non-String element would throw
        // ArrayStoreException.
        String[] supportedABIsFinal = (String[]) this.items.toArray(supportedABIsArray);
        activity.requestPermissions(supportedABIsFinal, activity.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
    }
}
