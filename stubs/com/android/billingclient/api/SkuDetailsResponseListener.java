package com.android.billingclient.api;

import java.util.List;

/** Part of the billing stand-in. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
