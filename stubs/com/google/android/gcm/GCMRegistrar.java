package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's registrar, with Google's push service reduced to this
 * device: register answers at once with a registration broadcast carrying a new id (or the
 * error INVALID_SENDER without a sender id), and unregister with one that drops the stored id. The static receiver forwards these broadcasts,
 * and pushed messages, to the app's GCMIntentService.
 */
public final class GCMRegistrar {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFS = "com.google.android.gcm";
    private static final String SERVICE = "com.nordemex.racerclassics.GCMIntentService";

    public static BroadcastReceiver receiver;

    private GCMRegistrar() {}

    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString("regId", regId).commit();
    }

    /**
     * Real GCM sends a request to Google's service and answers later; here the answer is broadcast
     * at once, carrying a random UUID, or INVALID_SENDER when the first sender id is missing or
     * empty.
     */
    public static void register(Context context, String... senderIds) {
        listen(context);
        Intent answer = new Intent(ACTION_REGISTRATION);
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            answer.putExtra("error", "INVALID_SENDER");
        } else {
            answer.putExtra("registration_id", UUID.randomUUID().toString());
        }
        context.sendBroadcast(answer);
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        // With no stored id nothing is sent, so no unregistered callback follows; the real
        // unregister always sends its request.
        if (regId.length() > 0) {
            listen(context);
            Intent answer = new Intent(ACTION_REGISTRATION);
            answer.putExtra("unregistered", context.getPackageName());
            answer.putExtra("registration_id", regId);
            context.sendBroadcast(answer);
        }
    }

    /** Forgets the stored registration id. */
    public static void internalUnregister(Context context) {
        prefs(context).edit().remove("regId").commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized void listen(Context context) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    context.startService(intent.setClassName(context, SERVICE));
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_REGISTRATION);
            filter.addAction(ACTION_RECEIVE);
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }
}
