/*
 * Receives Amazon Device Messaging callbacks: registration stores the device token in
 * ClassicsPlayerActivity's static mDeviceToken and unregistration clears it. Each incoming message
 * becomes a status-bar notification that opens ClassicsPlayerActivity when tapped. The nested
 * Receiver binds the ADM broadcast receiver to this handler class.
 */
package com.nordemex.csrclassics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.nordemex.racerclassics.ClassicsPlayerActivity;

public class ADMIntentService extends ADMMessageHandlerBase {
    public ADMIntentService() {
        super(ADMIntentService.class.getName());
    }

    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(ADMIntentService.class);
        }
    }

    @Override
    protected void onRegistered(String newRegId) {
        ClassicsPlayerActivity.mDeviceToken = newRegId;
    }

    @Override
    protected void onUnregistered(String deviceRegistrationId) {
        // Unregistering resets the token to an empty string, not null.
        ClassicsPlayerActivity.mDeviceToken = "";
    }

    @Override
    protected void onRegistrationError(String error) {
        // Registration failed; nothing is done here
    }

    @Override
    protected void onMessage(Intent intent) {
        Bundle bundle = intent.getExtras();
        // The value under the "CSR" key is used as both the ticker text and the notification body.
        String message = bundle.getString("CSR");

        // Generate a notification with just a title, message, icon, and timestamp
        String title = getString(this.getResources().getIdentifier("app_name", "string", getPackageName()));
        // The title and icon are looked up by name at run time, so they follow whatever app_name
        // and app_icon the package defines.
        int icon = this.getResources().getIdentifier("app_icon", "drawable", getPackageName());
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        Intent notificationIntent = new Intent(this, ClassicsPlayerActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing ClassicsPlayerActivity at the top of its
        // task instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, message);
        notification.contentIntent = contentIntent;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // A fixed id of 0 means a newer message replaces the one already shown rather than adding
        // another.
        nm.notify(0, notification);
    }
}
