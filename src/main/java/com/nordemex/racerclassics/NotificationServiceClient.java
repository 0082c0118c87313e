package com.nordemex.racerclassics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends requests to CSRNotificationService by intent and waits briefly for the reply on a
 * ResultReceiver.
 */
public final class NotificationServiceClient {
    public Context context;
    public Handler handler;

    public NotificationServiceClient(Context context, boolean z, boolean z2) {
        this.context = context;
        // Replies are delivered on this background looper. If they went to the main looper, a
        // main-thread caller blocked in task.get could not receive them.
        HandlerThread handlerThread = new HandlerThread("CSRNotificationServiceClient");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        // z and z2 each send one fixed message code at start-up; failures are only logged.
        if (z) {
            Intent intent = new Intent(this.context, CSRNotificationService.class);
            intent.putExtra("w", 6);
            try {
                startServiceSafely(intent);
            } catch (Exception e) {
                Log.d("ClassicsJava::", "Caught unexpected exception " + e.getMessage());
                e.printStackTrace();
            }
        }
        if (z2) {
            Intent intent2 = new Intent(context, CSRNotificationService.class);
            intent2.putExtra("w", 7);
            try {
                startServiceSafely(intent2);
            } catch (Exception e2) {
                Log.d("ClassicsJava::", "Caught unexpected exception " + e2.getMessage());
                e2.printStackTrace();
            }
        }
    }

    /**
     * Returns the service's int reply. It returns 0 when the service could not be reached, the
     * reply takes over 500 ms, or anything throws, so 0 is ambiguous.
     */
    public final int sendMessageForInt(CSRNotificationMessage cSRNotificationMessage, Bundle bundle) {
        try {
            CSRNotificationServiceClient$ServiceResultReceiver receiver =
                    new CSRNotificationServiceClient$ServiceResultReceiver(this.handler);
            FutureTask task = receiver.task = new FutureTask<>(new ResultReceiverCallable(receiver, 0));
            Intent intent = new Intent(this.context, CSRNotificationService.class);
            intent.putExtra("w", cSRNotificationMessage.ordinal());
            intent.putExtra("b", bundle);
            intent.putExtra("p", receiver);
            // A false start means the reply is not waited for.
            return !startServiceSafely(intent) ? 0 : (Integer) task.get(500L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.d("ClassicsJava::", "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same as sendMessageForInt, but waits up to 1000 ms for a string and returns "" on any
     * failure.
     */
    public final String sendMessageForString(CSRNotificationMessage cSRNotificationMessage) {
        Log.d("ClassicsJava::", "SendMessageAndReceiveString, " + cSRNotificationMessage + ", null");
        try {
            CSRNotificationServiceClient$ServiceResultReceiverString receiverString = new CSRNotificationServiceClient$ServiceResultReceiverString(this.handler);
            FutureTask task = receiverString.task = new FutureTask<>(new ResultReceiverCallable(receiverString, 1));
            receiverString.key = "stringResult";
            Intent intent = new Intent(this.context, CSRNotificationService.class);
            intent.putExtra("w", cSRNotificationMessage.ordinal());
            intent.putExtra("b", (Bundle) null);
            intent.putExtra("p", receiverString);
            android.util.Log.d("ClassicsJava::", "before start service");
            if (startServiceSafely(intent)) {
                try {
                    String str = (String) task.get(1000L, TimeUnit.MILLISECONDS);
                    android.util.Log.d("ClassicsJava::", "should return something? " + str);
                    return str;
                } catch (TimeoutException ex) {
                    android.util.Log.d("ClassicsJava::", "timeout exception, return blank");
                    return "";
                }
            }
            android.util.Log.d("ClassicsJava::", "not able to get result straight away, blank result");
            return "";
        } catch (Exception ex) {
            android.util.Log.d("ClassicsJava::", new StringBuilder("Caught unexpected exception ").append(ex.getMessage()).toString());
            ex.printStackTrace();
            android.util.Log.d("ClassicsJava::", "just reached the end and returned nothing");
            return "";
        }
    }

    /**
     * i is a delay in seconds and i2 the group. The arguments are sent as an UPDATE message.
     */
    public final int scheduleNotification(int i, String str, String str2, String str3, int i2) {
        Bundle bundle = new Bundle();
        bundle.putInt("secondsAfterNow", i);
        bundle.putString("id", str);
        bundle.putString("bodyText", str2);
        bundle.putString("buttonText", str3);
        bundle.putInt("groupId", i2);
        return sendMessageForInt(CSRNotificationMessage.UPDATE, bundle);
    }

    public final boolean isServiceRunning() {
        // On newer Android this list holds only the caller's own services. That is enough, since
        // only this app's service class is looked for.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) this.context.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE)) {
            if (CSRNotificationService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Off the main thread, the intent is just queued and true is returned. On the main thread,
     * this call can block for up to 500 ms.
     */
    public final boolean startServiceSafely(Intent intent) throws InterruptedException {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            this.context.startService(intent);
            return true;
        }
        // On the main thread, wait briefly for a running service to stop before handling the intent directly
        long currentTimeMillis = System.currentTimeMillis() + 500;
        while (isServiceRunning()) {
            if (System.currentTimeMillis() >= currentTimeMillis) {
                break;
            }
            Thread.sleep(1L);
        }
        // Once the service is idle, the intent is handled synchronously on this thread by a fresh
        // instance rather than queued.
        if (!isServiceRunning()) {
            CSRNotificationService cSRNotificationService = new CSRNotificationService("CSRNotificationService");
            cSRNotificationService.messageTypes = CSRNotificationMessage.values();
            cSRNotificationService.context = this.context;
            cSRNotificationService.onHandleIntent(intent);
            return true;
        }
        // If the service is still running after the wait, the intent is queued, but false tells
        // callers not to wait for a reply.
        this.context.startService(intent);
        return false;
    }

    public NotificationServiceClient() {
    }
}
