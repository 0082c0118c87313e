package com.android.billingclient.api;


/** Part of the billing stand-in. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
