/*
 * Handles the result of a store inventory query for the app-store manager. It clears the manager's
 * request-in-progress flag, settles owned purchases, fills each known product with store details
 * and then signals the game. Purchases of consumable products go in one batch to be consumed, and
 * other purchased but unacknowledged ones go in one batch to be acknowledged. A null inventory
 * counts as failure: nothing is sent on, the product-data flag is set false and no callback fires.
 */
package com.nordemex.racerclassics;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.nordemex.cscaller.CSCaller;
import com.nordemex.playbilling.BillingHelper;
import com.nordemex.playbilling.util.Inventory;

import java.util.ArrayList;

public final class InventoryQueryListener implements BillingHelper.QueryInventoryFinishedListener {
    public final GooglePlayAppStoreManager manager;

    public InventoryQueryListener(final GooglePlayAppStoreManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onQueryInventoryFinished(final Inventory inventory) {
        Log.d("ClassicsJava::GooglePlayAppStoreManager", "Query inventory finished.");
        // Cleared before the null check, so it is reset on failure too.
        manager.mProductRequestInProgress = false;
        if (inventory != null) {
            Log.d("ClassicsJava::GooglePlayAppStoreManager", "Listing purchases.  Count: " + inventory.getNumPurchases());
            final ArrayList toConsume = new ArrayList();
            final ArrayList toAcknowledge = new ArrayList();
            for (int i = 0; i < inventory.getNumPurchases(); ++i) {
                final Purchase purchase = inventory.getPurchaseAtIndex(i);
                final String productId = Inventory.getPurchaseSku(purchase);
                final boolean bIsConsumable = manager.IsProductConsumable(productId);
                Log.d("ClassicsJava::GooglePlayAppStoreManager", "We have " + productId);
                // Consumables are consumed whatever their purchase state; only non-consumables are
                // checked for PURCHASED and not yet acknowledged.
                if (bIsConsumable) {
                    Log.d("ClassicsJava::GooglePlayAppStoreManager", productId + "is consumable... consuming it");
                    toConsume.add(purchase);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                    Log.d("ClassicsJava::GooglePlayAppStoreManager", productId + "needs to be acknowledged!");
                    toAcknowledge.add(purchase);
                } else {
                    Log.d("ClassicsJava::GooglePlayAppStoreManager", productId + "either not purchased or already acknowledged... skipping acknowledgement");
                }
            }
            // Each batch is sent only when it is non-empty, with one call per batch rather than
            // one per purchase.
            if (toConsume.size() > 0) {
                Log.d("ClassicsJava::GooglePlayAppStoreManager", "Consume Count: " + toConsume.size());
                manager.mHelper.consumeAsync(toConsume, manager.mConsumeFinishedListener);
            }
            if (toAcknowledge.size() > 0) {
                Log.d("ClassicsJava::GooglePlayAppStoreManager", "Acknowledge Count: " + toAcknowledge.size());
                manager.mHelper.acknowledgePurchases(toAcknowledge);
            }
            Log.d("ClassicsJava::GooglePlayAppStoreManager", "Listing SKUs.  Count: " + inventory.getNumSkus());
            for (int x = 0; x < inventory.getNumSkus(); x++) {
                Log.d("ClassicsJava::GooglePlayAppStoreManager", inventory.getSkuAtIndex(x).toString());
            }
            // Fills only products the manager already lists; store SKUs without a matching product
            // are logged above and otherwise ignored.
            for (int i = 0; i < manager.mProducts.size(); ++i) {
                final ProductInfo productInfo = manager.mProducts.get(i);
                final SkuDetails skuDetails = inventory.getSkuDetails(productInfo.productId);
                if (skuDetails != null) {
                    String title = skuDetails.getTitle();
                    // A trailing bracketed part is cut at the last '(': "Gold Pack (Racer)" has
                    // '(' at index 10, giving "Gold Pack " with its space kept. A title ending in
                    // ')' with no '(' is left whole.
                    if (title.endsWith(")")) {
                        final int bracketLocation = title.lastIndexOf('(');
                        if (-1 < bracketLocation) {
                            title = title.substring(0, bracketLocation);
                        }
                    }
                    productInfo.title = title;
                    productInfo.description = skuDetails.getDescription();
                    productInfo.price = skuDetails.getPrice();
                    productInfo.priceMicros = skuDetails.getPriceAmountMicros();
                    productInfo.currencyCode = skuDetails.getPriceCurrencyCode();
                    productInfo.skuDetails = skuDetails;
                } else {
                    // Without details the product keeps whatever values it held before.
                    Log.e("ClassicsJava::GooglePlayAppStoreManager", "onQueryInventoryFinished: Could not get SKU details for product: " + productInfo.productId);
                }
            }
            // Fired only on success, after every product has been filled and before
            // mGotProductData is set.
            CSCaller.Call("GooglePlayAppStoreManager:FireOnRecievedProductDataResponse");
            manager.mGotProductData = true;
        } else {
            Log.d("ClassicsJava::GooglePlayAppStoreManager", "Failed to query inventory");
            manager.mGotProductData = false;
        }
    }
}
