/*
 * Closes the activity when a dialog button is pressed. With action 0 it first tries to open the
 * system settings for an app, falling back to the installed-apps settings screen.
 */
package com.nordemex.racerclassics;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ClassicsPlayerActivity activity;

    public SettingsDialogClickListener(final ClassicsPlayerActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        switch (this.action) {
            case 0:
                try {
                    // Each intent carries a package URI; if no activity handles the details
                    // screen, the list screen is tried with its own URI.
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:com.nordemex.csrclassics"));
                    this.activity.startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    intent.setData(Uri.parse("package:com.bossalien.classics01"));
                    try {
                        this.activity.startActivity(intent);
                    } catch (final ActivityNotFoundException ignored) {
                        // No settings screen takes this intent either; the activity still closes.
                    }
                }
                // finish runs after either intent, and also when neither screen could be opened.
                this.activity.finish();
                return;
            default:
                // Any action other than 0 only closes the activity.
                this.activity.finish();
        }
    }
}
