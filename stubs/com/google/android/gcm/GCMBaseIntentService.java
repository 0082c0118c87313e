package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's intent service (Google's push service is not part of
 * this project). It hands the registration and message intents that GCMRegistrar's receiver
 * forwards to the subclass's callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {
    public GCMBaseIntentService() {
        super("GCMIntentService");
    }

    /** The sender ids to register with. */
    public abstract String[] getSenderIds();

    /** The server deleted pending messages. */
    public abstract void onDeletedMessages();

    /** Registration failed for good. */
    public abstract void onError(String error);

    public abstract void onMessage(Context context, Intent intent);

    /** Registration failed for now and may be retried. */
    public abstract void onRecoverableError(String error);

    /** Registered under regId. */
    public abstract void onRegistered(String regId);

    /** The registration regId was dropped. */
    public abstract void onUnregistered(String regId);

    @Override
    public void onHandleIntent(Intent intent) {
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            String regId = intent.getStringExtra("registration_id");
            if (error != null) {
                if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                    onRecoverableError(error);
                } else {
                    onError(error);
                }
            } else if (intent.getStringExtra("unregistered") != null) {
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(regId);
            } else {
                GCMRegistrar.setRegistrationId(this, regId);
                onRegistered(regId);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages();
            } else {
                onMessage(this, intent);
            }
        }
    }
}
