package com.nordemex.racerclassics;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.nordemex.playbilling.BillingHelper;
import com.nordemex.playbilling.util.Inventory;

/**
 * Turns an inventory query into restored-purchase entries or an error entry in the manager's
 * queue.
 */
public final class GooglePlayRestoreListener implements BillingHelper.QueryInventoryFinishedListener
{
    public final GooglePlayAppStoreManager manager;

    public GooglePlayRestoreListener(GooglePlayAppStoreManager newGooglePlayAppStoreManager)
    {
        manager = newGooglePlayAppStoreManager;
    }

    @Override
    public final void onQueryInventoryFinished(Inventory inv)
    {
        boolean success = true;

        // Is it a failure?
        if (inv == null)
        {
            // failed to query inventory
            success = false;
        }

        Log.d("ClassicsJava::GooglePlayAppStoreManager", "Product restore finished. Result: " + success);

        if (success == false)
        {
            // Error path: an entry with code 0 and empty signature and data is queued, and
            // mProductsToRestore is left as it is.
            manager.QueueTransactionResult("0 :0 :RESTORE REQUEST ERROR :-1", "", "");
            return;
        }

        int restoredProductCount = 0;

        // Each requested id is looked up separately; ids with no purchase are skipped silently.
        for (String productID : manager.mProductsToRestore)
        {
            // Product the user asked to restore
            String productIndex = inv.findMatchingSku(productID);
            Purchase purchase = inv.getPurchase(productIndex);

            // Did we find the purchased product in the list of purchases?
            if (purchase != null)
            {
                Log.d("ClassicsJava::GooglePlayAppStoreManager", "Restore successful for id: " + productID);
                manager.SetupRestoredPurchase(purchase);
                ++restoredProductCount;
            }
        }

        // Clear the products we asked to restore
        manager.mProductsToRestore.clear();

        // None of the requested products was found among the purchases
        if (restoredProductCount == 0)
        {
            Log.d("ClassicsJava::GooglePlayAppStoreManager", "Restore failed, product has not been purchased for this user");
            // Queued only when none of the requested ids matched a purchase.
            manager.QueueTransactionResult("0 :0 :RESTORE FAILED DONT OWN ANY PRODUCT :-1", "", "");
        }
    }
}
