/*
 * Handles the end of a purchase flow for the app-store manager. A successful consumable purchase
 * is sent to be consumed. Any other successful purchase is acknowledged if still unacknowledged
 * and then completed through the manager. Any failure queues a cancelled transaction result.
 */
package com.nordemex.racerclassics;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.nordemex.playbilling.BillingHelper;
import com.nordemex.playbilling.util.Inventory;

import java.util.ArrayList;

public final class PurchaseFinishedListener implements BillingHelper.OnPurchaseFinishedListener {
    public final GooglePlayAppStoreManager manager;

    public PurchaseFinishedListener(final GooglePlayAppStoreManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onPurchaseFinished(final Purchase purchase, final boolean status) {
        // Success needs both a purchase and a true status; a null purchase with a true status
        // still takes the failure branch.
        if (purchase != null && status) {
            Log.d("ClassicsJava::GooglePlayAppStoreManager", "Purchase successful: " + purchase);
            final String productId = Inventory.getPurchaseSku(purchase);
            // Consumables skip SetupCompletedPurchase here; only the consume call is made.
            if (manager.IsProductConsumable(productId)) {
                Log.d("ClassicsJava::GooglePlayAppStoreManager", productId + "is consumable... consuming it");
                final ArrayList toConsume = new ArrayList();
                toConsume.add(purchase);
                manager.mHelper.consumeAsync(toConsume, manager.mConsumeFinishedListener);
            } else {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                    Log.d("ClassicsJava::GooglePlayAppStoreManager", productId + "needs to be acknowledged!");
                    final ArrayList toAcknowledge = new ArrayList();
                    toAcknowledge.add(purchase);
                    manager.mHelper.acknowledgePurchases(toAcknowledge);
                } else {
                    Log.d("ClassicsJava::GooglePlayAppStoreManager", productId + "either not purchased or already acknowledged... skipping acknowledgement");
                }
                // Runs whether or not acknowledgement was needed, so an already acknowledged
                // purchase is completed too.
                manager.SetupCompletedPurchase(purchase);
            }
        } else {
            Log.d("ClassicsJava::GooglePlayAppStoreManager", "Error purchasing: " + purchase);
            // The same cancelled result is queued for a null purchase or a false status, with
            // empty second and third arguments.
            manager.QueueTransactionResult("0 :0 :CANCELLED :-1", "", "");
        }
    }
}
