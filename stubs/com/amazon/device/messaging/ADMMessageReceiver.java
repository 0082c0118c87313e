package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's receiver: it starts the handler service named by the
 * subclass with each broadcast it gets.
 */
public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> handler;

    public ADMMessageReceiver(Class<?> handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, handler));
    }
}
