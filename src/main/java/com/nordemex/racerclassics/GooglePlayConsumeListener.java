/*
 * Receives the outcome of consuming purchases from BillingHelper and queues a completed-purchase
 * transaction on the manager for each purchase whose consumption succeeded. Results are matched to
 * purchases by purchase token. A purchase with no token, no result entry or a non-OK response code
 * is only logged as a failure.
 */
package com.nordemex.racerclassics;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.nordemex.playbilling.BillingHelper;

import java.util.HashMap;
import java.util.List;

public final class GooglePlayConsumeListener implements BillingHelper.OnConsumeFinishedListener
{
    public final GooglePlayAppStoreManager manager;

    public GooglePlayConsumeListener(GooglePlayAppStoreManager newGooglePlayAppStoreManager)
    {
        manager = newGooglePlayAppStoreManager;
    }

    @Override
    public final void onConsumeFinished(List purchases, HashMap results)
    {
        Log.d("ClassicsJava::GooglePlayAppStoreManager", "ConsumeFinished");

        for (int i = 0; i < purchases.size(); ++i)
        {
            Purchase purchase = (Purchase)purchases.get(i);
            String token = purchase.getPurchaseToken();

            boolean goodResult = false;

            // An empty or missing token cannot key a result, so such a purchase goes straight to
            // the failure log.
            if (token != null && !token.equals(""))
            {
                if (results.containsKey(token))
                {
                    BillingResult result = (BillingResult)results.get(token);
                    // Finding the key is not enough: a null value stored under the token also
                    // counts as a failure.
                    if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        manager.SetupCompletedPurchase(purchase);
                        Log.d ("ClassicsJava::GooglePlayAppStoreManager", "Purchase Consumption successful for: " + purchase);
                        goodResult = true;
                    }
                }
            }

            if (!goodResult)
            {
                Log.d ("ClassicsJava::GooglePlayAppStoreManager", "Purchase Consumption FAILED for: " + purchase);
            }
        }

        Log.d ("ClassicsJava::GooglePlayAppStoreManager", "End consumption flow.");
    }
}
