/*
 * Sends numbered messages to CSRNotificationService as intents and, when an answer is needed,
 * waits briefly for the reply. Each intent carries the message ordinal under "w", an optional
 * Bundle under "b" and a result receiver under "p". The receiver delivers its callbacks through a
 * private HandlerThread created in the constructor. A FutureTask that wraps ResultReceiverCallable
 * is attached to the receiver, and the caller blocks on it with a timeout. startServiceSafely
 * decides whether to start the service or to run its handler directly.
 */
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

public final class NotificationServiceClient {
    public Context context;
    public Handler handler;

    public NotificationServiceClient(Context context, boolean notify, boolean prune) {
        this.context = context;
        HandlerThread handlerThread = new HandlerThread("CSRNotificationServiceClient");
        handlerThread.start();
        // Reply callbacks run on this thread's looper, not the caller's, so a caller blocked in
        // task.get, even on the main thread, does not stop the reply from arriving.
        this.handler = new Handler(handlerThread.getLooper());
        // notify and prune each send their message at start-up; failures are only logged.
        if (notify) {
            Intent intent = new Intent(this.context, CSRNotificationService.class);
            intent.putExtra("w", CSRNotificationMessage.NOTIFY.ordinal());
            try {
                startServiceSafely(intent);
            } catch (Exception e) {
                Log.d("ClassicsJava::", "Caught unexpected exception " + e.getMessage());
                e.printStackTrace();
            }
        }
        if (prune) {
            Intent intent = new Intent(context, CSRNotificationService.class);
            intent.putExtra("w", CSRNotificationMessage.PRUNE.ordinal());
            try {
                startServiceSafely(intent);
            } catch (Exception e) {
                Log.d("ClassicsJava::", "Caught unexpected exception " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the service's int reply. It returns 0 if the service had to be started rather than
     * run directly, if the 500 ms wait runs out, or if anything fails, so a reply of 0 cannot be
     * told apart from a failure.
     */
    public final int sendMessageForInt(CSRNotificationMessage message, Bundle bundle) {
        try {
            CSRNotificationServiceClient$ServiceResultReceiver receiver =
                    new CSRNotificationServiceClient$ServiceResultReceiver(this.handler);
            // Mode 0 makes the callable return the receiver's resultCode when the task runs.
            FutureTask<Object> task = receiver.task = new FutureTask<>(new ResultReceiverCallable(receiver, 0));
            Intent intent = new Intent(this.context, CSRNotificationService.class);
            intent.putExtra("w", message.ordinal());
            intent.putExtra("b", bundle);
            intent.putExtra("p", receiver);
            // A false result from startServiceSafely means the service was started asynchronously,
            // so no wait is made and 0 is returned.
            return !startServiceSafely(intent) ? 0 : (Integer) task.get(500L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.d("ClassicsJava::", "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Does the same exchange as sendMessageForInt with no bundle. It reads a string reply under
     * the key stringResult, waits up to 1000 ms, and returns an empty string on any failure.
     */
    public final String sendMessageForString(CSRNotificationMessage message) {
        Log.d("ClassicsJava::", "SendMessageAndReceiveString, " + message + ", null");
        try {
            CSRNotificationServiceClient$ServiceResultReceiverString receiverString = new CSRNotificationServiceClient$ServiceResultReceiverString(this.handler);
            FutureTask<Object> task = receiverString.task = new FutureTask<>(new ResultReceiverCallable(receiverString, 1));
            receiverString.key = "stringResult";
            Intent intent = new Intent(this.context, CSRNotificationService.class);
            intent.putExtra("w", message.ordinal());
            intent.putExtra("b", (Bundle) null);
            intent.putExtra("p", receiverString);
            Log.d("ClassicsJava::", "before start service");
            if (startServiceSafely(intent)) {
                try {
                    String result = (String) task.get(1000L, TimeUnit.MILLISECONDS);
                    Log.d("ClassicsJava::", "should return something? " + result);
                    return result;
                } catch (TimeoutException ex) {
                    Log.d("ClassicsJava::", "timeout exception, return blank");
                    return "";
                }
            }
            Log.d("ClassicsJava::", "not able to get result straight away, blank result");
            return "";
        } catch (Exception ex) {
            Log.d("ClassicsJava::", "Caught unexpected exception " + ex.getMessage());
            ex.printStackTrace();
            Log.d("ClassicsJava::", "just reached the end and returned nothing");
            return "";
        }
    }

    /**
     * The arguments are sent as an UPDATE message.
     */
    public final int scheduleNotification(int secondsAfterNow, String id, String bodyText, String buttonText, int groupId) {
        // These bundle keys are the names the service reads. The result is sendMessageForInt's
        // int, which is 0 on failure.
        Bundle bundle = new Bundle();
        bundle.putInt("secondsAfterNow", secondsAfterNow);
        bundle.putString("id", id);
        bundle.putString("bodyText", bodyText);
        bundle.putString("buttonText", buttonText);
        bundle.putInt("groupId", groupId);
        return sendMessageForInt(CSRNotificationMessage.UPDATE, bundle);
    }

    /**
     * Compares the class name of each running service with CSRNotificationService's full name.
     */
    public final boolean isServiceRunning() {
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (CSRNotificationService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Off the main thread, it calls startService and returns true. On the main thread, it runs the
     * handler synchronously on a new service object once no instance is running; if one is still
     * running after the wait, it starts the service and returns false.
     */
    public final boolean startServiceSafely(Intent intent) throws InterruptedException {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            this.context.startService(intent);
            return true;
        }
        // On the main thread, wait briefly for a running service to stop before handling the intent directly
        long deadline = System.currentTimeMillis() + 500;
        while (isServiceRunning()) {
            if (System.currentTimeMillis() >= deadline) {
                break;
            }
            // Polls every millisecond until the 500 ms deadline.
            Thread.sleep(1L);
        }
        if (!isServiceRunning()) {
            // The instance is created directly, not by the system, and gets its message table and
            // context from the next two lines.
            CSRNotificationService service = new CSRNotificationService("CSRNotificationService");
            service.messageTypes = CSRNotificationMessage.values();
            service.context = this.context;
            service.onHandleIntent(intent);
            return true;
        }
        this.context.startService(intent);
        return false;
    }

    /**
     * Leaves context and handler null, and every message method uses both.
     */
    public NotificationServiceClient() {
    }
}
