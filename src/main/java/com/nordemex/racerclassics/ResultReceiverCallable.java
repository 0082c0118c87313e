/*
 * Reads the reply stored on a result receiver when its FutureTask runs. Mode 0 returns the int
 * resultCode of a CSRNotificationServiceClient$ServiceResultReceiver, and any other mode returns
 * the result of a CSRNotificationServiceClient$ServiceResultReceiverString. The cast fails unless
 * the mode matches the receiver type; NotificationServiceClient pairs them as 0 and 1.
 */
package com.nordemex.racerclassics;

import android.os.ResultReceiver;

import java.util.concurrent.Callable;

public final class ResultReceiverCallable implements Callable<Object> {
    public final ResultReceiver receiver;
    public final int mode;

    public ResultReceiverCallable(ResultReceiver r, int mode) {
        this.mode = mode;
        this.receiver = r;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                CSRNotificationServiceClient$ServiceResultReceiver rcs =
                        (CSRNotificationServiceClient$ServiceResultReceiver) this.receiver;
                return rcs.resultCode;
            default:
                CSRNotificationServiceClient$ServiceResultReceiverString rs =
                        (CSRNotificationServiceClient$ServiceResultReceiverString) this.receiver;
                return rs.result;
        }
    }
}
