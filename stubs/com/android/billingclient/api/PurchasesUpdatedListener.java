package com.android.billingclient.api;

import java.util.List;

/** Part of the billing stand-in. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
