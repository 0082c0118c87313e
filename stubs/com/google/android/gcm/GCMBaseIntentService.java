package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import gcm.GcmRegistrar;

/**
 * Stand-in for the GCM client library's intent service (Google's push service is not part of
 * this project). It hands the registration and message intents that GcmRegistrar's receiver
 * forwards to the subclass's callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {
    public GCMBaseIntentService() {
        super("GCMIntentService");
    }

    /** The sender ids to register with. */
    public abstract String[] a();

    /** The server deleted pending messages. */
    public abstract void c();

    /** Registration failed for good. */
    public abstract void d(String error);

    public abstract void onMessage(Context context, Intent intent);

    /** Registration failed for now and may be retried. */
    public abstract void f(String error);

    /** Registered under regId. */
    public abstract void g(String regId);

    /** The registration regId was dropped. */
    public abstract void h(String regId);

    @Override
    public void onHandleIntent(Intent intent) {
        if (GcmRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            String regId = intent.getStringExtra("registration_id");
            if (error != null) {
                if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                    f(error);
                } else {
                    d(error);
                }
            } else if (intent.getStringExtra("unregistered") != null) {
                GcmRegistrar.setRegistrationId(this, "");
                h(regId);
            } else {
                GcmRegistrar.setRegistrationId(this, regId);
                g(regId);
            }
        } else if (GcmRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                c();
            } else {
                onMessage(this, intent);
            }
        }
    }
}
