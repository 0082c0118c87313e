/*
 * Runnable that RestorePurchases posts to the UI thread; it starts an inventory query whose result
 * goes to the manager's restore listener.
 */
package com.nordemex.racerclassics;

public final class RestorePurchasesTask implements Runnable
{
    public final GooglePlayAppStoreManager manager;

    public RestorePurchasesTask(GooglePlayAppStoreManager newGooglePlayAppStoreManager)
    {
        manager = newGooglePlayAppStoreManager;
    }

    @Override
    public final void run()
    {
        manager.mHelper.queryInventoryAsync(false, null, manager.mRestoredPurchaseListener);
    }
}
