package com.android.billingclient.api;


/** Part of the billing stand-in. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
