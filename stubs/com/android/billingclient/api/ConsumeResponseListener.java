package com.android.billingclient.api;


/** Part of the billing stand-in. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
