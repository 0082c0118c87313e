/*
 * Handles push-messaging callbacks from the GCM base service. It supplies the sender id from
 * config and keeps the registration id in ClassicsPlayerActivity.mDeviceToken. Each incoming
 * message becomes a system notification that opens ClassicsPlayerActivity when tapped. Error,
 * recoverable-error and deleted-message callbacks only log.
 */
package com.nordemex.racerclassics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.nordemex.csr_config.CSRConfig;

import notifications.NotificationBuilder;

public class GCMIntentService extends GCMBaseIntentService
{
    @Override
    public final String[] getSenderIds() {
        // Sender id comes from the config key/value pairs
        CSRConfig.loadKeyValuePairs(this);
        // The config must be loaded before getValue is called, which the line above does on every
        // call.
        String[] SENDER_ID = new String[]{ CSRConfig.getValue('G','C','M','I') };

        return SENDER_ID;
    }

    @Override
    public final void onDeletedMessages() {
        Log.i("ClassicsJava::", "Received deleted messages notification");
    }

    @Override
    public final void onError(String message) {
        Log.i("ClassicsJava::", "Received error: " + message);
    }

    @Override
    public final void onMessage(Context context, Intent intent) {
    	// Message text travels in the intent extra named "CSR"; the same text fills both the short
    	// content and the expanded big-text style.
    	String message = intent.getStringExtra("CSR");
        Log.i("ClassicsJava::", "Received message: " + message);

        // The title and icon are looked up by resource name at runtime, so the resources
        // "app_name" and "notification_icon" must exist in this package.
        String title = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));

        int icon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        long when = System.currentTimeMillis();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent startIntent = new Intent(context, ClassicsPlayerActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running ClassicsPlayerActivity instead of stacking a
        // new one on top of it.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flags = 0;
        // From Android 12 a PendingIntent must declare its mutability or creation throws, so
        // FLAG_IMMUTABLE is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, flags);
        NotificationBuilder builder = new NotificationBuilder(context);
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
        builder.contentText = NotificationBuilder.limitCharSequenceLength(message);
        builder.notification.icon = icon;
        builder.setAutoCancel();
        builder.notification.when = when;

        Notification.BigTextStyle bigText = new Notification.BigTextStyle();
        bigText.bigText(NotificationBuilder.limitCharSequenceLength(message));

        builder.setStyle(bigText);
        builder.contentIntent = contentIntent;
        // A fixed id means each new message replaces the previous notification rather than adding
        // another one.
        int notification_id = 1;
        notificationManager.notify(notification_id, builder.build());
    }

    @Override
    public final void onRecoverableError(String string) {
        Log.i("ClassicsJava::", "Received recoverable error: " + string);
    }

    @Override
    public final void onRegistered(String regId) {
        Log.i("ClassicsJava::", "Device registered: regId = " + regId);
        // Shared static field; onUnregistered resets it to an empty string.
        ClassicsPlayerActivity.mDeviceToken = regId;
    }

    @Override
    public final void onUnregistered(String regId)
    {
        Log.i("ClassicsJava::", "Device unregistered");
        // The retired id is no longer the device token.
        ClassicsPlayerActivity.mDeviceToken = "";
    }
}
